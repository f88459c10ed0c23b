/*
 * Loads the native game library once, when the class initializes, and shows a layout holding the
 * GL view. onCreate builds the view and gives the activity to the core, ad and billing services,
 * and also gives the layout to the ad services. The view's surface callback starts one game
 * thread. Pause, resume and destroy go to the three services in core, ad, billing order, and pause
 * and resume also reach the view. Only the core services receive the results of activities this
 * one started.
 */
package com.callarex.hoggy2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RelativeLayout;

import SelviTo.RaptAdServices;
import SelviTo.RaptBillingServices;
import SelviTo.RaptCoreServices;

/**
 * The start: shows the game view and hands the engine its services. Input reaches the engine
 * through the native Post methods.
 */
public class Hoggy2Activity extends Activity
{
	static
	{
		// Runs at class load, so the native Post methods are linked before any instance calls
		// them.
		System.loadLibrary("hoggy2");
	}

	public Hoggy2GLView mView;
	public RaptCoreServices mCoreServices = new RaptCoreServices();
	public RaptAdServices mAdServices = new RaptAdServices();
	public RaptBillingServices mBillingServices = new RaptBillingServices();
	/**
	 * Stays null until the first SurfaceCreated. Later calls find it set and return, so recreating
	 * the surface after a pause does not start a second engine thread.
	 */
	public Thread mGameThread = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		RelativeLayout layout = new RelativeLayout(this);
		mView = new Hoggy2GLView(this);
		layout.addView(mView);
		setContentView(layout);

		mCoreServices.SetActivity(this);
		mCoreServices.mVersion = BuildConfig.VERSION_NAME;
		mAdServices.SetActivity(this);
		mAdServices.SetLayout(layout);
		mBillingServices.SetActivity(this);
	}

	/**
	 * Called by the view when its surface exists; the engine starts on the first call only.
	 */
	public void SurfaceCreated()
	{
		if (mGameThread != null)
			return;

		mGameThread = new Thread(new GameThread());
		mGameThread.start();
	}

	public native void PostChar(int iChar);
	public native void PostKeyDown(int iKey);
	public native void PostKeyUp(int iKey);

	@Override
	protected void onPause()
	{
		super.onPause();
		mView.onPause();
		mCoreServices.Pause();
		mAdServices.Pause();
		mBillingServices.Pause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mView.onResume();
		mCoreServices.Resume();
		mAdServices.Resume();
		mBillingServices.Resume();
	}

	@Override
	protected void onDestroy()
	{
		// Services shut down before the superclass call, in the same order used for pause and
		// resume.
		mCoreServices.Shutdown();
		mAdServices.Shutdown();
		mBillingServices.Shutdown();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only the core services see activity results; the ad and billing services are not told.
		mCoreServices.onActivityResult(requestCode, resultCode, data);
	}
}
