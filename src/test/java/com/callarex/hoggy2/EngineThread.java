/*
 * start runs a call on a new thread and returns its future. idleUntil keeps running main-looper
 * tasks until a condition holds, failing after ten seconds. finish and call join the two, so a
 * test can wait for engine-thread work whose callbacks need the main looper.
 */
package com.callarex.hoggy2;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

/** Calls services as the engine does, on a thread of its own, while the main looper runs the callbacks. */
class EngineThread
{
	static <T> Future<T> start(Callable<T> call)
	{
		FutureTask<T> task = new FutureTask<T>(call);
		new Thread(task).start();
		return task;
	}

	static void idleUntil(BooleanSupplier condition) throws InterruptedException
	{
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10))
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
		}
		// One more idle runs tasks posted just as the condition became true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static <T> T finish(Future<T> task) throws Exception
	{
		idleUntil(task::isDone);
		return task.get();
	}

	static <T> T call(Callable<T> call) throws Exception
	{
		return finish(start(call));
	}
}
