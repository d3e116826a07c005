/*
 * Holds the level engine's shared state in static fields, along with the routines that load,
 * scroll, record and draw a level. loadLevel(int, int) reads the script, sprite set, tilesets and
 * tile map from the asset store or bundled resources; computeLayout then sizes the view, and
 * createTileBitmap allocates a ring-buffer bitmap of tiles. Each frame, update moves the camera,
 * and scrollTiles repaints only the tile cells that came into view; render copies that buffer to
 * the screen and then replays the frame's drawing commands. The write methods pack those commands
 * through writeBits into packedWords after resetCommandStream, and draw reads them back with
 * readBits using the same bit widths, so writer and reader layouts must change together. Text
 * slots with their cached metrics and inline markers, plus stream, download, contact and SMS
 * helpers, share the same static state.
 */
package com.ValvaLia.CrimeFiles3;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import unnamed.HttpDownloader;
import unnamed.FrameTicker;
import unnamed.Sha1;
import unnamed.BaseCoder;
import unnamed.HttpLoader;
import unnamed.Renderer;
import unnamed.GameView;
import unnamed.ScriptObject;
import unnamed.JsonWriter;
import unnamed.ScriptEngine;
import unnamed.AssetStore;
import unnamed.SpriteSet;
import unnamed.BitmapCanvas;
import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import unnamed.FileStorage;
import unnamed.Sprite;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;
import android.os.Vibrator;
import java.io.ByteArrayOutputStream;
import android.content.BroadcastReceiver;
import android.content.Context;

/**
 * The class is abstract, yet every method here is static and all but four fields are static, so
 * there is one level state per process, reached as CLevel.field.
 */
public abstract class CLevel {
	public static byte[] scriptData;
	static JsonWriter requestWriter;
	static JsonWriter responseWriter;
	static Vector pendingList;
	public static Object[] pendingObjects;
	/**
	 * Set from command 34 during playback; writeCommand34 stores it in 3 bits, so only 0 to 7
	 * survive.
	 */
	public static int textMode;
	public static int fillRed;
	public static int fillGreen;
	public static int fillBlue;
	public static int fillAlpha;
	/**
	 * Last value passed to setPhase while a loading display is up. Downloads pass 1 to 99 and 100,
	 * loadLevel passes fixed steps such as 5, 20, 40 and 80, and 101 ends the loading display.
	 */
	public static int currentPhase;
	public static int phaseTimer;
	public static int loadProgress;
	public static boolean progressVisible;
	public static boolean loadingBarShown;
	public static boolean downloadPending;
	static String currentLevelName;
	public static int extraCount;
	/**
	 * Non-zero during a screen transition started by beginTransition. While it is set, drawTileAt
	 * draws nothing, renderView copies backBitmap unchanged, and releaseResources and ensureTiles
	 * return at once, so the frozen buffer is kept.
	 */
	public static int lockCount;
	/**
	 * Sprite set loaded from mainLevelFile by loadLevel. draw(Renderer, boolean) plays the command
	 * stream with it, and resetLevel releases it.
	 */
	public static SpriteSet defaultClip;
	public static SpriteSet currentClip;
	public static short levelVersion;
	public static boolean levelLoaded;
	/**
	 * Set by moveTo when it snaps the camera. While it is true, drawTiles and updateVisibleTiles
	 * repaint on every call, even when the scroll position has not changed.
	 */
	public static boolean forceRedraw;
	public static int tempA;
	public static int tempB;
	public static int tempC;
	public static int tempD;
	public static int tempE;
	/**
	 * Tile values for compact maps, one byte per map cell. The top 2 bits are the flip mode passed
	 * to drawTile and the low 6 bits the image index, so at most 63 images exist besides the empty
	 * image 0.
	 */
	public static byte[] tileFlagBytes;
	/**
	 * Tile values for wide maps, 16 bits per cell: top 2 bits flip mode, low 14 bits image index.
	 * loadLevel leaves exactly one of tileFlagBytes and tileFlagShorts non-null, as
	 * compactTileFlags records.
	 */
	public static short[] tileFlagShorts;
	public static boolean compactTileFlags;
	/**
	 * One extra byte per map cell from the level file. It stays all zero when the file's flag byte
	 * after the tile values is not 1.
	 */
	public static byte[] tileFlags;
	/**
	 * Full size of the drawing target. The map view is this minus the four margins, and command 29
	 * temporarily sets it to a bitmap's size during playback.
	 */
	public static int clipWidth;
	public static int clipHeight;
	public static int tileRowA;
	public static int tileRowB;
	public static int tileColA;
	public static int tileColB;
	public static int tileRegionA;
	public static int tileRegionB;
	public static int viewWidth;
	public static int viewHeight;
	/**
	 * Margins around the map view in pixels, derived from the base margins by computeLayout.
	 * drawTile, drawClipped and renderView clip tiles to the area inside them.
	 */
	public static short clipLeft;
	public static short clipTop;
	public static short clipRight;
	public static short bottomMargin;
	public static short baseMarginLeft;
	public static boolean drawFlag;
	public static int loadingFirstFrame;
	public static int loadingFrameSets;
	public static int loadingFramesPerSet;
	public static boolean loadingFramesCycle;
	public static int loadingX;
	public static int loadingY;
	public static int pendingLoadingFirstFrame;
	public static int pendingLoadingFrameSets;
	public static int pendingLoadingFramesPerSet;
	public static boolean pendingLoadingFramesCycle;
	public static int pendingLoadingX;
	public static int pendingLoadingY;
	public static short lightLevel;
	public static short lightLevelB;
	public static short lightLevelC;
	/**
	 * Forces every buffer cell to be repainted. drawTiles and updateVisibleTiles redraw even
	 * without a scroll change, and scrollTiles falls back to a full redraw instead of an
	 * incremental one.
	 */
	public static boolean redrawNeeded;
	/**
	 * Scroll and layout mode. Bit value 4 together with layerCount above 0 selects the parallax
	 * layer path; 0 and 4 ease the camera in updateCamera; 1 and 5 snap it in moveTo; 2 makes
	 * drawTiles fill from slot 0 and renderView centre the buffer.
	 */
	public static int mapState;
	public static int originalHeightTiles;
	/**
	 * Map cells in the level file, width times height; sizes the tile value and flag arrays.
	 */
	public static int tileCount;
	public static int pixelWidth;
	public static int pixelHeight;
	/**
	 * tile width in pixels
	 */
	public static int tileWidth;
	/**
	 * tile height in pixels
	 */
	public static int tileHeight;
	/**
	 * viewWidth plus one tile when it is not a whole number of tiles. Divided by tileWidth it
	 * gives the visible tile count rounded up: 100 px of 16 px tiles gives 116 and 7 tiles.
	 */
	public static int viewWidthAligned;
	public static int viewHeightAligned;
	/**
	 * Camera limits in 1/128 pixel units, the fixed point used by cameraX and targetX. minCamX is
	 * half the view width in those units, so the camera centre cannot show space left of the map;
	 * maxCamX is the map width minus that half.
	 */
	public static int minCamX;
	public static int maxCamX;
	public static int minCamY;
	public static int maxCamY;
	/**
	 * Whole tiles needed to cover the view. drawTilesX and drawTilesY add one so a partly scrolled
	 * column or row still fits in the buffer.
	 */
	public static int viewTilesX;
	public static int viewTilesY;
	/**
	 * columns held by the tile buffer
	 */
	public static int drawTilesX;
	/**
	 * rows held by the tile buffer
	 */
	public static int drawTilesY;
	/**
	 * Pixel size of the tile ring buffer: drawTilesX * tileWidth by drawTilesY * tileHeight.
	 * renderView and drawTiledLayer wrap the scroll position by these sizes to place the buffer
	 * copies.
	 */
	public static int cullRightPx;
	public static int cullBottomPx;
	/**
	 * Tiles per row of sheet, its width divided by tileWidth; used to find an image's source
	 * position.
	 */
	public static int tilesPerRow;
	public static int tilesPerColumn;
	public static int totalTiles;
	/**
	 * current scroll X
	 */
	public static int scrollX;
	/**
	 * current scroll Y
	 */
	public static int scrollY;
	/**
	 * scroll X at the last tile update
	 */
	public static int lastScrollX;
	/**
	 * scroll Y at the last tile update
	 */
	public static int lastScrollY;
	/**
	 * Camera centre in 1/128 pixel units. updateCamera moves it toward targetX and targetY, and
	 * scrollX is derived from it as (cameraX - centerX) >> 7.
	 */
	public static int cameraX;
	public static int cameraY;
	public static int targetX;
	public static int targetY;
	/**
	 * Remaining distance from camera to target at the last eased update, in 1/128 pixels.
	 */
	public static int deltaX;
	public static int deltaY;
	public static short flashRed;
	public static short flashGreen;
	public static short flashBlue;
	public static boolean flashActive;
	public static boolean flashRepeat;
	public static short progressBarX;
	public static short progressBarY;
	public static short progressBarWidth;
	public static short progressBarHeight;
	public static short fadeRed;
	public static short fadeGreen;
	public static short fadeBlue;
	public static short fadeStep;
	public static short fadeDuration;
	public static boolean fading;
	public static byte fadeMode;
	/**
	 * map width in tiles
	 */
	public static int levelWidthTiles;
	/**
	 * map height in tiles
	 */
	public static int levelHeightTiles;
	public static int mapLayerCount;
	/**
	 * Map column at the left edge of the view, scrollX / tileWidth, set by the tile redraw
	 * routines.
	 */
	private static int firstTileColumn;
	public static int[] eventIds;
	public static int eventCount;
	public static int eventIndex;
	public static int eventTimer;
	public static int eventX;
	public static int eventY;
	public static int eventWidth;
	public static int eventHeight;
	public static int eventState;
	public static int dialogX;
	public static int dialogY;
	public static int dialogWidth;
	public static byte dialogStyle;
	public static byte dialogState;
	public static FrameTicker frameTicker;
	static String[] menuLabels;
	static String[] menuValues;
	static int[] menuIds;
	static int menuCount;
	static int menuSelection;
	static int menuScroll;
	public static boolean menuOpen;
	public static int cameraY2Unused;
	public static int targetXUnused;
	public static int targetYUnused;
	public static int deltaXUnused;
	public static int deltaYUnused;
	/**
	 * Half the view size in pixels. centerX and centerY hold the same values in 1/128 pixel units
	 * and convert between the camera centre and the top-left scroll position.
	 */
	public static int halfViewWidth;
	public static int halfViewHeight;
	public static int centerX;
	public static int centerY;
	/**
	 * Base tile sheet. Tile images below altSheetTileCount come from here; higher ones come from
	 * sheet after subtracting altSheetTileCount.
	 */
	public static Bitmap altSheet;
	/**
	 * Main tile sheet loaded from tileSetName. When no base set is loaded, altSheetTileCount is 0,
	 * so every image index refers to this sheet.
	 */
	public static Bitmap sheet;
	public static String gameTitle;
	public static String gameVersion;
	public static String serverUrl;
	public static String sessionId;
	public static String playerId;
	public static String language;
	public static String country;
	public static String carrier;
	public static String deviceId;
	public static String platform;
	private static int firstTileRow;
	public static String statusMessage;
	public static boolean checkingDevice;
	/**
	 * Lower-layer tile values read by loadLevel for layer 1 when botlayEnabled is set. They use
	 * the same byte or 16-bit packing as tileFlagBytes and tileFlagShorts, chosen by
	 * altTilesAreBytes.
	 */
	public static byte[] altTileBytes;
	public static short[] altTileShorts;
	public static boolean altTilesAreBytes;
	public static boolean animFlagA;
	public static boolean animFlagB;
	/**
	 * Sheet for lower-layer tiles, drawn when drawTile gets mapType 1; botlayTilesPerRow is its
	 * width in tiles.
	 */
	public static Bitmap botlaySheet;
	public static int botlayTilesPerRow;
	/**
	 * Fonts by index. Text and number drawing fall back to font 0 when an index is out of range or
	 * its entry is null.
	 */
	public static BaseCoder[] fontTable;
	/**
	 * Map column held at the buffer's left edge after the last redraw. scrollTiles compares it
	 * with firstTileColumn to know which columns are new.
	 */
	private static int bufferStartColumn;
	public static int fontHeight;
	public static int fontAscent;
	public static int lineSpacing;
	/**
	 * Extra pixels between characters. Measuring and drawing reset it to 0, and inline marker 172
	 * sets it to its argument character minus 52, so '4' means 0 and '6' means 2.
	 */
	public static byte charSpacing;
	public static int spaceWidth;
	static Renderer bufferRenderer;
	static Renderer screenRenderer;
	protected static Renderer tileRenderer;
	public static short[] glyphOffsets;
	public static short[] glyphWidths;
	public static int[] glyphColors;
	/**
	 * offset of the per-row scroll factor table in the level data
	 */
	public static int rowTableOffset;
	public static int textColor;
	public static int shadowColor;
	public static boolean textShadow;
	public static String fontName;
	public static int fontIndex;
	public static int[] lineBreaks;
	public static char[] textBuffer;
	public static short[] glyphMap;
	public static byte fontStyle;
	public static byte fontAlign;
	public static byte fontFlags;
	public static boolean textWrapped;
	public static int[] textWidths;
	/**
	 * Map row at the buffer's top after the last redraw; the row counterpart of bufferStartColumn.
	 */
	private static int bufferStartRow;
	private static short[] tileIndices;
	private static byte[] tileAttributes;
	private static short savedClipX;
	private static short savedClipY;
	private static short savedClipWidth;
	private static short savedClipHeight;
	private static short drawOffsetX;
	private static short drawOffsetY;
	private static int drawColor;
	private static byte drawAnchor;
	private static short drawWidth;
	private static short drawHeight;
	public static String levelPath = "";
	public static String levelTitle = "";
	/**
	 * level data is read through ScriptEngine instead of ScriptObject's byte array
	 */
	public static boolean cameraRelative = false;
	public static boolean soundLoaded = false;
	public static boolean musicLoaded = false;
	public static boolean levelRunning = false;
	public static int score = 0;
	public static int selectedLevel = -1;
	public static boolean paused = false;
	public static int pauseTimer = 0;
	public static boolean touchDown = false;
	public static boolean touchMoved = false;
	public static boolean touchReleased = false;
	/**
	 * Five pointer positions; -1 marks a slot with no touch, as resetLevel restores.
	 */
	public static int[] touchX = {-1, -1, -1, -1, -1};
	public static int[] touchY = {-1, -1, -1, -1, -1};
	public static boolean keyPressed = false;
	public static boolean keyReleased = false;
	public static int lastKey = -1;
	public static String deviceName = "android 480x800";
	public static boolean loadingFromNetwork = false;
	public static long lastFrameTime = 0L;
	public static int frameStep = 1;
	public static int frameCount = 0;
	/**
	 * Sent as the User-Agent header by checkDataVersion. resetLevel and the static initializer
	 * restore this same value.
	 */
	protected static String userAgent = "Mozilla/5.0 (Linux; U; Android 2.0; de-de; Milestone Build/SHOLS_U2_01.03.1) AppleWebKit/525.10+ (KHTML, like Gecko) Version/3.0.4 Mobile Safari/523.12.2";
	static int requestCount = 0;
	static int requestId = -1;
	public static boolean imagesLoaded = false;
	public static Bitmap[] images = null;
	public static boolean[] imageFlags = null;
	public static Random random = new Random();
	public static int speedFactor = 1;
	public static char[] singleChar = new char[1];
	public static boolean textInputActive = false;
	public static int selectedItem = -1;
	public static int[] highScores = new int[5];
	public static int[] highScoreLevels = new int[5];
	public static boolean scoresLoaded = false;
	public static boolean scoreSubmitted = false;
	public static int inputMode = 0;
	public static boolean downloadInProgress = false;
	public static boolean inputLocked = false;
	public static String inputText = "";
	public static int inputCursor = 0;
	public static int inputLength = 0;
	public static int inputMaxLength = 0;
	/**
	 * Script-visible variables. resetLevel allocates a new zeroed array, so any reference taken
	 * earlier keeps the old values.
	 */
	public static int[] gameVariables = new int[250];
	public static int maskColor = 65535;
	public static int zoom = 1;
	public static boolean zoomed = false;
	public static boolean mirrored = false;
	public static boolean tilesVisible = true;
	public static byte tintMode = 0;
	public static short tintRed = 255;
	public static short tintGreen = 255;
	public static short tintBlue = 255;
	public static int activeLoaderCount = 0;
	public static HttpLoader[] loaders = new HttpLoader[3];
	public static boolean[] loaderActive = new boolean[3];
	/**
	 * scroll damping (higher = slower)
	 */
	public static int scrollDamping = 8;
	public static boolean dirty = false;
	public static boolean doubleBuffered = false;
	public static boolean doubleBufferedB = false;
	public static String textFileName = "text.txt";
	static Vector pendingDownloads = new Vector<>();
	static Vector finishedDownloads = new Vector<>();
	public static boolean settingsLoaded = false;
	public static int frameDelay = 10;
	public static int volume = 70;
	public static int vibration = 0;
	public static int networkTimeout = 30000;
	public static int pollInterval = 500;
	public static boolean soundEnabled = true;
	public static String serverParams = "";
	public static boolean debugMode = false;
	public static int difficulty = 1;
	public static boolean tutorialDone = false;
	public static boolean musicEnabled = true;
	public static int targetFps = 60;
	public static int maxFps = 60;
	public static int readBufferSize = 5120;
	public static int errorCount = 0;
	public static int maxRetries = 10;
	public static int bgRed = 255;
	public static int bgGreen = 255;
	public static int bgBlue = 255;
	public static int fgRed = 255;
	public static int fgGreen = 255;
	public static int fgBlue = 255;
	public static int fgAlpha = 255;
	public static int highlightRed = 0;
	public static int highlightGreen = 0;
	public static int highlightBlue = 255;
	public static int shadowOffsetX = 0;
	public static int shadowOffsetY = 0;
	public static boolean shadowEnabled = true;
	public static int scale = 1;
	public static int marginX = 30;
	public static int marginY = 30;
	public static int padding = 10;
	public static int borderWidth = 3;
	private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
	public static String[] configKeys = new String[50];
	public static String[] configValues = new String[50];
	public static boolean configLoaded = false;
	public static String diskSpaceMessage = "Not enough diskspace space.\nPlease free some memory.";
	public static String noPackageMessage = "No matching package found.";
	public static String deviceCheckMessage = "Checking device limits now.\nIn case of freeze please restart application.\n";
	public static boolean deviceChecked = false;
	private static boolean deviceCheckStarted = false;
	public static int deviceCheckStep = 0;
	private static boolean levelInitialized = false;
	static int retryCount = 0;
	public static boolean smsPending = false;
	public static int smsResult = 0;
	/**
	 * Registered on the first sendSms call and reused afterwards; it writes the outcome into
	 * smsResult.
	 */
	public static SMSResultReceiver smsReceiver = null;
	protected static Bitmap splashImage = null;
	public static byte selectedFont = -1;
	/**
	 * Built on first use by initCharBuffer. Entry i is the Unicode character for font code 127 +
	 * i, covering codes 127 to 255.
	 */
	private static char[] charBuffer = null;
	/**
	 * Each entry pairs with the row at the same position in SPECIAL_CHAR_REPLACEMENTS; both hold
	 * 78 entries. transliterate replaces a character by its row, and encodeLatin maps a row's
	 * first code back.
	 */
	private static final char[] SPECIAL_CHARS = {'\u0104', '\u0105', '\u0106', '\u0107', '\u010c', '\u010d', '\u010e', '\u010f',
			'\u0110', '\u0111', '\u0118', '\u0119', '\u011a', '\u011b', '\u011e', '\u011f', '\u0130', '\u0131',
			'\u0132', '\u0133', '\u013a', '\u013d', '\u013e', '\u0141', '\u0142', '\u0143', '\u0144', '\u0147',
			'\u0148', '\u0150', '\u0151', '\u0152', '\u0153', '\u0154', '\u0155', '\u0158', '\u0159', '\u015a',
			'\u015b', '\u015e', '\u015f', '\u0170', '\u0171', '\u0160', '\u0161', '\u0164', '\u0165', '\u016e',
			'\u016f', '\u0178', '\u0179', '\u017a', '\u017b', '\u017c', '\u017d', '\u017e', '\u0401', '\u0451',
			'\u2026', '\u20ac', '\u2010', '\u2011', '\u2012', '\u2013', '\u2014', '\u2015', '\u2018', '\u2019',
			'\u201a', '\u201b', '\u201c', '\u201d', '\u201e', '\u201f', '\u2024', '\u2025', '\u00a3', '\u00a4'};
	/**
	 * Font codes written in place of the SPECIAL_CHARS entry with the same index. Some rows hold
	 * two or three codes, so one character can expand into several.
	 */
	private static final int[][] SPECIAL_CHAR_REPLACEMENTS = {{128}, {129}, {130}, {131}, {132}, {133}, {134}, {100, 39}, {135}, {136}, {137},
			{138}, {139}, {140}, {141}, {142}, {185}, {143}, {73, 74}, {105, 106}, {205}, {76, 39}, {108, 39}, {144},
			{145}, {146}, {147}, {148}, {149}, {213}, {214}, {208}, {240}, {150}, {151}, {152}, {153}, {154}, {155},
			{156}, {157}, {158}, {159}, {162}, {163}, {165}, {116, 39}, {178}, {179}, {184}, {167}, {175}, {174}, {171},
			{181}, {182}, {189}, {190}, {46, 46, 46}, {127}, {45}, {45}, {45}, {45}, {45}, {45}, {39}, {39}, {39}, {39},
			{34}, {34}, {34}, {34}, {46}, {46, 46}, {190}, {189}};
	public static int textCacheLimit = 2000;
	public static char[][] cachedTexts = new char[500][];
	public static short[] cachedTextWidths = new short[500];
	public static short[] cachedTextHeights = new short[500];
	public static byte[] cachedTextFonts = new byte[500];
	public short shiftX;
	public short shiftY;
	public int layerIndex = 0;
	// Host and screen state that GameView, CrimeFiles3 and ScriptEngine read. Only a runtime sets
	// these; they keep their defaults otherwise.
	public static boolean rotateScreen;
	public static boolean altKeyLayout;
	public static int orientationMode;
	public static boolean handleBackKey;
	public static int displayWidth;
	public static int displayHeight;
	public static int viewOffsetX;
	public static int viewOffsetY;
	public static boolean renderEnabled;
	public static boolean suspendDrawing;
	public static long eventBlockUntil;
	public static boolean eventsBlocked;
	public static boolean noConnection;
	public static boolean multiTouchEnabled;
	public static int shutdownState;
	public static int resizeMode;
	public static boolean clearBorders;
	public static int borderRed;
	public static int borderGreen;
	public static int borderBlue;
	public static int progressTextRed;
	public static int progressTextGreen;
	public static int progressTextBlue;
	public static boolean useSensorOrientation;
	public static boolean menuEnabled;
	public static boolean modalActive;
	public static int connectionIndex;
	public static boolean frameReady;
	public static int frameState;
	// Values copied into script globals 30, 31 and 34 to 40 each frame.
	public static int scriptGlobal30;
	public static int scriptGlobal31;
	public static int scriptGlobal34;
	public static int scriptGlobal35;
	public static int scriptGlobal36;
	public static int scriptGlobal37;
	public static int scriptGlobal38;
	public static int scriptGlobal39;
	public static int scriptGlobal40;

	/**
	 * Records command 34, which is read back into textMode. writeBits masks the argument to 3
	 * bits, so 9 is recorded as 1.
	 */
	public static void writeCommand34(int arg) {
		writeBits(34, 6);
		writeBits(arg, 3);
	}

	/**
	 * Records command 23. Playback passes the 4-bit value to applyOption, and a non-zero value
	 * makes command 17 draw bitmaps without cutting out the hole rectangle.
	 */
	public static void writeClipDisabled(int arg) {
		writeBits(23, 6);
		writeBits(arg, 4);
	}

	/**
	 * Returns the level, input, network, scroll, camera and text state to defaults and frees the
	 * tile sheets and the default sprite set. switchProject calls it between releaseResources and
	 * the script object reset.
	 */
	public static void resetLevel() {
		levelRunning = false;
		inputMode = 0;
		inputLocked = false;
		touchDown = false;
		touchMoved = false;
		touchReleased = false;
		// Touch slots are filled with -1, the value that means no pointer.
		java.util.Arrays.fill(touchX, -1);
		java.util.Arrays.fill(touchY, -1);
		keyPressed = false;
		keyReleased = false;
		lastKey = -1;
		deviceName = "android 480x800";
		loadingFromNetwork = false;
		userAgent = "Mozilla/5.0 (Linux; U; Android 2.0; de-de; Milestone Build/SHOLS_U2_01.03.1) AppleWebKit/525.10+ (KHTML, like Gecko) Version/3.0.4 Mobile Safari/523.12.2";
		requestCount = 0;
		requestId = -1;
		currentLevelName = null;
		frameCount = 0;
		errorCount = 0;
		gameVariables = new int[250];
		AssetStore.reloadEntries();
		// true shuts every connection down and empties its slot.
		destroyConnections(true);
		activeLoaderCount = 0;
		requestWriter = null;
		responseWriter = null;
		pendingList = null;
		pendingObjects = null;
		highScores[0] = 0;
		highScoreLevels[0] = 0;
		scoresLoaded = false;
		downloadInProgress = false;
		loadProgress = 0;
		progressVisible = false;
		loadingBarShown = false;
		downloadPending = false;
		loadingFirstFrame = 0;
		loadingFrameSets = 0;
		loadingFramesPerSet = 0;
		loadingFramesCycle = false;
		loadingX = 0;
		loadingY = 0;
		lightLevel = 0;
		lightLevelB = 0;
		lightLevelC = 0;
		redrawNeeded = false;
		mapState = 0;
		settingsLoaded = false;
		zoom = 1;
		zoomed = false;
		tempA = 0;
		tempB = 0;
		tempC = 0;
		tempD = 0;
		tileFlagBytes = null;
		tileFlagShorts = null;
		compactTileFlags = false;
		tileFlags = null;
		clipWidth = 0;
		clipHeight = 0;
		noTileLayer = true;
		viewWidth = 0;
		viewHeight = 0;
		clipLeft = 0;
		clipTop = 0;
		clipRight = 0;
		bottomMargin = 0;
		baseMarginLeft = 0;
		flashRed = 0;
		flashGreen = 0;
		flashBlue = 0;
		flashActive = false;
		flashRepeat = false;
		progressBarX = 0;
		progressBarY = 0;
		progressBarWidth = 0;
		progressBarHeight = 0;
		tintMode = 0;
		tintRed = 255;
		tintGreen = 255;
		tintBlue = 255;
		fadeRed = 0;
		fadeGreen = 0;
		fadeBlue = 0;
		fadeStep = 0;
		fadeDuration = 0;
		fading = false;
		fadeMode = 0;
		levelWidthTiles = 0;
		levelHeightTiles = 0;
		mapLayerCount = 0;
		originalHeightTiles = 0;
		tileCount = 0;
		pixelWidth = 0;
		pixelHeight = 0;
		tileWidth = 0;
		tileHeight = 0;
		viewWidthAligned = 0;
		viewHeightAligned = 0;
		minCamX = 0;
		maxCamX = 0;
		minCamY = 0;
		maxCamY = 0;
		viewTilesX = 0;
		viewTilesY = 0;
		drawTilesX = 0;
		drawTilesY = 0;
		cullRightPx = 0;
		cullBottomPx = 0;
		tilesPerRow = 0;
		tilesPerColumn = 0;
		totalTiles = 0;
		scrollX = 0;
		scrollY = 0;
		lastScrollX = 0;
		lastScrollY = 0;
		cameraX = 0;
		cameraY = 0;
		targetX = 0;
		targetY = 0;
		deltaX = 0;
		deltaY = 0;
		scrollDamping = 8;
		halfViewWidth = 0;
		halfViewHeight = 0;
		centerX = 0;
		centerY = 0;
		// recycle frees the bitmap's pixel memory at once instead of waiting for collection; the
		// reference is then dropped.
		if (altSheet != null) {
			altSheet.recycle();
			altSheet = null;
		}
		altSheet = null;
		if (sheet != null) {
			sheet.recycle();
			sheet = null;
		}
		sheet = null;
		dirty = false;
		doubleBuffered = false;
		doubleBufferedB = false;
		altTileBytes = null;
		altTileShorts = null;
		altTilesAreBytes = false;
		animFlagA = false;
		animFlagB = false;
		if (botlaySheet != null) {
			botlaySheet.recycle();
			botlaySheet = null;
		}
		botlaySheet = null;
		botlayTilesPerRow = 0;
		fontTable = null;
		levelInitialized = false;
		// resetState clears the text slots and their caches; resetMenuState clears the sorted
		// key/value list.
		resetState();
		resetMenuState();
		ScriptEngine.releaseResources();
		if (defaultClip != null) {
			defaultClip.release();
		}
		defaultClip = null;
	}

	/**
	 * Maps a character at or above 127 to its font index, or '?' when the font lacks it.
	 */
	public static char toFontChar(char c) {
		// Codes below 127 are the same in the font and are returned unchanged.
		if (c >= '\u007f') {
			if (charBuffer == null) {
				initCharBuffer();
			}
			// Linear search of all 129 entries; i becomes -1 when none holds c.
			int i = 0;
			while (true) {
				if (i >= 129) {
					i = -1;
					break;
				}
				if (charBuffer[i] == c) {
					break;
				}
				i++;
			}
			if (i != -1) {
				// The i-th entry of charBuffer maps to font code 127 + i. The search covers 129
				// entries, so codes run from 127 to 255.
				i += 127;
				c = (char) i;
				return c;
			}
			// Any character above 126 that the table lacks is drawn as '?'.
			c = '?';
			return c;
		}
		return c;
	}

