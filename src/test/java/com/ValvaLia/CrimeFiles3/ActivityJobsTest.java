/*
 * Runs the game under Robolectric and checks its activity and view jobs end to end. Each test
 * builds a script with ScriptImage, stores it through store, starts a GameRun, and waits until the
 * engine has run a few frames or a given condition holds. It then drives the activity or the
 * GameView directly with input, menu, dialog, web view, lifecycle or screen calls. Results are
 * read from static fields of CrimeFiles3, GameView, ScriptEngine, SoundManager and CLevel. Static
 * flags a test turns on are set back right after run.stop(), so later tests in the same JVM start
 * from the defaults.
 */
package com.ValvaLia.CrimeFiles3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.EditText;
import java.io.ByteArrayOutputStream;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import unnamed.AssetStore;
import unnamed.GameView;
import unnamed.GameWebView;
import unnamed.IntHeap;
import unnamed.ScriptEngine;
import unnamed.ScriptImage;
import unnamed.SoundManager;
import unnamed.SpriteSet;

/** The activity's and the game view's jobs in the running program, driven by small script images. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityJobsTest {
	/**
	 * Global numbers, not values: LOG holds the handle of the int array the logger handlers append
	 * to, and COUNT holds how many ints have been written so far.
	 */
	static final int LOG = 60, COUNT = 61;

	/**
	 * Sets GameView.appContext to the test application before storing, then stores the whole array
	 * from offset 0.
	 */
	static void store(String name, byte[] b) {
		GameView.appContext = RuntimeEnvironment.getApplication();
		AssetStore.storeData(name, b, 0, b.length, true);
	}

	/**
	 * Default readiness: frameCount above 3, so the engine has counted at least four frames.
	 */
	static GameRun start(ScriptImage im) throws Exception {
		return start(im, () -> ScriptEngine.frameCount > 3);
	}

	static GameRun start(ScriptImage im, BooleanSupplier ready) throws Exception {
		// Every test's script goes in under this one name, so each start overwrites the previous
		// test's image.
		store("/allscripts1.bin", im.bytes());
		GameRun run = new GameRun();
		// Fails the test at once if ready does not hold within the 5000 passed to waitFor.
		assertTrue(run.waitFor(ready, 5000));
		return run;
	}

	static int global(int n) {
		// symbolIndices maps a global number to its slot in IntHeap.data, so global(COUNT) gives
		// the current log length.
		return IntHeap.data[ScriptEngine.symbolIndices[n]];
	}

	/** A handler of event e with n args that appends e and its args to the int array at global LOG. */
	static int logger(ScriptImage im, int e, int n) {
		int proc = im.proc(0, n, 0);
		// Writes n + 1 ints per event: first the event code e, then each argument in order.
		for (int k = 0; k <= n; k++) {
			// Array and index are pushed first, then the value, and astore(4) takes all three;
			// COUNT is then raised by one.
			im.gload(LOG).gload(COUNT);
			if (k == 0) {
				im.push(e);
			} else {
				// Argument k is read from local -4 - n + k, so with n = 3 the arguments come from
				// -6, -5 and -4, and the last argument is always at -4.
				im.load(-4 - n + k);
			}
			im.astore(4).gload(COUNT).push(1).op(ScriptImage.ADD).gstore(COUNT);
		}
		im.ret(0);
		return proc;
	}

	/** A class whose method slot 0 does nothing, so every event without a constant lands there. */
	static int plainClass(ScriptImage im) {
		int noop = im.proc(0, 0, 0);
		im.ret(0);
		return im.addClass(0, 100, noop);
	}

	/** Pointers with ids 0, 1, .. at (xy[0], xy[1]), (xy[2], xy[3]), .. */
	static MotionEvent touch(int action, int... xy) {
		// An odd trailing coordinate is dropped, because n rounds down.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[n];
		for (int k = 0; k < n; k++) {
			p[k] = new MotionEvent.PointerProperties();
			p[k].id = k;
			c[k] = new MotionEvent.PointerCoords();
			c[k].x = xy[2 * k];
			c[k].y = xy[2 * k + 1];
		}
		// Down time and event time are 0, x and y precision are 1, and the meta state, button
		// state, device, edge flags, source and flags are all 0.
		return MotionEvent.obtain(0, 0, action, n, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	static KeyEvent down(int code) {
		return new KeyEvent(KeyEvent.ACTION_DOWN, code);
	}

	/**
	 * Trackball, menu key and two fingers (one swiping right, which the direction table at global 75
	 * turns into game key 6) reach the handlers as events 3-9, in order.
	 */
	@Test
	public void inputReachesTheScriptAsTheQueuedEvents() throws Exception {
		ScriptImage im = new ScriptImage();
		// Pairs of an event code and its argument count: events 3 to 6 take one argument, and
		// events 7 to 9 take three.
		int[] events = {3, 1, 4, 1, 5, 1, 6, 1, 7, 3, 8, 3, 9, 3};
		int[] procs = new int[8];
		// Slot 0 is a no-op handler; each logger goes in slot i + 1, and constant(event, i + 1)
		// sends that event to it.
		procs[0] = im.proc(0, 0, 0);
		im.ret(0);
		for (int i = 0; i < 7; i++) {
			procs[i + 1] = logger(im, events[2 * i], events[2 * i + 1]);
			im.constant(events[2 * i], i + 1);
		}
		int root = im.addClass(0, 100, procs);
		im.main();
		im.push(64).newArray(4).gstore(LOG);
		// An eight-entry direction table whose entry 4 is game key 6; a rightward swipe is
		// expected to look up entry 4.
		im.push(8).newArray(4).gstore(75);
		im.gload(75).push(4).push(6).astore(4);
		im.push(0).push(1).nat(69); // no own Back key, multi-touch on
		im.newObject(root).ret(1);
		GameRun run = start(im);
		GameView view = CrimeFiles3.scriptView;
		view.onTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, -1, 0, 0));
		view.onKeyDown(KeyEvent.KEYCODE_MENU, down(KeyEvent.KEYCODE_MENU));
		view.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		GameView.swipeMode = 1;
		view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 13, 17));
		// 0x100 puts pointer index 1 in the action's index bits (Android shifts the index by 8),
		// so this is the second finger going down.
		view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 0x100, 13, 17, 30, 40));
		view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 43, 17, 31, 41));
		view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | 0x100, 43, 17, 32, 42));
		view.onTouchEvent(touch(MotionEvent.ACTION_UP, 43, 17));
		// Flag slot 30 must be clear once the swipe's finger is lifted.
		assertEquals("held flag after the swipe's release", 0, GameView.keyHeldFlags[30]);
		// Read in pairs and triples: 5/21 and 6/21 come first, then 3/14 and 4/14, then events 7
		// to 9 with a pointer id and its x, y. Pointer 0 moves from x 13 to 43 with y unchanged,
		// which adds a press 3/6 and later a release 4/6 of game key 6.
		int[] expected = {5, 21, 6, 21, 3, 14, 4, 14, 7, 0, 13, 17, 7, 1, 30, 40, 9, 0, 43, 17, 3, 6,
				9, 1, 31, 41, 8, 1, 32, 42, 4, 6, 8, 0, 43, 17};
		// Waits for all 36 ints to arrive, then stops the game and resets the statics before any
		// assert, so a failure cannot leave swipe mode or multi-touch on.
		boolean all = run.waitFor(() -> global(COUNT) >= expected.length, 5000);
		run.stop();
		GameView.swipeMode = 0;
		CLevel.multiTouchEnabled = false;
		assertTrue("events: " + global(COUNT), all);
		// Each element is read back through ScriptEngine.getInt, using the array handle kept in
		// global LOG.
		int[] log = new int[global(COUNT)];
		for (int i = 0; i < log.length; i++) {
			log[i] = ScriptEngine.getInt(global(LOG), i);
		}
		assertArrayEquals(expected, log);
	}

	/** The menu object at global 86: commands 7 "Play" and 9 "Quit", 9 with a 1x1 icon cut at x 1 of sprite 0. */
	@Test
	public void optionsMenuIsBuiltFromTheScriptMenuObject() throws Exception {
		ScriptImage im = new ScriptImage();
		int cls = plainClass(im);
		int[] titles = {im.string("Play"), im.string("Quit")};
		im.main();
		// Global 20 becomes the menu object; field 87 links it to object 21, whose field 85 holds
		// the item count 2 and whose field 84 holds the item array.
		im.newObject(cls).gstore(20).newObject(cls).gstore(21);
		im.gload(20).gload(21).fstore(87);
		im.gload(21).push(2).fstore(85);
		im.push(2).newArray(4).gstore(22);
		im.gload(21).gload(22).fstore(84);
		for (int i = 0; i < 2; i++) {
			im.newObject(cls).gstore(23).gload(22).push(i).gload(23).astore(4);
			im.newObject(cls).gstore(24).gload(24).push(5 + i).str(titles[i]).fstore(14);
			// Each item's field 88 holds its title object and field 90 holds its command id, 7 +
			// 2i, which gives 7 and 9.
			im.gload(23).gload(24).fstore(88).gload(23).push(7 + 2 * i).fstore(90);
		}
		// After the loop, global 23 still holds the second item, so only "Quit" gets the icon
		// object through field 89.
		im.newObject(cls).gstore(24);
		for (int f = 1; f <= 5; f++) { // frame count, mask, w, h, x
			im.gload(24).push(1).fstore(f);
		}
		im.gload(23).gload(24).fstore(89);
		im.gload(20).gstore(86);
		im.push(1).push(0).nat(77); // menu enabled
		im.gload(20).ret(1);
		GameRun run = start(im);
		// the sprite set "i": sprite 0 is the 2x1 region (0, 0) of page "i0.png", red then green
		Bitmap page = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
		// The page and the sprite set are set up only after start, just before onCreateOptionsMenu
		// builds the items.
		page.setPixel(0, 0, Color.RED);
		page.setPixel(1, 0, Color.GREEN);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		page.compress(Bitmap.CompressFormat.PNG, 100, png);
		store("/i0.png", png.toByteArray());
		store("/i.bin", new byte[] {0, 5, 1, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 2, 1, 0, 0, 0, 0, 0});
		CLevel.defaultClip = new SpriteSet("i", true);
		CLevel.clipLeft = CLevel.clipTop = 0;
		RoboMenu menu = new RoboMenu(run.controller.get());
		run.controller.get().onCreateOptionsMenu(menu);
		// The game is stopped before the asserts; the menu was already filled by
		// onCreateOptionsMenu.
		run.stop();
		assertEquals(2, menu.size());
		MenuItem play = menu.getItem(0), quit = menu.getItem(1);
		assertEquals(7, play.getItemId());
		assertEquals("Play", play.getTitle().toString());
		assertNull(play.getIcon());
		assertEquals(9, quit.getItemId());
		assertEquals("Quit", quit.getTitle().toString());
		Bitmap icon = ((BitmapDrawable) quit.getIcon()).getBitmap();
		assertEquals(1, icon.getWidth());
		assertEquals(Color.GREEN, icon.getPixel(0, 0));
	}

	static EditText openDialog() {
		// Passes the same arguments that native 63 gets in the dialog test, then idles the main
		// looper so the posted dialog is shown before editControl is read.
		CrimeFiles3.handleMessageShowInputDialog(-3, 5, 0);
		ShadowLooper.idleMainLooper();
		return CrimeFiles3.editControl;
	}

	/** The script's native 63 opens the dialog on string slot 3 ("abc") with at most 5 characters. */
	@Test
	public void inputDialogStoresTheTextOnOkAndEnterOnly() throws Exception {
		ScriptImage im = new ScriptImage();
		int cls = plainClass(im);
		int abc = im.string("abc");
		im.main();
		// Puts "abc" into string slot 3, the slot that the dialog edits.
		im.push(3).str(abc).pop();
		im.push(-3).push(5).push(0).nat(63);
		im.newObject(cls).ret(1);
		GameRun run = start(im);
		assertTrue(run.waitFor(() -> CrimeFiles3.editControl != null && CrimeFiles3.editControl.isAttachedToWindow(), 5000));
		EditText edit = CrimeFiles3.editControl;
		assertEquals("abc", edit.getText().toString());
		// With a limit of 5 characters, "f" is not taken, and Enter then commits "abcde".
		for (int code : new int[] {KeyEvent.KEYCODE_D, KeyEvent.KEYCODE_E, KeyEvent.KEYCODE_F, KeyEvent.KEYCODE_ENTER}) {
			edit.onKeyDown(code, down(code));
		}
		ShadowLooper.idleMainLooper();
		assertEquals("abcde", ScriptEngine.getStringAt(3));
		assertFalse(edit.isAttachedToWindow());
		assertFalse(CrimeFiles3.keyboardVisible);
		// Reopening shows the stored text, which proves Enter saved it.
		edit = openDialog();
		assertEquals("abcde", edit.getText().toString());
		// Both the dialog's back button and the Back key close it without storing, so slot 3 keeps
		// "abcde".
		edit.setText("no");
		CrimeFiles3.backButton.performClick();
		openDialog().setText("no");
		CrimeFiles3.editControl.onKeyDown(KeyEvent.KEYCODE_BACK, down(KeyEvent.KEYCODE_BACK));
		assertEquals("abcde", ScriptEngine.getStringAt(3));
		openDialog().setText("ok");
		CrimeFiles3.okButton.performClick();
		ShadowLooper.idleMainLooper();
		run.stop();
		assertEquals("ok", ScriptEngine.getStringAt(3));
	}

	/** Native 65 opens a loopback page; the menu then holds only Back, and Back (menu or key) leaves. */
	@Test
	public void webViewOpensInWebViewModeAndBackLeavesIt() throws Exception {
		ScriptImage im = new ScriptImage();
		int cls = plainClass(im);
		// A loopback address, so loading the page does not depend on the network.
		String page = "http://127.0.0.1:9/page";
		int url = im.string(page);
		im.main();
		im.push(1).str(url).nat(65);
		im.newObject(cls).ret(1);
		// the game does not update while the web view is shown
		GameRun run = start(im, () -> CrimeFiles3.webViewMode && CrimeFiles3.webview.isAttachedToWindow());
		CrimeFiles3 activity = run.controller.get();
		GameWebView web = CrimeFiles3.webview;
		assertEquals(page, shadowOf(web).getLastLoadedUrl());
		RoboMenu menu = new RoboMenu(activity);
		activity.onPrepareOptionsMenu(menu);
		assertEquals(1, menu.size());
		String market = "market://details?id=x";
		// A market: link is handed to an activity instead of loading in the view; the second
		// getNextStartedActivity returning null proves exactly one was started.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, market));
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(market, intent.getDataString());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// Item 0 is the only item in web view mode; selecting it leaves the mode and detaches the
		// view.
		activity.onOptionsItemSelected(menu.getItem(0));
		ShadowLooper.idleMainLooper();
		assertFalse(CrimeFiles3.webViewMode);
		assertFalse(web.isAttachedToWindow());
		activity.openBrowser(page);
		ShadowLooper.idleMainLooper();
		assertTrue(CrimeFiles3.webview.isAttachedToWindow());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, down(KeyEvent.KEYCODE_BACK));
		ShadowLooper.idleMainLooper();
		run.stop();
		assertFalse(CrimeFiles3.webViewMode);
		assertFalse(CrimeFiles3.webview.isAttachedToWindow());
	}

	/**
	 * Pause stops the game thread, releases the wake lock and pauses the music; resume undoes all
	 * three. A re-created activity (here with no key arrays, as in a new process) starts its view again.
	 */
	@Test
	public void pauseResumeDestroyAndRecreate() throws Exception {
		// Every data source reports a 60000 duration, so the 16 zero bytes stored as m.ogg can be
		// prepared as background music.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		store("/m.ogg", new byte[16]);
		ScriptImage im = new ScriptImage();
		int cls = plainClass(im);
		int song = im.string("m.ogg");
		im.main();
		im.push(1).str(song).push(0).push(1).nat(93);
		im.newObject(cls).ret(1);
		GameRun run = start(im);
		// While frames run, the dim wake lock is held and the music plays; after run.stop() both
		// are off.
		assertTrue(CrimeFiles3.dimWakeLock.isHeld());
		assertTrue(SoundManager.bgPlayer.isPlaying());
		run.stop();
		assertFalse(CrimeFiles3.dimWakeLock.isHeld());
		assertFalse(SoundManager.bgPlayer.isPlaying());
		// frameCount goes back to 0 before each resume, so the wait proves that new frames ran.
		ScriptEngine.frameCount = 0;
		run.controller.resume();
		assertTrue(run.waitFor(() -> ScriptEngine.frameCount > 3, 5000));
		assertTrue(CrimeFiles3.dimWakeLock.isHeld());
		assertTrue(SoundManager.bgPlayer.isPlaying());
		run.stop();
		GameView old = CrimeFiles3.scriptView;
		// With no key arrays, as in a fresh process, the recreated activity must still build a new
		// view and run frames.
		GameView.keyHeldFlags = null;
		ScriptEngine.frameCount = 0;
		run.controller.recreate().resume();
		assertNotSame(old, CrimeFiles3.scriptView);
		assertTrue(run.waitFor(() -> ScriptEngine.frameCount > 3, 5000));
		run.stop();
		run.controller.stop().destroy();
		// Destroying the activity leaves the dim wake lock released.
		assertFalse(CrimeFiles3.dimWakeLock.isHeld());
	}

	/** Fullscreen off by native 64 and on again, the brightness tasks, orientation and the accelerometer. */
	@Test
	public void screenControls() throws Exception {
		SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
		// The accelerometer is registered before the game starts, and its event is sent later to
		// the listeners.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		ScriptImage im = new ScriptImage();
		int cls = plainClass(im);
		im.main();
		im.nat(61);
		im.push(1).nat(64);
		im.push(0).push(0).push(0).push(1).nat(68); // sensor orientation
		im.push(0).nat(122); // the bright wake lock and the max brightness task
		im.newObject(cls).ret(1);
		GameRun run = start(im);
		CrimeFiles3 activity = run.controller.get();
		ShadowLooper.idleMainLooper();
		int fullscreen = WindowManager.LayoutParams.FLAG_FULLSCREEN;
		assertEquals(0, activity.getWindow().getAttributes().flags & fullscreen);
		CrimeFiles3.handleMessageShowStatusBar(false);
		ShadowLooper.idleMainLooper();
		assertEquals(fullscreen, activity.getWindow().getAttributes().flags & fullscreen);
		// Native 122 with 0 gives full brightness 100 and the bright lock instead of the dim one.
		assertEquals(100f, activity.getWindow().getAttributes().screenBrightness, 0);
		assertTrue(CrimeFiles3.brightWakeLock.isHeld());
		assertFalse(CrimeFiles3.dimWakeLock.isHeld());
		CrimeFiles3.requestWBrightness(true);
		ShadowLooper.idleMainLooper();
		// requestWBrightness(true) returns the window to -1, Android's no-override value, and
		// swaps back to the dim lock.
		assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0);
		assertFalse(CrimeFiles3.brightWakeLock.isHeld());
		assertTrue(CrimeFiles3.dimWakeLock.isHeld());
		CrimeFiles3.requestOrientation(true);
		assertEquals(6, activity.getRequestedOrientation()); // sensor landscape
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {3, 0, 4}).build());
		run.stop();
		CLevel.useSensorOrientation = false;
		// Each reading comes out as -20 times the value: 3 gives -60, 0 gives 0, and 4 gives -80.
		assertEquals(-60, CrimeFiles3.sensorX);
		assertEquals(0, CrimeFiles3.sensorY);
		assertEquals(-80, CrimeFiles3.sensorZ);
	}
}
