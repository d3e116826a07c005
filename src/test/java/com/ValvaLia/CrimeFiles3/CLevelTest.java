package com.ValvaLia.CrimeFiles3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import unnamed.AssetStore;
import unnamed.BitmapCanvas;
import unnamed.GameView;

/** CLevel's tile map, settings, resources and character mapping. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CLevelTest {
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	@Before
	public void setUp() {
		GameView.appContext = RuntimeEnvironment.getApplication();
		GameView.resources = GameView.appContext.getResources();
		// openResource asks the activity for raw resources when no stored file matches
		CrimeFiles3.instance = Robolectric.buildActivity(CrimeFiles3.class).get();
		CLevel.activeGameId = 0;
	}

	@After
	public void tearDown() {
		// no tile layer, as without a level: later runs of the game do not draw or scroll this map
		CLevel.noTileLayer = true;
	}

	private void bytes(int... values) {
		// Only the low 8 bits of each value are written.
		for (int v : values) out.write(v);
	}

	private void ints(int... values) {
		// Little-endian: 300 is written as 44, 1, 0, 0.
		for (int v : values) bytes(v, v >> 8, v >> 16, v >> 24);
	}

	private void store(String name) {
		AssetStore.storeData(name, out.toByteArray(), 0, out.size(), true);
		// Reset so the next file starts empty.
		out.reset();
	}

	private static final int[] TILE_COLOURS = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE};

	// Every pixel of the 8x8 view shows the tile (column + row) % 4 of the map under it.
	private static void assertView(int scrollX, int scrollY) {
		Bitmap view = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		CLevel.render(new BitmapCanvas(view));
		for (int y = 0; y < 8; y++) {
			for (int x = 0; x < 8; x++) {
				// Tiles are 4 px. With scroll (6, 5), pixel (0, 0) lies in column 1, row 1, so
				// tile 2, blue.
				int tile = ((x + scrollX) / 4 + (y + scrollY) / 4) % 4;
				assertEquals("(" + x + "," + y + ")", TILE_COLOURS[tile], view.getPixel(x, y));
			}
		}
	}

	/**
	 * A 6x4 map of 4-px tiles and its sheet load; render paints the visible tiles, and moving the camera scrolls them,
	 * also after a two-byte botlay layer. A row scrolled twice as fast lies left of the map; resetLevel unscrolls.
	 */
	@Test
	public void tileMapLoadsIsDrawnAndScrolls() {
		Bitmap sheet = Bitmap.createBitmap(16, 4, Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 4; i++) {
			// Tile i fills x 4i..4i+3; p walks its 16 pixels row by row.
			for (int p = 0; p < 16; p++) sheet.setPixel(4 * i + p % 4, p / 4, TILE_COLOURS[i]);
		}
		sheet.compress(Bitmap.CompressFormat.PNG, 100, out);
		store("/cltiles.png");
		bytes(6, 4, 4, 4, 1); // width, height, tile width, tile height, one byte a tile
		// Cell i is column i % 6, row i / 6, holding (column + row) % 4 as assertView expects.
		for (int i = 0; i < 24; i++) bytes((i % 6 + i / 6) % 4);
		bytes(0); // no tile flags
		store("/cltiles.bin");
		bytes(6, 4, 4, 4, 2); // the botlay layer: two bytes a tile
		for (int i = 0; i < 24; i++) bytes(0, 0);
		store("/clbotlay.bin");

		// as loadLevel(int, int) does with a tileset, a botlay layer and no base set
		CLevel.botlayEnabled = true;
		CLevel.cameraRelative = false;
		CLevel.clipWidth = CLevel.clipHeight = 8;
		CLevel.layoutDirty = true;
		CLevel.baseMarginLeft = CLevel.baseMarginTop = CLevel.baseMarginRight = CLevel.baseMarginBottom = 0;
		// Reset because other tests and runs leave these statics set.
		CLevel.dataSize = CLevel.lockCount = CLevel.mapState = CLevel.layerCount = CLevel.altSheetTileCount = 0;
		CLevel.skipRender = CLevel.hideOverlay = CLevel.noTileLayer = CLevel.forceRedraw = false;
		assertTrue(CLevel.loadLevel("cltiles", 0, 0));
		assertTrue(CLevel.loadLevel("clbotlay", 1, 0));
		CLevel.sheet = CLevel.loadPngBitmap("/cltiles.png", null);
		CLevel.computeLayout();
		// A 16 px sheet of 4 px tiles gives 4 tiles a row.
		CLevel.tilesPerRow = CLevel.sheet.getWidth() / CLevel.tileWidth;
		CLevel.createTileBitmap();
		CLevel.commandBufferSize = 4;
		CLevel.initCommandBuffer();
		CLevel.resetCommandStream();

		// With damping 1 one updateCamera reaches the target, which the checks after each update
		// rely on.
		CLevel.scrollDamping = 1;
		CLevel.offsetY = 0;
		// Centring on (4, 4) in an 8x8 view gives scroll (0, 0). Centring on (10, 9) gives (6, 5).
		CLevel.moveTo(4, 4); // the view centre
		CLevel.updateCamera();
		assertView(0, 0);
		CLevel.moveTo(10, 9);
		CLevel.updateCamera();
		assertView(6, 5);

		// rows scroll by the factors at rowTableOffset (1024 the camera's speed): row 1 at 2048 starts 4 px left of the map
		CLevel.scriptData = new byte[] {0, 4, 0, 8, 0, 4, 0, 4};
		CLevel.rowTableOffset = 0;
		CLevel.mapState = 4;
		CLevel.layerCount = 1;
		CLevel.redrawNeeded = true;
		CLevel.moveTo(6, 4);
		CLevel.updateCamera();
		Bitmap view = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		CLevel.render(new BitmapCanvas(view));
		for (int x = 0; x < 8; x++) {
			// Row 0 at 1024 scrolls with the camera by 2 px. Row 1 at twice that leaves x 0-3
			// empty (0).
			assertEquals("row 0, x " + x, TILE_COLOURS[(x + 2) / 4 % 4], view.getPixel(x, 0));
			assertEquals("row 1, x " + x, x < 4 ? 0 : TILE_COLOURS[1], view.getPixel(x, 4));
		}
		CLevel.moveTo(20, 4); // row 0 at the map's right end: its last column reuses the ring's third cell
		CLevel.updateCamera();
		CLevel.render(new BitmapCanvas(view));
		for (int x = 0; x < 8; x++) {
			assertEquals("row 0, x " + x, TILE_COLOURS[(x + 16) / 4 % 4], view.getPixel(x, 0));
		}
		// Cleared so later renders use no row table.
		CLevel.mapState = CLevel.layerCount = 0;

		CLevel.resetLevel();
		assertEquals(0, CLevel.scrollX);
	}

	/** A level whose scripts, tile sheet or base set cannot be read stops at its report. */
	@Test
	public void aLevelWithAMissingFileStopsAtItsReport() {
		CLevel.loadedAssetKeys = new int[10];
		CLevel.tileSetName = CLevel.baseSetName = CLevel.mainLevelFile = null;
		CLevel.botlayEnabled = false;
		CLevel.cameraRelative = false; // scripts from allscripts1.bin, which there is none of
		// Cleared so startsWith checks only this load's report.
		GameView.crashReport = "";
		CLevel.loadLevel(0, 0);
		assertTrue(GameView.crashReport, GameView.crashReport.startsWith("Unable to load scripts"));

		// A 1x1 map of 4 px tiles, one byte a tile, tile 0, no flags.
		bytes(1, 1, 4, 4, 1, 0, 0);
		store("/clnosheet.bin"); // a map whose sheet is missing
		CLevel.cameraRelative = true;
		CLevel.tileSetName = "clnosheet";
		GameView.crashReport = "";
		CLevel.loadLevel(0, 0);
		assertTrue(GameView.crashReport, GameView.crashReport.startsWith("Failed to load tileset clnosheet"));

		CLevel.tileSetName = null;
		CLevel.baseSetName = "clnobase";
		GameView.crashReport = "";
		CLevel.loadLevel(0, 0);
		assertTrue(GameView.crashReport, GameView.crashReport.startsWith("loading of baseset failed"));
		CLevel.baseSetName = null;
		CLevel.cameraRelative = false;
	}

	/** _set.bin sets the settings loadSettings reads; a string cut short by the end of the file ends in '\0'; without the file the built-in values return. */
	@Test
	public void settingsComeFromSetBinOrTheirBuiltInValues() {
		bytes(1, 0, 0, 0);
		ints(300, 12, 40, 33);
		bytes(0);
		ints(7, 2);
		bytes(0, 0, 1, 0, 1);
		ints(50, 51, 52, 0, 53);
		bytes(1, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 0);
		ints(61, 62, 63, 64, 65);
		bytes(1, 0, 0, 0, 0);
		ints(0, 0, 0, 70, 71, 72, 73);
		// The text is cut short after 3 characters; the 2 missing ones read as '\0', giving
		// "abc\0\0".
		bytes(0, 5, 0, 'a', 'b', 'c');
		store("/_set.bin");
		assertTrue(CLevel.loadSettings("/_set.bin"));
		assertTrue(CLevel.screenTurned);
		assertArrayEquals(new int[] {300, 12, 40, 33, 7, 2, 2, 53, 12, 65, 73},
				new int[] {CLevel.commandBufferSize, CLevel.maxSprites, CLevel.maxObjects, GameView.frameDelayMs,
						CLevel.offsetY, CLevel.playerCount, CLevel.settingScale, CLevel.settingCount, CLevel.loadingBarFillBlue,
						CLevel.loadingBarHeight, CLevel.scriptHeapSlots});
		assertTrue(CLevel.botlayEnabled && CLevel.twoByteText && !CLevel.loadingBarBackground);
		assertEquals("abc\0\0", CLevel.progressText);

		// Without the file loadSettings returns false and restores the built-in values.
		AssetStore.deleteEntry("_set.bin", true);
		assertFalse(CLevel.loadSettings("/_set.bin"));
		assertFalse(CLevel.screenTurned || CLevel.botlayEnabled);
		assertArrayEquals(new int[] {2000, 10, 70, 25, 0, 1, 1, 10, 0, 3},
				new int[] {CLevel.commandBufferSize, CLevel.maxSprites, CLevel.maxObjects, GameView.frameDelayMs,
						CLevel.offsetY, CLevel.playerCount, CLevel.settingScale, CLevel.settingCount, CLevel.loadingBarFillBlue,
						CLevel.loadingBarHeight});
	}

	/** A stored file and the raw splash resource are found, read and measured; a missing name is absent everywhere. */
	@Test
	public void resourcesAreFoundInTheStoreAndTheRawResources() throws Exception {
		bytes(1, 2, 3, 4, 5);
		store("/clres.dat");
		// Found despite different case and no leading slash.
		InputStream in = CLevel.openResource("CLRES.DAT");
		assertEquals(1, in.read());
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, CLevel.readResource("/clres.dat", false));
		assertEquals(5, CLevel.getResourceSize("clres.dat"));
		assertTrue(CLevel.resourceExists("/clres.dat"));

		assertTrue(CLevel.resourceExists("/default.png"));
		byte[] splash = CLevel.readResource("default.png", false);
		assertEquals(CLevel.getResourceSize("/default.png"), splash.length);
		// 0x89 is the first byte of the PNG signature.
		assertEquals(0x89, splash[0] & 0xff); // PNG signature

		assertNull(CLevel.openResource("/clnone.bin"));
		assertNull(CLevel.readResource("/clnone.bin", false));
		// A missing resource measures 0 rather than failing.
		assertEquals(0, CLevel.getResourceSize("/clnone.bin"));
		assertFalse(CLevel.resourceExists("/clnone.bin"));
	}

	/** Each character with a one-byte code in the literal table maps to that code and back, in both pairs of methods. */
	@Test
	public void characterMappingFollowsTheLiteralTable() {
		String text = "ĄąĆćČčĎĐđĘęĚěĞğİıĺŁłŃńŇňŐőŒœŔŕŘřŚśŞşŰűŠšŤŮůŸŹźŻżŽž€";
		String codes = CLevel.transliterate(text);
		assertEquals(text.length(), codes.length());
		for (int i = 0; i < text.length(); i++) {
			assertEquals(text.charAt(i), CLevel.mapChar(codes.charAt(i)));
			assertEquals(codes.charAt(i), CLevel.toFontChar(text.charAt(i)));
		}
		// encodeLatin maps codes from 128 up, so '€' (127) is left out
		int n = text.length() - 1;
		assertEquals(text.substring(0, n), CLevel.encodeLatin(codes.substring(0, n)));
	}
}
