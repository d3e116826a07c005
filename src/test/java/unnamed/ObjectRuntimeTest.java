/*
 * Drives the object runtime two ways. The first test fills ScriptObject's tables by hand and calls
 * updateObjects and CLevel.draw itself, with a SpriteSet that records sprite indices in place of
 * drawing. The second starts a full GameRun, waits on its thread for GameView.frameBitmap, then
 * asks for a capture through ScriptObject's capture fields. Each test sets the static state it
 * relies on.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import com.ValvaLia.CrimeFiles3.CLevel;
import com.ValvaLia.CrimeFiles3.GameRun;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ObjectRuntimeTest {
	/** Each frame the dynamic sprites draw in sort-key order, and only while the view has moved. */
	@Test
	public void dynamicSpritesDrawInKeyOrderWhileTheViewHasMoved() {
		CLevel.cameraRelative = false;
		CLevel.initCommandBuffer();
		ScriptObject.initObjects();
		CLevel.viewWidth = 100;
		CLevel.viewHeight = 100;
		CLevel.scrollX = 0;
		CLevel.scrollY = 0;
		CLevel.layerMode = 0;
		int[] keys = {30, 10, 20};
		for (int i = 0; i < 3; i++) {
			Sprite sprite = new Sprite((short) 10, (short) 20, (short) 10, (short) 20, (short) 15, (short) 15, (short) (40 + i), 0);
			sprite.enabled = true;
			ScriptObject.dynamicObjects[i] = sprite;
			// Sprites are listed from index 1 under handle maxObjects + i, the same handle that
			// indexes sortKeys.
			ScriptObject.objectOrder[1 + i] = (short) (CLevel.maxObjects + i);
			ScriptObject.sortKeys[CLevel.maxObjects + i] = keys[i];
		}
		// The count covers entry 0 as well as the three sprites.
		ScriptObject.activeListSize = 4;
		final List<Integer> drawn = new ArrayList<>();
		SpriteSet probe = new SpriteSet("none", true) {
			@Override
			public void drawSprite(Renderer g, int spriteIndex, int posX, int posY, boolean canOffset) {
				// Recording the index lets the test check the order sprites reach drawSprite.
				drawn.add(spriteIndex);
			}
		};
		// With dirty false the view counts as unmoved, so this first frame must draw nothing.
		CLevel.dirty = false;
		ScriptObject.updateObjects();
		CLevel.draw(new Renderer(), probe);
		assertTrue(drawn.isEmpty());
		CLevel.dirty = true;
		ScriptObject.updateObjects();
		CLevel.draw(new Renderer(), probe);
		ScriptObject.updateObjects();
		CLevel.draw(new Renderer(), probe);
		// Keys 30, 10, 20 sort to 10, 20, 30, which is sprites 41, 42, 40, drawn once in each of
		// the two dirty frames.
		assertArrayEquals(new Object[] {41, 42, 40, 41, 42, 40}, drawn.toArray());
	}

	/** A requested region of the next frame lands in the requested bitmap slot. */
	@Test
	public void frameCaptureCopiesTheRequestedRegionIntoItsSlot() throws Exception {
		GameRun run = new GameRun();
		// Both fields set means a frame buffer exists and the objects have been initialised.
		assertTrue(run.waitFor(() -> GameView.frameBitmap != null && ScriptObject.objectOrder != null, 5000));
		GameView.frameBitmap.eraseColor(Color.BLUE);
		for (int y = 20; y < 30; y++) {
			for (int x = 10; x < 16; x++) {
				GameView.frameBitmap.setPixel(x, y, Color.RED);
			}
		}
		// Four slots so that slot 2 exists to receive the copy.
		CLevel.bitmaps = new Bitmap[4];
		ScriptObject.pendingBitmapSlot = 2;
		ScriptObject.captureX = 10;
		ScriptObject.captureY = 20;
		ScriptObject.captureWidth = 6;
		ScriptObject.captureHeight = 10;
		ScriptObject.captureRequested = true;
		// The flag goes back to false once the frame has been copied.
		assertTrue(run.waitFor(() -> !ScriptObject.captureRequested, 5000));
		run.stop();
		Bitmap slot = CLevel.bitmaps[2];
		// A 6 x 10 region at 10, 20 covers exactly the red block painted over x 10..15 and y
		// 20..29, so its corners 0,0 and 5,9 are red.
		assertEquals(6, slot.getWidth());
		assertEquals(10, slot.getHeight());
		assertEquals(Color.RED, slot.getPixel(0, 0));
		assertEquals(Color.RED, slot.getPixel(5, 9));
	}
}
