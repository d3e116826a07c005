package com.ValvaLia.CrimeFiles3;

import android.graphics.Bitmap;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import unnamed.GameView;

/**
 * The start: runs the program in its host for a few seconds and saves the game view's frame as
 * target/start.png. It is no test (it asserts nothing); the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		GameRun run = new GameRun();
		// The condition is never true, so this always idles for the full 4 s.
		run.waitFor(() -> false, 4000);
		Bitmap frame = GameView.frameBitmap;
		// frameBitmap stays null if no frame has been drawn yet.
		if (frame != null) {
			// The target directory must already exist, or FileOutputStream throws.
			try (FileOutputStream out = new FileOutputStream("target/start.png")) {
				frame.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		// cameraRelative is true only when a script image started the VM.
		System.out.println("start: " + (CLevel.cameraRelative ? "script VM" : "object runtime") + ", frame " + (frame == null ? "none" : frame.getWidth() + "x" + frame.getHeight() + " saved as target/start.png"));
		run.stop();
	}
}
