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

/** CLevel's draw-command recorder and player, and its text table, measured with a FontText as fontTable[0]. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CLevelTextTest {
	private FontText font;

	@Before
	public void setUp() {
		font = new FontText(10, 0, false);
		// Text measuring in CLevel goes through fontTable[textFont], so every width here is this
		// one FontText at index 0.
		CLevel.fontTable = new BaseCoder[] {font};
		CLevel.textFont = 0;
		CLevel.clipWidth = 48;
		CLevel.clipHeight = 24;
		// Zero margins, hole and window, so nothing shifts or masks what play() reads back from
		// the 48 x 24 bitmap.
		CLevel.clipLeft = CLevel.clipTop = CLevel.clipRight = CLevel.bottomMargin = 0;
		CLevel.holeLeft = CLevel.holeTop = CLevel.holeRight = CLevel.holeBottom = 0;
		CLevel.windowLeft = CLevel.windowTop = CLevel.windowRight = CLevel.windowBottom = 0;
		CLevel.layerMode = 0;
		CLevel.cameraRelative = false;
		// Set before initCommandBuffer so the buffer is built with it.
		CLevel.commandBufferSize = 4;
		CLevel.initCommandBuffer();
	}

	// Plays the recorded frame into a new canvas.
	private static Bitmap play() {
		// The same size as the clip, so recorded coordinates are bitmap pixels.
		Bitmap frame = Bitmap.createBitmap(CLevel.clipWidth, CLevel.clipHeight, Bitmap.Config.ARGB_8888);
		CLevel.draw(new BitmapCanvas(frame), null);
		return frame;
	}

	private static void colour(int r, int g, int b) {
		CLevel.colorRed = (short) r;
		CLevel.colorGreen = (short) g;
		CLevel.colorBlue = (short) b;
	}

	// Asserts the band y < 8 pixel by pixel: rect (rx,1) 5x4 red, line (8,1)-(14,1) green (if line), bitmap 3x3 blue at (18,1) (if bmp).
	private static void assertBand(Bitmap f, int rx, boolean line, boolean bmp) {
		for (int y = 0; y < 8; y++) {
			for (int x = 0; x < f.getWidth(); x++) {
				// Rect 5 x 4 from (rx, 1): with rx 1, columns 1..5 and rows 1..4. The line is
				// inclusive at both ends, 7 pixels. Anything else must stay transparent (0).
				int expected = x >= rx && x < rx + 5 && y >= 1 && y < 5 ? Color.RED
						: line && y == 1 && x >= 8 && x <= 14 ? Color.GREEN
						: bmp && x >= 18 && x < 21 && y >= 1 && y < 4 ? Color.BLUE : 0;
				assertEquals("(" + x + "," + y + ")", expected, f.getPixel(x, y));
			}
		}
	}

	// Columns of the band y >= 8 holding ink: {first, last}, or {-1, -1}.
	private static int[] ink(Bitmap f) {
		int[] r = {-1, -1};
		for (int x = 0; x < f.getWidth(); x++) {
			for (int y = 8; y < f.getHeight(); y++) {
				// Any alpha counts as ink, so anti-aliased glyph edges are included.
				if (Color.alpha(f.getPixel(x, y)) != 0) {
					if (r[0] < 0) r[0] = x;
					r[1] = x;
				}
			}
		}
		return r;
	}

	/** A rectangle, a line, a number and a bitmap are replayed where they were recorded; the next frame starts a new stream. */
	@Test
	public void recordedCommandsAreReplayedFrameAfterFrame() {
		Bitmap blue = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
		blue.eraseColor(Color.BLUE);
		CLevel.bitmaps = new Bitmap[] {blue};
		CLevel.resetCommandStream();
		colour(255, 0, 0);
		CLevel.writeDrawCommand(false, 7, 1, 1, 5, 4);
		colour(0, 255, 0);
		// The line ends 6 px right of its start, at (14, 1), as assertBand expects.
		CLevel.writeDrawCommand(false, 15, 8, 1, 6, 0);
		// The number 42 at x 2, y 10, in the band that ink() scans.
		CLevel.writeStringCommand(false, 5, 2, 10, 0, 0, 0, 42);
		// Bitmap slot 0, the 3 x 3 blue, at (18, 1).
		CLevel.writeSetPosition(false, 0, 18, 1);
		Bitmap frame = play();
		assertBand(frame, 1, true, true);
		int[] number = ink(frame);
		char[] digits = {'4', '2'};
		// The first ink may sit up to 2 px right of x 2 (glyph side bearing); the last stays
		// within the width of "42".
		assertTrue("number at x 2: " + number[0] + ".." + number[1],
				number[0] >= 2 && number[0] < 5 && number[1] <= 2 + font.measureChars(digits, 0, 2));

		// A new stream: only this rect may appear, and the line, bitmap and number of the last
		// frame are gone.
		CLevel.resetCommandStream();
		colour(255, 0, 0);
		CLevel.writeDrawCommand(false, 7, 30, 1, 5, 4);
		frame = play();
		assertBand(frame, 30, false, false);
		// -1 means no ink at all in the lower band.
		assertEquals(-1, ink(frame)[0]);
	}

	/** A part of a bitmap is drawn from its source rectangle, also past x 2047; a part of an empty slot draws nothing. */
	@Test
	public void recordedBitmapPartIsDrawnFromItsSourceRectangle() {
		// Columns 2048..2051 are blue and the rest red, so a part read from any x below 2048 would
		// show red.
		Bitmap wide = Bitmap.createBitmap(2052, 4, Bitmap.Config.ARGB_8888);
		wide.eraseColor(Color.RED);
		for (int x = 2048; x < 2052; x++) {
			for (int y = 0; y < 4; y++) wide.setPixel(x, y, Color.BLUE);
		}
		// Slot 0 is empty: the first part must leave its place transparent.
		CLevel.bitmaps = new Bitmap[] {null, wide};
		CLevel.resetCommandStream();
		// active, bitmap, x, y, source x, y, width, height, rotation, scale x, y (100 = 1), anchor x, y
		CLevel.emitExtendedObject(0, 0, 2, 10, 0, 0, 4, 4, 0, 100, 100, 0, 0);
		CLevel.emitExtendedObject(0, 1, 30, 10, 2048, 0, 4, 4, 0, 100, 100, 0, 0);
		Bitmap frame = play();
		assertEquals(0, frame.getPixel(3, 11));
		assertEquals(Color.BLUE, frame.getPixel(31, 11));
	}

	/** A script string recorded right-aligned is copied with its width, so it ends at x (S1). */
	@Test
	public void recordedScriptStringIsAlignedByItsWidth() {
		CLevel.cameraRelative = true;
		ScriptEngine.stringSlots = new char[500][];
		ScriptEngine.stringWidths = new short[500];
		ScriptEngine.stringHeights = new short[500];
		ScriptEngine.stringFontFlags = new byte[500];
		ScriptEngine.setString(1, "1111");
		// Text -1 is the script string "1111" set above; its width is taken before recording, for
		// the check below.
		int width = CLevel.getTextWidth(-1);
		CLevel.resetCommandStream();
		CLevel.writeStringCommand(false, 3, 40, 10, 2, 0, -1, 0);
		int[] text = ink(play());
		CLevel.cameraRelative = false;
		// The right-aligned text starts within 3 px of 40 - width and has no ink past x 40.
		assertTrue("text " + text[0] + ".." + text[1] + " width " + width,
				text[0] >= 40 - width && text[0] < 40 - width + 3 && text[1] <= 40);
	}

	/** The text table loads (1-byte text through mapChar); texts are stored, measured, wrapped and cut. */
	@Test
	public void textTableIsReadStoredMeasuredWrappedAndCut() {
		String[] texts = {"aa bb cc|", "\u0080bcdef|", "........|", "........|"};
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A little-endian 1, then the count 4 as a little-endian int.
		int[] head = {1, 0, 0, 0, texts.length, 0, 0, 0};
		for (int b : head) out.write(b);
		int offset = 0;
		// count + 1 two-byte offsets, the last one the end: 0, 9, 16, 25, 34. All are below 256,
		// so the high byte stays 0.
		for (int i = 0; i <= texts.length; i++) {
			out.write(offset);
			out.write(0);
			offset += i < texts.length ? texts[i].length() : 0;
		}
		for (String t : texts) {
			for (char c : t.toCharArray()) out.write(c);
		}
		GameView.appContext = RuntimeEnvironment.getApplication();
		AssetStore.storeData("/cltext.txt", out.toByteArray(), 0, out.size(), true);
		CLevel.levelLoading = false;
		CLevel.itemsName = null;
		CLevel.twoByteText = false; // one byte a character
		assertTrue(CLevel.loadText("cltext.txt"));
		assertEquals("\u0104bcdef", CLevel.getText(1));

		// '|' inside a stored string breaks the line: the width is the widest line "xyz" and the
		// height is two lines.
		CLevel.storeString(2, "xy|xyz");
		assertEquals("xy|xyz", CLevel.getText(2));
		assertEquals(font.measureChars("xyz".toCharArray(), 0, 3), CLevel.getTextWidth(2));
		assertEquals(2 * font.getLineHeight(), CLevel.getTextHeight(2));

		// Text 0 wrapped to the width of "aa bb" gives 2 lines, written to texts 2 and 3.
		assertEquals(2, CLevel.wrapText(0, 2, 0, font.measureChars("aa bb".toCharArray(), 0, 5)));
		assertEquals("aa bb", CLevel.getText(2));
		assertEquals("cc", CLevel.getText(3));

		CLevel.removeLine(1, 1, 3);
		assertEquals("\u0104def", CLevel.getText(1));

		// a character at the last place of a slot of 8, then one past it, which would spill into text 3
		CLevel.setTextChar(2, 7, 'y');
		CLevel.setTextChar(2, 8, 'z');
		// Index 7 pads indices 5 and 6 with spaces. Index 8 is past the slot and is dropped, so
		// text 3 keeps "cc".
		assertEquals("aa bb  y", CLevel.getText(2));
		assertEquals("cc", CLevel.getText(3));

		// a font digit is no character: the text is cut after the last one that fits
		CLevel.storeString(2, "\u00aa0abc");
		assertEquals(1, CLevel.fitsWidth(2, font.measureChars("ab".toCharArray(), 0, 2)));
		assertEquals(4, CLevel.getTextLength(2));
	}
}
