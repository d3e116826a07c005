/*
 * Starts the whole activity through GameRun and checks which runtime the game thread chose: the
 * object runtime when no script image is stored, the script VM when /allscripts1.bin holds one. A
 * third test replaces the view's surface with a shadow that keeps the first posted frame, to check
 * the splash position. Each test waits on static state the game thread sets, then stops the thread
 * before asserting.
 */
package com.ValvaLia.CrimeFiles3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;
import unnamed.AssetStore;
import unnamed.GameView;
import unnamed.IntHeap;
import unnamed.ScriptEngine;
import unnamed.ScriptImage;
import unnamed.ScriptObject;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	/** Without a script image the object runtime starts and the per-frame tick runs. */
	@Test
	public void startsTheObjectRuntimeWithoutAScriptImage() throws Exception {
		GameRun run = new GameRun();
		assertTrue(run.waitFor(() -> ScriptObject.objectOrder != null, 5000));
		// The flag is set from the test; the game thread clearing it shows that a frame's tick ran
		// after the objects were set up.
		CLevel.pendingStart = true;
		assertTrue("update() ran", run.waitFor(() -> !CLevel.pendingStart, 5000));
		// Stopping first keeps the game thread from changing the statics read below.
		run.stop();
		assertFalse(CLevel.cameraRelative);
		assertTrue(CLevel.hideOverlay);
		// Exactly one object exists: slot 0, first in the order, with a count and active list of
		// one.
		assertNotNull(ScriptObject.objects[0]);
		assertEquals(0, ScriptObject.objectOrder[0]);
		assertEquals(1, ScriptObject.objectCount);
		assertEquals(1, ScriptObject.activeListSize);
		assertEquals(CLevel.clipWidth, GameView.frameBitmap.getWidth());
	}

	/** A script image stored as /allscripts1.bin starts the VM, which runs main and then its frames. */
	@Test
	public void startsTheScriptVmWithAScriptImage() throws Exception {
		ScriptImage image = new ScriptImage();
		int cls = image.addClass(0, 100);
		image.main();
		image.push(0); // main's local 0
		image.newObject(cls).store(0);
		// Stores 7 into field 50 of the new object, which main then returns.
		image.load(0).push(7).fstore(50);
		image.load(0).ret(1);
		GameView.appContext = RuntimeEnvironment.getApplication();
		AssetStore.storeData("/allscripts1.bin", image.bytes(), 0, image.bytes().length, true);
		GameRun run = new GameRun();
		// More than three frames means main finished and the per-frame loop followed.
		assertTrue(run.waitFor(() -> ScriptEngine.frameCount > 3, 5000));
		run.stop();
		assertTrue(CLevel.cameraRelative);
		int root = ScriptEngine.defaultObject;
		// A field's value sits at the object's start in IntHeap.data plus the slot that
		// symbolIndices gives for field 50.
		assertEquals(7, IntHeap.data[IntHeap.start[root] + ScriptEngine.symbolIndices[50]]);
	}

	/** The view's surface from its construction on (the game thread starts there): keeps the first post. */
	@Implements(SurfaceView.class)
	public static class RecordedSurface extends ShadowSurfaceView {
		static Bitmap firstPost;
		private final Bitmap screen = Bitmap.createBitmap(CrimeFiles3.screenSizeX, CrimeFiles3.screenSizeY,
				Bitmap.Config.ARGB_8888);
		/**
		 * Every lock hands back a canvas on the same screen bitmap, so each frame draws over the
		 * last.
		 */
		private final SurfaceHolder holder = new FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas(Rect dirty) {
				return new Canvas(screen);
			}

			@Override
			public void unlockCanvasAndPost(Canvas canvas) {
				if (firstPost == null) {
					// A copy is taken because the game keeps drawing into screen after this post.
					firstPost = screen.copy(Bitmap.Config.ARGB_8888, false);
				}
			}
		};

		@Implementation
		@Override
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	/** The first post, made while initGame loads default.png, shows the splash in the screen's centre. */
	@Test
	@Config(shadows = RecordedSurface.class)
	public void theFirstPostShowsTheSplashCentred() throws Exception {
		// The field is static, so it is cleared before this run's first post is awaited.
		RecordedSurface.firstPost = null;
		GameRun run = new GameRun();
		assertTrue(run.waitFor(() -> RecordedSurface.firstPost != null, 5000));
		run.stop();
		Bitmap splash = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), R.raw.rdefaultpng);
		Bitmap post = RecordedSurface.firstPost;
		// Half the splash width serves as the offset on both axes; for a 240-wide post and
		// 100-wide splash, x is 120 and the top-left lands at 70.
		int x = post.getWidth() / 2, y = post.getHeight() / 2, half = splash.getWidth() / 2;
		assertEquals(splash.getPixel(half, half), post.getPixel(x, y));
		assertEquals(splash.getPixel(0, 0), post.getPixel(x - half, y - half));
		// The pixel one column left of the top-left differs, so the splash is not shifted left.
		assertFalse(splash.getPixel(0, 0) == post.getPixel(x - half - 1, y));
	}
}
