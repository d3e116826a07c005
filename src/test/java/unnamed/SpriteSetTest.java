package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.ValvaLia.CrimeFiles3.CLevel;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpriteSetTest {
	/**
	 * 449 headers: sprites 0..447 form the font and 448 is the test sprite. N goes into the file
	 * as two bytes, low first.
	 */
	static final int N = 449;
	SpriteSet set;
	Bitmap b = Bitmap.createBitmap(10, 4, Bitmap.Config.ARGB_8888);

	private static void store(String name, byte[] data) {
		AssetStore.storeData(name, data, 0, data.length, true);
	}

	/**
	 * Writes "/t.bin" (layout 5) and its page "/t0.png", then loads it with its fonts. Sprites 0..447 are a font
	 * at base 0 ('A' = sprite 33, 'B' = 34); sprite 448 is a 2x1 red-green sprite, mirrored, at offset (-2, -1).
	 */
	@Before
	public void loadSet() throws Exception {
		GameView.appContext = RuntimeEnvironment.getApplication();
		CLevel.cameraRelative = false;
		CLevel.loadingAnimationShown = CLevel.loadingBarShown = false;
		// Page: red and green at (0,0) and (1,0) over a transparent row, white column at x 4, blue
		// elsewhere.
		Bitmap page = Bitmap.createBitmap(6, 2, Bitmap.Config.ARGB_8888);
		page.eraseColor(Color.BLUE);
		page.setPixel(0, 0, Color.RED);
		page.setPixel(1, 0, Color.GREEN);
		page.setPixel(0, 1, 0);
		page.setPixel(1, 1, 0);
		page.setPixel(4, 0, Color.WHITE);
		page.setPixel(4, 1, Color.WHITE);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		page.compress(Bitmap.CompressFormat.PNG, 100, png);
		store("/t0.png", png.toByteArray());
		ByteArrayOutputStream f = new ByteArrayOutputStream();
		// pad, version, 4 records, N sprites, 1 page (id 0) and a skipped byte, 1 font at base 0
		f.write(new byte[] {0, 5, 4, 0, (byte) N, N >> 8, 1, 0, 0, 0, 1, 0, 0});
		// the records column by column (startX, startY, width, height, page): empty, sprite, 'A', 'B'
		f.write(new byte[] {0, 0, 2, 4, 0, 0, 0, 0, 0, 2, 2, 1, 0, 1, 2, 2, 0, 0, 0, 0});
		// the headers column by column (offsetX, offsetY, record, sign bits and flip code); the rest are empty
		byte[] h = new byte[4 * N];
		// Sprite 448 has offset (-2, -1) and uses record 1, the 2x1 red-green region at (0,0).
		h[448] = -2;
		h[N + 448] = -1;
		h[2 * N + 448] = 1;
		// 'A' uses record 2 (2x2 blue at x 2) and 'B' uses record 3 (1x2 white at x 4).
		h[2 * N + 33] = 2;
		h[2 * N + 34] = 3;
		h[3 * N + 448] = (byte) 0xd0;
		f.write(h);
		store("/t.bin", f.toByteArray());
		set = new SpriteSet("t", false);
		assertTrue(set.loaded);
		SpriteSet.loading = false;
		CLevel.clipLeft = 1;
		CLevel.clipTop = 0;
		CLevel.holeLeft = CLevel.holeRight = CLevel.holeTop = CLevel.holeBottom = 0;
		CLevel.windowLeft = CLevel.windowRight = CLevel.windowTop = CLevel.windowBottom = 0;
	}

	/**
	 * The target is 10x4, so pixel i is at (i % 10, i / 10).
	 */
	private void assertPixels(int[] expected) {
		for (int i = 0; i < 40; i++) {
			assertEquals("(" + i % 10 + "," + i / 10 + ")", expected[i], b.getPixel(i % 10, i / 10));
		}
	}

	/** The sprite's region alone, mirrored, lands at the position plus its offset and the view origin. */
	@Test
	public void drawSpriteShowsItsMirroredRegionAtItsOffset() {
		set.drawSprite(new BitmapCanvas(b), 448, 3, 1, false);
		int[] expected = new int[40];
		// Mirrored: green, the right-hand page pixel, is drawn left of red.
		expected[26] = Color.GREEN;
		expected[27] = Color.RED;
		assertPixels(expected);
	}

	/** The font the set builds measures "AB" (widths 2 and 1, spacing 1) and draws its glyphs at x plus the origin. */
	@Test
	public void bitmapFontMeasuresAndDrawsAString() {
		CLevel.defaultClip = set;
		CLevel.charSpacing = 1;
		BaseCoder font = CLevel.fontTable[0];
		char[] t = "AB".toCharArray();
		// 2 + 1 + 1 + 1: spacing follows each glyph, the last one included.
		assertEquals(5, font.measureChars(t, 0, -1));
		assertEquals(2, font.getLineHeight());
		// Returns the x after the text: start 1 plus width 5.
		assertEquals(6, font.drawChars(new BitmapCanvas(b), t, 0, 2, 1, 1, false));
		int[] expected = new int[40];
		for (int i : new int[] {12, 13, 22, 23})
			expected[i] = Color.BLUE;
		// 'B' starts 3 pixels after 'A': A's width 2 plus spacing 1.
		expected[15] = expected[25] = Color.WHITE;
		assertPixels(expected);
	}
}
