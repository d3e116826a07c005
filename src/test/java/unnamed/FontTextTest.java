package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;

import com.ValvaLia.CrimeFiles3.CLevel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FontTextTest {
	final FontText font = new FontText(16, Typeface.NORMAL, false);
	final Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
	final char[] text = "H".toCharArray();

	@Before
	public void view() {
		SpriteSet.loading = false;
		// clipLeft 2 is the view origin: text drawn at x 1 lands from column 3.
		CLevel.clipLeft = 2;
		CLevel.clipTop = 0;
		CLevel.clipWidth = 40;
		CLevel.clipHeight = 30;
		CLevel.clipRight = CLevel.bottomMargin = 0;
		CLevel.holeLeft = CLevel.holeRight = CLevel.holeTop = CLevel.holeBottom = 0;
		CLevel.windowLeft = CLevel.windowRight = CLevel.windowTop = CLevel.windowBottom = 0;
		font.fillColor = 0xff0000;
	}

	/**
	 * The text is drawn from x plus the view origin with y the top of its line ('H' stands on the baseline,
	 * getBaseline below y), and the x returned for the next segment is x plus the width, without the origin.
	 */
	@Test
	public void systemFontMeasuresAndDrawsAString() {
		int width = font.measureChars(text, 0, -1);
		assertTrue(width > 4);
		// The returned x is the given x 1 plus width and stroke. The origin 2 is left out.
		assertEquals(1 + width + font.strokeWidth, font.drawChars(new BitmapCanvas(b), text, 0, 1, 1, 3, false));
		int top = 30, bottom = -1, left = 40, right = -1;
		for (int i = 0; i < 40 * 30; i++) {
			if (b.getPixel(i % 40, i / 40) == Color.RED) {
				top = Math.min(top, i / 40);
				bottom = Math.max(bottom, i / 40);
				left = Math.min(left, i % 40);
				right = Math.max(right, i % 40);
			}
		}
		// With y 3 the top of the line, the lowest ink row of 'H' is 3 + getBaseline() - 1.
		assertEquals(3 + font.getBaseline() - 1, bottom);
		// left >= 3 is x 1 plus the origin 2.
		assertTrue(top > 3 && left >= 3 && right < 3 + width);
	}

	/** Beside a hole the text is drawn in the bands around it and nowhere in it. */
	@Test
	public void textIsNotDrawnOverTheHole() {
		// The hole covers columns 7..9 over the full height 0..30, so 'H' drawn from x 3 straddles
		// it.
		CLevel.holeLeft = 7;
		CLevel.holeRight = 10;
		CLevel.holeBottom = 30;
		font.drawChars(new BitmapCanvas(b), text, 0, 1, 1, 3, false);
		boolean left = false, inHole = false, right = false;
		for (int i = 0; i < 40 * 30; i++) {
			int x = i % 40;
			boolean ink = b.getPixel(x, i / 40) == Color.RED;
			left |= ink && x < 7;
			inHole |= ink && x >= 7 && x < 10;
			right |= ink && x >= 10;
		}
		assertTrue(left && right && !inHole);
	}
}