	/**
	 * Horizontal scroll factor of a tile row, in 1/1024 units.
	 */
	private static int getRowScrollFactor(int row) {
		int factor;
		// Level bytes come either from ScriptEngine or from ScriptObject.scriptData. cameraRelative
		// decides which, and the two readers must agree on offsets.
		if (cameraRelative) {
			// ScriptEngine returns entry number row of the 16-bit table at rowTableOffset.
			factor = ScriptEngine.getSignedShort(rowTableOffset, row);
		} else {
			// Two bytes per row, low byte first. The low byte is masked to 0..255 while the high
			// byte keeps its sign, so bytes 0x00 0x02 give 512 (half scroll speed) and 0x00 0x04
			// give 1024 (full speed).
			int offset = rowTableOffset + row * 2;
			int low = ScriptObject.scriptData[offset] & 0xff;
			factor = ScriptObject.scriptData[offset + 1] << 8 | low;
		}
		return factor;
	}

	/**
	 * Reads one signed byte of level data from whichever source cameraRelative selects. Bytes 128
	 * to 255 come back negative, which renderLayer treats as the end of a layer table.
	 */
	private static int readLevelByte(int offset, int index) {
		return cameraRelative ? ScriptEngine.getSignedByte(offset, index) : (int) ScriptObject.scriptData[offset + index];
	}

	/**
	 * Reads bitCount bits, sign-extending them when signed is set.
	 */
	public static int readField(int bitCount, boolean signed) {
		int value = readBits(bitCount);
		if (signed) {
			// Shifting left and then arithmetic right by 32 - bitCount copies the top field bit
			// into the high bits: with 12 bits, 0xFFF becomes -1 and 0x7FF stays 2047.
			int shift = 32 - bitCount;
			value = value << shift >> shift;
		}
		return value;
	}

	/**
	 * Runs a blocking request on downloader while the loading display is shown. It polls every 100
	 * ms to move the progress phase and returns the downloader's result once it is no longer busy.
	 */
	static Object download(HttpDownloader downloader, String path, byte[] postData, int flags, int options) {
		// The downloader gets the path without a leading slash.
		String relativePath = path.startsWith("/") ? path.substring(1) : path;
		loadingFromNetwork = true;
		downloadInProgress = true;
		progressBarX = 0;
		progressBarY = 0;
		progressBarWidth = 0;
		progressBarHeight = 0;
		// showLoadingScreen sets loadingAnimationShown through applyLevelSettings, so the setPhase
		// calls below are not ignored; phase 0 starts the ticker thread.
		showLoadingScreen();
		setPhase(0);
		System.currentTimeMillis();
		downloader.request(relativePath, postData);
		int lastTotal = -1;
		try {
			while (downloader.isBusy()) {
				Thread.yield();
				Thread.sleep(100L);
				// Content length is -1 until the server reports it.
				int total = downloader.getContentLength();
				if (lastTotal != total) {
					System.currentTimeMillis();
					lastTotal = total;
				}
				if (total != -1) {
					// Progress as a percentage: 2500 of 10000 bytes gives 25. Only values 1 to 99
					// are shown, so 0 and 100 never reach setPhase from here.
					int percent = downloader.getBytesRead() * 100 / total;
					if (percent > 0 && percent < 100) {
						setPhase(percent);
					}
					continue;
				}
				// total size unknown
				setPhase(1);
				progressVisible = false;
			}
		} catch (Exception e) {}
		setPhase(100);
		ScriptObject.pendingRequest = null;
		downloadPending = false;
		downloadInProgress = false;
		loadingFromNetwork = false;
		GameView.setBusy(false);
		// downloadInProgress was cleared just above, so the loading display is closed here with
		// phase 101.
		if (!downloadInProgress) {
			try {
				hideLoadingScreen();
			} catch (Exception e) {}
		}
		return downloader.getResult();
	}

	/**
	 * Reads a little-endian 16-bit value.
	 */
	public static int readWord(InputStream stream) {
		int value;
		try {
			// Low byte first: bytes 0x34 0x12 give 0x1234 (4660). At end of stream read returns
			// -1, and -1 | (-1 << 8) is -1.
			value = stream.read() | stream.read() << 8;
		} catch (IOException e) {
			reportError("readInt2 failed");
			value = 0;
		}
		return value;
	}

	/**
	 * Reads until length bytes are in buffer or the stream ends, and returns how many arrived. A
	 * read error is reported and returns 0.
	 */
	public static int readByteArray(InputStream stream, byte[] buffer, int offset, int length) {
		int result = 0;
		// A length of -1 means fill the buffer from offset to its end.
		if (length == -1) {
			length = buffer.length - offset;
		}
		int total;
		int read;
		for (total = 0; total < length; total += read) {
			int position = offset + total;
			int remaining = length - total;
			try {
				read = stream.read(buffer, position, remaining);
			} catch (IOException e) {
				reportError("readByteArray failed");
				return result;
			}
			// read returns -1 at end of stream; 0 is treated the same, so the loop cannot spin.
			if (read <= 0) {
				break;
			}
		}
		result = total;
		return result;
	}

	/**
	 * Builds the request URL and runs it through loadChecked. For url "list" and gameId 7 the
	 * request becomes "list?game=7&rle=0&touch=0", or touch=1 when the script view is active.
	 * Returns loadChecked's code (0 installed, 1 download failed, 2 install failed), or 1 when
	 * building the URL throws.
	 */
	public static int requestGameUrl(String url, int gameId) {
		int result = 1;
		try {
			if (url.indexOf("game=") == -1) {
				url = url + "?game=" + gameId;
			}
			StringBuffer buffer = new StringBuffer(url);
			// An existing "&rle=" value has its first digit forced to '0'. Otherwise "&rle=0" is
			// appended, and the old length, which indexes the appended '&', points the same
			// setCharAt at that '0'.
			int rleIndex = url.indexOf("&rle=");
			if (rleIndex == -1) {
				buffer.append("&rle=0");
				rleIndex = url.length();
			}
			rleIndex += 5;
			buffer.setCharAt(rleIndex, '0');
			String request = buffer.toString();
			result = loadChecked(CrimeFiles3.scriptView.isActive() ? request + "&touch=1" : request + "&touch=0", gameId);
		} catch (Exception e) {}
		return result;
	}

	/**
	 * Decodes an encoded image. After an OutOfMemoryError it retries once with inPurgeable set;
	 * any other failure, or a failed retry, returns null.
	 */
	public static Bitmap decodeBitmap(byte[] data) {
		try {
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (OutOfMemoryError e) {
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPurgeable = true;
				return BitmapFactory.decodeByteArray(data, 0, data.length, options);
			} catch (Throwable e1) {}
		} catch (Throwable e) {}
		return null;
	}

	/**
	 * Reads a length-prefixed string; lengthSize is the prefix size in bytes, charSize the bytes per character.
	 */
	public static String readPascalString(InputStream stream, int lengthSize, int charSize) {
		String s;
		try {
			int length;
			switch (lengthSize) {
				case 1:
					length = stream.read();
					break;
				case 2:
					length = readWord(stream);
					break;
				case 4:
					length = readIntLittleEndian(stream);
					break;
				default:
					// An unsupported prefix size reads no length and yields an empty string.
					length = 0;
					break;
			}
			// A length of 0, or -1 from a one-byte prefix at end of stream, gives "".
			if (length > 0) {
				StringBuffer buffer = new StringBuffer();
				// setLength pre-fills the buffer with '\0', so characters never read stay '\0'.
				buffer.setLength(length);
				for (int i = 0; i < length; i++) {
					char c = (char) stream.read();
					if (charSize >= 2) {
						c |= (char) (stream.read() << 8);
					}
					// 0xFFFF appears when read returns -1 for the character's first byte, at end
					// of stream. That slot and the rest stay '\0', so the string keeps its
					// declared length.
					if (c == (char) -1) {
						buffer.setCharAt(i, '\0');
						break;
					}
					buffer.setCharAt(i, c);
				}
				return buffer.toString();
			}
			s = "";
		} catch (IOException e) {
			reportError("readPascalString failed");
			// null, unlike the empty string, marks a read error.
			s = null;
		}
		return s;
	}

	/**
	 * HMAC-SHA1 of message under key, as returned by Sha1.getHexDigest().
	 */
	public static String hmacSha1(String key, String message) {
		int i = 0;
		// Returned only when encoding the key as UTF-8 throws.
		String signature = "Invalid Signature";
		byte[] keyBytes;
		try {
			keyBytes = key.getBytes("UTF-8");
			message.getBytes("UTF-8");
		} catch (Exception e) {
			return signature;
		}
		// HMAC with a 64-byte block: the outer pad starts as bytes 0x5C (92) and the inner pad as
		// 0x36 (54).
		byte[] outerPad = new byte[64];
		byte[] innerPad = new byte[64];
		for (int index = 0; index < 64; index++) {
			outerPad[index] = 92;
			innerPad[index] = 54;
		}
		// Key bytes are XORed into the front of both pads; the untouched rest equals an XOR with a
		// zero-padded key.
		for (; i < keyBytes.length; i++) {
			innerPad[i] ^= keyBytes[i];
			outerPad[i] ^= keyBytes[i];
		}
		// First the inner hash of innerPad followed by the message, then the outer hash of
		// outerPad followed by the inner digest; the hex of the outer digest is the signature.
		Sha1 inner = new Sha1();
		Sha1 outer = new Sha1();
		inner.reset();
		inner.update(innerPad);
		inner.updateString(message);
		inner.finish();
		outer.reset();
		outer.update(outerPad);
		outer.update(inner.digest);
		outer.finish();
		signature = outer.getHexDigest();
		return signature;
	}

	/**
	 * Replaces every literal occurrence: replaceAll("a-b-c", "-", "+") gives "a+b+c". An exception
	 * is printed, and the text built so far is returned.
	 */
	public static String replaceAll(String text, String target, String replacement) {
		StringBuffer buffer = new StringBuffer(text.length());
		try {
			int length = target.length();
			while (true) {
				// The target is matched as literal text, not as a pattern. Replacements are never
				// searched again, because text keeps only the part after each match. An empty target
				// replaces nothing.
				int indexOf = length == 0 ? -1 : text.indexOf(target, 0);
				if (indexOf == -1) {
					buffer.append(text);
					break;
				}
				buffer.append(text.substring(0, indexOf));
				buffer.append(replacement);
				text = text.substring(indexOf + length);
			}
		} catch (Exception e) {
			System.err.println("repl ex " + e.getMessage());
		}
		return buffer.toString();
	}

	/**
	 * Redraws the buffered tiles when the view has scrolled or a redraw was requested.
	 */
	private static void updateVisibleTiles() {
		int drawTilesX = CLevel.drawTilesX;
		int drawTilesY = CLevel.drawTilesY;
		int viewWidth = CLevel.viewWidth;
		// Runs only after a scroll change or a redraw request; otherwise the buffer already
		// matches the view.
		if (redrawNeeded || forceRedraw || scrollX != lastScrollX || scrollY != lastScrollY) {
			lastScrollX = scrollX;
			lastScrollY = scrollY;
			redrawNeeded = false;
			firstTileColumn = scrollX / tileWidth;
			CLevel.firstTileRow = scrollY / tileHeight;
			int rowEnd = CLevel.firstTileRow + drawTilesY;
			int lastRow = rowEnd > levelHeightTiles ? levelHeightTiles : rowEnd;
			// The buffer is a ring: map row r lives in buffer row r % drawTilesY, so scrolling
			// down reuses the slot of the row that left the top.
			int bufferRow = CLevel.firstTileRow % drawTilesY;
			// Scroll position at which the map is horizontally centred. Parallax scales the
			// distance from it, so every row lines up when the view is centred. A 40-tile map of
			// 16 px tiles in a 240 px view gives 320 - 120 = 200.
			int centerOffset = (levelWidthTiles * tileWidth >> 1) - (viewWidth >> 1);
			int relativeScroll = scrollX - centerOffset;
			for (int row = CLevel.firstTileRow; row < lastRow; row++) {
				int scrollFactor = getRowScrollFactor(row);
				// With that centre of 200, scrollX 300 and factor 512 give ((100 * 512) >> 10) +
				// 200 = 250, which is column 15 for 16 px tiles.
				int column = ((relativeScroll * scrollFactor >> 10) + centerOffset) / tileWidth;
				// A row shifted left of the map's left edge starts at column 0: there are no tiles
				// before it.
				if (column < 0) {
					column = 0;
				}
				int columnEnd = column + drawTilesX;
				int lastColumn = columnEnd > levelWidthTiles ? levelWidthTiles : columnEnd;
				// Columns also sit in a ring, at column % drawTilesX, wrapping back to 0 at the
				// right.
				int bufferColumn = column % drawTilesX;
				for (; column < lastColumn; column++) {
					drawTileAt(column, row, bufferColumn, bufferRow, scrollFactor, null);
					if (++bufferColumn == drawTilesX) {
						bufferColumn = 0;
					}
				}
				bufferRow++;
				if (bufferRow == drawTilesY) {
					bufferRow = 0;
				}
			}
			// Recorded so scrollTiles can tell which cells the buffer already holds.
			bufferStartColumn = firstTileColumn;
			bufferStartRow = CLevel.firstTileRow;
		}
	}
    public static SpriteSet primarySet;
    public static SpriteSet secondarySet;
    /**
     * Base sheet size in tiles, set by loadLevel. altSheetTilesPerRow is its width in tiles and
     * altSheetTileCount its total; both are 0 when no base set is named.
     */
    public static int altSheetTilesPerRow;
    public static int altSheetTileCount;
    public static boolean levelFlag;
    private static int auxCounter;
    public static String statusText;
    private static int auxOffset;
    /**
     * Selects which recorded commands draw: 0 draws all, 1 only those recorded with the
     * world-space bit clear, 2 only those with it set. render sets it around the layer rows;
     * commands 27, 28 and 31 and the state-setting commands ignore it.
     */
    public static int layerMode;
    /**
     * Renderer on backBitmap, the tile ring buffer; drawTile and drawClipped draw here when given
     * no renderer.
     */
    protected static Renderer backBuffer;
    public static int layerCount;
    /**
     * Offsets in level data of the layer tables read by renderLayer; a value of 0 or less means no
     * table.
     */
    public static int backgroundLayerTable;
    public static int objectLayerTable;
    /**
     * Start of each static text slot in textChars. Slot id ends where textOffsets[id + 1] begins,
     * so there is one more entry than there are texts.
     */
    public static int[] textOffsets;
    public static char[] textChars;
    /**
     * Cached pixel width per static text; -1 marks it stale, so the next width or draw call
     * remeasures.
     */
    public static short[] textWidthCache;
    /**
     * While true, negative text ids read the copies in dynamicStrings instead of the script
     * engine's live slots. Playback sets it in cameraRelative mode, so text is drawn from the
     * copies made at recording time.
     */
    public static boolean recording;
    private static short[] textHeightCache;
    /**
     * Per text: the low 5 bits are the font used for the cached metrics, 0x80 marks a single line,
     * 0x40 a '^', and 0x20 inline markers. drawFormattedText picks its drawing path from these
     * bits.
     */
    private static byte[] textFlagCache;
    private static short auxShort;
    private static int auxState;
    /**
     * When true, render draws nothing.
     */
    public static boolean skipRender = false;
    /**
     * Hides the tile view and the object layer rows. update sets it from pendingStart and clears
     * it from pendingStop.
     */
    public static boolean hideOverlay = false;
    /**
     * True when the level has no tileset; render then skips the tile view and updateCamera skips
     * scrollTiles.
     */
    public static boolean noTileLayer = true;
    public static boolean botlayEnabled = true;
    private static final char[] emptyChars = {};
    /**
     * True while waitWithStatus is looping; cleared when it returns.
     */
    public static boolean loadingInProgress = false;
    /**
     * Copies of script strings taken by writeStringCommand, so recorded text is still available at
     * playback. The writer starts at slot 1, because id -0 would read as static text 0.
     */
    public static char[][] dynamicStrings = new char[500][];
    public static short[] dynamicTextWidths = new short[500];
    public static short[] dynamicTextHeights = new short[500];
    public static byte[] dynamicFlags = new byte[500];

    /**
     * Writes a character into a text at the given position, padding with spaces
     * when the text is shorter, or deletes the character there when it is '\0'.
     * A position that leaves no room in the text's slot for the '|' changes nothing.
     */
    public static void setTextChar(int id, int index, char character) {
        // getRecordLength is the slot size minus one, so the last writable position leaves a cell
        // for the '|'.
        if (index >= 0 && index < getRecordLength(id)) {
            int blockStart = textOffsets[id];
            int blockLimit = textOffsets[id + 1];
            // Get the current string length to know how many characters exist
            int cur = getTextLength(id);

            // Writing past the current end pads with spaces: text "ab|" with index 4 and 'x'
            // becomes "ab  x|", followed by '\0' when the slot has room.
            if (cur <= index) {
                // Nothing to delete past the end
                if (character == '\0') {
                    return;
                }
                // Write spaces until index
                for (; cur < index; cur++) {
                    textChars[cur + blockStart] = ' ';
                }
                textChars[cur + blockStart] = character;
                cur++;
                // Mark the string end after the new character
                textChars[cur + blockStart] = '|';
                cur++;
                // A '\0' marks the end only when the slot continues past the '|'.
                if (blockStart + cur < blockLimit) {
                    textChars[cur + blockStart] = '\0';
                }
            } else if (character != '\0') {
                textChars[blockStart + index] = character;
            } else {
                // Delete the character by shifting the rest of the block left
                int pos;
                // Everything after index, including the '|', moves left one cell, and the slot's
                // last cell becomes '\0'.
                for (pos = index + blockStart; pos < blockLimit - 1; pos++) {
                    textChars[pos] = textChars[pos + 1];
                }
                textChars[pos] = '\0';
            }

            // Invalidate the cached width (so it gets recalculated)
            textWidthCache[id] = -1;
        }
    }

    /** Records a font's fill colour, stroke colour, stroked sides and stroke width. */
    public static void writeFontStyle(int fontIndex, int fillColor, int strokeColor, int strokeSides, int strokeWidth) {
        // Playback (command 21) reads back 16, 24, 24, 4 and 8 bits in this order and stores them
        // on fontTable[fontIndex]. writeBits drops any bits above each width.
        writeBits(21, 6);    // event type
        writeBits(fontIndex, 16);
        writeBits(fillColor, 24);
        writeBits(strokeColor, 24);
        writeBits(strokeSides, 4);
        writeBits(strokeWidth, 8);
    }

    /** Emits an object with position, rotation and velocity to the recorder. */
    public static void emitTimedObject(
            int active,
            int type,
            int x,
            int y,
            int rotation,
            int velX,
            int velY,
            int time,
            int duration) {

        // Sanity checks
        if (x < -1 << (20 - 1)) return;
        // Positions must fit a signed 20-bit field, -524288 to 524287; a value outside that range
        // is dropped without writing anything.
        if (x > (1 << (20 - 1)) - 1) return;
        if (y < -1 << (20 - 1)) return;
        if (y > (1 << (20 - 1)) - 1) return;
        // The ±1000 limit keeps these values inside their signed 12-bit fields.
        if (velX < -1000) return;
        if (velX > 1000) return;
        if (velY < -1000) return;
        if (velY > 1000) return;

        // Normalize rotation into [0..3599]
        rotation = rotation % 3600;
        // -450 % 3600 is -450 in Java, and adding 3600 gives 3150.
        if (rotation < 0) rotation += 3600;

        // Write header
        writeBits(28, 6);    // event type
        writeBits(active, 1); // activation state
        writeBits(x, 20);    // X
        writeBits(y, 20);    // Y
        writeBits(type, 16); // object type
        writeBits(rotation, 12);
        writeBits(velX, 12);
        writeBits(velY, 12);
        writeBits(time, 20);
        writeBits(duration, 20);
    }

    /** Emits an extended object with bounds, rotation, and velocity. */
    public static void emitExtendedObject(
            int active,
            int type,
            int minX,
            int minY,
            int maxX,
            int maxY,
            int cX,
            int cY,
            int rotation,
            int velX,
            int velY,
            int time,
            int duration) {

        // Sanity checks
        if (minX < -524288) return;
        if (minX > 524287) return;
        if (minY < -524288) return;
        if (minY > 524287) return;
        if (velX < -1000) return;
        if (velX > 1000) return;
        if (velY < -1000) return;
        if (velY > 1000) return;
        if (maxX < -524288) return;
        if (maxX > 524287) return;
        if (maxY < -524288) return;
        if (maxY > 524287) return;
        // cX and cY are written as the source width and height of command 31, which playback reads
        // unsigned, so they must be at least 1.
        if (cX < 1) return;
        if (cY < 1) return;
        if (cX > 524287) return;
        if (cY > 524287) return;

        // Normalize rotation
        rotation = rotation % 3600;
        if (rotation < 0) rotation += 3600;

        // Write header
        writeBits(31, 6);    // event type
        writeBits(active, 1);

        // Geometry
        writeBits(minX, 20);
        writeBits(minY, 20);
        writeBits(type, 10);
        writeBits(maxX, 20);
        writeBits(maxY, 20);
        writeBits(cX, 20);
        writeBits(cY, 20);
        writeBits(rotation, 12);
        writeBits(velX, 12);
        writeBits(velY, 12);

        // Time
        writeBits(time, 20);
        writeBits(duration, 20);
    }

