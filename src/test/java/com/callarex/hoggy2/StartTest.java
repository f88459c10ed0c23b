/*
 * Starts the game activity under Robolectric and checks its wiring: the view is the first child of
 * a RelativeLayout that the ad services also hold, the core, ad and billing services keep the
 * activity, and creating the surface twice leaves one live engine thread.
 */
package com.callarex.hoggy2;

import static org.junit.Assert.*;

import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void startsWithViewServicesAndEngine() throws Exception
	{
		Hoggy2Activity activity = Robolectric.buildActivity(Hoggy2Activity.class).setup().get();
		RelativeLayout layout = (RelativeLayout) activity.mView.getParent();
		assertSame(activity.mView, layout.getChildAt(0));
		assertSame(activity, activity.mCoreServices.mActivity);
		assertSame(activity, activity.mAdServices.mActivity);
		assertSame(layout, activity.mAdServices.mLayout);
		assertSame(activity, activity.mBillingServices.mActivity);

		activity.mView.surfaceCreated(activity.mView.getHolder());
		Thread engine = activity.mGameThread;
		activity.mView.surfaceCreated(activity.mView.getHolder());
		assertSame(engine, activity.mGameThread);
		// The engine logs on its own thread, so this polls up to 50 times at 100 ms, about five
		// seconds, before reading the first entry.
		for (int i = 0; i < 50 && ShadowLog.getLogsForTag(IDS.LOG).isEmpty(); i++)
			Thread.sleep(100);
		assertEquals("Engine running", ShadowLog.getLogsForTag(IDS.LOG).get(0).msg);
		assertTrue(engine.isAlive());
	}
}
