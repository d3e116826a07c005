package unnamed;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapCanvasTest {
	private static Bitmap bitmap(int w, int h) {
		return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	}

	/** A fill in the current colour stays inside the clip, and a second clip replaces the first. */
	@Test
	public void fillRectIsCutByAClipThatANewClipReplaces() {
		Bitmap b = bitmap(10, 10);
		BitmapCanvas g = new BitmapCanvas(b);
		g.setColor(255, 0, 0);
		g.setClip(1, 1, 3, 3);
		g.fillRect(0, 0, 10, 10);
		g.setColor(0, 0, 255);
		// Had the clips intersected, nothing blue would be drawn; blue inside (6,6)-(7,7) shows
		// the new clip replaced the old one.
		g.setClip(6, 6, 2, 2);
		g.fillRect(0, 0, 10, 10);
		for (int y = 0; y < 10; y++) {
			for (int x = 0; x < 10; x++) {
				int expected = x >= 1 && x < 4 && y >= 1 && y < 4 ? Color.RED
						: x >= 6 && x < 8 && y >= 6 && y < 8 ? Color.BLUE : 0;
				assertEquals("(" + x + "," + y + ")", expected, b.getPixel(x, y));
			}
		}
	}

	/** Flip codes 0..3 mirror the whole bitmap in place: none, horizontal, vertical, both. */
	@Test
	public void drawBitmapMirrorsByFlipCode() {
		int a = Color.RED, c = Color.GREEN, d = Color.BLUE, e = Color.WHITE;
		Bitmap src = bitmap(2, 2);
		src.setPixel(0, 0, a);
		src.setPixel(1, 0, c);
		src.setPixel(0, 1, d);
		src.setPixel(1, 1, e);
		int[][] expected = {{a, c, d, e}, {c, a, e, d}, {d, e, a, c}, {e, d, c, a}};
		Bitmap b = bitmap(12, 4);
		BitmapCanvas g = new BitmapCanvas(b);
		for (int flip = 0; flip < 4; flip++) {
			// The copies are placed 3 apart so that the 2x2 images never touch.
			g.drawBitmap(src, 1 + 3 * flip, 1, flip, true);
		}
		for (int flip = 0; flip < 4; flip++) {
			for (int i = 0; i < 4; i++) {
				assertEquals("flip " + flip + " pixel " + i, expected[flip][i], b.getPixel(1 + 3 * flip + i % 2, 1 + i / 2));
			}
		}
	}

	/** The source rectangle, rotated 90 degrees clockwise and scaled 200% about its anchor, lands on the anchor point. */
	@Test
	public void drawBitmapTransformedRotatesAndScalesAboutTheAnchor() {
		// A blue 4x3 sheet holding a red and a green pixel at (1,1) and (2,1).
		Bitmap src = bitmap(4, 3);
		src.eraseColor(Color.BLUE);
		src.setPixel(1, 1, Color.RED);
		src.setPixel(2, 1, Color.GREEN);
		Bitmap b = bitmap(10, 10);
		// The 2x1 source strip at (1,1), turned 900 (90 degrees) and scaled 200%, becomes 2 wide
		// and 4 tall at x 3..4, y 3..6: red on top, green below.
		new BitmapCanvas(b).drawBitmapTransformed(src, 5, 5, 1, 1, 2, 1, 900, 200, 200, 1, 0, 0);
		for (int y = 0; y < 10; y++) {
			for (int x = 0; x < 10; x++) {
				int expected = x >= 3 && x < 5 && y >= 3 && y < 5 ? Color.RED
						: x >= 3 && x < 5 && y >= 5 && y < 7 ? Color.GREEN : 0;
				assertEquals("(" + x + "," + y + ")", expected, b.getPixel(x, y));
			}
		}
	}

	/** An outline lies inside its w x h box, as the four lines of script command 6 (w-1, h-1 apart) draw it. */
	@Test
	public void outlineAndLinesCoverTheBoxEdges() {
		Bitmap rect = bitmap(6, 5), lines = bitmap(6, 5);
		BitmapCanvas g = new BitmapCanvas(rect), h = new BitmapCanvas(lines);
		g.setColor(255, 0, 0);
		h.setColor(255, 0, 0);
		// A 4x3 box from (1,1) spans x 1..4 and y 1..3, the same edges as the four lines.
		g.drawRect(1, 1, 4, 3);
		h.drawLine(1, 1, 4, 1);
		h.drawLine(4, 1, 4, 3);
		h.drawLine(4, 3, 1, 3);
		h.drawLine(1, 3, 1, 1);
		for (int i = 0; i < 30; i++) {
			int x = i % 6, y = i / 6;
			// Only the inner cells of row 2, x 2..3, stay empty.
			int expected = x >= 1 && x <= 4 && y >= 1 && y <= 3 && (x == 1 || x == 4 || y != 2) ? Color.RED : 0;
			assertEquals("rect (" + x + "," + y + ")", expected, rect.getPixel(x, y));
			assertEquals("lines (" + x + "," + y + ")", expected, lines.getPixel(x, y));
		}
	}

	/** The alpha applies to fills and blended bitmaps; a plain copy ignores it. */
	@Test
	public void alphaAppliesToFillsAndBlendsButNotToCopies() {
		Bitmap src = bitmap(1, 1);
		src.eraseColor(Color.RED);
		Bitmap b = bitmap(3, 1);
		BitmapCanvas g = new BitmapCanvas(b);
		g.setColor(0, 0, 255);
		g.setAlpha(128);
		g.fillRect(0, 0, 1, 1);
		g.drawBitmap(src, 1, 0, 0, true);
		g.drawBitmap(src, 2, 0, 0, false);
		// The fill onto a transparent pixel keeps alpha 128, as does the blended bitmap; the plain
		// copy stays opaque red.
		assertEquals(Color.argb(128, 0, 0, 255), b.getPixel(0, 0));
		assertEquals(Color.argb(128, 255, 0, 0), b.getPixel(1, 0));
		assertEquals(Color.RED, b.getPixel(2, 0));
	}
}
