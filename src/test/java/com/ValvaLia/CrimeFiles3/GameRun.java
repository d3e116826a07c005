package com.ValvaLia.CrimeFiles3;

import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import unnamed.GameView;
import unnamed.ScriptEngine;
import unnamed.ScriptObject;

/**
 * Starts CrimeFiles3 in Robolectric through create, start and resume, so that its game thread
 * runs, and stops the thread again by pausing the activity.
 */
public class GameRun {
	/**
	 * The controller is public so tests can reach the activity and drive further lifecycle steps.
	 */
	public final ActivityController<CrimeFiles3> controller;

	/** Starts as a new process would: clears what an earlier test's game leaves set and the tests wait for. */
	public GameRun() {
		// Tests wait for frameCount to grow and for objectOrder and frameBitmap to become
		// non-null, so these start from zero and null.
		CrimeFiles3.appRunning = false;
		ScriptEngine.frameCount = 0;
		ScriptObject.objectOrder = null;
		GameView.frameBitmap = null;
		controller = Robolectric.buildActivity(CrimeFiles3.class).create().start().resume().visible();
	}

	/** Idles the main looper until the condition holds or the time is up; returns the condition. */
	public boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		// Idling lets the main looper run posts from the game thread, and the sleep gives that
		// thread time to run.
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		// The condition is checked again, so a condition met just at the deadline still counts.
		return condition.getAsBoolean();
	}

	/** Pauses the activity, which ends the game thread's loop, and waits for that. */
	public void stop() throws InterruptedException {
		controller.pause();
		// The wait's result is ignored, so stop() returns after 5 s even if the thread is still
		// running.
		waitFor(() -> CrimeFiles3.scriptView.threadStopped, 5000);
	}
}