    /**
     * Draws one tile by clipping the target to the tile's cell and drawing the whole sheet shifted
     * so the wanted image lands there. mapType 1 takes the image from botlaySheet; 0 and -1 set
     * the trans argument of drawBitmap, and -1 also clips to the view margins.
     */
    public static void drawTile(int absX, int absY, int tileIndex, int flipMode, int mapType, Renderer renderer) {
        boolean trans = mapType == 0 || mapType == -1;
        Bitmap spriteSource = altSheet;

        // Select which renderer to draw on.
        Renderer outputRenderer = renderer == null ? backBuffer : renderer;

        int srcXPx;
        int srcYPx;

        if (botlayEnabled && mapType == 1) {
            // --- Botlay layer ---
            spriteSource = botlaySheet;
            int sheetColumn = tileIndex % botlayTilesPerRow;
            srcXPx = tileWidth * sheetColumn;
            srcYPx = tileIndex / botlayTilesPerRow * tileHeight;
        } else {
            // --- Normal layer ---
            if (altSheet == null) spriteSource = sheet;

            // Select which spritesheet and compute source offsets
            if (tileIndex >= altSheetTileCount) {
                // Second sheet
                int sheetIndex = tileIndex - altSheetTileCount;
                spriteSource = sheet;
                srcXPx = sheetIndex % tilesPerRow * tileWidth;
                srcYPx = sheetIndex / tilesPerRow * tileHeight;
            } else {
                // First sheet
                int sheetColumn = tileIndex % altSheetTilesPerRow;
                srcXPx = tileWidth * sheetColumn;
                srcYPx = tileIndex / altSheetTilesPerRow * tileHeight;
            }
        }

        if (spriteSource != null) {
            int clipW = tileWidth;
            int clipH = tileHeight;
            // Clipping to the margins keeps a tile that straddles the view edge from drawing over
            // the border: the clip starts at the margin, and its size shrinks by the overhang.
            if (mapType == -1) {
                // Restrict the clip to the visible map area
                int clipX;
                if (absX <= clipLeft) {
                    clipW -= clipLeft - absX;
                    clipX = clipLeft;
                } else {
                    clipX = absX;
                }
                int clipY;
                if (absY <= clipTop) {
                    clipH -= clipTop - absY;
                    clipY = clipTop;
                } else {
                    clipY = absY;
                }
                outputRenderer.setClip(clipX, clipY,
                        clipX + clipW > clipWidth - clipRight ? clipWidth - clipRight - clipX : clipW,
                        clipY + clipH > clipHeight - bottomMargin ? clipHeight - bottomMargin - clipY : clipH);
            } else {
                outputRenderer.setClip(absX, absY, tileWidth, tileHeight);
            }
            int sheetWidth = spriteSource.getWidth();
            int sheetHeight = spriteSource.getHeight();
            // Flip modes 1 to 3 mirror the sheet horizontally, vertically or both, so the image's
            // position is measured from the opposite edge, sheetWidth - srcX - tileWidth. Other
            // values draw nothing.
            switch (flipMode) {
                case 0:
                    outputRenderer.drawBitmap(spriteSource, absX - srcXPx, absY - srcYPx, 0, trans);
                    break;
                case 1:
                    outputRenderer.drawBitmap(spriteSource, absX - (sheetWidth - srcXPx - tileWidth), absY - srcYPx, 1,
                            trans);
                    break;
                case 2:
                    outputRenderer.drawBitmap(spriteSource, absX - srcXPx, absY - (sheetHeight - srcYPx - tileHeight), 2,
                            trans);
                    break;
                case 3:
                    outputRenderer.drawBitmap(spriteSource, absX - (sheetWidth - srcXPx - tileWidth),
                            absY - (sheetHeight - srcYPx - tileHeight), 3, trans);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shows a status message and keeps the game updating.
     * @param maxTimeMillis Time to wait (ms). If 0, a single pass is made; if negative, waits indefinitely.
     * @param message Status message to display.
     */
    public static void waitWithStatus(int maxTimeMillis, String message) {
        long startTime = System.currentTimeMillis();
        statusText = message;
        loadingInProgress = true;

        while (true) {
            try {
                CrimeFiles3.scriptView.drawToSurface();
            } catch (Exception ignored) {}

            try {
                // A zero wait makes one 20 ms pass and returns. A positive wait loops in 100 ms
                // passes until the time is exceeded, so 500 ms gives about five or six redraws.
                if (maxTimeMillis == 0) {
                    Thread.yield();
                    Thread.sleep(20L);
                } else {
                    Thread.yield();
                    Thread.sleep(100L);
                    // A negative wait never reaches the exit below.
                    if (maxTimeMillis <= 0) {
                        continue;
                    }
                    if (System.currentTimeMillis() - startTime <= maxTimeMillis) {
                        continue;
                    }
                }
            } catch (InterruptedException ignored) {
                continue;
            }
            // Clear on exit
            loadingInProgress = false;
            GameView.drawBusy = false;
            GameView.frameBusy = false;
            return;
        }
    }


    /**
     * Master renderer for this level.
     * Decides which layer rendering method to call based on visibility and layer count.
     */
    public static void render(Renderer g) {
        if (!skipRender) {
            // 1. Draw the base tiled layer if not hidden
            if (!hideOverlay && !noTileLayer)
                renderView(g);

            // 2. Draw the layer table if enabled and present
            if ((mapState & 4) != 0 && layerCount > 0 && objectLayerTable > 0) {
                // With doubleBuffered set, commands with the world-space bit clear draw beneath
                // the object layer rows (layerMode 1), and those with it set draw above them
                // (layerMode 2).
                if (doubleBuffered) {
                    layerMode = 1;
                    draw(g, false);
                }

                if (!hideOverlay)
                    renderLayer(g, 1);

                if (doubleBuffered) {
                    layerMode = 2;
                    draw(g, true);
                }
            } else {
                // Without layer rows, every recorded command draws in one pass.
                layerMode = 0;
                draw(g, false);  // fallback if no layers
            }
        }
    }

    /**
     * Draws the parallax rows listed in a layer table.
     * @param r The renderer.
     * @param mode 0 uses the table at backgroundLayerTable, otherwise the one at objectLayerTable
     */
    private static void renderLayer(Renderer r, int mode) {

        final int availableHeight = viewHeight;
        final int availableWidth = viewWidth;
        final int firstTileY = firstTileRow;
        final int maxTileY = firstTileY + drawTilesY;
        final int yOffset = scrollY % tileHeight;
        final int tableOffset;

        // Select the layer table depending on mode
        if (mode == 0) {
            tableOffset = backgroundLayerTable;
        } else {
            tableOffset = objectLayerTable;
        }

        // Compute half-map rendering baseline
        final int tileCenterX = ((levelWidthTiles * tileWidth) >> 1) - (availableWidth >> 1);

        final int relativeScrollX = scrollX - tileCenterX;

        final int startYPixel = tileHeight * firstTileY - scrollY;

        // Iterate over the (source row, target row) pairs of the table
        for (int entry = 0; ; entry += 2) {

            // Entries are byte pairs read signed: first a source map row whose tiles and scroll
            // factor are used, then the target row where they appear on screen.
            int sourceRow = readLevelByte(tableOffset, entry);
            int targetRow  = readLevelByte(tableOffset, entry + 1);

            // A non-positive entry ends the table
            if (sourceRow <= 0)
                break;

            // Rows aimed outside the buffered rows, or sourced beyond the map, are skipped, but
            // the scan continues.
            if (targetRow < firstTileY || targetRow >= maxTileY ||
                    sourceRow >= levelHeightTiles) {
                continue;
            }

            // Apply parallax and centering offset
            int parallaxMul = getRowScrollFactor(sourceRow);
            // Factor 1024 scrolls with the camera, 512 at half speed, and 0 stays at the centred
            // position.
            int xOffset     = (parallaxMul * relativeScrollX) >> 10;
            xOffset += tileCenterX;

            // Derive pixel offsets and starting Y
            int tileColumn = xOffset / tileWidth;
            int startXPixel = tileColumn * tileWidth - xOffset;
            // startYPixel is the top of the first buffered row. With scrollY 40, 16 px tiles and
            // firstTileY 2 it is -8, so target row 5 is drawn at -8 + 3 * 16 = 40.
            int currentY    = startYPixel + (targetRow - firstTileY) * tileHeight;

            // A positive start would leave a gap at the left, so drawing begins one tile earlier.
            if (startXPixel > 0) {
                tileColumn--;
                startXPixel -= tileWidth;
            }

            // Normalize out-of-bounds columns
            while (tileColumn < 0) tileColumn += levelWidthTiles;

            // Columns wrap around the map width in both directions, so layer rows repeat
            // horizontally.
            int currentTileX = tileColumn % levelWidthTiles;

            // Render horizontal segment up to viewport width
            while (startXPixel < availableWidth) {

                if (currentTileX >= levelWidthTiles) currentTileX = 0;

                // The row's scroll factor is passed as the layer id that readTileValue matches in
                // dataMode 2.
                int idx = readTileValue(currentTileX, sourceRow, getRowScrollFactor(sourceRow));

                if (idx >= 0) {
                    int type;

                    if (compactTileFlags) {
                        int flags = tileFlagBytes[idx] & 0xFF;  // unsigned byte
                        type  = flags >> 6;    // top 2 bits
                        idx   = flags & 63;    // low 6 bits = sprite index
                    } else {
                        // full 16-bit tile flag table
                        int flags = tileFlagShorts[idx] & 0xFFFF;
                        type  = flags >> 14;   // top 2 bits
                        idx   = flags & 16383; // low 14 bits = sprite index
                    }

                    // Image 0 is empty and is not drawn.
                    if (idx > 0) {
                        drawClipped(r, startXPixel, currentY, idx, type);
                    }
                }

                startXPixel += tileWidth;
                currentTileX++;
            }
        }
    }

    /**
     * Redraws the map tiles that intersect the given screen rectangle.
     */
    public static void renderRegion(Renderer dst, int clipL, int clipR, int clipT, int clipB) {
        // Shift region by current map clip offset
        clipL += clipLeft;
        clipR += clipLeft;
        clipT += clipTop;
        clipB += clipTop;

        final int tW = tileWidth, tH = tileHeight;

        // Scroll relative to the margin origin. With scrollX 37, clipLeft 0 and 16 px tiles,
        // offsetX is -5 and baseX 32, so column 2 starts at x = -5 and column 3 at 11.
        final int sX0 = scrollX - clipLeft;
        final int sY0 = scrollY - clipTop;

        final int rightCut  = cullRightPx;
        final int bottomCut = cullBottomPx;

        // In-tile offsets (keep only remainder)
        int offsetX = -(sX0 % tW);
        int offsetY = -(sY0 % tH);

        // Top-left tile alignment (snap to tile boundaries)
        final int baseX = (sX0 / tW) * tW;
        final int baseY = (sY0 / tH) * tH;

        // First visible column/row
        int startCol = (sX0 / tW);  if (startCol < 0) startCol = 0;
        int tileY    = (sY0 / tH);  if (tileY    < 0) tileY    = 0;

        // Extra scanning margins to cover partially visible edges
        final int colMargin = 2;
        final int rowMargin = 2;

        // Last columns/rows to scan (exclusive)
        final int xTerm = (rightCut / tW) + startCol + colMargin;
        final int maxCol = (xTerm > levelWidthTiles) ? levelWidthTiles : xTerm;

        final int yTerm = (bottomCut / tH) + tileY + rowMargin;
        final int maxTileY =  (yTerm > levelHeightTiles) ? levelHeightTiles : yTerm;

        // Iterate tiles and draw those inside the region
        for (int tileX = startCol; tileX < maxCol; tileX++) {
            // Screen X of this tile's left edge
            final int tilePxX = tileX * tW + offsetX - baseX;
            for (int ty = tileY; ty < maxTileY; ty++) {

                // Screen Y of this tile's top edge
                final int tilePxY = ty * tH + offsetY - baseY;
                // Tile box
                final int tileL = tilePxX,     tileR = tileL + tW;
                final int tileT = tilePxY, tileB = tileT + tH;
                // AABB test: process only if intersecting the region
                if (tileR > clipL && tileL < clipR && tileT < clipB && tileB > clipT) {
                    // A renderer is given, so drawTileAt draws straight to dst at these pixel
                    // coordinates and bypasses the tile cache.
                    drawTileAt(tileX, ty, tilePxX, tilePxY, -1, dst);
                }
            }
        }
    }


    /**
     * Draws a text, handling font changes, alignment, line separators
     * and the substitution of a number for '^'.
     * @param graphics Target renderer
     * @param fontIndex Default font index
     * @param xPos X pivot position
     * @param yPos Y pivot position
     * @param centerMode 1 = center, 2 = right aligned, else left aligned
     * @param vertAlign 1 = center, 2 = bottom, 4 = font offset, else top
     * @param index Text index; negative values select the shared text tables
     * @param param Number substituted for '^'; -999999 keeps the '^'
     */
    public static void drawFormattedText(Renderer graphics, int fontIndex, int xPos, int yPos, int centerMode, int vertAlign, int index, int param) {

        // Always ensure safety fallback for invalid fonts
        if (fontIndex < 0 || fontIndex >= fontTable.length || fontTable[fontIndex] == null) fontIndex = 0;

        // Reset character spacing and take the font's line spacing
        charSpacing = 0;
        int lineSpacing = fontTable[fontIndex].getLineHeight();

        // getTextLength excludes the closing '|'; adding one lets the loop below reach it, so 1
        // means an empty text.
        int textLength = getTextLength(index) + 1;
        // Nothing to draw
        if (textLength == 1) {
            return;
        }

        // Remeasure when nothing is cached or it was measured with another font
        if ((index < 0 ? (recording ? dynamicTextWidths[-index] : ScriptEngine.stringWidths[-index]) : textWidthCache[index]) == -1 ||
                ((index < 0 ? (recording ? dynamicFlags[-index] : ScriptEngine.stringFontFlags[-index]) : textFlagCache[index]) & 0x1F) != fontIndex) {
            computeTextMetrics(index, fontIndex);
        }

        // Static texts share textChars and start at their slot offset; script strings are separate
        // arrays starting at 0.
        char[] source = (index < 0) ? (recording ? dynamicStrings[-index] : ScriptEngine.stringSlots[-index]) : textChars;
        int base = (index < 0) ? 0 : textOffsets[index];

        byte fontFlags;
        if (index < 0) {
            if (recording) {
                fontFlags = dynamicFlags[-index];
            } else {
                fontFlags = ScriptEngine.stringFontFlags[-index];
            }
        } else {
            fontFlags = textFlagCache[index];
        }

        // One drawChars call is enough for a single line (0x80) with no '^' to substitute (0x40
        // clear, or no number given) and no inline markers (0x20 clear). Otherwise each line is
        // measured and drawn separately.
        if ((fontFlags & 0x80) != 0 && ((fontFlags & 0x40) == 0 || param == -999999) && (fontFlags & 0x20) == 0) {

            // Single-pass rendering
            int strLen = getTextLength(index);
            if (strLen > 0) {
                int textStart;

                // Detect inline font selector (U+00AA)
                if (source[base] == '\u00aa') {

                    // The character after the selector is a digit: '3' selects font 3.
                    fontIndex = source[base + 1];

                    fontIndex -= '0';

                    if (fontIndex < 0 || fontIndex >= fontTable.length || fontTable[fontIndex] == null) {
                        fontIndex = 0;
                    }

                    textStart = 2;
                    strLen -= 2;

                    // Update spacing reference for new font
                    lineSpacing = fontTable[fontIndex].getLineHeight();
                } else {
                    textStart = 0;
                }

                BaseCoder activeFont = fontTable[fontIndex];

                // Horizontal alignment
                int screenX;
                if (centerMode == 1) {
                    screenX = xPos - (((index < 0) ? (recording ? dynamicTextWidths[-index] : ScriptEngine.stringWidths[-index]) : textWidthCache[index]) >> 1);
                } else if (centerMode == 2) {
                    screenX = xPos - ((index < 0) ? (recording ? dynamicTextWidths[-index] : ScriptEngine.stringWidths[-index]) : textWidthCache[index]);
                } else {
                    screenX = xPos;
                }

                // Vertical alignment
                int screenY = (lineSpacing >> 1) + yPos - activeFont.verticalCenter;

                if (vertAlign == 1) {
                    screenY -= ((index < 0) ? (recording ? dynamicTextHeights[-index] : ScriptEngine.stringHeights[-index]) : textHeightCache[index]) >> 1;
                } else if (vertAlign == 2) {
                    screenY -= ((index < 0) ? (recording ? dynamicTextHeights[-index] : ScriptEngine.stringHeights[-index]) : textHeightCache[index]);
                } else if (vertAlign == 4) {
                    screenY -= activeFont.getBaseline();
                }

                // Final text render call
                activeFont.drawChars(
                        graphics,
                        source,
                        base + textStart,
                        strLen,
                        screenX,
                        screenY,
                        false
                );
            }

        } else {

            // Line-by-line rendering with inline markers
            BaseCoder currentFont = fontTable[fontIndex];
            String numText = "^";

            // param 42 turns '^' into the two characters "42"; -999999 leaves '^' as text.
            if (param != -999999) numText = Integer.toString(param);

            char[] digits = new char[numText.length()];
            for (int x = numText.length() - 1; x >= 0; x--) digits[x] = numText.charAt(x);

            int wrappedLineStart = 0;         // Start of the current line
            int lineWidth = 0;                // Width of the current line

            // Vertical alignment
            if (vertAlign == 1) {
                yPos -= ((index < 0) ? (recording ? dynamicTextHeights[-index] : ScriptEngine.stringHeights[-index]) : textHeightCache[index]) >> 1;
            } else if (vertAlign == 2) {
                yPos -= ((index < 0) ? (recording ? dynamicTextHeights[-index] : ScriptEngine.stringHeights[-index]) : textHeightCache[index]);
            } else if (vertAlign == 4) {
                yPos -= currentFont.getBaseline();
            }

            boolean lineHeightAdjusted = false;   // True once the first baseline offset is applied
            boolean hasCustomMarkers = false;     // True if line contains special markers

            byte originalSpacing = charSpacing;
            BaseCoder lineFont = currentFont;
            int lineAdvance = lineSpacing;

            // Iterate through each character in the string block
            for (int j = 0; j < textLength; j++) {

                // First pass over a line: it adds up the line's width and notes markers until '|'
                // or the end triggers drawing the line.
                int c = 0xffff & source[base + j];

                switch (c) {

                    // '^' adds the width of the substituted digits.
                    case 94:
                        lineWidth += lineFont.measureChars(digits, 0, -1);
                        hasCustomMarkers = true;
                        break;

                    case 124:
                        break;

                    case 164: {
                        // Inline line-spacing marker (U+00A4)
                        if (source[base + j + 1] == '|') {
                            j++;
                            break;
                        }

                        int fontHeight = lineFont.getLineHeight();
                        // The line advance is the argument character plus the font height minus
                        // 52, so '4' keeps the font height and '8' adds 4 pixels.
                        lineAdvance = source[base + j + 1] + fontHeight - 52;

                        if (!lineHeightAdjusted) {
                            yPos += lineAdvance >> 1;
                        }

                        j++;
                        hasCustomMarkers = true;
                        lineHeightAdjusted = true;
                        break;
                    }

                    case 170: {
                        // Font selection marker (U+00AA)
                        if (source[base + j + 1] == '|') {
                            j++;
                            break;
                        }

                        // Digit '0' (48) selects font 0. The measuring pass switches lineFont, so
                        // the rest of the line is measured in the new font.
                        int fontNumber = source[base + j + 1];
                        fontNumber -= 48;
                        lineFont = fontTable[fontNumber];
                        lineAdvance = lineFont.getLineHeight();
                        j++;
                        hasCustomMarkers = true;
                        break;
                    }

                    case 172: {
                        // Inline character-spacing marker (U+00AC)
                        if (source[base + j + 1] == '|') {
                            j++;
                            break;
                        }

                        // Argument minus 52: '6' gives 2 pixels of extra spacing.
                        int spacing = source[base + j + 1];
                        spacing -= 52;
                        charSpacing = (byte) spacing;
                        j++;
                        hasCustomMarkers = true;
                        break;
                    }

                    default:
                        lineWidth = lineFont.charWidth(c) + lineWidth;
                        break;
                }

                // A line is drawn at its end; the closing '|' of the text also ends the last line.
                if (j == textLength - 1 || c == 124) {
                    if (lineWidth > 0) {
                        // One pixel is taken off the measured width before alignment, as
                        // drawNumber also does.
                        lineWidth--;
                        int startX;

                        if (centerMode == 1) {
                            startX = xPos - (lineWidth >> 1);
                        } else if (centerMode == 2) {
                            startX = xPos - lineWidth;
                        } else {
                            startX = xPos;
                        }

                        // The first drawn line is placed by half its advance minus the font's
                        // verticalCenter; later lines only add lineAdvance.
                        if (!lineHeightAdjusted) {
                            yPos = (lineAdvance >> 1) + yPos - lineFont.verticalCenter;
                            lineHeightAdjusted = true;
                        }

                        // Simple draw if no markers
                        if (!hasCustomMarkers) {
                            // No markers: the line's characters are drawn up to, but not
                            // including, the '|'.
                            lineFont.drawChars(graphics, source, base + wrappedLineStart, j - wrappedLineStart, startX, yPos, false);
                        } else { // Complex render mode (with inline formatting)
                            // With markers, the spacing in force at the line's start is restored,
                            // since measuring changed it. Runs between markers are then drawn
                            // while the markers are applied.
                            charSpacing = originalSpacing;
                            int segmentStart = wrappedLineStart;

                            for (; wrappedLineStart < j; wrappedLineStart++) {

                                switch (source[base + wrappedLineStart] & 0xFFFF) {
                                    case 94: {
                                        // Draw pending text, then the substituted number
                                        int endX = currentFont.drawChars(graphics, source, base + segmentStart, wrappedLineStart - segmentStart, startX, yPos, false);
                                        startX = currentFont.drawChars(graphics, digits, 0, digits.length, endX, yPos, false);
                                        segmentStart = wrappedLineStart + 1;
                                        break;
                                    }

                                    case 164: {
                                        // Draw pending text before the modifier
                                        if (wrappedLineStart - segmentStart > 0) {
                                            startX = currentFont.drawChars(graphics, source, base + segmentStart, wrappedLineStart - segmentStart, startX, yPos, false);
                                        }

                                        if (source[base + wrappedLineStart + 1] == '|') {
                                            wrappedLineStart++;
                                            segmentStart = wrappedLineStart + 1;
                                            break;
                                        }

                                        int fontHeight = currentFont.getLineHeight();
                                        lineSpacing = source[base + wrappedLineStart + 1] + fontHeight - 52;
                                        wrappedLineStart++;
                                        segmentStart = wrappedLineStart + 1;
                                        break;
                                    }

                                    case 170: {
                                        // Draw buffered text before font change
                                        if (wrappedLineStart - segmentStart > 0) {
                                            startX = currentFont.drawChars(graphics, source, base + segmentStart, wrappedLineStart - segmentStart, startX, yPos, false);
                                        }

                                        if (source[base + wrappedLineStart + 1] == '|') {
                                            wrappedLineStart++;
                                            segmentStart = wrappedLineStart + 1;
                                            break;
                                        }

                                        // Parse and apply a new font selector
                                        int fontNumber = source[base + wrappedLineStart + 1];
                                        fontNumber -= 48;

                                        if (fontNumber >= 0 && fontNumber < fontTable.length) currentFont = fontTable[fontNumber];
                                        else currentFont = fontTable[0];

                                        lineSpacing = currentFont.getLineHeight();
                                        wrappedLineStart++;
                                        segmentStart = wrappedLineStart + 1;
                                        break;
                                    }

                                    case 172: {
                                        // Draw pending text before the modifier
                                        if (wrappedLineStart - segmentStart > 0) {
                                            startX = currentFont.drawChars(graphics, source, base + segmentStart, wrappedLineStart - segmentStart, startX, yPos, false);
                                        }

                                        if (source[base + wrappedLineStart + 1] == '|') {
                                            wrappedLineStart++;
                                            segmentStart = wrappedLineStart + 1;
                                            break;
                                        }

                                        // Read spacing argument and apply from here on
                                        int spacing = source[base + wrappedLineStart + 1];
                                        spacing -= 52;
                                        charSpacing = (byte) spacing;

                                        wrappedLineStart++; // consume argument
                                        segmentStart = wrappedLineStart + 1;
                                        break;
                                    }

                                    default:
                                        break;
                                }
                            }
                            // Draw leftover buffered text
                            if (wrappedLineStart - segmentStart > 0) {
                                currentFont.drawChars(graphics, source, base + segmentStart, wrappedLineStart - segmentStart, startX, yPos, false);
                            }
                            // Carry the inline changes over to the next line
                            originalSpacing = charSpacing;
                            lineFont = currentFont;
                            lineAdvance = lineSpacing;
                        }
                    }
                    // The next line starts below by the advance in force at this line's end, just
                    // after the '|'.
                    yPos += lineAdvance;
                    wrappedLineStart = j + 1;
                    lineWidth = 0;
                    hasCustomMarkers = false;
                }
            }
        }
    }
    public static Bitmap[] bitmaps = null;
    public static boolean useAlpha;
    public static byte clipDisabled;
    public static short colorRed;
    public static short colorGreen;
    public static short colorBlue;
    public static int fillR;
    public static int fillG;
    public static int fillB;
    public static int fillA;
    private static final char[] hexDigits = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };
    public static int nextDynamicString;
    public static int wordIndex;
    public static int bitOffset;
    public static int bitBuffer;
    public static boolean fullScreen;
    public static short holeLeft;
    public static short holeTop;
    public static short holeRight;
    public static short holeBottom;
    public static int windowLeft;
    public static int windowTop;
    public static int windowRight;
    public static int windowBottom;
    public static int savedWindowLeft;
    public static int savedWindowTop;
    public static int savedWindowRight;
    public static int savedWindowBottom;
    static String[] sortedKeys;
    static String[] keyValues;
    static int[] keywordOrder;
    static int keywordCount;
    public static int[] packedWords;
    private static short cachedLevelC;
    public static byte textFont;
    static Renderer currentCanvas;
    static Renderer baseCanvas;
    
    static {
        CLevel.cameraRelative = false;
        CLevel.bitmaps = null;
        CLevel.useAlpha = false;
        CLevel.clipDisabled = 0;
        CLevel.colorRed = 255;
        CLevel.colorGreen = 255;
        CLevel.colorBlue = 255;
        CLevel.charBuffer = null;
    }
    
    // Draws a number padded to minDigits with '0' (padMode 1) or spaces.
    public static void drawNumber(final Renderer renderer, final int font, final int x, final int y, final int xAlign, final int yAlign, final int value, final int minDigits, final int padMode) {
        final BaseCoder coder = CLevel.fontTable[font];
        CLevel.charSpacing = 0;
        // Every digit is measured as wide as '0'.
        final int digitWidth = coder.charWidth(48);
        final String digits = Integer.toString(value);
        final int length = digits.length();
        // padMode 1 pads with '0', anything else with spaces: value 7 with minDigits 3 gives "007"
        // or "  7". Longer numbers are not cut.
        int padding = minDigits - length;
        if (padding < 0) {
            padding = 0;
        }
        final char[] array = new char[length + padding];
        for (int index = 0; index < padding; ++index) {
            array[index] = ((padMode == 1) ? '0' : ' ');
        }
        for (int index = 0; index < length; ++index) {
            array[padding + index] = digits.charAt(index);
        }
        int textWidth;
        // Width of the padded field minus one pixel, used only for alignment: 3 digits 8 px wide
        // give 23.
        if (length < minDigits) {
            textWidth = minDigits * digitWidth - 1;
        }
        else {
            textWidth = length * digitWidth - 1;
        }
        final int drawX = (xAlign == 1) ? x - (textWidth >> 1) : ((xAlign == 2) ? x - textWidth : x);
        final int lineHeight = coder.getLineHeight();
        int drawY = (lineHeight >> 1) + y - coder.verticalCenter;
        if (yAlign == 1) {
            drawY -= lineHeight >> 1;
        }
        else if (yAlign == 2) {
            drawY -= lineHeight;
        }
        else if (yAlign == 4) {
            drawY -= coder.getBaseline();
        }
        coder.drawChars(renderer, array, 0, length + padding, drawX, drawY, true);
    }
    
    /**
     * anchorX and anchorY are the tile's position on the sheet. The whole sheet is drawn shifted
     * so that tile lands at (x, y), and the caller's clip keeps only that tile. Flips measure the
     * position from the sheet's far edge.
     */
    private static void drawBitmapAligned(final Renderer renderer, final Bitmap bitmap, final int x, final int y, final int anchorX, final int anchorY, final int flip) {
        switch (flip) {
            case 0: {
                renderer.drawBitmap(bitmap, x - anchorX, y - anchorY, 0, true);
                break;
            }
            case 1: {
                renderer.drawBitmap(bitmap, x - (bitmap.getWidth() - anchorX - CLevel.tileWidth), y - anchorY, 1, true);
                break;
            }
            case 2: {
                renderer.drawBitmap(bitmap, x - anchorX, y - (bitmap.getHeight() - anchorY - CLevel.tileHeight), 2, true);
                break;
            }
            case 3: {
                renderer.drawBitmap(bitmap, x - (bitmap.getWidth() - anchorX - CLevel.tileWidth), y - (bitmap.getHeight() - anchorY - CLevel.tileHeight), 3, true);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    // Plays back the recorded command stream onto the given canvas.
    public static void draw(final Renderer canvas, final SpriteSet sprites) {
        CLevel.baseCanvas = canvas;
        CLevel.currentCanvas = null;
        // Recorded text ids then read the copies in dynamicStrings.
        if (CLevel.cameraRelative) {
            CLevel.recording = true;
        }
        // The next frame's recorded strings start again from slot 1, because writeStringCommand
        // raises 0 to 1.
        CLevel.nextDynamicString = 0;
        // These are saved because command 29 retargets drawing to a bitmap and changes them. They
        // are restored at the end or when drawing returns to the base canvas.
        final int savedClipWidth = CLevel.clipWidth;
        final int savedClipHeight = CLevel.clipHeight;
        final int savedViewWidth = CLevel.viewWidth;
        final int savedViewHeight = CLevel.viewHeight;
        // 64 zero bits end the stream, and the next 6 bits read as command 0. writeBits stores a
        // word only when it fills, so these writes also push the last partial word into
        // packedWords.
        writeBits(0, 32);
        writeBits(0, 32);
        // Rewinds the reader to the first word of the recorded stream.
        CLevel.wordIndex = 0;
        CLevel.bitOffset = 0;
        CLevel.bitBuffer = CLevel.packedWords[0];
        canvas.setAlpha(255);
        Renderer renderer = canvas;
        while (true) {
            // Each command starts with a 6-bit id, and its argument widths follow the matching
            // write method.
            final int command = readBits(6);
            if (command == 0) {
                CLevel.currentCanvas = null;
                CLevel.clipWidth = savedClipWidth;
                CLevel.clipHeight = savedClipHeight;
                CLevel.viewWidth = savedViewWidth;
                CLevel.viewHeight = savedViewHeight;
                if (CLevel.cameraRelative) {
                    CLevel.recording = false;
                }
                return;
            }
            if (command == 29) {
                // switch the target canvas to a bitmap, or back to the base canvas with -1
                final int bitmapIndex = readField(10, true);
                if (bitmapIndex == -1) {
                    CLevel.currentCanvas = null;
                    renderer = CLevel.baseCanvas;
                    CLevel.clipWidth = savedClipWidth;
                    CLevel.clipHeight = savedClipHeight;
                    CLevel.viewWidth = savedViewWidth;
                    CLevel.viewHeight = savedViewHeight;
                    continue;
                }
                final int width = CLevel.bitmaps[bitmapIndex].getWidth();
                final int height = CLevel.bitmaps[bitmapIndex].getHeight();
                CLevel.currentCanvas = null;
                // A new BitmapCanvas is made for every switch. Clip and view sizes become the
                // bitmap's, so later commands clip to it.
                CLevel.currentCanvas = new BitmapCanvas(CLevel.bitmaps[bitmapIndex]);
                renderer = CLevel.currentCanvas;
                CLevel.clipWidth = width;
                CLevel.clipHeight = height;
                CLevel.viewWidth = width;
                CLevel.viewHeight = height;
                continue;
            }
            if (command == 23) {
                applyOption(readBits(4));
                continue;
            }
            // Transformed sprite. In cameraRelative mode, world-space positions become screen
            // positions by subtracting the scroll.
            if (command == 28) {
                SpriteSet.loading = (readBits(1) != 0);
                int x = readField(20, true);
                int y = readField(20, true);
                if (CLevel.cameraRelative && SpriteSet.loading) {
                    x -= CLevel.scrollX;
                    y -= CLevel.scrollY;
                }
                final int spriteId = readBits(16);
                final int rotation = readBits(12);
                final int scaleX = readField(12, true);
                final int scaleY = readField(12, true);
                final int anchorX = readField(20, true);
                final int anchorY = readField(20, true);
                // Drawing happens only when the clip to the current target succeeds.
                if (SpriteSet.clipRect(renderer, 0, 0, CLevel.clipWidth, CLevel.clipHeight)) {
                    sprites.drawSpriteTransformed(renderer, spriteId, x, y, rotation, scaleX, scaleY, anchorX, anchorY, false);
                }
                continue;
            }
            // Whole bitmap with rotation, scale and anchor; an index outside bitmaps or a null
            // entry draws nothing.
            if (command == 27) {
                SpriteSet.loading = (readBits(1) != 0);
                int x = readField(20, true);
                int y = readField(20, true);
                if (CLevel.cameraRelative && SpriteSet.loading) {
                    x -= CLevel.scrollX;
                    y -= CLevel.scrollY;
                }
                final int bitmapIndex = readBits(10);
                final int rotation = readBits(12);
                final int scaleX = readField(12, true);
                final int scaleY = readField(12, true);
                final int anchorX = readField(20, true);
                final int anchorY = readField(20, true);
                if (CLevel.bitmaps != null && bitmapIndex < CLevel.bitmaps.length) {
                    final Bitmap bitmap = CLevel.bitmaps[bitmapIndex];
                    if (bitmap != null) {
                        final int width = bitmap.getWidth();
                        final int height = bitmap.getHeight();
                        if (SpriteSet.clipRect(renderer, 0, 0, CLevel.clipWidth, CLevel.clipHeight)) {
                            renderer.drawBitmapTransformed(bitmap, x, y, 0, 0, width, height, rotation, scaleX, scaleY, anchorX, anchorY, 0);
                        }
                    }
                }
                continue;
            }
            // Part of a bitmap: srcX, srcY, srcWidth and srcHeight select the source rectangle.
            if (command == 31) {
                SpriteSet.loading = (readBits(1) != 0);
                int x = readField(20, true);
                int y = readField(20, true);
                if (CLevel.cameraRelative && SpriteSet.loading) {
                    x -= CLevel.scrollX;
                    y -= CLevel.scrollY;
                }
                final int bitmapIndex = readField(10, false);
                final int srcX = readField(20, true);
                final int srcY = readField(20, true);
                final int srcWidth = readField(20, false);
                final int srcHeight = readField(20, false);
                final int rotation = readField(12, false);
                final int scaleX = readField(12, true);
                final int scaleY = readField(12, true);
                final int anchorX = readField(20, true);
                final int anchorY = readField(20, true);
                if (CLevel.bitmaps != null && bitmapIndex < CLevel.bitmaps.length) {
                    final Bitmap bitmap = CLevel.bitmaps[bitmapIndex];
                    if (bitmap != null) {
                        bitmap.getWidth();
                        bitmap.getHeight();
                        if (SpriteSet.clipRect(renderer, 0, 0, CLevel.clipWidth, CLevel.clipHeight)) {
                            renderer.drawBitmapTransformed(bitmap, x, y, srcX, srcY, srcWidth, srcHeight, rotation, scaleX, scaleY, anchorX, anchorY, 0);
                        }
                    }
                }
                continue;
            }
            // Commands 1 to 17, 25, 26 and 30 share a header of world-space bit, x and y.
            if (command <= 17 || command == 25 || command == 26 || command == 30) {
                SpriteSet.loading = (readBits(1) != 0);
                int x = readField(20, true);
                int y = readField(20, true);
                if (CLevel.cameraRelative && SpriteSet.loading) {
                    x -= CLevel.scrollX;
                    y -= CLevel.scrollY;
                }
                // Screen-space shapes and bitmaps are offset by the left and top margins; sprites,
                // text (1 to 5) and region redraws (14) are not.
                if (command != 1 && command != 2 && command != 3 && command != 4 && command != 5 && command != 14 && !SpriteSet.loading) {
                    x += CLevel.clipLeft;
                    y += CLevel.clipTop;
                }
                switch (command) {
                    case 1: {
                        final int spriteId = readBits(16);
                        // layerMode filtering: mode 1 skips world-space commands, and mode 2 skips
                        // screen-space ones.
                        if ((CLevel.layerMode == 1 && SpriteSet.loading) || (CLevel.layerMode == 2 && !SpriteSet.loading)) {
                            continue;
                        }
                        sprites.drawSprite(renderer, spriteId, x, y, false);
                        continue;
                    }
                    case 2: {
                        final int spriteId = readBits(16);
                        if ((CLevel.layerMode == 1 && SpriteSet.loading) || (CLevel.layerMode == 2 && !SpriteSet.loading)) {
                            continue;
                        }
                        sprites.drawSprite(renderer, spriteId, x, y, true);
                        continue;
                    }
                    case 3:
                    case 4:
                    case 5: {
                        final int xAlign = readBits(2);
                        final int yAlign = readBits(3);
                        final int font = readBits(5);
                        int textArg = readBits(16);
                        final int lowWord = readField(16, false);
                        // The 32-bit value is sent as two 16-bit halves, low half first.
                        final int value = readField(16, false) << 16 | lowWord;
                        // The text id is sign-extended, so negative ids, which name script
                        // strings, survive the 16-bit field.
                        if ((0x8000 & textArg) != 0) {
                            textArg |= 0xffff0000;
                        }
                        if ((CLevel.layerMode == 1 && SpriteSet.loading) || (CLevel.layerMode == 2 && !SpriteSet.loading)) {
                            continue;
                        }
                        switch (command) {
                            case 3: {
                                drawFormattedText(renderer, font, x, y, xAlign, yAlign, textArg, -999999);
                                continue;
                            }
                            case 4: {
                                drawFormattedText(renderer, font, x, y, xAlign, yAlign, textArg, value);
                                continue;
                            }
                            case 5: {
                                // textArg packs the minimum digit count (low 4 bits) and the pad mode
                                drawNumber(renderer, font, x, y, xAlign, yAlign, value, textArg & 0xF, textArg >> 4);
                                continue;
                            }
                            default: {
                                continue;
                            }
                        }
                    }
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 16:
                    case 25:
                    case 26: {
                        int width = readBits(11);
                        int height = readBits(11);
                        switch (command) {
                            case 6:
                            case 7:
                            case 25:
                            case 26: {
                                final int red = readBits(8);
                                final int green = readBits(8);
                                final int blue = readBits(8);
                                if ((CLevel.layerMode == 1 && SpriteSet.loading) || (CLevel.layerMode == 2 && !SpriteSet.loading)) {
                                    continue;
                                }
                                renderer.setColor(red, green, blue);
                                if (command == 7) {
                                    if (SpriteSet.clipRect(renderer, 0, 0, CLevel.clipWidth, CLevel.clipHeight)) {
                                        renderer.fillRect(x, y, width, height);
                                    }
                                    continue;
                                }
                                if (command == 6) {
                                    if (SpriteSet.clipRect(renderer, 0, 0, CLevel.clipWidth, CLevel.clipHeight)) {
                                        // Shrinking by one makes the four lines cover exactly
                                        // width by height pixels: width 10 draws from x to x + 9.
                                        width--;
                                        height--;
                                        renderer.drawLine(x, y, x + width, y);
                                        renderer.drawLine(x + width, y, x + width, y + height);
                                        renderer.drawLine(width + x, y + height, x, y + height);
                                        renderer.drawLine(x, y + height, x, y);
                                    }
                                    continue;
                                }
                                if (command == 25) {
                                    if (SpriteSet.clipRect(renderer, 0, 0, CLevel.clipWidth, CLevel.clipHeight)) {
                                        // Ovals are centred on (x, y).
                                        renderer.drawOval(x - width / 2, y - height / 2, width, height);
                                    }
                                    continue;
                                }
                                if (command == 26 && SpriteSet.clipRect(renderer, 0, 0, CLevel.clipWidth, CLevel.clipHeight)) {
                                    renderer.fillOval(x - width / 2, y - height / 2, width, height);
                                }
                                continue;
                            }
                            case 8:
                            case 9: {
                                // A 31-bit value and 12 more bits are read to stay aligned with
                                // the layout of writeTransformCommand, followed by the colour.
                                final int packedValue = readBits(31) << 1 >> 1;
                                readBits(12);
                                final int red = readBits(8);
                                final int green = readBits(8);
                                final int blue = readBits(8);
                                if ((CLevel.layerMode == 1 && SpriteSet.loading) || (CLevel.layerMode == 2 && !SpriteSet.loading)) {
                                    continue;
                                }
                                renderer.setColor(red, green, blue);
                                if (command == 9) {
                                    if (SpriteSet.clipRect(renderer, 0, 0, CLevel.clipWidth, CLevel.clipHeight)) {
                                        renderer.drawRect(x, y, width, height);
                                        width++;
                                        height++;
                                        renderer.fillOval(x, y, width, height);
                                    }
                                    continue;
                                }
                                if (SpriteSet.clipRect(renderer, 0, 0, CLevel.clipWidth, CLevel.clipHeight)) {
                                    width--;
                                    height--;
                                    renderer.drawOval(x, y, width + 1, height + 1);
                                }
                                continue;
                            }
                            case 12:
                                if ((CLevel.layerMode == 1 && SpriteSet.loading) || (CLevel.layerMode == 2 && !SpriteSet.loading)) {
                                    continue;
                                }
                                // The hole rectangle is stored with exclusive right and bottom
                                // edges and clamped to the target: x 10 and width 20 give holeLeft
                                // 10 and holeRight 31.
                                CLevel.holeLeft = (short)x;
                                CLevel.holeRight = (short)(width + x + 1);
                                CLevel.holeTop = (short)y;
                                CLevel.holeBottom = (short)(y + height + 1);
                                if (CLevel.holeLeft < 0) {
                                    CLevel.holeLeft = 0;
                                }
                                if (CLevel.holeTop < 0) {
                                    CLevel.holeTop = 0;
                                }
                                if (CLevel.holeRight > CLevel.clipWidth) {
                                    CLevel.holeRight = (short)CLevel.clipWidth;
                                }
                                if (CLevel.holeBottom > CLevel.clipHeight) {
                                    CLevel.holeBottom = (short)CLevel.clipHeight;
                                }
                                continue;
                            case 13:
                                if ((CLevel.layerMode == 1 && SpriteSet.loading) || (CLevel.layerMode == 2 && !SpriteSet.loading)) {
                                    continue;
                                }
                                // A zero width or height clears the window rectangle.
                                if (width != 0 && height != 0) {
                                    CLevel.windowLeft = x;
                                    CLevel.windowRight = width + x;
                                    CLevel.windowTop = y;
                                    CLevel.windowBottom = y + height;
                                    continue;
                                }
                                CLevel.windowBottom = 0;
                                CLevel.windowTop = 0;
                                CLevel.windowRight = 0;
                                CLevel.windowLeft = 0;
                                continue;
                            case 14:
                                if ((CLevel.layerMode == 1 && SpriteSet.loading) || (CLevel.layerMode == 2 && !SpriteSet.loading)) {
                                    continue;
                                }
                                // Redraws map tiles under the given area straight onto the target;
                                // the width and height fields fill renderRegion's clipR and clipB
                                // arguments.
                                renderRegion(renderer, x, width, y, height);
                                continue;
                            case 16: {
                                // intersect the window with the given rectangle, or set it when empty
                                if (CLevel.windowLeft == CLevel.windowRight && CLevel.windowTop == CLevel.windowBottom) {
                                    CLevel.windowLeft = x;
                                    CLevel.windowRight = width + x;
                                    CLevel.windowTop = y;
                                    CLevel.windowBottom = y + height;
                                    continue;
                                }
                                final int right = width + x;
                                final int bottom = height + y;
                                if (x > CLevel.windowLeft) {
                                    CLevel.windowLeft = x;
                                }
                                if (y > CLevel.windowTop) {
                                    CLevel.windowTop = y;
                                }
                                if (right < CLevel.windowRight) {
                                    CLevel.windowRight = right;
                                }
                                if (bottom < CLevel.windowBottom) {
                                    CLevel.windowBottom = bottom;
                                }
                                continue;
                            }
                            default:
                                continue;
                        }
                    }
                    case 15: {
                        final int rawDeltaX = readBits(11);
                        final int rawDeltaY = readBits(11);
                        // Deltas are signed 11-bit values, -1024 to 1023.
                        final int deltaX = rawDeltaX << 21 >> 21;
                        final int deltaY = rawDeltaY << 21 >> 21;
                        final int red = readBits(8);
                        final int green = readBits(8);
                        final int blue = readBits(8);
                        if ((CLevel.layerMode == 1 && SpriteSet.loading) || (CLevel.layerMode == 2 && !SpriteSet.loading) || !SpriteSet.clipRect(renderer, 0, 0, CLevel.clipWidth, CLevel.clipHeight)) {
                            continue;
                        }
                        renderer.setColor(red, green, blue);
                        renderer.drawLine(x, y, deltaX + x, deltaY + y);
                        continue;
                    }
                    case 17: {
                        final int bitmapIndex = readBits(10);
                        if ((CLevel.layerMode == 1 && SpriteSet.loading) || (CLevel.layerMode == 2 && !SpriteSet.loading) || CLevel.bitmaps == null || bitmapIndex >= CLevel.bitmaps.length) {
                            continue;
                        }
                        int bitmapWidth = 0;
                        int bitmapHeight = 0;
                        try {
                            bitmapWidth = CLevel.bitmaps[bitmapIndex].getWidth();
                            bitmapHeight = CLevel.bitmaps[bitmapIndex].getHeight();
                        }
                        catch (Exception ex) {}
                        short left = CLevel.holeLeft;
                        short right = CLevel.holeRight;
                        short top = CLevel.holeTop;
                        short bottom = CLevel.holeBottom;
                        final int endX = x + bitmapWidth;
                        final int endY = y + bitmapHeight;
                        // A non-zero clipDisabled (command 23) ignores the hole.
                        if (CLevel.clipDisabled != 0) {
                            bottom = 0;
                            top = 0;
                            right = 0;
                            left = 0;
                        }
                        // draw only the parts of the bitmap lying outside the clip rectangle
                        if (((left == 0 && right == 0 && top == 0 && bottom == 0) ? 1 : 0) == 0 && endX > left && x < right && y < bottom
                                && endY > top) {
                            if (endY > top && y < top && SpriteSet.clipRect(renderer, x, y, endX - x, top - y)) {
                                try {
                                    renderer.drawBitmap(CLevel.bitmaps[bitmapIndex], x, y, 0, true);
                                }
                                catch (Exception ex) {}
                            }
                            if (y < bottom && endY > bottom && SpriteSet.clipRect(renderer, x, bottom, endX - x, endY - bottom)) {
                                try {
                                    renderer.drawBitmap(CLevel.bitmaps[bitmapIndex], x, y, 0, true);
                                }
                                catch (Exception ex) {}
                            }
                            if (endX > left && x < left && SpriteSet.clipRect(renderer, x, y, left - x, endY - y)) {
                                try {
                                    renderer.drawBitmap(CLevel.bitmaps[bitmapIndex], x, y, 0, true);
                                }
                                catch (Exception ex) {}
                            }
                            if (x < right && endX > right && SpriteSet.clipRect(renderer, right, y, endX - right, endY - y)) {
                                try {
                                    renderer.drawBitmap(CLevel.bitmaps[bitmapIndex], x, y, 0, true);
                                }
                                catch (Exception ex) {}
                            }
                            continue;
                        }
                        // No overlap: the bitmap is drawn whole, clipped to its own size.
                        if (SpriteSet.clipRect(renderer, x, y, bitmapWidth, bitmapHeight)) {
                            try {
                                renderer.drawBitmap(CLevel.bitmaps[bitmapIndex], x, y, 0, true);
                            }
                            catch (Exception ex) {}
                        }
                        continue;
                    }
                    case 30: {
                        final int rawDeltaX = readBits(11);
                        final int rawDeltaY = readBits(11);
                        final int rawLineWidth = readBits(11);
                        final int deltaX = rawDeltaX << 21 >> 21;
                        final int deltaY = rawDeltaY << 21 >> 21;
                        // The line width is also a signed 11-bit value.
                        final int lineWidth = rawLineWidth << 21 >> 21;
                        final int red = readBits(8);
                        final int green = readBits(8);
                        final int blue = readBits(8);
                        if ((CLevel.layerMode == 1 && SpriteSet.loading) || (CLevel.layerMode == 2 && !SpriteSet.loading) || !SpriteSet.clipRect(renderer, 0, 0, CLevel.clipWidth, CLevel.clipHeight)) {
                            continue;
                        }
                        renderer.setColor(red, green, blue);
                        renderer.drawLineWidth(x, y, x + deltaX, y + deltaY, lineWidth);
                        continue;
                    }
                    default: {
                        break;
                    }
                }
            }
            switch (command) {
                case 33: {
                    // Commands 33 to 35 set state for later drawing instead of drawing.
                    CLevel.useAlpha = (readField(1, false) != 0);
                    continue;
                }
                case 34: {
                    CLevel.textMode = readField(3, false);
                    continue;
                }
                case 35: {
                    CLevel.fillR = readField(8, false);
                    CLevel.fillG = readField(8, false);
                    CLevel.fillB = readField(8, false);
                    CLevel.fillA = readField(8, false);
                    continue;
                }
                default: {
                    switch (command) {
                        case 18:
                        case 19: {
                            final int rawPercent = readBits(16);
                            final int rawRest = readBits(16);
                            int percent = rawPercent << 16 >> 16;
                            int rest = rawRest << 16 >> 16;
                            switch (command) {
                                case 18:
                                    // Alpha percent. When the pair does not sum to 100 and percent
                                    // is the larger value and below 100, percent becomes 100 minus
                                    // rest: 60 and 30 give 70, so alpha is 70 * 255 / 100 = 178.
                                    // Otherwise percent is only capped at 100, so 20 and 50 give
                                    // alpha 51.
                                    if (percent + rest != 100) {
                                        if (percent >= rest && percent < 100) {
                                            if (rest > 100) {
                                                rest = 100;
                                            }
                                            percent = 100 - rest;
                                        }
                                        else {
                                            if (percent > 100) {
                                                percent = 100;
                                            }
                                        }
                                    }
                                    renderer.setAlpha(percent * 255 / 100);
                                    continue;
                                case 19: {
                                    // Command 19 carries a 16-bit slot number after the pair,
                                    // which is skipped here.
                                    readBits(16);
                                    if (percent + rest != 100) {
                                        if (percent >= rest && percent < 100) {
                                            percent = 100 - ((rest > 100) ? 100 : rest);
                                        }
                                        else {
                                            if (percent > 100) {
                                                percent = 100;
                                            }
                                        }
                                    }
                                    renderer.setAlpha(percent * 255 / 100);
                                    continue;
                                }
                                default:
                                    continue;
                            }
                        }
                        case 20: {
                            // Command 20 carries one byte, as writeValue records it; it is
                            // skipped.
                            readBits(8);
                            continue;
                        }
                        case 21: {
                            final int fontIndex = readBits(16);
                            final int fillColor = readBits(24);
                            final int strokeColor = readBits(24);
                            final int strokeSides = readBits(4);
                            final int strokeWidth = readField(8, false);
                            // A font index outside fontTable, or a null entry, is ignored.
                            try {
                                CLevel.fontTable[fontIndex].fillColor = fillColor;
                                CLevel.fontTable[fontIndex].strokeSides = strokeSides;
                                CLevel.fontTable[fontIndex].strokeColor = strokeColor;
                                CLevel.fontTable[fontIndex].strokeWidth = strokeWidth;
                                continue;
                            }
                            catch (Exception ex) {
                                continue;
                            }
                        }
                        case 24:
                            // 1 saves the window rectangle, 0 restores it
                            if (readBits(1) == 1) {
                                CLevel.savedWindowLeft = CLevel.windowLeft;
                                CLevel.savedWindowTop = CLevel.windowTop;
                                CLevel.savedWindowRight = CLevel.windowRight;
                                CLevel.savedWindowBottom = CLevel.windowBottom;
                                continue;
                            }
                            CLevel.windowLeft = CLevel.savedWindowLeft;
                            CLevel.windowTop = CLevel.savedWindowTop;
                            CLevel.windowRight = CLevel.savedWindowRight;
                            CLevel.windowBottom = CLevel.savedWindowBottom;
                            continue;
                        default:
                            continue;
                    }
                }
            }
        }
    }
    
    /**
     * Plays the command stream with defaultClip as the sprite set.
     */
    public static void draw(final Renderer renderer, final boolean flag) {
        draw(renderer, CLevel.defaultClip);
    }
    
    /**
     * Records command 1, a sprite at (x, y): 6-bit id, world-space bit, signed 20-bit x and y, and
     * a 16-bit sprite id. worldSpace decides the camera adjustment and the layerMode filtering at
     * playback.
     */
    public static void writePositionCommand(final boolean worldSpace, final int spriteId, final int x, final int y) {
        if (x < -524288 || x > 524287 || y < -524288 || y > 524287) {
            return;
        }
        writeBits(1, 6);
        writeBits(worldSpace ? 1 : 0, 1);
        writeBits(x, 20);
        writeBits(y, 20);
        writeBits(spriteId, 16);
    }
    
    public static void writeDrawCommand(final boolean worldSpace, final int command, final int x, final int y, final int width, final int height) {
        if (x < -524288 || x > 524287 || y < -524288 || y > 524287) {
            return;
        }
        writeBits(command, 6);
        writeBits(worldSpace ? 1 : 0, 1);
        writeBits(x, 20);
        writeBits(y, 20);
        writeBits(width, 11);
        writeBits(height, 11);
        // The colour is appended for outline and filled rectangles, lines and ovals, matching what
        // playback reads for these commands.
        if (command == 6 || command == 7 || command == 15 || command == 25 || command == 26) {
            writeBits(CLevel.colorRed, 8);
            writeBits(CLevel.colorGreen, 8);
            writeBits(CLevel.colorBlue, 8);
        }
    }
    
    public static void writeStringCommand(final boolean worldSpace, final int command, final int x, final int y, final int xAlign, final int yAlign, int textId, final int value) {
        if (x < -524288 || x > 524287 || y < -524288 || y > 524287) {
            return;
        }
        // negative ids refer to script strings, copied so they survive until playback
        if (textId < 0 && CLevel.cameraRelative) {
            if (CLevel.nextDynamicString <= 0) {
                CLevel.nextDynamicString = 1;
            }
            // With 500 slots the last copy goes to slot 498; once they run out, the whole command
            // is dropped.
            if (CLevel.nextDynamicString + 1 >= CLevel.dynamicStrings.length) {
                return;
            }
            CLevel.dynamicTextWidths[CLevel.nextDynamicString] = ScriptEngine.stringWidths[-textId];
            CLevel.dynamicTextHeights[CLevel.nextDynamicString] = ScriptEngine.stringHeights[-textId];
            CLevel.dynamicFlags[CLevel.nextDynamicString] = ScriptEngine.stringFontFlags[-textId];
            final int length = ScriptEngine.stringSlots[-textId].length;
            CLevel.dynamicStrings[CLevel.nextDynamicString] = new char[length];
            System.arraycopy(ScriptEngine.stringSlots[-textId], 0, CLevel.dynamicStrings[CLevel.nextDynamicString], 0, length);
            textId = -CLevel.nextDynamicString;
            ++CLevel.nextDynamicString;
        }
        // Matches playback of commands 3 to 5: alignment, font from textFont, 16-bit text id, then
        // the 32-bit value as two halves, low half first.
        writeBits(command, 6);
        writeBits(worldSpace ? 1 : 0, 1);
        writeBits(x, 20);
        writeBits(y, 20);
        writeBits(xAlign, 2);
        writeBits(yAlign, 3);
        writeBits(CLevel.textFont, 5);
        writeBits(textId, 16);
        writeBits(value, 16);
        writeBits(value >> 16, 16);
    }
    
    /**
     * Stores the value of the entry at position within group into slot. With sorted keys apple,
     * apple, pear, group 0 position 1 stores the second apple's value. Returns false when the
     * group or position does not exist.
     */
    public static boolean storeGroupValue(final int group, final int position, final int slot) {
        final int start = indexOfGroup(group);
        if (start != -1) {
            int count = 0;
            for (int index = start; index < CLevel.keywordCount; ++index) {
                if (index != start && CLevel.sortedKeys[CLevel.keywordOrder[index]].compareTo(CLevel.sortedKeys[CLevel.keywordOrder[index - 1]]) != 0) {
                    return false;
                }
                if (count == position) {
                    storeString(slot, CLevel.keyValues[CLevel.keywordOrder[index]]);
                    return true;
                }
                ++count;
            }
        }
        return false;
    }

	/**
	 * Writes the keys of a group (and optionally their values) into consecutive slots, skipping
	 * repeated keys.
	 */
	public static boolean fillGroupEntries(int group, int count, int keySlot, int valueSlot) {
		boolean found = false;
		// Needs a built table; a negative group finds nothing.
		if (addedCount > 0 && group >= 0) {
			int start = indexOfGroup(group);
			if (start != -1) {
				// The loop bound counts entries in keywordOrder, and index also stops at
				// keywordCount. For example, start 4 and count 3 normally visit 4, 5 and 6, but each
				// duplicate visited raises count by one, so one duplicate stretches the walk to 7.
				for (int index = start; index < start + count && index < keywordCount; index++) {
					if (index != start
							&& sortedKeys[keywordOrder[index]].compareTo(sortedKeys[keywordOrder[index - 1]]) == 0) {
						count++;
					} else {
						int nextKeySlot = keySlot + 1;
						storeString(keySlot, sortedKeys[keywordOrder[index]]);
						// valueSlot -1 stores keys only.
						if (valueSlot != -1) {
							storeString(valueSlot, keyValues[keywordOrder[index]]);
							valueSlot++;
							keySlot = nextKeySlot;
						} else {
							keySlot = nextKeySlot;
						}
					}
				}
				found = true;
			}
		}
		return found;
	}

	/**
	 * Parses the app package header and stores the app data.
	 */
	public static boolean installApp(int gameId, byte[] data, int length, boolean noGameId) {
		int defaultId = -1;
		ByteArrayInputStream stream = new ByteArrayInputStream(data);
		// Header: 2-byte format version, 4-byte package id, 4-byte app version, a name with a
		// 1-byte length, and from format 1 on a 2-byte extra field.
		int formatVersion = readWord(stream);
		int packageId = readIntLittleEndian(stream);
		int appVersion = readIntLittleEndian(stream);
		String name = readPascalString(stream, 1, 1);
		int extra;
		int extraSize;
		if (formatVersion >= 1) {
			extra = readWord(stream);
			extraSize = 2;
		} else {
			extra = -1;
			extraSize = 0;
		}
		// noGameId stores under -1; otherwise the given gameId is used, or the package's own id
		// when gameId is -1.
		int targetId = !noGameId ? gameId != -1 ? gameId : packageId : defaultId;
		// 2 + 4 + 4 + 1 bytes plus the name and the extra field: name "abc" with format 1 gives
		// 16. The app data after that is passed on.
		int headerSize = extraSize + (name.length() + 10 + 1);
		return AssetStore.storeApp(targetId, name, appVersion, extra, data, headerSize, length - headerSize);
	}

	/**
	 * Reads a level .bin into the tile tables: map size, tile size, then one value per cell,
	 * byte-packed or 16-bit, and an optional flag table. Layer 1 with botlayEnabled fills the
	 * lower-layer arrays instead. Returns false when reading fails.
	 */
	protected static boolean loadLevel(String name, int layer, int unused) {
		String path = "/" + name + ".bin";
		InputStream stream;
		// A missing file is reported; the read below then fails and returns false.
		if ((stream = openResource(path)) == null) {
			reportError("Unable to load level data: " + name + ".bin");
		}

		try {
			int first;
			// A non-zero first byte is the width, with the height in the next byte; 0 means both
			// follow as 16-bit words. Bytes 40 and 30 give a 40 by 30 map of 1200 cells.
			if ((first = stream.read()) != 0) {
				originalWidthTiles = first;
				originalHeightTiles = stream.read();
			} else {
				originalWidthTiles = readWord(stream);
				originalHeightTiles = readWord(stream);
			}

			levelWidthTiles = originalWidthTiles;
			levelHeightTiles = originalHeightTiles;
			tileWidth = stream.read();
			tileHeight = stream.read();
			tileCount = originalWidthTiles * originalHeightTiles;
			// A value of 1 means one byte per cell; anything else means 16 bits.
			if (stream.read() != 1) {
				if (botlayEnabled) {
					if (layer == 0) {
						tileFlagShorts = new short[tileCount];
						tileFlagBytes = null;
						compactTileFlags = false;
					} else {
						altTileShorts = new short[tileCount];
						altTileBytes = null;
						altTilesAreBytes = false;
					}
				} else {
					tileFlagShorts = new short[tileCount];
					tileFlagBytes = null;
					compactTileFlags = false;
				}

				short[] target = tileFlagShorts;
				if (botlayEnabled && layer == 1) {
					target = altTileShorts;
				}

				for (int index = 0; index < tileCount; ++index) {
					target[index] = (short) readWord(stream);
				}
			} else {
				if (botlayEnabled) {
					if (layer == 0) {
						tileFlagBytes = new byte[tileCount];
						tileFlagShorts = null;
						compactTileFlags = true;
					} else {
						altTileBytes = new byte[tileCount];
						altTileShorts = null;
						altTilesAreBytes = true;
					}
				} else {
					tileFlagBytes = new byte[tileCount];
					tileFlagShorts = null;
					compactTileFlags = true;
				}

				byte[] target = tileFlagBytes;
				if (botlayEnabled && layer == 1) {
					target = altTileBytes;
				}

				readByteArray(stream, target, 0, tileCount);
			}

			// The flag table belongs to the main layer only. It is allocated zeroed and filled
			// only when the next byte is 1.
			if (!botlayEnabled || layer == 0) {
				tileFlags = new byte[tileCount];
				if (stream.read() == 1) {
					readByteArray(stream, tileFlags, 0, tileCount);
				}
			}

			stream.close();
			return true;
		} catch (Exception e) {
			reportError("Failed to read: " + name);
			try {
				stream.close();
			} catch (Exception ignored) {
			}
			return false;
		}
	}

	/**
	 * Returns a resource's bytes. It looks, in order, at an asset store entry, this game's stored
	 * app data, app -1 under the unprefixed name, and then the bundled resource. Names are
	 * lower-cased. Returns null when nothing is found, a read comes up short, or an exception
	 * occurs.
	 */
	public static byte[] readResource(String name, boolean cache) {
		String lowerName = name.toLowerCase();
		byte[] data;
		try {
			String path = (!lowerName.startsWith("/") ? "/" + lowerName : lowerName).toLowerCase();
			if (AssetStore.exists(path)) {
				data = AssetStore.readBytes(path);
			} else {
				data = AssetStore.loadBytes(activeGameId, path);
				if (data == null) {
					data = AssetStore.loadBytes(-1, lowerName);
					if (data == null) {
						int size = getResourceSize(lowerName);
						InputStream stream = openResource(lowerName);
						if (stream == null) {
							data = null;
						} else {
							data = new byte[size];
							int read = readByteArray(stream, data, 0, size);
							stream.close();
							if (size != read) {
								reportError("readFile failed. readByteArray returned wrong size " + size + " read " + read);
								data = null;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			data = null;
		}

		return data;
	}

	/**
	 * Low byte first. OutputStream.write keeps only the low 8 bits, so value >> 8 writes the high
	 * byte.
	 */
	public static boolean writeShort(OutputStream stream, int value) {
		int lowByte = value & 255;

		try {
			stream.write(lowByte);
			stream.write(value >> 8);
			return true;
		} catch (IOException e) {
			reportError("writeInt2 failed");
			return false;
		}
	}

	/**
	 * Counterpart of readPascalString: a length prefix of 1, 2 or 4 bytes (none for other sizes),
	 * then each char as 1 or 2 bytes, low byte first.
	 */
	public static boolean writePascalString(OutputStream stream, String text, int lengthSize, int charSize) {
		try {
			int length = text.length();
			switch (lengthSize) {
			case 1:
				stream.write(length);
				break;
			case 2:
				writeShort(stream, length);
				break;
			case 4:
				writeIntLittleEndian(stream, length);
			}

			for (int index = 0; index < text.length(); ++index) {
				char ch = text.charAt(index);
				stream.write(ch);
				if (charSize >= 2) {
					stream.write(ch >> 8);
				}
			}

			return true;
		} catch (IOException e) {
			reportError("writePascalString failed");
			return false;
		}
	}

	/**
	 * Sets up an empty level: one default object, zero scroll, the command buffer and the frame
	 * bitmap.
	 */
	public static boolean initLevel() {
		ScriptObject.objects = new ScriptObject[1];
		ScriptObject.objects[0] = new ScriptObject(0, (short) 0);
		ScriptObject.setRegion(0, 0);
		scrollX = 0;
		scrollY = 0;
		ScriptObject.initObjects();
		loadedAssetKeys = new int[10];

		// All ten asset keys start at -1, so loadLevel loads each asset the first time.
		for (int index = 0; index < 10; ++index) {
			loadedAssetKeys[index] = -1;
		}

		initCommandBuffer();
		modeA = 0;
		modeB = 1;
		modeC = 2;
		GameView.reloadBackground = true;
		resetView();
		return true;
	}

	/**
	 * Initialises the object list: creates the object and sprite arrays and sets the default object.
	 */
	public static void initObjects() {
		// In cameraRelative mode the object lists are left alone.
		if (!cameraRelative) {
			ScriptObject.dynamicCount = 0;
			ScriptObject.dynamicObjects = new Sprite[maxSprites];
			// One order entry per object and per dynamic sprite.
			ScriptObject.objectOrder = new short[maxObjects + maxSprites];
			ScriptObject.sortKeys = new int[ScriptObject.objectOrder.length];
			ScriptObject.activeListSize = 1;
			ScriptObject.objectCount = 1;
			ScriptObject.objects = new ScriptObject[maxObjects];
			ScriptObject first = new ScriptObject(0, (short) 0);
			ScriptObject.objects[0] = first;
			ScriptObject.objectOrder[0] = 0;
			// -1 means no layer table, so render takes the plain path.
			objectLayerTable = -1;
			backgroundLayerTable = -1;
		}
	}

	public static void resetView() {
		// true lets renderFrame reinitialize the view when it creates a new frame bitmap.
		renderFrame(true);
	}

	/** Empties the sorted key/value list. */
	static void resetMenuState() {
		sortedKeys = null;
		keyValues = null;
		keywordOrder = null;
		keywordCount = 0;
		addedCount = 0;
		distinctKeyCount = 0;
	}

	/** Opens the loading screen for a download, as loadContacts does for its query. */
	static void showLoadingScreen() {
		levelLoading = true;
		applyLevelSettings();
	}

	/** Halts the progress ticker and closes the loading screen. */
	static void hideLoadingScreen() {
		setPhase(101);
		loadingSprites = null;
		levelLoading = false;
	}

	/** Opcode 23: a nonzero option draws bitmaps and sprites without the hole clipping. */
	static void applyOption(int option) {
		clipDisabled = (byte) option;
	}

	/** Start-up stage that GameView.initGame sets; it is kept as the load mode. */
	public static void initStage(int stage) {
		loadMode = stage;
	}

	/**
	 * Moves the pending key/value pairs into arrays, emptying both vectors, then sorts them. Pairs
	 * are taken from the front until either vector is empty.
	 */
	public static void buildSortedTable() {
		int size = pendingKeys.size();
		sortedKeys = new String[size];
		keyValues = new String[size];
		keywordOrder = new int[size];
		addedCount = keywordCount = 0;

		try {
			while (pendingKeys.size() != 0 && pendingValues.size() != 0) {
				sortedKeys[addedCount] = (String) pendingKeys.elementAt(0);
				keyValues[addedCount] = (String) pendingValues.elementAt(0);
				pendingKeys.removeElementAt(0);
				pendingValues.removeElementAt(0);
				// keywordOrder starts as 0, 1, 2 and so on. Sorting moves keys and values, so this
				// identity order then walks the sorted entries.
				keywordOrder[keywordCount++] = addedCount++;
			}
		} catch (Exception e) {
		}

		sortAndDedupe();
	}

	/**
	 * Shell sort with the 3h+1 gap sequence (1, 4, 13, 40…), moving each key together with its
	 * value. Afterwards distinctKeyCount counts distinct keys; the keys themselves stay in the arrays.
	 */
	public static void sortAndDedupe() {
		int index = 0;

		try {
			int gap = 1;
			// The gap grows as 1, 4, 13, 40 while it stays at most a third of the count: 30 keys
			// start with gap 13.
			while (gap <= keywordCount / 3) {
				gap = gap * 3 + 1;
			}

			for (; gap > 0; gap = (gap - 1) / 3) {
				for (int current = gap; current < keywordCount; ++current) {
					String key = sortedKeys[current];
					String value = keyValues[current];

					int slot;
					// The >= 0 test also moves equal keys, so equal keys may change relative
					// order.
					for (slot = current; slot > gap - 1 && sortedKeys[slot - gap].compareTo(key) >= 0; slot -= gap) {
						sortedKeys[slot] = sortedKeys[slot - gap];
						keyValues[slot] = keyValues[slot - gap];
					}

					sortedKeys[slot] = key;
					keyValues[slot] = value;
				}
			}
		} catch (Exception e) {
		}

		try {
			distinctKeyCount = 0;
			for (; index < addedCount; ++index) {
				// The keys are sorted, so a key that differs from its predecessor starts a new
				// distinct key.
				if (index == 0 || sortedKeys[index].compareTo(sortedKeys[index - 1]) != 0) {
					++distinctKeyCount;
				}
			}
		} catch (Exception e) {
		}

	}

	public static void computeLayout() {
		if (layoutDirty) {
			if (marginsScaled) {
				// Scaled margins are base * tile size / 64: base 32 with 16 px tiles gives 8.
				clipLeft = (short) (baseMarginLeft * tileWidth << 1 >> 7);
				clipTop = (short) (baseMarginTop * tileHeight << 1 >> 7);
				clipRight = (short) (baseMarginRight * tileWidth << 1 >> 7);
				bottomMargin = (short) (baseMarginBottom * tileHeight << 1 >> 7);
			} else {
				clipLeft = baseMarginLeft;
				clipTop = baseMarginTop;
				clipRight = baseMarginRight;
				bottomMargin = baseMarginBottom;
			}

			layoutDirty = false;
		}

		// The view is the target minus the margins.
		viewWidth = clipWidth - clipLeft - clipRight;
		viewHeight = clipHeight - clipTop - bottomMargin;
		halfViewWidth = viewWidth >> 1;
		halfViewHeight = viewHeight >> 1;
		centerX = halfViewWidth << 7;
		centerY = halfViewHeight << 7;
		pixelWidth = levelWidthTiles * tileWidth;
		pixelHeight = levelHeightTiles * tileHeight;
		if (viewWidth % tileWidth == 0) {
			viewWidthAligned = viewWidth;
		} else {
			viewWidthAligned = viewWidth + tileWidth;
		}

		if (viewHeight % tileHeight == 0) {
			viewHeightAligned = viewHeight;
		} else {
			viewHeightAligned = viewHeight + tileHeight;
		}

		// Camera bounds in 1/128 pixels: a 240 px wide view gives minCamX 15360 (120 px), and a
		// 640 px map gives maxCamX 81920 - 15360 = 66560 (520 px).
		minCamX = viewWidth << 6;
		maxCamX = (pixelWidth << 7) - minCamX;
		minCamY = viewHeight << 6;
		maxCamY = (pixelHeight << 7) - minCamY;
		viewTilesX = viewWidthAligned / tileWidth;
		viewTilesY = viewHeightAligned / tileHeight;
		// The hole rectangle is cleared whenever the layout is computed.
		holeBottom = 0;
		holeRight = 0;
		holeTop = 0;
		holeLeft = 0;
		// One extra column and row let the ring buffer hold a partly scrolled edge.
		drawTilesX = viewTilesX + 1;
		drawTilesY = viewTilesY + 1;
		cullRightPx = drawTilesX * tileWidth;
		cullBottomPx = drawTilesY * tileHeight;
	}

	/**
	 * Keeps the target centre where the view stays inside the map.
	 */
	public static void clampCamera() {
		if (targetX < minCamX) {
			targetX = minCamX;
		} else if (targetX > maxCamX) {
			targetX = maxCamX;
		}

		if (targetY < minCamY) {
			targetY = minCamY;
		} else if (targetY > maxCamY) {
			targetY = maxCamY;
		}

	}

	protected static void updateCamera() {
		// Nothing moves until moveTo has set dirty.
		if (dirty) {
			if (mapState == 0 || mapState == 4) {
				deltaX = targetX - cameraX;
				deltaY = targetY - cameraY;
				// The camera covers 1/scrollDamping of the remaining distance per call: 1280 units
				// (10 px) ahead with damping 8 moves 160 units. Integer division leaves a distance
				// smaller than scrollDamping units unmoved.
				cameraX += deltaX / scrollDamping;
				cameraY += deltaY / scrollDamping;
			}

			// Top-left scroll pixel: the camera centre minus half the view, converted back from
			// 1/128 units.
			scrollX = cameraX - centerX >> 7;
			scrollY = cameraY - centerY >> 7;
			if (!noTileLayer) {
				scrollTiles();
			}
		}

	}

	public static void update() {
		// pendingStart and pendingStop each toggle hideOverlay once and are then consumed.
		if (pendingStart) {
			hideOverlay = true;
			pendingStart = false;
		}

		if (pendingStop) {
			hideOverlay = false;
			pendingStop = false;
		}

		// Camera-relative mode restarts the command stream and runs the script frame before the camera
		// moves. Otherwise the camera moves before the objects update.
		if (cameraRelative) {
			resetCommandStream();
			ScriptEngine.runFrame();
			updateCamera();
		} else {
			updateCamera();
			ScriptObject.updateObjects();
		}

	}

	public static void loadRegistry() {
		try {
			FileStorage storage = FileStorage.open(AssetStore.appPrefix(activeGameId) + "reg", false);
			storage.exists();
			// Record 1 holds a 4-byte registry id, a flag byte, a last-level byte and a paused
			// byte, the layout saveSettings writes. An exception leaves the fields not yet read
			// unchanged.
			byte[] data = storage.readAll(1);
			ByteArrayInputStream stream = new ByteArrayInputStream(data);
			registryId = readIntLittleEndian(stream);
			registryFlagA = stream.read() != 0;
			lastLevelId = stream.read();
			if (stream.read() != 0) {
				paused = true;
			}

			storage.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Makes the pending loading-display settings current and loads the loading sprite set.
	 * loadingAnimationShown is set, so setPhase starts acting.
	 */
	public static void applyLevelSettings() {
		loadingBarShown = false;
		loadingAnimationShown = true;
		loadingSpritesName = pendingLoadingSpritesName;
		loadingSprites = new SpriteSet(loadingSpritesName, true);
		// A sprite set that failed to load is dropped, leaving loadingSprites null.
		if (loadingSprites != null && !loadingSprites.loaded) {
			loadingSprites = null;
		}

		loadingFramesCycle = pendingLoadingFramesCycle;
		loadingX = pendingLoadingX;
		loadingY = pendingLoadingY;
		loadingFirstFrame = pendingLoadingFirstFrame;
		loadingFrameSets = pendingLoadingFrameSets;
		loadingFramesPerSet = pendingLoadingFramesPerSet;
	}

	/**
	 * Installs every bundled auto0.gz, auto1.gz and so on until one is missing, storing each app
	 * whose name is unknown or whose stored version is older. Returns the last store result, or
	 * false when a file has a format above 1.
	 */
	public static boolean installAutoLevels() {
		// Pairs with ensureTiles on the normal exit: caches are released while the data is read
		// and rebuilt afterwards.
		releaseResources(true);
		int index = 0;
		boolean success = true;

		while (true) {
			byte[] data = readResource("auto" + index + ".gz", false);
			System.err.println("auto" + index + ".gz is " + data);
			index++;
			if (data == null) {
				ensureTiles();
				return success;
			}

			ByteArrayInputStream stream = new ByteArrayInputStream(data);
			int formatVersion = readWord(stream);
			if (formatVersion > 1) {
				break;
			}

			int gameId = readIntLittleEndian(stream);
			int version = readIntLittleEndian(stream);
			String name = readPascalString(stream, 1, 1);
			int extra = -1;
			int extraSize;
			if (formatVersion >= 1) {
				extra = readWord(stream);
				extraSize = 2;
			} else {
				extraSize = 0;
			}

			// Same header arithmetic as installApp: 11 fixed bytes plus the name and the extra
			// field.
			int headerSize = extraSize + (name.length() + 10 + 1);
			System.err.println("auto install, gameId " + gameId + " game name " + name);
			boolean needsInstall = AssetStore.getAppName(gameId).length() == 0 || AssetStore.getAppVersion(gameId) < version;
			success = needsInstall
					? AssetStore.storeApp(gameId, name, version, extra, data, headerSize, data.length - headerSize)
					: true;
		}

		success = false;
		return success;
	}

	/**
	 * Undoes one releaseResources(true). When the count reaches 0 and the layout is known, the
	 * text caches are reallocated and marked stale and the tile buffer is recreated, then painted
	 * unless a level is loading.
	 */
	public static void ensureTiles() {
		if (!noRender && lockCount == 0) {
			--loadDepth;
			if (loadDepth <= 0 && viewWidthAligned != 0 && viewHeightAligned != 0) {
				if (itemCount > 0) {
					textWidthCache = new short[itemCount];
					textHeightCache = new short[itemCount];
					textFlagCache = new byte[itemCount];
					clearFlags();
				}

				try {
					createTileBitmap();
					if (!levelLoading) {
						drawTiles();
					}
				} catch (Exception e) {
				}

			}
		}
	}

	/**
	 * Allocates the tile ring buffer one tile larger than the aligned view in each direction, in
	 * RGB_565 (16 bits per pixel, no alpha), and marks every cell stale.
	 */
	public static void createTileBitmap() {
		int cols = drawTilesX;
		int rows = drawTilesY;
		drawnTiles = null;
		drawnBotlayTiles = null;
		redrawNeeded = true;

		try {
			if (backBitmap != null) {
				backBitmap.recycle();
				backBitmap = null;
			}

			backBitmap = null;
			backBuffer = null;
			if (backBitmap == null) {
				backBitmap = Bitmap.createBitmap(viewWidthAligned + tileWidth, viewHeightAligned + tileHeight,
						Bitmap.Config.RGB_565);
			}
		} catch (NullPointerException e) {
		}

		backBuffer = new BitmapCanvas(backBitmap);
		drawnTiles = new short[cols * rows];
		if (botlayEnabled) {
			drawnBotlayTiles = new short[cols * rows];
		}

		// -1 never equals a tile value, so drawTileAt repaints every cell once.
		for (int index = 0; index < cols * rows; ++index) {
			drawnTiles[index] = -1;
			if (botlayEnabled) {
				drawnBotlayTiles[index] = -1;
			}
		}

	}

	/**
	 * Repaints the whole visible area into the ring buffer. drawTileAt skips cells whose cached
	 * value is unchanged, so a repeat call mostly costs the comparisons.
	 */
	public static void drawTiles() {
		if ((mapState & 4) != 0 && layerCount > 0) {
			updateVisibleTiles();
		} else {
			int cols = drawTilesX;
			int rows = drawTilesY;
			if (redrawNeeded || forceRedraw || scrollX != lastScrollX || scrollY != lastScrollY) {
				lastScrollX = scrollX;
				lastScrollY = scrollY;
				redrawNeeded = false;
				firstTileColumn = scrollX / tileWidth;
				firstTileRow = scrollY / tileHeight;
				int colEnd = firstTileColumn + cols;
				int colLimit = colEnd > originalWidthTiles ? originalWidthTiles : colEnd;
				int rowEnd = firstTileRow + rows;
				int rowLimit = rowEnd > originalHeightTiles ? originalHeightTiles : rowEnd;
				int rowSlotStart;
				int colSlot;
				// Normally each map cell goes to slot column % cols and row % rows; mapState 2
				// fills from slot 0 instead.
				if (mapState != 2) {
					colSlot = firstTileColumn % cols;
					rowSlotStart = firstTileRow % rows;
				} else {
					rowSlotStart = 0;
					colSlot = 0;
				}

				// Column by column; each column walks its rows and wraps the row slot to 0 after
				// the last one.
				for (int col = firstTileColumn; col < colLimit; ++col) {
					int row = firstTileRow;
					int rowSlot = rowSlotStart;

					for (; row < rowLimit; ++row) {
						drawTileAt(col, row, colSlot, rowSlot, -1, null);
						if (++rowSlot == rows) {
							rowSlot = 0;
						}
					}

					++colSlot;
					if (colSlot == cols) {
						colSlot = 0;
					}
				}

				bufferStartColumn = firstTileColumn;
				bufferStartRow = firstTileRow;
			}

		}
	}

	/**
	 * While scrolling, redraws only the tile columns and rows that came into view; a larger move
	 * redraws everything.
	 */
	static void scrollTiles() {
		boolean onlyNewRows = true;
		if ((mapState & 4) != 0 && layerCount > 0) {
			updateVisibleTiles();
		} else {
			firstTileColumn = scrollX / tileWidth;
			firstTileRow = scrollY / tileHeight;
			// Negative tile positions, scrolled above or left of the map, redraw nothing.
			if (firstTileColumn >= 0 && firstTileRow >= 0) {
				// An incremental update needs the new origin within one buffer size of the old and
				// no pending full redraw; otherwise drawTiles repaints everything.
				if (firstTileColumn - bufferStartColumn < drawTilesX && firstTileColumn - bufferStartColumn > -drawTilesX
						&& firstTileRow - bufferStartRow < drawTilesY && firstTileRow - bufferStartRow > -drawTilesY
						&& !redrawNeeded) {
					int colSlot = firstTileColumn % drawTilesX;
					int rowSlotStart = firstTileRow % drawTilesY;
					// colBound and colStop first bound the column pass, then the column range of the row pass
					int colBound;
					int nextColSlot;
					int colStop;
					if (bufferStartColumn != firstTileColumn) {
						int shift;
						boolean onlyNewCols;
						boolean allCols;
						// Moving right: only columns from the old buffer end, bufferStartColumn +
						// drawTilesX, onward are new. With drawTilesX 16, start 10 and first
						// column 12, columns 26 and 27 are drawn into slots 10 and 11, the slots
						// that held columns 10 and 11.
						if (bufferStartColumn < firstTileColumn) {
							int oldStart = bufferStartColumn;
							colBound = drawTilesX + oldStart;
							shift = firstTileColumn - bufferStartColumn;
							onlyNewCols = true;
							allCols = false;
						} else {
							// Moving left: the first shift columns are new, and every row of them
							// is drawn.
							shift = bufferStartColumn - firstTileColumn;
							colBound = firstTileColumn;
							onlyNewCols = false;
							allCols = true;
						}
						colStop = (shift > drawTilesX ? drawTilesX : shift) + colBound;
						int rowEnd = firstTileRow + drawTilesY;
						if (colStop > originalWidthTiles) {
							colStop = originalWidthTiles;
						}
						int rowLimit = rowEnd > originalHeightTiles ? originalHeightTiles : rowEnd;
						int col = firstTileColumn;
						nextColSlot = colSlot;
						for (; col < colStop; ++col) {
							if (onlyNewCols && col >= colBound || allCols) {
								int row = firstTileRow;
								int rowSlot = rowSlotStart;
								for (; row < rowLimit; ++row) {
									drawTileAt(col, row, nextColSlot, rowSlot, -1, null);
									++rowSlot;
									if (rowSlot == drawTilesY) {
										rowSlot = 0;
									}
								}
							}

							++nextColSlot;
							if (nextColSlot == drawTilesX) {
								nextColSlot = 0;
							}
						}
					} else {
						nextColSlot = colSlot;
						colBound = -1;
						colStop = 0;
					}

					// The row pass covers only the columns the column pass left alone, and within
					// them only the rows that came into view.
					if (bufferStartRow != firstTileRow) {
						int shift;
						boolean allRows;
						int rowBound;
						// Moving down, rows from the old buffer end onward are new; moving up, the
						// first shift rows are new.
						if (bufferStartRow < firstTileRow) {
							int oldStart = bufferStartRow;
							rowBound = drawTilesY + oldStart;
							shift = firstTileRow - bufferStartRow;
							allRows = false;
						} else {
							shift = bufferStartRow - firstTileRow;
							rowBound = firstTileRow;
							allRows = true;
							onlyNewRows = false;
						}

						int firstCol = firstTileColumn;
						if (bufferStartColumn <= firstTileColumn) {
							colStop = firstCol;
						}

						int colEnd = firstTileColumn + drawTilesX;
						if (bufferStartColumn >= firstTileColumn) {
							colSlot = nextColSlot;
							colBound = colEnd;
						}

						int rowEnd = (shift > drawTilesY ? drawTilesY : shift) + rowBound;
						if (colBound > originalWidthTiles) {
							colBound = originalWidthTiles;
						}
						int rowLimit = rowEnd > originalHeightTiles ? originalHeightTiles : rowEnd;

						for (; colStop < colBound; ++colStop) {
							int row = firstTileRow;
							int rowSlot = rowSlotStart;

							for (; row < rowLimit; ++row) {
								if (onlyNewRows && row >= rowBound || allRows) {
									drawTileAt(colStop, row, colSlot, rowSlot, -1, null);
								}

								++rowSlot;
								if (rowSlot == drawTilesY) {
									rowSlot = 0;
								}
							}

							++colSlot;
							if (colSlot == drawTilesX) {
								colSlot = 0;
							}
						}
					}

					bufferStartColumn = firstTileColumn;
					bufferStartRow = firstTileRow;
				} else {
					drawTiles();
				}
			}

		}
	}

	/**
	 * Drops the tile buffer and cell caches and forgets the layer tables, so render takes the
	 * plain path until they are set again.
	 */
	public static void clearTileState() {
		firstTileRow = firstTileColumn = 0;
		bufferStartRow = bufferStartColumn = 0;
		if (backBitmap != null) {
			backBitmap.recycle();
			backBitmap = null;
		}

		backBitmap = null;
		backBuffer = null;
		drawnTiles = null;
		drawnBotlayTiles = null;
		cachedIntIndex = null;
		layerCount = 0;
		backgroundLayerTable = 0;
		objectLayerTable = 0;
	}

	/**
	 * Marks every cached text width stale, for static texts and script strings, so the next
	 * measurement uses the current fonts.
	 */
	public static void clearFlags() {
		for (int index = 0; index < itemCount; ++index) {
			textWidthCache[index] = -1;
		}

		if (ScriptEngine.stringSlots != null) {
			for (int index = 0; index < ScriptEngine.stringSlots.length; ++index) {
				ScriptEngine.stringWidths[index] = -1;
			}
		}

	}

	/**
	 * Forgets the loaded text file; loadText reads it again because itemsName is null.
	 */
	public static void resetState() {
		itemsLoaded = false;
		itemsName = null;
		itemCount = 0;
		textOffsets = null;
		textChars = null;
		textWidthCache = null;
		textHeightCache = null;
		textFlagCache = null;
		textFont = charSpacing = 0;
		defaultByte = -1;
	}

	/**
	 * Allocates commandBufferSize words for the command stream; writeBits doubles it when full.
	 */
	public static void initCommandBuffer() {
		packedWords = new int[commandBufferSize];
		onLevelInit();
	}

	public static void onLevelInit() {
	}

	public static void onLevelStart() {
	}

	public static void resetCommandStream() {
		// cachedCommand starts at -10 and the three cached levels at 100.
		packedWords[0] = bitBuffer = wordIndex = bitOffset = 0;
		// setLevels(100, 0) then matches the cache and records nothing; any other level is
		// recorded on first use.
		cachedLevelC = cachedLevelB = cachedLevelA = 100;
		cachedInvC = cachedInvB = cachedInvA = 0;
		cachedCommand = -10;
		// writeValue(-1) likewise records nothing until another value has been sent.
		lastWrittenValue = -1;
		cachedPosX = -1;
		cachedPosY = 0;
	}
	public static boolean loadingAnimationShown;
	public static SpriteSet defaultSpriteSet;
	public static SpriteSet loadingSprites;
	/**
	 * Set by loadLevel, so the first moveTo in mapState 1 or 5 recentres the scroll.
	 */
	public static boolean recenterPending;
	public static short defaultShort;
	public static short baseMarginTop;
	public static short baseMarginRight;
	public static short baseMarginBottom;
	/**
	 * When set, computeLayout recomputes the margins from the base margins once, scaled by tile
	 * size when marginsScaled is set.
	 */
	public static boolean layoutDirty;
	public static boolean marginsScaled;
	public static int originalWidthTiles;
	public static int[] loadedAssetKeys;
	public static int modeA;
	public static int modeB;
	public static int modeC;
	static int addedCount;
	static int distinctKeyCount;
	public static String loadingSpritesName;
	public static String pendingLoadingSpritesName;
	/**
	 * Tile value last drawn into each buffer cell, drawTilesX * drawTilesY entries; -1 forces a
	 * repaint. drawnBotlayTiles does the same for the lower layer.
	 */
	public static short[] drawnTiles;
	public static short[] drawnBotlayTiles;
	/**
	 * Pairs of layer id and data offset, searched by readTileValue in dataMode 2.
	 */
	public static int[] cachedIntIndex;
	public static boolean itemsLoaded;
	public static String itemsName;
	/**
	 * Number of static text slots in the loaded file.
	 */
	public static int itemCount;
	private static short cachedLevelA;
	private static short cachedInvA;
	private static short cachedLevelB;
	private static short cachedInvB;
	private static short cachedInvC;
	private static int cachedCommand;
	private static byte lastWrittenValue;
	private static short cachedPosX;
	private static short cachedPosY;
	public static int activeGameId = 0;
	public static boolean pendingStart = false;
	public static boolean pendingStop = false;
	public static boolean registryFlagA = false;
	public static int lastLevelId = -1;
	public static String platformName = "android 480x800";
	public static boolean featureFlag = false;
	public static long timestamp = 0L;
	public static int stepSize = 1;
	public static int startIndex = 0;
	static int autoIndex = 0;
	static int registryId = -1;
	public static boolean[] optionFlags = null;
	public static boolean levelLoading = false;
	static Vector pendingKeys = new Vector<>();
	static Vector pendingValues = new Vector<>();
	/**
	 * Capacities used by initObjects; loadSettings replaces them.
	 */
	public static int maxSprites = 10;
	public static int maxObjects = 70;
	/**
	 * Count of releaseResources(true) calls not yet undone by ensureTiles.
	 */
	static int loadDepth = 0;
	public static boolean noRender = false;
	/**
	 * Tile ring buffer bitmap that renderView draws from.
	 */
	protected static Bitmap backBitmap = null;
	public static byte defaultByte = -1;
	public static int commandBufferSize = 2000;
	public int state = 0;
    public static byte[] levelData;
    public static int pendingIndent;
    public static int pendingIndentLines;
    public static int dataSize;
    public static int dataOffset;
    public static int dataMode;
    private static int viewX;
    private static int viewY;
    /**
     * Enables the lower layer in drawTileAt when botlayEnabled is set.
     */
    public static boolean altTilesActive;
    private static int barWidth;

    /**
     * Clears the command stream and its caches. packedWords becomes null, so initCommandBuffer
     * must run before the next write.
     */
    public static void resetFields() {
        packedWords = null;
        wordIndex = 0;

        bitOffset = 0;
        bitBuffer = 0;

        cachedLevelA = 0;
        cachedInvA = 0;
        cachedLevelB = 0;
        cachedInvB = 0;
        cachedLevelC = 0;
        cachedInvC = 0;
        cachedCommand = 0;

        lastWrittenValue = 0;
        cachedPosX = 0;
        cachedPosY = 0;

        layerMode = 0;
    }

    /**
     * Maps a one-byte font code to its Unicode character. Codes 127 to 255 index charBuffer, so c
     * must not exceed 255.
     */
    public static char mapChar(char c) {
        if (c > 126) {
            if (charBuffer == null) {
                initCharBuffer();
            }
            c = charBuffer[c - 127];
        }
        return c;
    }

    /**
     * Maps a column and row to a flat tile index, row * originalWidthTiles + column.
     * With a width of 40, row 3 and column 5 give 125. dataSize 0 skips every remapping.
     */
    public static int readTileValue(int column, int row, int layerId) {
        // dataMode 0 with a table: the row is replaced by its byte entry, so several rows can
        // share map data.
        if (dataMode == 0) {
            if (dataSize > 0) {
                if (cameraRelative) {
                    row = ScriptEngine.getSignedByte(dataOffset, row) & 0xFF;
                } else {
                    row = ScriptObject.scriptData[dataOffset + row] & 0xFF;
                }
            }
        } else if (dataMode == 2) {
            if (dataSize > 0) {
                int[] indexTable = cachedIntIndex;

                // pairs of (layer id, data offset)
                if (layerId != -1 && indexTable != null) {
                    for (int i = 0; i < indexTable.length; i += 2) {
                        if (layerId == indexTable[i]) {
                            int value;
                            if (cameraRelative) {
                                i++;
                                value = ScriptEngine.getSignedByte(indexTable[i], column) & 0xFF;
                            } else {
                                byte[] data = ScriptObject.scriptData;
                                i++;
                                value = data[indexTable[i] + column] & 0xFF;
                            }

                            return value + originalWidthTiles * row;
                        }
                    }
                }

                column = cameraRelative ? ScriptEngine.getSignedByte(dataOffset, column) & 0xFF :
                        ScriptObject.scriptData[dataOffset + column] & 0xFF;
            }
        } else if (dataMode == 1 && dataSize > 0) {
            if (cameraRelative) {
                column -= ScriptEngine.getSignedByte(dataOffset, row << 1);
                row = ScriptEngine.getSignedByte(dataOffset, (row << 1) + 1) & 0xFF;
            } else {
                int rowStart = dataOffset + (row << 1);
                column -= ScriptObject.scriptData[rowStart];
                row = ScriptObject.scriptData[rowStart + 1] & 0xFF;
            }

            if (column < 0) {
                column += originalWidthTiles;
            }

            if (column > originalWidthTiles) {
                column -= originalWidthTiles;
            }
        }

        return originalWidthTiles * row + column;
    }

    /**
     * Breaks text into lines no wider than maxWidth, stores them and returns the line count. Bit 0
     * of flags joins the lines into one text at outIndex, otherwise each goes to its own slot from
     * outIndex on; bit 1 makes '|' a forced break. Spaces, '|' and '~' are break points, and a
     * break at '~' adds '-'. pendingIndent pixels of spaces lead each line while the height so far
     * is below pendingIndentLines.
     */
    public static int wrapText(int flags, int outIndex, int varIdx, int maxWidth) {
        int count = 0;

        // The appended '|' guarantees a break character at the end.
        String fullText = expandPlaceholders(getText(varIdx) + "|");
        String accumulated = "";
        int lineWidth = 0;
        int lineTop = 0;
        int pos = 0;
        int breakPos = -1;
        int hyphenPos = -1;
        int textLen = fullText.length();
        int startPos = 0;
        BaseCoder font = fontTable[textFont];
        charSpacing = 0;
        byte savedSpacing = charSpacing;

        while (pos < textLen) {
            char c = fullText.charAt(pos);
            int next;

            // '|' ends a line, '~' marks a hyphenation point, 164/170/172 carry a one-character argument;
            // after the switch pos holds the hyphenation candidate
            switch (0xffff & c) {
                case 32:
                    breakPos = pos;
                default:
                    lineWidth = font.charWidth(c) + lineWidth;
                    next = pos;
                    pos = hyphenPos;
                    break;
                case 124:
                    if ((flags & 2) != 0) {
                        breakPos = -1;
                        next = pos;
                        pos = hyphenPos;
                        lineWidth = 9999;
                        break;
                    }
                    lineWidth = font.charWidth(32) + lineWidth;
                    next = pos;
                    breakPos = pos;
                    pos = hyphenPos;
                    break;
                case 126:
                    breakPos = pos;
                    next = pos;
                    break;
                case 164:
                    pos++;
                    next = pos;
                    pos = hyphenPos;
                    break;
                case 170: {
                    next = pos + 1;
                    int fontIndex = fullText.charAt(next) - 48;
                    if (fontIndex >= 0 && fontIndex < fontTable.length) {
                        font = fontTable[fontIndex];
                        pos = hyphenPos;
                        break;
                    }
                    pos = hyphenPos;
                    break;
                }
                case 172:
                    pos++;
                    charSpacing = (byte) (fullText.charAt(pos) - 52);
                    next = pos;
                    pos = hyphenPos;
                    break;
            }

            next++;

            int measuredWidth;
            // Breaking at a '~' needs room for the '-' it adds.
            if (pos != -1 && pos == breakPos) {
                measuredWidth = font.charWidth(45) + lineWidth;
            } else {
                measuredWidth = lineWidth;
            }

            if (lineTop < pendingIndentLines) {
                measuredWidth += pendingIndent;
            }

            int nextBreakPos;
            // Still fits and not at the end: the position is remembered and reading goes on.
            if (measuredWidth <= maxWidth && next < textLen) {
                hyphenPos = pos;
                nextBreakPos = breakPos;
                breakPos = startPos;
            } else {
                // Too wide: the line is cut at the last break point if there is one, else at the
                // current position, dropping a trailing '|'.
                if (measuredWidth > maxWidth && breakPos != -1) {
                    next = breakPos;
                } else {
                    if (fullText.charAt(next - 1) == '|') {
                        next--;
                    }
                    breakPos = next;
                }

                String accSegment = "";
                if (lineTop < pendingIndentLines) {
                    byte currentSpacing = charSpacing;
                    charSpacing = savedSpacing;

                    int j = 0;
                    // The indent is made of spaces until their width reaches pendingIndent; a
                    // space of zero width stops the loop.
                    while (j < pendingIndent) {
                        accSegment = accSegment + " ";
                        j += font.charWidth(32);
                        if (j <= 0) {
                            break;
                        }
                    }

                    charSpacing = currentSpacing;
                    savedSpacing = currentSpacing;
                }

                String substr = accSegment + fullText.substring(startPos, next);

                // With bit 1 clear, kept '|' characters become spaces; only with bit 1 set do they
                // remain as line separators.
                if (flags < 2) {
                    substr = substr.replace('|', ' ');
                }

                StringBuffer sb = new StringBuffer(substr);

                // '~' break points never appear in the output.
                for (int ni = 0; ni < sb.length(); ni++) {
                    if (sb.charAt(ni) == '~') {
                        sb.deleteCharAt(ni);
                        ni--;
                    }
                }

                if (breakPos == pos) {
                    sb.append('-');
                }

                sb.append('|');

                if ((flags & 1) != 0) {
                    accumulated = accumulated + sb.toString();
                } else {
                    storeString(outIndex, sb.toString());
                    outIndex++;
                }

                // A space or '|' at the break is skipped, so the next line does not start with it.
                char nextChar = fullText.charAt(breakPos);
                if (nextChar == ' ' || nextChar == '|') {
                    breakPos++;
                }

                nextBreakPos = -1;
                lineWidth = 0;
                count++;
                lineTop = font.getLineHeight() + lineTop;
                hyphenPos = -1;
                next = breakPos;
            }

            pos = next;
            startPos = breakPos;
            breakPos = nextBreakPos;
        }

        if ((flags & 1) != 0) {
            storeString(outIndex, accumulated.endsWith("|") ? accumulated.substring(0,
                    accumulated.length() - 1) : accumulated);
        }

        // The indent applies to one call only.
        pendingIndent = 0;
        pendingIndentLines = 0;
        return count;
    }


    /**
     * Sign-extends the 16-bit value: bytes 0xFE 0xFF give -2.
     */
    public static int readShort(InputStream is) {
        return (short) readWord(is);
    }

    /**
     * Frees the tile and text caches while the download runs, rebuilds them afterwards, and
     * returns checkDataVersion's code.
     */
    public static int loadChecked(String fileName, int flags) {
        releaseResources(true);

        int result = checkDataVersion(fileName, flags);

        ensureTiles();

        return result;
    }

    /**
     * Fills charBuffer. Entry i starts as code 127 + i, and the codes listed in the switch are
     * replaced by other characters.
     */
    private static void initCharBuffer() {
        charBuffer = new char[129];

        for (int i = 0; i < 129; ++i) {
            char qi = (char) (i + 127);

            switch (i + 127) {
                default:
                    break;

                case 158:  // '\236'
                case 159:  // '\237'
                    qi = (char) (i + 337);
                    break;

                case 190: // '\276'
                    qi = '\243';
                    break;

                case 162: // '\242'
                case 163: // '\243'
                    qi = (char) (i + 317);
                    break;

                case 165: // '\245'
                    qi = '\u0164';
                    break;

                case 189: // '\275'
                    qi = '\244';
                    break;

                case 150: // '\226'
                case 151: // '\227'
                    qi = (char) (i + 317);
                    break;

                case 184: // '\270'
                    qi = 'Ÿ';
                    break;

                case 178: // '\262'
                case 179: // '\263'
                    qi = (char) (i + 315);
                    break;

                case 181: // 'µ'
                case 182: // '¶'
                    qi = (char) (i + 327);
                    break;

                case 144: // '\220'
                case 145: // '\221'
                case 146: // '\222'
                case 147: // '\223'
                    qi = (char) (i + 304);
                    break;

                case 135: // '\207'
                case 136: // '\210'
                    qi = (char) (i + 264);
                    break;

                case 137: // '\211'
                case 138: // '\212'
                case 139: // '\213'
                case 140: // '\214'
                    qi = (char) (i + 270);
                    break;

                case 141: // '\215'
                case 142: // '\216'
                    qi = (char) (i + 272);
                    break;

                case 143: // '\217'
                    qi = 305;
                    break;

                case 128: // '\200'
                case 129: // '\201'
                case 130: // '\202'
                case 131: // '\203'
                    qi = (char) (i + 259);
                    break;

                case 132: // '\204'
                case 133: // '\205'
                case 134: // '\206'
                    qi = (char) (i + 263);
                    break;

                case 152: // '\230'
                case 153: // '\231'
                case 154: // '\232'
                case 155: // '\233'
                    qi = (char) (i + 319);
                    break;

                case 156: // '\234'
                case 157: // '\235'
                    qi = (char) (i + 321);
                    break;

                case 174: // '\256'
                    qi = 379;
                    break;

                case 175: // '\257'
                    qi = 378;
                    break;

                case 167: // '\247'
                    qi = 377;
                    break;

                case 171: // '«'
                    qi = 380;
                    break;

                case 148: // '\224'
                case 149: // '\225'
                    qi = (char) (i + 306);
                    break;

                case 127: // '\177'
                    qi = '€';
                    break;

                case 208: // 'Ð'
                    qi = 'Œ';
                    break;

                case 240: // 'ð'
                    qi = 'œ';
                    break;

                case 185: // '¹'
                    qi = '\u0130';
                    break;

                case 205: // 'Í'
                    qi = '\u013a';
                    break;

                case 213: // 'Õ'
                case 214: // 'Ö'
                    qi = (char) (i + 250);
                    break;
            }

            charBuffer[i] = qi;
        }
    }

    /**
     * Measures text id in font flags (an out-of-range font becomes font 0) and caches width,
     * height and flag bits in the table that matches id and recording. The flags keep the font in
     * the low bits and gain 0x40 for '^', 0x20 for inline markers and 0x80 for a single line.
     */
    private static void computeTextMetrics(int id, int flags) {
        if (fontTable != null) {
            if (flags < 0 || flags >= fontTable.length) {
                flags = 0;
            }

            BaseCoder font = fontTable[flags];
            int linesCount = 1;
            int lineWidth = 0;
            int lineHeight = font.getLineHeight();
            int length = getTextLength(id);
            charSpacing = 0;
            int maxWidth = 0;
            int index = 0;

            while (index < length) {
                int c = (id < 0 ? recording ? dynamicStrings[-id][index] : ScriptEngine.stringSlots[-id][index]
                        : textChars[textOffsets[id] + index]) & 0xFFFF;
                int newWidth;

                switch (c) {
                    case 94:
                        // '^' reserves three '0' widths, room for a three-digit number.
                        newWidth = font.charWidth(48) * 3 + lineWidth;
                        flags |= 0x40;
                        break;

                    // '|' starts a new line; maxWidth keeps the widest finished line.
                    case 124:
                        linesCount++;
                        if (maxWidth >= lineWidth) {
                            lineWidth = maxWidth;
                        }
                        newWidth = 0;
                        maxWidth = lineWidth;
                        break;

                    case 164:
                        index++;
                        if ((id < 0 ? recording ? dynamicStrings[-id][index] : ScriptEngine.stringSlots[-id][index]
                                : textChars[textOffsets[id] + index]) == '|') {
                            newWidth = lineWidth;
                            break;
                        }
                        // A line height set by a marker applies to every line in the height total.
                        lineHeight = (id < 0 ? recording ? dynamicStrings[-id][index] : ScriptEngine.stringSlots[-id][index]
                                : textChars[textOffsets[id] + index]) + font.getLineHeight() - 52;
                        newWidth = lineWidth;
                        flags |= 0x20;
                        break;

                    case 170: {
                        index++;
                        if ((id < 0 ? recording ? dynamicStrings[-id][index] : ScriptEngine.stringSlots[-id][index]
                                : textChars[textOffsets[id] + index]) == '|') {
                            newWidth = lineWidth;
                            break;
                        }
                        int fontIndex;
                        if (id < 0) {
                            if (recording) {
                                fontIndex = dynamicStrings[-id][index];
                            } else {
                                fontIndex = ScriptEngine.stringSlots[-id][index];
                            }
                        } else {
                            fontIndex = textChars[textOffsets[id] + index];
                        }
                        fontIndex -= 48;
                        if (fontIndex >= 0 && fontIndex < fontTable.length) {
                            font = fontTable[fontIndex];
                        } else {
                            font = fontTable[0];
                        }
                        lineHeight = font.getLineHeight();
                        flags |= 0x20;
                        newWidth = lineWidth;
                        break;
                    }

                    case 172: {
                        index++;
                        if ((id < 0 ? recording ? dynamicStrings[-id][index] : ScriptEngine.stringSlots[-id][index]
                                : textChars[textOffsets[id] + index]) == '|') {
                            newWidth = lineWidth;
                            break;
                        }
                        int spacing;
                        if (id < 0) {
                            if (recording) {
                                spacing = dynamicStrings[-id][index];
                            } else {
                                spacing = ScriptEngine.stringSlots[-id][index];
                            }
                        } else {
                            spacing = textChars[textOffsets[id] + index];
                        }
                        spacing -= 52;
                        charSpacing = (byte) spacing;
                        newWidth = lineWidth;
                        flags |= 0x20;
                        break;
                    }

                    default:
                        newWidth = lineWidth + font.charWidth(c);
                        break;
                }

                index++;
                lineWidth = newWidth;
            }

            // The widest line minus the font's adjust(0). The height is lineHeight times the line
            // count: two lines of 12 px give 24.
            int width = (maxWidth < lineWidth ? (int) (short) lineWidth : maxWidth) - font.adjust(0);

            if (id < 0) {
                if (recording) {
                    dynamicTextWidths[-id] = (short) width;
                } else {
                    ScriptEngine.stringWidths[-id] = (short) width;
                }
            } else {
                textWidthCache[id] = (short) width;
            }

            if (id < 0) {
                if (recording) {
                    dynamicTextHeights[-id] = (short) (lineHeight * linesCount);
                } else {
                    ScriptEngine.stringHeights[-id] = (short) (lineHeight * linesCount);
                }
            } else {
                textHeightCache[id] = (short) (lineHeight * linesCount);
            }

            if (linesCount == 1) {
                flags |= 0x80;
            }

            if (id < 0) {
                if (recording) {
                    dynamicFlags[-id] = (byte) flags;
                } else {
                    ScriptEngine.stringFontFlags[-id] = (byte) flags;
                }
            } else {
                textFlagCache[id] = (byte) flags;
            }
        }
    }

    /**
     * Records command 27, a whole bitmap. id becomes the world-space bit, userCode the 10-bit
     * bitmap index, timer the rotation in 0 to 3599, hv and vv the signed 12-bit scale fields, and
     * dx and dy the signed 20-bit anchor.
     */
    public static void writeObjectRecord(
            int id, int userCode, int x, int y,
            int timer, int hv, int vv, int dx, int dy
    ) {
        if (x >= -524288 && x <= 524287 && y >= -524288 && y <= 524287) {
            if (hv >= -1000 && hv <= 1000 && vv >= -1000 && vv <= 1000) {
                int left = timer % 3600;

                if (left < 0) {
                    left += 3600;
                }

                writeBits(27, 6);
                writeBits(id, 1);
                writeBits(x, 20);
                writeBits(y, 20);
                writeBits(userCode, 10);
                writeBits(left, 12);
                writeBits(hv, 12);
                writeBits(vv, 12);
                writeBits(dx, 20);
                writeBits(dy, 20);
            }
        }
    }

    /**
     * Draws map tile (column, row) into cell (x, y) of the view. A non-null renderer draws
     * directly, at pixel (x, y). A null renderer redraws into the cache only when the cell's cached
     * value has changed. Nothing is drawn while lockCount is non-zero or when the index falls
     * outside the tile tables.
     */
    private static void drawTileAt(int column, int row, int x, int y, int layerId, Renderer renderer) {
        int bottomValue = -1;

        if (lockCount != 0) {
            return;
        }

        int mapIndex = readTileValue(column, row, layerId);
        // Cell index in the buffer: cell (3, 2) with 16 columns is 35. A negative row is treated
        // as 0.
        int cellRow = y < 0 ? 0 : y;
        int cellIndex = x + cellRow * drawTilesX;

        if (mapIndex < 0 || cellIndex < 0) {
            return;
        }

        // the top bits hold the tile's transform, the rest its image index
        int transform;
        int tileValue;
        int image;
        if (compactTileFlags) {
            if (mapIndex >= tileFlagBytes.length) {
                return;
            }

            tileValue = tileFlagBytes[mapIndex] & 255;
            transform = tileValue >>> 6;
            image = tileValue & 63;
        } else {
            if (mapIndex >= tileFlagShorts.length) {
                return;
            }

            tileValue = tileFlagShorts[mapIndex] & 65535;
            transform = tileValue >>> 14;
            image = tileValue & 16383;
        }

        // Direct drawing: the cache is neither read nor updated.
        if (renderer != null) {
            if (image != 0) {
                drawTile(x, y, image, transform, -1, renderer);
            }

            return;
        }

        int bottomTransform;
        int bottomImage;

        // With the lower layer active, its value is read at the same map index, and both values
        // must match the cache for the cell to be skipped.
        if (botlayEnabled && altTilesActive) {
            if (altTilesAreBytes) {
                if (altTileBytes == null || mapIndex < 0 || mapIndex >= altTileBytes.length) {
                    return;
                }
                bottomValue = altTileBytes[mapIndex] & 255;
                bottomTransform = bottomValue >>> 6;
                bottomImage = bottomValue & 63;
            } else {
                if (altTileShorts == null || mapIndex < 0 || mapIndex >= altTileShorts.length) {
                    return;
                }
                bottomValue = altTileShorts[mapIndex] & 65535;
                bottomTransform = bottomValue >>> 14;
                bottomImage = bottomValue & 16383;
            }
        } else {
            bottomImage = -1;
            bottomTransform = -1;
        }

        if (drawnTiles == null) {
            return;
        }

        // skip cells whose cached content is unchanged
        if (botlayEnabled && altTilesActive) {
            if (drawnTiles[cellIndex] == tileValue && drawnBotlayTiles[cellIndex] == bottomValue) {
                return;
            }
            drawnBotlayTiles[cellIndex] = (short) bottomValue;
        } else if (drawnTiles[cellIndex] == tileValue) {
            return;
        }

        drawnTiles[cellIndex] = (short) tileValue;

        // Cell coordinates become pixels within the buffer bitmap.
        int pixelX = x * tileWidth;
        int pixelY = y * tileHeight;

        if (botlayEnabled && altTilesActive) {
            // The lower tile goes first with mapType 1, which passes trans false; the main tile
            // goes on top only when its image is not 0.
            drawTile(pixelX, pixelY, bottomImage, bottomTransform, 1, renderer);

            if (image != 0) {
                drawTile(pixelX, pixelY, image, transform, 0, renderer);
            }
        } else {
            drawTile(pixelX, pixelY, image, transform, 0, renderer);
        }
    }

    public static void storeString(int id, String s) {
        // Script strings are stored by ScriptEngine, with '|' appended unless already present.
        if (id < 0) {
            int len = s.length();

            if (len != 0) {
                --len;

                if (s.charAt(len) == '|') {
                    ScriptEngine.setString(-id, s);
                    return;
                }
            }

            ScriptEngine.setString(-id, s + "|");
        } else {
            // The next textOffsets entry marks the end of the slot, so the last id has no slot.
            if (id + 1 >= textOffsets.length || id < 0) {
                reportError("String number is invalid.\n" + id);
                return;
            }
            int i = textOffsets[id];

            int maxLen = getRecordLength(id);

            if (maxLen < s.length()) {
                if (maxLen <= 1) {
                    return;
                }

                s = s.substring(0, maxLen - 1);
            }

            int len = s.length();

            for (int j = 0; j < s.length(); ++j) {
                textChars[i++] = s.charAt(j);
            }

            if (len == 0 || s.charAt(len - 1) != '|') {
                textChars[i++] = '|';
            }

            if (i != textOffsets[id + 1]) {
                textChars[i] = 0;
            }

            textWidthCache[id] = -1;
        }
    }

    protected static void renderView(Renderer renderer) {
        if (lockCount != 0) {
            renderer.setClip(0, 0, viewWidthAligned, viewHeightAligned);
            renderer.drawBitmap(backBitmap, 0, 0, 0, false);
        } else if ((mapState & 4) != 0 && layerCount > 0) {
            drawTiledLayer(renderer);
        } else {
            int vx;
            int vy;

            if (mapState != 2) {
                vx = -scrollX % cullRightPx;
                vy = -scrollY % cullBottomPx;
            } else {
                vx = viewWidth - viewWidthAligned >> 1;
                vy = viewHeight - viewHeightAligned >> 1;
            }

            short outerLeft = clipLeft;
            short outerTop = clipTop;
            short outerRight = (short) (viewWidth + outerLeft);
            short outerBottom = (short) (viewHeight + outerTop);

            // the background is only redrawn where the dirty rectangle leaves the view uncovered
            if (holeLeft > outerLeft
                    || holeTop > outerTop
                    || holeBottom < outerBottom
                    || holeRight < outerRight) {
                short innerLeft = holeLeft;
                short innerRight = holeRight;
                short innerTop = holeTop;
                short innerBottom = holeBottom;

                if (innerLeft < outerLeft) {
                    innerLeft = outerLeft;
                }

                if (innerTop < outerTop) {
                    innerTop = outerTop;
                }

                if (innerRight > outerRight) {
                    innerRight = outerRight;
                }

                if (innerBottom > outerBottom) {
                    innerBottom = outerBottom;
                }

                int vxMax = vx + outerLeft;
                int vyMax = vy + outerTop;

                short p2vx = (short) (cullRightPx + vxMax);
                short p2vy = (short) (cullBottomPx + vyMax);
                short p3vx = (short) (cullRightPx + p2vx);
                short p3vy = (short) (cullBottomPx + p2vy);

                // the background image is laid out as 2x2 copies
                for (int i = 4; i != 0; --i) {
                    short drawX1;
                    short drawY1;
                    short drawX2;
                    short drawY2;

                    switch (i) {
                        case 1:
                            drawY2 = p3vy;
                            drawY1 = p2vy;
                            drawX2 = p3vx;
                            drawX1 = p2vx;
                            break;

                        case 2:
                            drawX1 = (short) vxMax;
                            drawY2 = p3vy;
                            drawY1 = p2vy;
                            drawX2 = p2vx;
                            break;

                        case 3:
                            drawY1 = (short) vyMax;
                            drawY2 = p2vy;
                            drawX2 = p3vx;
                            drawX1 = p2vx;
                            break;

                        default:
                            drawX1 = (short) vxMax;
                            drawY1 = (short) vyMax;
                            drawY2 = p2vy;
                            drawX2 = p2vx;
                            break;
                    }

                    short r2x1;
                    if (drawX1 < outerLeft) {
                        r2x1 = outerLeft;
                    } else {
                        r2x1 = drawX1;
                    }

                    short r2y1;
                    if (drawY1 < outerTop) {
                        r2y1 = outerTop;
                    } else {
                        r2y1 = drawY1;
                    }

                    if (drawX2 > outerRight) {
                        drawX2 = outerRight;
                    }

                    if (drawY2 > outerBottom) {
                        drawY2 = outerBottom;
                    }

                    if (drawX2 > innerLeft
                            && r2x1 < innerRight
                            && r2y1 < innerBottom
                            && drawY2 > innerTop) {
                        // above, left of, right of and below the dirty rectangle
                        if (drawX2 - r2x1 > 0 && innerTop - r2y1 > 0) {
                            renderer.setClip(r2x1, r2y1, drawX2 - r2x1, innerTop - r2y1);
                            renderer.drawBitmap(backBitmap, drawX1, drawY1, 0, false);
                        }

                        if (innerLeft - r2x1 > 0 && drawY2 - innerTop > 0) {
                            renderer.setClip(r2x1, innerTop, innerLeft - r2x1, drawY2 - innerTop);
                            renderer.drawBitmap(backBitmap, drawX1, drawY1, 0, false);
                        }

                        if (drawX2 - innerRight > 0 && drawY2 - innerTop > 0) {
                            renderer.setClip(innerRight, innerTop, drawX2 - innerRight, drawY2 - innerTop);
                            renderer.drawBitmap(backBitmap, drawX1, drawY1, 0, false);
                        }

                        if (innerRight - innerLeft > 0 && drawY2 - innerBottom > 0) {
                            renderer.setClip(innerLeft, innerBottom, innerRight - innerLeft, drawY2 - innerBottom);
                            renderer.drawBitmap(backBitmap, drawX1, drawY1, 0, false);
                        }
                    } else {
                        renderer.setClip(outerLeft, outerTop, drawX2 - outerLeft, drawY2 - outerTop);
                        renderer.drawBitmap(backBitmap, drawX1, drawY1, 0, false);
                    }
                }
            }
        }
    }
    public static int loadStep = -1;
    public static boolean screenTurned = false;
    public static boolean useSecondaryPath = true;
    public static String[] keyTable;
    public static String[] valueTable;
    public static boolean outOfMemory;

    // Draws one tile; when the rectangle holeLeft/holeTop/holeRight/holeBottom is set, it is left out
    private static void drawClipped(final Renderer renderer, final int x, final int y, int tile, final int mode) {
        Renderer backBuffer = null;
        Bitmap bitmap;
        if (CLevel.altSheet == null) {
            bitmap = CLevel.sheet;
        }
        else {
            // When both sheets exist, tile indices at or above altSheetTileCount address the main sheet
            // and lower ones the alternate sheet. For example, with altSheetTileCount = 100, tile 105
            // becomes index 5 on sheet.
            if (tile >= CLevel.altSheetTileCount) {
                tile -= CLevel.altSheetTileCount;
                bitmap = CLevel.sheet;
            }
            else {
                bitmap = CLevel.altSheet;
            }
        }
        if (renderer == null) {
            backBuffer = CLevel.backBuffer;
        }
        else {
            backBuffer = renderer;
        }
        int srcX;
        int srcY;
        if (bitmap == CLevel.sheet) {
            srcX = tile % CLevel.tilesPerRow * CLevel.tileWidth;
            srcY = tile / CLevel.tilesPerRow * CLevel.tileHeight;
        }
        else {
            srcX = tile % CLevel.altSheetTilesPerRow * CLevel.tileWidth;
            srcY = tile / CLevel.altSheetTilesPerRow * CLevel.tileHeight;
        }
        int drawX = x + CLevel.clipLeft;
        int drawY = y + CLevel.clipTop;
        int tileWidth = CLevel.tileWidth;
        int tileHeight = CLevel.tileHeight;
        int left = drawX;
        if (left <= CLevel.clipLeft) {
            tileWidth -= CLevel.clipLeft - left;
            left = CLevel.clipLeft;
        }
        int top = drawY;
        if (top <= CLevel.clipTop) {
            tileHeight -= CLevel.clipTop - top;
            top = CLevel.clipTop;
        }
        if (left + tileWidth > CLevel.clipWidth - CLevel.clipRight) {
            tileWidth = CLevel.clipWidth - CLevel.clipRight - left;
        }
        if (top + tileHeight > CLevel.clipHeight - CLevel.bottomMargin) {
            tileHeight = CLevel.clipHeight - CLevel.bottomMargin - top;
        }
        if (tileWidth <= 0 || tileHeight <= 0) {
            return;
        }
        final int right = left + tileWidth;
        final int bottom = top + tileHeight;
        int holeLeft = CLevel.holeLeft;
        int holeRight = CLevel.holeRight;
        int holeTop = CLevel.holeTop;
        int holeBottom = CLevel.holeBottom;
        if ((CLevel.holeLeft != CLevel.holeRight || CLevel.holeTop != CLevel.holeTop) && holeLeft < right && holeTop < bottom && holeRight > left && holeBottom > top) {
            if (holeLeft < left) {
                holeLeft = left;
            }
            if (holeTop < top) {
                holeTop = top;
            }
            if (holeRight > right) {
                holeRight = right;
            }
            if (holeBottom > bottom) {
                holeBottom = bottom;
            }
            backBuffer.setClip(left, top, tileWidth, holeTop - top);
            drawBitmapAligned(backBuffer, bitmap, drawX, drawY, srcX, srcY, mode);
            backBuffer.setClip(left, holeTop, holeLeft - left, bottom - holeTop);
            drawBitmapAligned(backBuffer, bitmap, drawX, drawY, srcX, srcY, mode);
            backBuffer.setClip(holeRight, holeTop, right - holeRight, bottom - holeTop);
            drawBitmapAligned(backBuffer, bitmap, drawX, drawY, srcX, srcY, mode);
            backBuffer.setClip(holeLeft, holeBottom, holeRight - holeLeft, bottom - holeBottom);
            drawBitmapAligned(backBuffer, bitmap, drawX, drawY, srcX, srcY, mode);
            return;
        }
        backBuffer.setClip(left, top, tileWidth, tileHeight);
        drawBitmapAligned(backBuffer, bitmap, drawX, drawY, srcX, srcY, mode);
    }

    public static void writeSetPosition(final boolean flag, final int value, final int x, final int y) {
        if (x < -524288 || x > 524287 || y < -524288 || y > 524287) {
            return;
        }
        writeBits(17, 6);
        writeBits(flag ? 1 : 0, 1);
        writeBits(x, 20);
        writeBits(y, 20);
        writeBits(value, 10);
    }

    public static void writeSpriteCommand(final boolean flag, final int x, final int y, final int width, final int height, final int value) {
        if (x < -524288 || x > 524287 || y < -524288 || y > 524287) {
            return;
        }
        writeBits(30, 6);
        writeBits(flag ? 1 : 0, 1);
        writeBits(x, 20);
        writeBits(y, 20);
        writeBits(width, 11);
        writeBits(height, 11);
        writeBits(value, 11);
        writeBits(CLevel.colorRed, 8);
        writeBits(CLevel.colorGreen, 8);
        writeBits(CLevel.colorBlue, 8);
    }

    public static void writeTransformCommand(final boolean flag, final int command, final int x, final int y, final int width, final int height, final int data, final int extra) {
        if (x < -524288 || x > 524287 || y < -524288 || y > 524287) {
            return;
        }
        writeBits(command, 6);
        writeBits(flag ? 1 : 0, 1);
        writeBits(x, 20);
        writeBits(y, 20);
        writeBits(width, 11);
        writeBits(height, 11);
        writeBits(data, 31);
        writeBits(extra, 12);
        if (command == 8 || command == 9) {
            writeBits(CLevel.colorRed, 8);
            writeBits(CLevel.colorGreen, 8);
            writeBits(CLevel.colorBlue, 8);
        }
    }

    public static boolean writeIntLittleEndian(final OutputStream outputStream, final int value) {
        try {
            outputStream.write(value & 0xFF);
            outputStream.write(value >> 8);
            outputStream.write(value >> 16);
            outputStream.write(value >> 24);
            return true;
        }
        catch (IOException ex) {
            reportError("writeInt4 failed");
            return false;
        }
    }

    public static boolean addKeyValue(final String key, final String value) {
        int i;
        for (i = 0; i < CLevel.keyTable.length && CLevel.keyTable[i] != null; ++i) {
            if (key == CLevel.keyTable[i]) {
                return true;
            }
        }
        if (i >= CLevel.keyTable.length) {
            return false;
        }
        CLevel.keyTable[i] = key;
        CLevel.valueTable[i] = value;
        return true;
    }

    public static int readIntLittleEndian(final InputStream inputStream) {
        int value = 0;
        try {
            value = inputStream.read() | inputStream.read() << 8 | inputStream.read() << 16 | inputStream.read() << 24;
        }
        catch (IOException ex) {}
        return value;
    }

    public static int searchText(final String query) {
        CLevel.keywordCount = 0;
        CLevel.distinctKeyCount = 0;
        try {
            for (int i = 0; i < CLevel.addedCount; ++i) {
                int indexOf = -1;
                final String lowerCase = CLevel.sortedKeys[i].toLowerCase();
                int found;
                while (true) {
                    final int from = indexOf + 1;
                    indexOf = lowerCase.indexOf(query, from);
                    if (indexOf < 0) {
                        found = 0;
                        break;
                    }
                    if (indexOf == 0) {
                        found = 1;
                        break;
                    }
                    if (lowerCase.charAt(indexOf - 1) == ' ') {
                        found = 1;
                        break;
                    }
                }
                if (found != 0 && CLevel.keywordOrder.length >= CLevel.keywordCount) {
                    CLevel.keywordOrder[CLevel.keywordCount++] = i;
                    if (i == 0 || CLevel.sortedKeys[i].compareTo(CLevel.sortedKeys[i - 1]) != 0) {
                        ++CLevel.distinctKeyCount;
                    }
                }
            }
        }
        catch (Exception ex) {}
        return CLevel.distinctKeyCount;
    }

    public static int checkDataVersion(final String url, final int slot) {
        int result = 1;
        final HttpDownloader instance = HttpDownloader.getInstance();
        instance.begin();
        instance.setUserAgent(CLevel.userAgent);
        download(instance, url, null, 3, 30000);
        if (instance.isFailed()) {
            result = 1;
        }
        else {
            final Object response = instance.getResult();
            instance.clearResult();
            if (response instanceof byte[]) {
                final byte[] data = (byte[]) response;
                if (!installApp(slot, data, instance.getBytesRead(), false)) {
                    return 2;
                }
                return 0;
            }
        }
        return result;
    }

    public static Bitmap loadPngBitmap(final String path, String palettePath) {
        Bitmap bitmap = null;
        byte[] data = null;
        try {
            if (!CLevel.useSecondaryPath) {
                palettePath = null;
            }
            data = readResource(path, palettePath != null);
            if (data != null) {
                if (CLevel.useSecondaryPath && palettePath != null) {
                    // Copy the PLTE chunk of the palette file over the PLTE chunk of the image
                    final InputStream stream = openResource(palettePath);
                    stream.skip(8L);
                    final byte[] chunkType = new byte[4];
                    int chunkLength;
                    while (true) {
                        chunkLength = readIntBigEndian(stream);
                        readByteArray(stream, chunkType, 0, 4);
                        if (chunkType[0] == 80 && chunkType[1] == 76 && chunkType[2] == 84 && chunkType[3] == 69) {
                            break;
                        }
                        stream.skip(chunkLength + 4);
                    }
                    final byte[] palette = new byte[chunkLength + 4];
                    readByteArray(stream, palette, 0, palette.length);
                    stream.close();
                    int pos = 8;
                    while (true) {
                        final int pos1 = pos + 1;
                        final int high = (data[pos] & 0xFF) << 24;
                        final int pos2 = pos1 + 1;
                        final int upper = high | (data[pos1] & 0xFF) << 16;
                        final int pos3 = pos2 + 1;
                        int partial = upper | (data[pos2] & 0xFF) << 8;
                        final int typePos = pos3 + 1;
                        final int length = partial | (data[pos3] & 0xFF);
                        if (data[typePos] == 80 && data[typePos + 1] == 76 && data[typePos + 2] == 84 && data[typePos + 3] == 69) {
                            final int paletteDataPos = typePos + 4;
                            if (length != palette.length - 4) {
                                return bitmap;
                            }
                            System.arraycopy(palette, 0, data, paletteDataPos, palette.length);
                            break;
                        }
                        pos = length + 8 + typePos;
                    }
                }
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bitmap == null) {
                    throw new OutOfMemoryError();
                }
            }
        }
        catch (OutOfMemoryError e) {
            try {
                System.err.println("outofmem, try to load purgable now");
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPurgeable = true;
                final Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                System.err.println("loading success");
                return decoded;
            }
            catch (Throwable e1) {
                System.err.println("loading failed");
                CLevel.outOfMemory = true;
                reportError("Could not load " + path);
                return bitmap;
            }
        }
        catch (Throwable e) {
            try {
                System.err.println("loading ex, try to load purgable now");
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPurgeable = true;
                final Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                System.err.println("loading success");
                return decoded;
            }
            catch (Throwable e1) {
                reportError("Could not load " + path);
                return bitmap;
            }
        }
        return bitmap;
    }

    public static void removeLine(final int line, final int from, final int to) {
        // textOffsets[line] and textOffsets[line+1] bound this line's characters in textChars.
        final int end = CLevel.textOffsets[line + 1];
        final int start = CLevel.textOffsets[line];
        final int newLength = getTextLength(line) - (to - from);
        System.arraycopy(CLevel.textChars, start + to, CLevel.textChars, start + from, end - (start + to));
        // The copy brings the '|' to the new length; a '\0' after it ends the text, and the cached
        // value for the line is reset to -1.
        CLevel.textChars[start + newLength + 1] = '\0';
        CLevel.textWidthCache[line] = -1;
    }

    public static void writeFourByteCommand(final int first, final int second, final int third, final int fourth) {
        writeBits(35, 6);
        writeBits(first, 8);
        writeBits(second, 8);
        writeBits(third, 8);
        writeBits(fourth, 8);
    }

    public static void storeTransliterated(final int id, final String text) {
        storeString(id, transliterate(text));
    }

    // Draws the background bitmap row by row, two copies side by side; when the rectangle
    // holeLeft/holeTop/holeRight/holeBottom is set, it is left out
    private static void drawTiledLayer(final Renderer renderer) {
        // Draws from row firstTileRow for up to drawTilesY + 1 rows, stopping early once a row
        // reaches the bottom of the view.
        final int viewHeight = CLevel.viewHeight;
        final int viewWidth = CLevel.viewWidth;
        int row = CLevel.firstTileRow;
        final int lastRow = row + CLevel.drawTilesY;
        final int drawTilesY = CLevel.drawTilesY;
        int rowInGroup = CLevel.firstTileRow % CLevel.drawTilesY;
        getRowScrollFactor(row);
        final int scrollRemainder = CLevel.scrollY % CLevel.tileHeight;
        final int centerOffset = (CLevel.levelWidthTiles * CLevel.tileWidth >> 1) - (viewWidth >> 1);
        final int scrollSpan = CLevel.scrollX - centerOffset;
        final int offsetY = -CLevel.scrollY % CLevel.cullBottomPx;
        int rowBottom = CLevel.tileHeight * row - CLevel.scrollY;
        final boolean hasExclusion = CLevel.holeLeft != CLevel.holeRight || CLevel.holeTop != CLevel.holeTop;
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        int holeLeft = 0;
        int holeTop = 0;
        int holeRight = 0;
        int holeBottom = 0;
        if (hasExclusion) {
            left = CLevel.clipLeft;
            top = CLevel.clipTop;
            right = left + viewWidth;
            bottom = top + viewHeight;
            holeLeft = CLevel.holeLeft;
            holeRight = CLevel.holeRight;
            holeTop = CLevel.holeTop;
            final short clipBottom = CLevel.holeBottom;
            if (holeLeft < left) {
                holeLeft = left;
            }
            if (holeTop < top) {
                holeTop = top;
            }
            if (holeRight > right) {
                holeRight = right;
            }
            if (clipBottom > bottom) {
                holeBottom = bottom;
            }
            else {
                holeBottom = clipBottom;
            }
        }
        int rowShift = 0;
        for (; row <= lastRow; ++row) {
            ++rowInGroup;
            if (rowInGroup == CLevel.drawTilesY + 1) {
                rowShift = CLevel.cullBottomPx;
            }
            // getRowScrollFactor(row) scales the scroll in 1/1024 steps, so 512 moves at half speed. The
            // result wraps by the image width. This lets the two copies, drawn one width apart,
            // cover the view.
            final int x = -((getRowScrollFactor(row) * scrollSpan >> 10) + centerOffset) % CLevel.cullRightPx;
            int rowTop;
            if (rowBottom < 0) {
                rowTop = 0;
            }
            else {
                rowTop = rowBottom;
            }
            rowBottom = CLevel.tileHeight + rowBottom;
            if (rowBottom > viewHeight) {
                rowBottom = viewHeight;
            }
            if (hasExclusion) {
                final int tileTop = offsetY + top + rowShift;
                final int tileBottom = tileTop + CLevel.cullBottomPx;
                final int x0 = x + left;
                final int x1 = x0 + CLevel.cullRightPx;
                final int x2 = x1 + CLevel.cullRightPx;
                for (int pass = 2; pass != 0; --pass) {
                    int partBottom;
                    int partRight;
                    int partLeft;
                    if (pass == 2) {
                        partBottom = tileBottom;
                        partRight = x1;
                        partLeft = x0;
                    }
                    else {
                        partBottom = tileBottom;
                        partRight = x2;
                        partLeft = x1;
                    }
                    int clipX;
                    if (partLeft < left) {
                        clipX = left;
                    }
                    else {
                        clipX = partLeft;
                    }
                    int clipY;
                    if (tileTop < top) {
                        clipY = top;
                    }
                    else {
                        clipY = tileTop;
                    }
                    if (clipY < rowTop) {
                        clipY = rowTop;
                    }
                    if (partRight > right) {
                        partRight = right;
                    }
                    if (partBottom > bottom) {
                        partBottom = bottom;
                    }
                    if (partBottom > rowBottom) {
                        partBottom = rowBottom;
                    }
                    if (holeLeft < partRight && holeTop < partBottom) {
                        if (partRight - clipX > 0 && holeTop - clipY > 0) {
                            renderer.setClip(clipX, clipY, partRight - clipX, holeTop - clipY);
                            renderer.drawBitmap(CLevel.backBitmap, partLeft, tileTop, 0, false);
                        }
                        if (holeLeft - clipX > 0 && partBottom - holeTop > 0) {
                            renderer.setClip(clipX, holeTop, holeLeft - clipX, partBottom - holeTop);
                            renderer.drawBitmap(CLevel.backBitmap, partLeft, tileTop, 0, false);
                        }
                        if (partRight - holeRight > 0 && partBottom - holeTop > 0) {
                            renderer.setClip(holeRight, holeTop, partRight - holeRight, partBottom - holeTop);
                            renderer.drawBitmap(CLevel.backBitmap, partLeft, tileTop, 0, false);
                        }
                        if (holeRight - holeLeft > 0 && partBottom - holeBottom > 0) {
                            renderer.setClip(holeLeft, holeBottom, holeRight - holeLeft, partBottom - holeBottom);
                            renderer.drawBitmap(CLevel.backBitmap, partLeft, tileTop, 0, false);
                        }
                    }
                    else {
                        renderer.setClip(left, clipY, partRight - left, partBottom - clipY);
                        renderer.drawBitmap(CLevel.backBitmap, partLeft, tileTop, 0, false);
                    }
                }
            }
            else {
                renderer.setClip(CLevel.clipLeft, rowTop, viewWidth, rowBottom - rowTop);
                renderer.drawBitmap(CLevel.backBitmap, CLevel.clipLeft + x, CLevel.clipTop + offsetY + rowShift, 0, false);
                final Bitmap backBitmap = CLevel.backBitmap;
                final int tileX = CLevel.clipLeft + x;
                renderer.drawBitmap(backBitmap, CLevel.cullRightPx + tileX, CLevel.clipTop + offsetY + rowShift, 0, false);
            }
            if (rowBottom >= viewHeight) {
                break;
            }
        }
        // Layer 0 is drawn over the background only when backgroundLayerTable is positive.
        if (CLevel.backgroundLayerTable > 0) {
            renderLayer(renderer, 0);
        }
    }

    public static void writeDrawWithColor(final boolean flag, final int command, final int x, final int y, final int width, final int height, final int data, final int extra) {
        if (x < -524288 || x > 524287 || y < -524288 || y > 524287) {
            return;
        }
        writeBits(command, 6);
        writeBits(flag ? 1 : 0, 1);
        writeBits(x, 20);
        writeBits(y, 20);
        writeBits(width, 11);
        writeBits(height, 11);
        writeBits(data, 31);
        writeBits(extra, 12);
        writeBits(CLevel.colorRed, 8);
        writeBits(CLevel.colorGreen, 8);
        writeBits(CLevel.colorBlue, 8);
    }

    public static int readIntBigEndian(final InputStream inputStream) {
        try {
            final int first = inputStream.read() << 24;
            final int second = first | inputStream.read() << 16;
            final int third = second | inputStream.read() << 8;
            return third | inputStream.read();
        }
        catch (IOException ex) {
            reportError("readInt4Big failed");
            return 0;
        }
    }

    public static String getLocalizedString(String systemProperty) {
        if (systemProperty.compareTo("TEXT_GAME_VERSION") == 0) {
            systemProperty = "MIDlet-Version";
        }
        final String systemProperty2 = CrimeFiles3.instance.getSystemProperty(systemProperty);
        if (systemProperty2 != null && systemProperty2.length() > 0) {
            systemProperty = systemProperty2;
        }
        else {
            for (int i = 0; i < CLevel.keyTable.length && CLevel.keyTable[i] != null; ++i) {
                if (systemProperty.compareTo(CLevel.keyTable[i]) == 0) {
                    systemProperty = CLevel.valueTable[i];
                    break;
                }
            }
        }
        return systemProperty;
    }

    public static void setSlotPosition(final int x, final int y, final int slot) {
        switch (slot) {
            case 0: {
                if (x == CLevel.cachedLevelA && y == CLevel.cachedInvA) {
                    return;
                }
                CLevel.cachedLevelA = (short)x;
                CLevel.cachedInvA = (short)y;
                break;
            }
            case 1: {
                if (x == CLevel.cachedLevelB && y == CLevel.cachedInvB) {
                    return;
                }
                CLevel.cachedLevelB = (short)x;
                CLevel.cachedInvB = (short)y;
                break;
            }
            case 2: {
                if (x == CLevel.cachedLevelC && y == CLevel.cachedInvC) {
                    return;
                }
                CLevel.cachedLevelC = (short)x;
                CLevel.cachedInvC = (short)y;
                break;
            }
        }
        writeBits(19, 6);
        writeBits(x, 16);
        writeBits(y, 16);
        writeBits(slot, 16);
    }

    public static String readLine(final InputStream inputStream) {
        try {
            final StringBuffer sb = new StringBuffer();
            while (true) {
                final int read = inputStream.read();
                if (read == 10 || read == -1) {
                    break;
                }
                if (read == 13) {
                    continue;
                }
                sb.append((char)read);
            }
            return sb.toString();
        }
        catch (IOException ex) {
            return null;
        }
    }

    public static String expandPlaceholders(String text) {
        int pos = 0;
        String result = "";
        while (true) {
            final int start = text.indexOf("$(", pos);
            if (start == -1) {
                break;
            }
            final int end = text.indexOf(")", start + 2);
            if (end != -1) {
                final String localizedString = getLocalizedString(text.substring(start + 2, end));
                result = result + text.substring(pos, start) + localizedString;
                pos = end + 1;
            }
            else {
                if (pos != 0) {
                    return result + text.substring(pos);
                }
                return text;
            }
        }
        if (pos == 0) {
            return text;
        }
        return result + text.substring(pos);
    }

    public static void reportError(final String message) {
        System.err.println("StopApp " + message);
        if (GameView.crashReport.length() == 0) {
            GameView.crashReport = message;
        }
        if (CLevel.loadStep != -1) {
            GameView.crashReport += "\nloading stage: " + CLevel.loadStep;
        }
        if (CLevel.outOfMemory && GameView.crashReport.indexOf("OutOfMemoryError") == -1) {
            GameView.crashReport = "OutOfMemoryError\n" + GameView.crashReport;
        }
        CrimeFiles3.appRunning = false;
    }

    public static void renderFrame(final boolean reinit) {
        if (CLevel.screenTurned) {
            GameView.busyLoading = true;
        }
        else {
            GameView.busyLoading = false;
        }
        // busyLoading always ends up true here, whatever screenTurned is.
        GameView.busyLoading = true;
        if (GameView.frameBitmap != null && (GameView.frameBitmap.getWidth() != CLevel.clipWidth || GameView.frameBitmap.getHeight() != CLevel.clipHeight)) {
            if (GameView.frameBitmap != null) {
                GameView.frameBitmap.recycle();
                GameView.frameBitmap = null;
            }
            GameView.frameBitmap = null;
        }
        final boolean created = GameView.frameBitmap == null;
        if (GameView.frameBitmap == null && GameView.busyLoading) {
            GameView.frameBitmap = Bitmap.createBitmap(CLevel.clipWidth, CLevel.clipHeight, Bitmap.Config.RGB_565);
            final Renderer canvas = new BitmapCanvas(GameView.frameBitmap);
            canvas.setClip(0, 0, CLevel.clipWidth, CLevel.clipHeight);
            canvas.setColor(0, 0, 0);
            canvas.fillRect(0, 0, CLevel.clipWidth, CLevel.clipHeight);
        }
        GameView.offscreenGraphics = new BitmapCanvas(GameView.frameBitmap);
        if (CLevel.screenTurned) {
            CrimeFiles3.requestOrientation(true);
        }
        else {
            CrimeFiles3.requestOrientation(false);
        }
        if (created && reinit) {
            CrimeFiles3.scriptView.reinitialize();
        }
    }

    static {
        userAgent = "Mozilla/5.0 (Linux; U; Android 2.0; de-de; Milestone Build/SHOLS_U2_01.03.1) AppleWebKit/525.10+ (KHTML, like Gecko) Version/3.0.4 Mobile Safari/523.12.2";
        loadStep = -1;
        CLevel.colorRed = 255;
        CLevel.colorGreen = 255;
        CLevel.colorBlue = 255;
        CLevel.screenTurned = false;
        CLevel.useSecondaryPath = true;
        CLevel.keyTable = new String[50];
        CLevel.valueTable = new String[50];
        CLevel.outOfMemory = false;
        CLevel.backBitmap = null;
        CLevel.charBuffer = null;
    }

    public static int viewMode;

    public static boolean progressTextShown;

    public static int loadMode;

    public static int spawnId;

    public static int spawnParam;

    public static int bufferLimitA;

    public static int bufferLimitB;

    public static boolean loadingBackgroundShown;

    public static byte scriptVersionA;

    public static byte scriptVersionB;

    public static FrameTicker loaderThread;

    static int groupCount;

    public static boolean pimLoaded;

    public static String tileSetName;

    public static String baseSetName;

    public static String mainLevelFile;

    public static String paletteName;

    public static String botlayName;

    public static String secondaryTileSetName;

    public static String botlayBaseName;

    public static String botlayPaletteName;

    private static int scratchIndex;

    public static boolean pimActive;

    public static boolean botlayReady;

    public static boolean botlayUsePalette;

    private static int scratchCount;

    private static int scratchOffset;

    private static int scratchSize;

    public static boolean borrowed = false;

    public static boolean paused2 = false;

    public static boolean[] cachedFlags = null;

    public static int playerCount = 1;

    public static int minLoadDelay = 0;

    public static HttpLoader[] connections = new HttpLoader[3];

    public static String defaultTextFile = "text.txt";

    public static int offsetY = 0;

    public static int scriptHeapSize = 30000;

    public static int scriptHeapSlots = 500;

    public static String progressText = "";

    public static boolean doubleScale = false;

    public static int settingScale = 1;

    public static boolean twoByteText = false;

    public static int settingWidth = 60;
    public static int settingHeight = 60;
    public static int settingBufferSize = 5120;
    public static int settingCount = 10;

    public static int loadingBarBackRed = 255, loadingBarBackGreen = 255, loadingBarBackBlue = 255;

    public static int loadingBarTrackRed = 255, loadingBarTrackGreen = 255, loadingBarTrackBlue = 255;
    public static int loadingBarFrameRed = 255, loadingBarFrameGreen = 0, loadingBarFrameBlue = 0;
    public static int loadingBarFillRed = 255, loadingBarFillGreen = 0, loadingBarFillBlue = 0;

    public static boolean loadingBarBackground = true;

    public static int loadingBarBorder = 1;
    public static int loadingBarMarginLeft = 30;
    public static int loadingBarMarginRight = 30;
    public static int loadingBarMarginY = 10;
    public static int loadingBarHeight = 3;

    public static boolean loadSettings(String fileName) {
        boolean flag = false;
        try {
            InputStream inputstream = openResource(fileName);
            if (inputstream == null) {
                screenTurned = false;
                commandBufferSize = 2000;
                maxSprites = 10;
                maxObjects = 70;
                GameView.frameDelayMs = 25;
                offsetY = 0;
                playerCount = 1;
                useSecondaryPath = true;
                doubleScale = false;
                settingScale = 1;
                botlayEnabled = false;
                settingWidth = 60;
                settingHeight = 60;
                settingBufferSize = 5120;
                settingCount = 10;
                loadingBarBackRed = 255;
                loadingBarBackGreen = 255;
                loadingBarBackBlue = 255;
                loadingBarTrackRed = 255;
                loadingBarTrackGreen = 255;
                loadingBarTrackBlue = 255;
                loadingBarFrameRed = 255;
                loadingBarFrameGreen = 0;
                loadingBarFrameBlue = 0;
                loadingBarFillRed = 255;
                loadingBarFillGreen = 0;
                loadingBarFillBlue = 0;
                loadingBarBackground = true;
                loadingBarBorder = 1;
                loadingBarMarginLeft = 30;
                loadingBarMarginRight = 30;
                loadingBarMarginY = 10;
                loadingBarHeight = 3;
                return flag;
            }
            screenTurned = inputstream.read() != 0;
            inputstream.read();
            inputstream.read();
            inputstream.read();
            commandBufferSize = readIntLittleEndian(inputstream);
            maxSprites = readIntLittleEndian(inputstream);
            maxObjects = readIntLittleEndian(inputstream);
            GameView.frameDelayMs = readIntLittleEndian(inputstream);
            inputstream.read();
            offsetY = readIntLittleEndian(inputstream);
            playerCount = readIntLittleEndian(inputstream);
            useSecondaryPath = inputstream.read() != 0;
            inputstream.read();
            doubleScale = inputstream.read() != 0;
            if (doubleScale) {
                settingScale = 2;
            } else {
                settingScale = 1;
            }
            inputstream.read();
            botlayEnabled = inputstream.read() != 0;
            settingWidth = readIntLittleEndian(inputstream);
            settingHeight = readIntLittleEndian(inputstream);
            settingBufferSize = readIntLittleEndian(inputstream);
            readIntLittleEndian(inputstream);
            settingCount = readIntLittleEndian(inputstream);
            boolean hasLoadingBar = inputstream.read() != 0;
            if (hasLoadingBar) {
                int red = inputstream.read() & 0xff;
                int green = inputstream.read() & 0xff;
                int blue = inputstream.read() & 0xff;
                loadingBarBackRed = red;
                loadingBarBackGreen = green;
                loadingBarBackBlue = blue;
                red = inputstream.read() & 0xff;
                green = inputstream.read() & 0xff;
                blue = inputstream.read() & 0xff;
                loadingBarTrackRed = red;
                loadingBarTrackGreen = green;
                loadingBarTrackBlue = blue;
                red = inputstream.read() & 0xff;
                green = inputstream.read() & 0xff;
                blue = inputstream.read() & 0xff;
                loadingBarFrameRed = red;
                loadingBarFrameGreen = green;
                loadingBarFrameBlue = blue;
                red = inputstream.read() & 0xff;
                green = inputstream.read() & 0xff;
                blue = inputstream.read() & 0xff;
                loadingBarFillRed = red;
                loadingBarFillGreen = green;
                loadingBarFillBlue = blue;
                loadingBarBackground = inputstream.read() != 0;
                loadingBarBorder = readIntLittleEndian(inputstream);
                loadingBarMarginLeft = readIntLittleEndian(inputstream);
                loadingBarMarginRight = readIntLittleEndian(inputstream);
                loadingBarMarginY = readIntLittleEndian(inputstream);
                loadingBarHeight = readIntLittleEndian(inputstream);
            }
            twoByteText = inputstream.read() != 0;
            boolean flag2 = inputstream.read() != 0;
            if (flag2) {
                readIntLittleEndian(inputstream);
                readIntLittleEndian(inputstream);
                inputstream.read();
                inputstream.read();
                inputstream.read();
                inputstream.read();
                readPascalString(inputstream, 1, 1);
                readPascalString(inputstream, 1, 1);
            }
            inputstream.read();
            boolean flag3 = inputstream.read() != 0;
            if (flag3) {
                readIntLittleEndian(inputstream);
            }
            inputstream.read();
            readIntLittleEndian(inputstream);
            readIntLittleEndian(inputstream);
            readIntLittleEndian(inputstream);
            bufferLimitA = readIntLittleEndian(inputstream);
            bufferLimitB = readIntLittleEndian(inputstream);
            scriptHeapSize = readIntLittleEndian(inputstream);
            scriptHeapSlots = readIntLittleEndian(inputstream);
            inputstream.read();
            progressText = readPascalString(inputstream, 2, 1);
            inputstream.close();
            return true;
        } catch (Exception exception1) {
            return true;
        }
    }

    public static int getResourceSize(String fileName) {
        if (!fileName.startsWith("/")) {
            fileName = "/" + fileName;
        }
        fileName = fileName.toLowerCase();
        int size = AssetStore.getEntryLength(fileName);
        if (size > 0) return size;
        size = AssetStore.getAssetSize(activeGameId, fileName);
        if (size > 0) return size;
        if (activeGameId != 0) {
            size = AssetStore.getAssetSize(0, fileName);
            if (size > 0) return size;
        }
        InputStream inputstream = CrimeFiles3.instance.getLocalizedResourceAsStream(fileName);
        if (inputstream == null)
            inputstream = CrimeFiles3.instance.getResourceAsStream(fileName);
        if (inputstream == null)
            return 0;
        size = 0;
        try {
            size = inputstream.available();
            if (size == 0) {
                // The stream does not report its length, so count it by skipping through it.
                do {
                    long l1 = inputstream.skip(1024);
                    if (l1 <= 0) break;
                    size += (int) l1;
                } while (true);
            }
            inputstream.close();
        } catch (IOException _ex) {
        }
        return size;
    }

    public static void releaseResources(boolean nullifyCaches) {
        if (noRender) return;
        if (lockCount != 0) return;
        if (nullifyCaches) loadDepth++;
        if (viewWidthAligned != 0 && viewHeightAligned != 0) {
            textWidthCache = null;
            textHeightCache = null;
            textFlagCache = null;
            drawnTiles = null;
            drawnBotlayTiles = null;
            if (backBitmap != null) {
                backBitmap.recycle();
                backBitmap = null;
            }
            backBitmap = null;
            backBuffer = null;
        }
    }

    /**
     * Phase changes take effect only while loadingAnimationShown or loadingBarShown is set.
     * Otherwise the call is ignored entirely, including the wait.
     */
    public static void setPhase(int phase) {
        if (loadingAnimationShown || loadingBarShown) {
            currentPhase = phase;
            CrimeFiles3.scriptView.drawToSurface();
            if (phase == 0) {
                loaderThread = new FrameTicker();
                loaderThread.setPriority(Thread.MAX_PRIORITY);
                loaderThread.start();
            } else if (phase == 0x65) {
                if (loaderThread != null) {
                    loaderThread.requestStop();
                    loaderThread = null;
                }
                loadingBackgroundShown = false;
                loadingBarShown = false;
                loadingAnimationShown = false;
                progressTextShown = false;
            }
            try {
                long waitStart = System.currentTimeMillis();
                long waitEnd = waitStart + 30;
                do {
                    if (System.currentTimeMillis() > waitEnd) break;
                    Thread.yield();
                    Thread.sleep(15);
                } while (true);
            } catch (Exception _ex) {
            }
        }
    }

    /**
     * With destroyAll, every connection is shut down and its slot emptied, so that the next
     * level's script can store new loaders. Without destroyAll, the slots are only reset and kept.
     */
    public static void destroyConnections(boolean destroyAll) {
        System.err.println("DestroyConnections " + connections);
        if (connections == null) return;
        if (destroyAll) {
            for (int i = 0; i < connections.length; i++) {
                System.err.println("DestroyConnection " + i + " " + connections[i]);
                if (connections[i] != null) {
                    connections[i].requestStop();
                    connections[i].cancel();
                    connections[i].postData = null;
                    connections[i].responseData = null;
                    connections[i].bytesRead = 0;
                    connections[i] = null;
                }
            }
            return;
        }
        for (int j = 0; j < connections.length; j++)
            if (connections[j] != null) {
                connections[j].requestStop();
                connections[j].cancel();
                connections[j].postData = null;
                connections[j].responseData = null;
                connections[j].bytesRead = 0;
            }
    }

    public static boolean loadScript(int scriptId, int scriptEntry) {
        boolean flag = true;
        if (cameraRelative) {
            return true;
        }
        InputStream inputstream = openResource("/allscripts1.bin");
        if (inputstream == null) {
            reportError("Unable to load scripts. Script ID is " + scriptId);
            return false;
        }
        try {
            scriptVersionA = (byte) inputstream.read();
            scriptVersionB = (byte) inputstream.read();
            inputstream.skip(3 * scriptId);
            // 24-bit offset of the script, stored low byte first
            int index0 = (byte) inputstream.read() & 0xFF;
            int index1 = ((byte) inputstream.read() & 0xFF) << 8;
            int index2 = ((byte) inputstream.read() & 0xFF) << 16;
            int offset = index0 | index1 | index2;
            int skipAmount = offset - 3 - 3 * scriptId + 2 * scriptId;
            inputstream.skip(skipAmount);
            CLevel.setPhase(10);
            int size = readIntLittleEndian(inputstream);
            inputstream.skip(1L);
            ScriptObject.scriptData = new byte[size];
            readByteArray(inputstream, scriptData, 0, size);
            inputstream.close();
        } catch (IOException ioexception) {
            reportError("reading script data failed.");
            flag = false;
        }
        return flag;
    }

    public static boolean resourceExists(String fileName) {
        try {
            InputStream inputstream = openResource(fileName);
            if (inputstream != null) {
                inputstream.close();
                return true;
            }
            return false;
        } catch (Exception exception) {
            return false;
        }
    }

    public static InputStream openResource(String fileName) {
        if (!fileName.startsWith("/")) fileName = "/" + fileName;
        fileName = fileName.toLowerCase();
        InputStream inputstream = AssetStore.openStream(fileName);
        if (inputstream == null) {
            byte[] data = AssetStore.loadBytes(activeGameId, fileName);
            if (data != null) inputstream = new ByteArrayInputStream(data);
        }
        if (inputstream == null && activeGameId != 0) {
            byte[] data = AssetStore.loadBytes(0, fileName);
            if (data != null) inputstream = new ByteArrayInputStream(data);
        }
        if (inputstream == null)
            inputstream = CrimeFiles3.instance.getLocalizedResourceAsStream(fileName);
        try {
            if (inputstream == null)
                inputstream = CrimeFiles3.instance.getResourceAsStream(fileName);
        } catch (Exception _ex) {
            return inputstream;
        }
        return inputstream;
    }

    public static void loadLevel(int levelId, int flags) {
        long startTime = System.currentTimeMillis();
        levelLoading = true;
        setPhase(0);
        BitmapCanvas.flush();
        loadStep = 0;
        GameView.loadingCounter = 0;
        if (!cameraRelative) CLevel.destroyConnections(true);
        clearPimList(0);
        CLevel.loadMode = 1;
        CLevel.lockCount = 0;
        bottomMargin = 0;
        clipLeft = 0;
        clipRight = 0;
        clipTop = 0;
        if (!cameraRelative) {
            bitmaps = null;
            cachedFlags = null;
        }
        noTileLayer = false;
        loadStep = 1;
        if (loadingSpritesName != null) {
            if (loadingSprites != null) {
                loadingSprites.release();
            }
            loadingSprites = null;
            boolean savedBarShown = loadingBarShown;
            boolean savedAnimationShown = loadingAnimationShown;
            boolean savedTextShown = progressTextShown;
            loadingSprites = new SpriteSet(loadingSpritesName, true);
            loadingBarShown = savedBarShown;
            loadingAnimationShown = savedAnimationShown;
            progressTextShown = savedTextShown;
            loadingSpritesName = null;
        }
        loadStep = 2;
        spawnId = 0;
        spawnParam = -1;
        cachedIntIndex = null;
        setPhase(5);
        if (sheet != null) {
            sheet.recycle();
            sheet = null;
        }
        sheet = null;
        if (botlaySheet != null) {
            botlaySheet.recycle();
            botlaySheet = null;
        }
        botlaySheet = null;
        if (altSheet != null) {
            altSheet.recycle();
            altSheet = null;
        }
        altSheet = null;
        tileFlagBytes = null;
        tileFlagShorts = null;
        tileFlags = null;
        altTileBytes = null;
        altTileShorts = null;
        scriptData = null;
        // loadedAssetKeys holds hashes of already loaded assets: 0 tileset, 1 baseset, 2 main level
        // file, 5 and 6 botlay base and palette, 7 level id, 8 secondary tileset, 9 text file.
        // Every slot except 2 and 9 is cleared, so the main sprite set and text may be reused, but
        // all other assets are reloaded.
        for (int j2 = 0; j2 < 10; j2++)
            if (j2 != 2 && j2 != 9)
                loadedAssetKeys[j2] = -1;
        drawnTiles = null;
        drawnBotlayTiles = null;
        if (backBitmap != null) {
            backBitmap.recycle();
            backBitmap = null;
        }
        backBitmap = null;
        backBuffer = null;
        System.gc();
        System.gc();
        System.gc();
        loadStep = 3;
        if (!cameraRelative) {
            boolean ok = CLevel.loadScript(levelId, 0);
            if (!ok) {
                reportError("Loading scripts failed.");
                return;
            }
            loadedAssetKeys[7] = levelId;
        }
        setPhase(20);
        loadStep = 4;
        GameView.scaleFactor = 2;
        ScriptObject.objectCount = 0;
        ScriptObject.objects = new ScriptObject[1];
        ScriptObject.objects[0] = new ScriptObject(0, (short) 0);
        ScriptObject.objectOrder = null;
        if (backBitmap != null) {
            backBitmap.recycle();
            backBitmap = null;
        }
        backBitmap = null;
        backBuffer = null;
        loadStep = 5;
        if (mainLevelFile == null) {
        } else {
            int levelHash = mainLevelFile.hashCode();
            int textHash = defaultTextFile.hashCode();
            if (levelHash == loadedAssetKeys[2] && textHash == loadedAssetKeys[9]) {
                defaultClip.loadBitmaps();
            } else {
                if (defaultClip != null) {
                    defaultClip.release();
                }
                defaultClip = null;
                defaultClip = new SpriteSet(mainLevelFile, levelHash == loadedAssetKeys[2]);
                if (!CrimeFiles3.appRunning) {
                    return;
                }
                setPhase(40);
                if (fontTable != null && fontTable.length > 0)
                    loadText(defaultTextFile);
                loadedAssetKeys[2] = levelHash;
                loadedAssetKeys[9] = textHash;
            }
        }
        loadStep = 6;
        setPhase(80);
        recenterPending = true;
        if (!botlayEnabled || !botlayReady) {
            if (botlaySheet != null) {
                botlaySheet.recycle();
                botlaySheet = null;
            }
            botlaySheet = null;
            loadedAssetKeys[5] = -1;
            loadedAssetKeys[6] = -1;
        } else {
            int botlayBaseHash = botlayBaseName.hashCode();
            int botlayPaletteHash = -1;
            if (botlayPaletteName != null && !botlayPaletteName.equals("*")) {
                botlayPaletteHash = botlayPaletteName.hashCode();
            }
            if (botlayBaseHash != loadedAssetKeys[5] || botlayPaletteHash != loadedAssetKeys[6]) {
                loadStep = 7;
                botlaySheet = loadPngBitmap("/" + botlayBaseName + ".png", botlayUsePalette ? "/" + botlayPaletteName + ".png" : null);
                if (botlaySheet == null) {
                    reportError("Failed to load botlay set. Maybe inking failed? Check palettes!");
                    return;
                }
                loadStep = 8;
            }
            loadedAssetKeys[5] = botlayBaseHash;
            loadedAssetKeys[6] = botlayPaletteHash;
            loadLevel(botlayName, 1, 0);
            loadStep = 9;
        }
        setPhase(85);
        // "*" or null for the palette name falls back to the tileset name. A tileset of "*" or
        // null means there is no tile layer (noTileLayer true).
        String finalPaletteName = paletteName != null && !paletteName.equals("*") ? paletteName : tileSetName;
        int tileSetHash = -1;
        if (tileSetName != null && !tileSetName.equals("*")) {
            tileSetHash = tileSetName.hashCode();
            noTileLayer = false;
        } else {
            noTileLayer = true;
        }
        int baseSetHash = -1;
        if (baseSetName != null)
            baseSetHash = baseSetName.hashCode();
        if (finalPaletteName != null)
            finalPaletteName.hashCode();
        int secondaryTileSetHash = -1;
        if (useSecondaryPath && secondaryTileSetName != null)
            secondaryTileSetHash = secondaryTileSetName.hashCode();
        boolean sheetReloaded = false;
        if (tileSetHash != loadedAssetKeys[0] || secondaryTileSetHash != loadedAssetKeys[8]) {
            sheetReloaded = true;
            if (sheet != null) {
                sheet.recycle();
                sheet = null;
            }
            sheet = null;
            if (!noTileLayer) {
                if (useSecondaryPath && secondaryTileSetName != null)
                    sheet = loadPngBitmap("/" + tileSetName + ".png", "/" + secondaryTileSetName + ".png");
                else
                    sheet = loadPngBitmap("/" + tileSetName + ".png", null);
                if (sheet == null) {
                    reportError("Failed to load tileset " + tileSetName);
                    return;
                }
                loadStep = 10;
                if (sheet == null) {
                    reportError("Failed to load tileset " + tileSetName);
                }
            }
            loadedAssetKeys[0] = tileSetHash;
            loadedAssetKeys[8] = secondaryTileSetHash;
        }
        setPhase(90);
        if (!noTileLayer) {
            loadStep = 11;
            if (loadLevel(finalPaletteName, 0, 0)) {
                loadStep = 12;
                computeLayout();
                loadStep = 13;
                tilesPerRow = sheet.getWidth() / tileWidth;
                if (botlayEnabled && botlayReady)
                    botlayTilesPerRow = botlaySheet.getWidth() / tileWidth;
            }
        } else {
            tileWidth = 16;
            tileHeight = 16;
            levelWidthTiles = 100;
            levelHeightTiles = 100;
            originalWidthTiles = 100;
            originalHeightTiles = 100;
            computeLayout();
        }
        if (baseSetName == null || baseSetName.equals("*")) {
            altSheetTilesPerRow = 0;
            altSheetTileCount = 0;
        } else {
            if (baseSetHash != loadedAssetKeys[1] || sheetReloaded) {
                String palettePath;
                if (useSecondaryPath) {
                    if (secondaryTileSetName == null && tileSetName != null && !tileSetName.equals("*"))
                        palettePath = "/" + tileSetName + ".png";
                    else if (secondaryTileSetName != null)
                        palettePath = "/" + secondaryTileSetName + ".png";
                    else
                        palettePath = null;
                } else if (tileSetName != null && !tileSetName.equals("*"))
                    palettePath = "/" + tileSetName + ".png";
                else
                    palettePath = null;
                loadStep = 12;
                altSheet = loadPngBitmap("/" + baseSetName + ".png", palettePath);
                loadStep = 13;
                if (altSheet == null) {
                    reportError("loading of baseset failed");
                    return;
                }
                altSheetTilesPerRow = altSheet.getWidth() / tileWidth;
                altSheetTileCount = (altSheetTilesPerRow * altSheet.getHeight()) / tileHeight;
            }
        }
        loadedAssetKeys[1] = baseSetHash;
        if (sheet != null && sheet.getWidth() == 1) {
            if (sheet != null) {
                sheet.recycle();
                sheet = null;
            }
            sheet = null;
        }
        setPhase(95);
        if (!noTileLayer) {
            loadStep = 14;
            createTileBitmap();
            loadStep = 15;
        } else {
            drawnTiles = null;
            drawnBotlayTiles = null;
            if (backBitmap != null) {
                backBitmap.recycle();
                backBitmap = null;
            }
            backBitmap = null;
        }
        setPhase(97);
        loadStep = 20;
        ScriptObject.initObjects();
        ScriptObject.objects[0].moveMode = -1;
        dirty = false;
        doubleBuffered = false;
        loadStep = 21;
        applyLevelSettings();
        setPhase(0x66);
        loadStep = 22;
        loadStep = 23;
        loadStep = 24;
        if (loadingAnimationShown || loadingBarShown || loadingBackgroundShown) {
            setPhase(100);
            do {
                if (System.currentTimeMillis() - startTime >= (long) minLoadDelay) break;
                try {
                    Thread.sleep(50L);
                } catch (Exception _ex) {
                }
            } while (true);
        }
        setPhase(101);
        if (loadingSprites != null) {
            loadingSprites = null;
        }
        tileSetName = null;
        if (useSecondaryPath) {
            secondaryTileSetName = null;
        }
        levelLoading = false;
        loadingBarShown = false;
        minLoadDelay = 0;
        loadingBackgroundShown = false;
        GameView.nextInputTime = System.currentTimeMillis() + 200;
        GameView.clearKeyStates(false);
        loadStep = -1;
    }

    public static void sendFlag(boolean value) {
        writeBits(33, 6);
        writeBits(value ? 1 : 0, 1);
    }

    public static boolean hasPimList(int gameId) {
        return AssetStore.exists("pimlist" + gameId);
    }

    public static int loadContacts(int mode, int filter) {
        keywordCount = 0;
        groupCount = 0;
        addedCount = 0;
        String[] phoneProjection = {
                "_id", "name", "number"
        };
        String[] contactProjection = {
                "person", "name", "data"
        };
        pimActive = true;
        pimLoaded = false;
        paused2 = true;
        levelLoading = true;
        applyLevelSettings();
        ScriptObject.sessionActive = true;
        CLevel.setPhase(0);
        Cursor cursor = null;
        try {
            Uri contactMethodUri = Contacts.ContactMethods.CONTENT_URI;
            if (filter == 115) {
                cursor = CrimeFiles3.instance.managedQuery(
                        Contacts.People.CONTENT_URI, phoneProjection, null, null, "name");
            } else {
                cursor = CrimeFiles3.instance.managedQuery(
                        contactMethodUri, contactProjection, null, null, "person ASC");
            }
            if (cursor.moveToFirst()) {
                int progress = 0;
                do {
                    progress++;
                    if (progress % 10 == 0 && progress != 0 && progress != 100)
                        CLevel.setPhase(progress);
                    if (filter == 115) {
                        long contactId = cursor.getLong(cursor.getColumnIndex("_id"));
                        Uri personUri = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, contactId);
                        Uri numberUri = Uri.withAppendedPath(personUri, "phones");
                        Cursor phoneCursor = CrimeFiles3.instance.managedQuery(
                                numberUri, phoneProjection, null, null, "name ASC");
                        if (phoneCursor.moveToFirst()) {
                            do {
                                String namePart = phoneCursor.getString(1);
                                String phoneNumber = phoneCursor.getString(2);
                                if (namePart != null && phoneNumber != null) {
                                    pendingKeys.addElement(namePart);
                                    pendingValues.addElement(phoneNumber);
                                }
                            } while (phoneCursor.moveToNext());
                        }
                        CrimeFiles3.instance.stopManagingCursor(phoneCursor);
                        phoneCursor.close();
                    } else {
                        // Column indices match the projection above (contactProjection): 0=person, 1=name, 2=data.
                        String rawName = cursor.getString(1);
                        String rawData = cursor.getString(2);
                        if (rawName != null && rawData != null) {
                            pendingKeys.addElement(rawName);
                            pendingValues.addElement(rawData);
                        }
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // A failed query keeps whatever entries were read so far.
        } finally {
            if (cursor != null) cursor.close();
        }
        buildSortedTable();
        CLevel.setPhase(100);
        loadingSprites = null;
        loadingAnimationShown = false;
        loadingBarShown = false;
        levelLoading = false;
        loadingBackgroundShown = false;
        paused2 = false;
        GameView.clearKeyStates(false);
        pimLoaded = false;
        pimActive = false;
        onLevelInit();
        return addedCount;
    }

    public static void clearPimList(int gameId) {
        AssetStore.deleteEntry("pimlist" + gameId, true);
        sortedKeys = null;
        keyValues = null;
        keywordOrder = null;
    }

    public static void openUrl(String url) {
        if (CrimeFiles3.soundManager != null) {
            CrimeFiles3.soundManager.close();
            CrimeFiles3.soundManager = null;
        }
        if (GameView.pendingRestore != -1)
            CrimeFiles3.screenResume = GameView.pendingRestore != 0;
        GameView.pendingRestore = -1;
        System.currentTimeMillis();
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a context that may not
        // be an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        GameView.appContext.startActivity(intent);
    }

    public static int indexOfGroup(int n) {
        int k = 0;
        int idx = 0;

        while (k < keywordCount) {
            if (k != 0 && sortedKeys[keywordOrder[k]].compareTo(sortedKeys[keywordOrder[k - 1]]) != 0)
                idx++;
            if (idx == n)
                return k;
            k++;
        }
        return -1;
    }

	public static String projectName = "";

	public static int lastEvent = -1,
			completionCode = -1;
	public static long lastTick = 0;
	public static short shortState;
	public static boolean stateFlag;
	private static int stepIndex;
	private static int stepCount;

	public static boolean vibrate(int val, int ms) {
		boolean did = false;
		if (ms < 100) ms = 100;
		if (!CrimeFiles3.vibrationSupported)
			return did;
		if (!CrimeFiles3.vibrationEnabled)
			return did;
		Vibrator v = (Vibrator) CrimeFiles3.instance.getSystemService("vibrator");
		v.vibrate(ms);
		did = true;
		return did;
	}

	public static boolean loadText(String textFile) {
		if ((textFile == null) || (textFile.length() == 0))
			textFile = "text.txt";
		if (itemsName == null) {
			itemsName = "";
		}
		if (textFile.compareTo(itemsName) == 0) {
			return true;
		}
		itemsLoaded = false;
		textWidthCache = null;
		textHeightCache = null;
		textChars = null;
		textOffsets = null;
		textFont = 0;
		itemsName = textFile;
		boolean setLevelLoading = false;
		if (!levelLoading) {
			levelLoading = true;
			setLevelLoading = true;
			setPhase(0);
		}
		String origTextFile = textFile;
		int indexOfPeriod = itemsName.lastIndexOf('.');
		if (indexOfPeriod != -1)
			origTextFile = itemsName.substring(
					0, indexOfPeriod) + ".txt";
		else
			origTextFile = itemsName + ".txt";
		InputStream fis = openResource("/" + origTextFile);
		try {
			int version = readIntLittleEndian(fis);
			itemCount = readIntLittleEndian(fis);
			textOffsets = new int[itemCount + 1];
			textWidthCache = new short[itemCount];
			textHeightCache = new short[itemCount];
			textFlagCache = new byte[itemCount];
			// A version above 65535 means the offsets are stored as full little-endian ints.
			// Otherwise they go through readWord.
			if (version > 65535) {
				for (int i = 0; i <= itemCount; i++)
					textOffsets[i] = readIntLittleEndian(fis);
			} else {
				for (int i = 0; i <= itemCount; i++)
					textOffsets[i] = readWord(fis);
			}
			int itemEnd = textOffsets[itemCount];
			textChars = new char[itemEnd + 2];
			int interval = (itemEnd / 5) + 1;
			for (int i = 0; i < itemEnd; i++) {
				char ch;
				if (twoByteText)
					ch = (char) (readWord(fis));
				else
					ch = mapChar((char) fis.read());
				textChars[i] = ch;
				if (((i % interval) == 0)) {
					if (setLevelLoading)
						setPhase((i * 50) / itemEnd);
					else
						setPhase(40 + (i * 20) / itemEnd);
				}
			}
			fis.close();
		} catch (Exception e) {
			reportError("Failed creating text " + origTextFile);
			// Not loaded: the same name is read again next time.
			itemsName = null;
			try {
				fis.close();
			} catch (Exception ignored) {
			}
		}
		charSpacing = 0;
		int interval = (itemCount / 5) + 1;
		clearFlags();
		if (setLevelLoading) {
			levelLoading = false;
			loadingAnimationShown = false;
			loadingBarShown = false;
			progressTextShown = false;
		}
		itemsLoaded = itemsName != null;
		return itemsLoaded;
	}

	public static int countKeywordMatches(int code) {
		int result = -1;
		int origPos = indexOfGroup(code);
		if (origPos != -1) {
			result = 0;
			for (int i = origPos; i < keywordCount && (i == origPos || sortedKeys[keywordOrder[i]].compareTo(sortedKeys[keywordOrder[i - 1]]) == 0); i++) {
				result++;
			}
			if (result == 0) result = -1;
		}
		return result;
	}

	public static String transliterate(String in) {
		int len = in.length();
		StringBuffer out = new StringBuffer(len);
		for (int i = 0; i < len; i++) {
			char c = in.charAt(i);
			if (c < 0x100) {
				out.append(c);
			} else {
				// Cyrillic block mapped onto the single-byte range
				if (c >= 0x410 && c < 0x450) {
					// U+0410..U+044F is placed at 0xC0..0xFF. A character in that range is still
					// checked against SPECIAL_CHARS afterwards and may be appended a second time.
					out.append((char) ((c - 0x410 + 0xc0) & 255));
				}
				for (int j = 0; j < SPECIAL_CHARS.length; j++) {
					if (c == SPECIAL_CHARS[j]) {
						for (int k = 0; k < SPECIAL_CHAR_REPLACEMENTS[j].length; k++)
							out.append((char) SPECIAL_CHAR_REPLACEMENTS[j][k]);
						break;
					}
				}
			}
		}
		return (out.toString());
	}

	public static void moveTo(int x, int y) {
		targetX = x << 7;
		targetY = (offsetY + y) << 7;
		updateCamera();
		if ((mapState == 1) || (mapState == 5)) {
			if ((Math.abs(cameraX - targetX) > (viewWidthAligned << 7))
					|| (Math.abs(cameraY - targetY) > (viewHeightAligned << 7)) || redrawNeeded) {
				recenterPending = true;
			}
			if (recenterPending) {
				scrollX = (targetX - centerX) >> 7;
				scrollY = (targetY - centerY) >> 7;
				forceRedraw = true;
				redrawNeeded = true;
				recenterPending = false;
			}
			cameraX = targetX;
			cameraY = targetY;
		}
		dirty = true;
	}

	// returns width in the low 16 bits and font height in the high 16 bits
	public static int measureNumber(int num, int font) {
		int fontIndex = ((font < 0) || (font >= fontTable.length) || (fontTable[font] == null)) ? 0 : font;
		BaseCoder coder = fontTable[fontIndex];
		charSpacing = 0;
		int digit = 1;
		while (num > 9) {
			num = num / 10;
			digit = digit + 1;
		}
		int result = ((digit * coder.charWidth('0')) - coder.adjust(0));
		int height = coder.getLineHeight();
		if (num < 0)
			result += coder.charWidth('-');
		result = (result & 65535) | (height << 16);
		return result;
	}

	public static String readIniLine(int lineNum) {
		try {
			InputStream is = CrimeFiles3.instance.getLocalizedResourceAsStream("/ini");
			if (is != null) {
				String line;
				int i = 0;
				while ((line = readLine(is)) != null) {
					if (i == lineNum) {
						is.close();
						return line;
					}
					i++;
				}
				is.close();
			}
		} catch (Exception e) {
		}
		return "";
	}

	public static String encodeLatin(String text) {
		char[] textChars = text.toCharArray();
		char[] toReturn = new char[textChars.length];
		for (int i = 0; i < textChars.length; i++) {
			boolean converted = false;
			if (textChars[i] >= 128) {
				for (int j = 0; j < SPECIAL_CHAR_REPLACEMENTS.length; j++) {
					if ((byte) textChars[i] == (byte) SPECIAL_CHAR_REPLACEMENTS[j][0]) {
						toReturn[i] = SPECIAL_CHARS[j];
						converted = true;
						if (SPECIAL_CHAR_REPLACEMENTS[j].length > 1) j++;
						break;
					}
				}
				if (!converted) toReturn[i] = (char) (textChars[i] & 255);
			} else {
				toReturn[i] = textChars[i];
			}
		}
		return new String(toReturn);
	}

	public static int fitsWidth(int index, int maxWidth) {
		// If the cached width already fits, no measuring is needed. Otherwise the widths are
		// added up character by character.
		if (getTextWidth(index) <= maxWidth)
			return 0;
		String txt = getText(index);
		int length = txt.length();
		BaseCoder font = fontTable[textFont];
		charSpacing = 0;
		int next = 0;
		int width = 0;
		while (next < length) {
			int j = 0xFFFF & txt.charAt(next);
			// 0xaa selects a font by digit, 0xac sets the character spacing
			switch (j) {
				case 0x7c:
					return 0;
				case 0xa4:
					next++;
					continue;
				case 0xaa:
					next++;
					int fontIndex = txt.charAt(next++) - '0';
					if ((fontIndex >= 0) && (fontIndex < fontTable.length))
						font = fontTable[fontIndex];
					continue;
				case 0xac:
					next++;
					charSpacing = (byte) (txt.charAt(next++) - 52);
					continue;
				default:
					width = width + font.charWidth(j);
					if (width > maxWidth) {
						storeString(index, txt.substring(0, next));
						return 1;
					}
					next++;
			}
		}
		return 0;
	}

	public static void saveSettings(int tileX) {
		try {
			FileStorage rs = FileStorage.open(AssetStore.appPrefix(activeGameId) + "reg", true);
			int recs = rs.exists();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			writeIntLittleEndian(bos, registryId);
			if (completionCode == 999)
				bos.write(1);
			else
				bos.write(0);
			bos.write(tileX);
			if (paused) bos.write(1);
			else bos.write(0);
			byte[] arr = bos.toByteArray();
			if (recs > 0)
				rs.writeBytes(1, arr, 0, arr.length);
			else
				rs.writeChunk(arr, 0, arr.length);
			rs.close();
		} catch (Exception localException) {
		}
	}

	public static void writeBits(int n, int cnt) {
		n = ((1 << cnt) - 1) & (n);
		bitBuffer |= (n << bitOffset);
		bitOffset += cnt;
		if (bitOffset > 31) {
			if (wordIndex >= packedWords.length) {
				int[] newBody = new int[packedWords.length << 1];
				System.arraycopy(packedWords, 0, newBody, 0, packedWords.length);

				packedWords = newBody;
			}
			packedWords[wordIndex] = bitBuffer;
			wordIndex += 1;
			bitOffset -= 32;
			bitBuffer = n >>> (cnt - bitOffset);
		}
	}

	public static boolean switchProject(int newProjectIndex) {
		System.err.println("switchProject " + newProjectIndex);
		activeGameId = newProjectIndex;
		projectName = AssetStore.getVersionString(activeGameId);
		AssetStore.clearAppList();
		releaseResources(false);
		resetLevel();
		ScriptObject.resetState();
		BaseCoder.init();
		ScriptEngine.destroy();
		ScriptObject.reallocateBuffers();
		if (CrimeFiles3.activeTask != null) {
			CrimeFiles3.activeTask.cancel();
			CrimeFiles3.activeTask = null;
		}
		if (GameView.pendingRestore != -1)
			CrimeFiles3.screenResume = !(GameView.pendingRestore == 0);
		GameView.pendingRestore = -1;
		return true;
	}

	public static void beginTransition(int tx) {
		int xn;
		int yn;
		CLevel.lockCount = tx;
		// tx 0 ends the transition. If there is a tile layer, every cached tile id is set to -1
		// so drawTiles repaints them all. Any other value copies the current frame into
		// backBitmap.
		if (tx == 0) {
			redrawNeeded = true;
			if (!noTileLayer) {
				for (xn = 0; xn < drawnTiles.length; xn++) {
					drawnTiles[xn] = -1;
					if (drawnBotlayTiles != null) drawnBotlayTiles[xn] = -1;
				}
				drawTiles();
			}
			return;
		}
		xn = GameView.frameBitmap.getWidth();
		yn = GameView.frameBitmap.getHeight();


		Renderer gi = new BitmapCanvas(backBitmap);
		gi.setClip(0, 0, xn, yn);
		gi.drawBitmap(GameView.frameBitmap, 0, 0, 0, false);
	}

	public static void setLevels(int level, int inverse) {
		int sentLevel;
		int sentInverse;
		if ((level != cachedLevelA) || (inverse != cachedInvA) || (level != cachedLevelB) || (inverse != cachedInvB) || (level != cachedLevelC)
				|| (inverse != cachedInvC)) {
			sentLevel = (level > 100) ? 100 : level;
			if (sentLevel < 0) sentLevel = 0;
			sentInverse = 100 - sentLevel;
			writeBits(0x12, 6);
			writeBits(sentLevel, 16);
			writeBits(sentInverse, 16);
			cachedLevelC = cachedLevelB = cachedLevelA = (short) sentLevel;
			cachedInvC = cachedInvB = cachedInvA = (short) sentInverse;
		}
	}

	public static int getTextLength(int index) {
		try {
			if (index < 0) {
				if (CLevel.recording) {
					return dynamicStrings[-index].length - 1;
				} else {
					return ScriptEngine.stringSlots[-index].length - 1;
				}
			}
			int end = textOffsets[index + 1];
			int start = textOffsets[index];
			int len = -1;
			while (start < end) {
				if (textChars[start] == '\0')
					break;
				len++;
				start++;
			}
			return (len > 0 ? len : 0);
		} catch (Exception err) {
			return 0;
		}
	}

	public static int getRecordLength(int index) {
		return textOffsets[index + 1] - textOffsets[index] - 1;
	}

	public static int getTextWidth(int index) {
		// A cached width of -1, or flags whose low 5 bits differ from textFont, means the cached
		// metrics are stale, so they are recomputed before returning.
		if (
				(((index < 0) ? (CLevel.recording ? dynamicTextWidths[-index] : ScriptEngine.stringWidths[-index]) : textWidthCache[index]) == -1) ||
						((((index < 0) ? (CLevel.recording ? dynamicFlags[-index] : ScriptEngine.stringFontFlags[-index]) : textFlagCache[index])
								& 31) != textFont)) {
			computeTextMetrics(index, textFont);

		}
		return (index < 0) ? (CLevel.recording ? (int) dynamicTextWidths[-index] : (int) ScriptEngine.stringWidths[-index]) : (int) textWidthCache[index];
	}

	public static int getTextHeight(int index) {
		if (
				(((index < 0) ? (CLevel.recording ? dynamicTextWidths[-index] : ScriptEngine.stringWidths[-index]) : textWidthCache[index]) == -1) ||
						((((index < 0) ? (CLevel.recording ? dynamicFlags[-index] : ScriptEngine.stringFontFlags[-index]) : textFlagCache[index])
								& 31) != textFont)) {
			computeTextMetrics(index, textFont);

		}
		return (index < 0) ? (CLevel.recording ? (int) dynamicTextHeights[-index] : (int) ScriptEngine.stringHeights[-index]) : (int) textHeightCache[index];
	}

	public static String getText(int index) {
		String text;
		if (index < 0) {
			text = ScriptEngine.getStringAt(-index);
		} else {
			int length = getTextLength(index);
			int start = textOffsets[index];
			char[] chars = new char[length];
			int i = 0;
			for (; i < length; i++)
				chars[i] = textChars[start + i];
			text = new String(chars, 0, length);
		}
		return text;
	}

	public static int readBits(int count) {
		int result = bitBuffer >>> (bitOffset);
		result = result & ((1 << count) - 1);
		bitOffset += count;
		if (bitOffset > 31) {
			wordIndex += 1;
			bitOffset -= 32;
			bitBuffer = packedWords[wordIndex];
			result |= ((bitBuffer & ((1 << bitOffset) - 1)) << (count - bitOffset));
		}
		return result;
	}

	public static void writeTargetBitmap(int bitmapIndex) {
		writeBits(0x1d, 6);
		writeBits(bitmapIndex, 10);
	}

	public static void writeSaveWindow(int save) {
		writeBits(0x18, 6);
		writeBits(save, 1);
	}

	public static void writeValue(int value) {
		// The value is written only when it changes from the last one sent. It is stored as value +
		// 1 in 8 bits.
		if (value != lastWrittenValue) {
			writeBits(0x14, 6);
			writeBits(value + 1, 8);
			lastWrittenValue = ((byte) value);
		}
	}

	/**
	 * Sends a text message. smsResult is 1 until the send result reaches smsReceiver, which sets
	 * 2 (sent) or 3 (failed); a send that throws is failed at once.
	 */
	public static void sendSms(String number, String text) {
		try {
			if (smsReceiver == null) {
				smsReceiver = new SMSResultReceiver();
				CrimeFiles3.appContext.getApplicationContext().registerReceiver(smsReceiver,
						new android.content.IntentFilter("ACTION_SMS_SEND"));
			}
			smsResult = 1;
			android.telephony.SmsManager.getDefault().sendTextMessage(number, null, text,
					android.app.PendingIntent.getBroadcast(CrimeFiles3.appContext, 0, new Intent("ACTION_SMS_SEND"), 0), null);
		} catch (Exception e) {
			smsResult = 3;
		}
	}

	public static class SMSResultReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (intent.getAction().equals("ACTION_SMS_SEND")) {
					int resultCode = getResultCode();
					// 2 marks the SMS as sent, 3 as failed
					if (resultCode == android.app.Activity.RESULT_OK) {
						CLevel.smsResult = 2;
					} else {
						CLevel.smsResult = 3;
					}
				}
				GameView.trackingFlag = false;
			} catch (Exception e) {
			}
		}
	}
}
