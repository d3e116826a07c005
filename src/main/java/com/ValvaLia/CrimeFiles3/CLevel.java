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

/**
 * Holds all level, scrolling, text and network state as statics, so there is only one level at a
 * time. resetLevel must put every field back to its starting value.
 */
public abstract class CLevel {
	public static byte[] scriptData;
	static JsonWriter requestWriter;
	static JsonWriter responseWriter;
	static Vector pendingList;
	public static Object[] pendingObjects;
	public static int textMode;
	public static int fillRed;
	public static int fillGreen;
	public static int fillBlue;
	public static int fillAlpha;
	public static int currentPhase;
	public static int phaseTimer;
	public static int loadProgress;
	public static boolean progressVisible;
	public static boolean connectionsOpen;
	public static boolean downloadPending;
	static String currentLevelName;
	public static int extraCount;
	public static int lockCount;
	public static SpriteSet defaultClip;
	public static SpriteSet currentClip;
	public static short levelVersion;
	public static boolean levelLoaded;
	public static boolean forceRedraw;
	public static int tempA;
	public static int tempB;
	public static int tempC;
	public static int tempD;
	public static int tempE;
	public static byte[] tileFlagBytes;
	public static short[] tileFlagShorts;
	public static boolean compactTileFlags;
	public static byte[] tileFlags;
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
	public static short clipLeft;
	public static short clipTop;
	public static short clipRight;
	public static short bottomMargin;
	public static short baseMarginLeft;
	public static boolean drawFlag;
	public static int savedRegionA;
	public static int savedRegionB;
	public static int savedRegionC;
	public static boolean savedFlagA;
	public static int savedValueA;
	public static int savedValueB;
	public static int pendingRegionA;
	public static int pendingRegionB;
	public static int pendingRegionC;
	public static boolean pendingFlagA;
	public static int pendingValueA;
	public static int pendingValueB;
	public static short lightLevel;
	public static short lightLevelB;
	public static short lightLevelC;
	public static boolean redrawNeeded;
	public static int mapState;
	public static int originalHeightTiles;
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
	public static int viewWidthAligned;
	public static int viewHeightAligned;
	public static int minCamX;
	public static int maxCamX;
	public static int minCamY;
	public static int maxCamY;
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
	public static int cullRightPx;
	public static int cullBottomPx;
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
	public static int cameraX;
	public static int cameraY;
	public static int targetX;
	public static int targetY;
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
	public static int mapWidthTiles;
	/**
	 * map height in tiles
	 */
	public static int mapHeightTiles;
	public static int mapLayerCount;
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
	public static int halfViewWidth;
	public static int halfViewHeight;
	public static int centerX;
	public static int centerY;
	public static Bitmap altSheet;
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
	public static byte[] altTileTypes;
	public static short[] altTileIds;
	public static boolean altTilesAreBytes;
	public static boolean animFlagA;
	public static boolean animFlagB;
	public static Bitmap animatedTileImage;
	public static int animFrameCount;
	public static BaseCoder[] fontTable;
	private static int drawnTileColumn;
	public static int fontHeight;
	public static int fontAscent;
	public static int lineSpacing;
	public static int charSpacing;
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
	private static int drawnTileRow;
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
	public static boolean useEngineData = false;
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
	public static int touchX = -1;
	public static int touchY = -1;
	public static boolean keyPressed = false;
	public static boolean keyReleased = false;
	public static int lastKey = -1;
	public static String deviceName = "android 480x800";
	public static boolean loadingFromNetwork = false;
	public static long lastFrameTime = 0L;
	public static int frameStep = 1;
	public static int frameCount = 0;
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
	protected static int smsResult = 0;
	public static SMSResultReceiver smsReceiver = null;
	protected static Bitmap splashImage = null;
	public static byte selectedFont = -1;
	private static char[] extendedChars = null;
	private static final char[] SPECIAL_CHARS = {'\u0104', '\u0105', '\u0106', '\u0107', '\u010c', '\u010d', '\u010e', '\u010f',
			'\u0110', '\u0111', '\u0118', '\u0119', '\u011a', '\u011b', '\u011e', '\u011f', '\u0130', '\u0131',
			'\u0132', '\u0133', '\u013a', '\u013d', '\u013e', '\u0141', '\u0142', '\u0143', '\u0144', '\u0147',
			'\u0148', '\u0150', '\u0151', '\u0152', '\u0153', '\u0154', '\u0155', '\u0158', '\u0159', '\u015a',
			'\u015b', '\u015e', '\u015f', '\u0170', '\u0171', '\u0160', '\u0161', '\u0164', '\u0165', '\u016e',
			'\u016f', '\u0178', '\u0179', '\u017a', '\u017b', '\u017c', '\u017d', '\u017e', '\u0401', '\u0451',
			'\u2026', '\u20ac', '\u2010', '\u2011', '\u2012', '\u2013', '\u2014', '\u2015', '\u2018', '\u2019',
			'\u201a', '\u201b', '\u201c', '\u201d', '\u201e', '\u201f', '\u2024', '\u2025', '\u00a3', '\u00a4'};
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

	/**
	 * Writes a 6-bit opcode of 34 followed by a 3-bit argument, so only the low 3 bits of arg are
	 * kept.
	 */
	public static void writeCommand34(int arg) {
		writeBits(34, 6);
		writeBits(arg, 3);
	}

	/**
	 * Writes a 6-bit opcode of 23 followed by a 4-bit argument, so only the low 4 bits of arg are
	 * kept.
	 */
	public static void writeCommand23(int arg) {
		writeBits(23, 6);
		writeBits(arg, 4);
	}

	/**
	 * Returns all per-level state to its initial values. Bitmaps are recycled before their
	 * references are dropped, so their pixel memory is freed straight away.
	 */
	public static void resetLevel() {
		levelRunning = false;
		inputMode = 0;
		inputLocked = false;
		touchDown = false;
		touchMoved = false;
		touchReleased = false;
		touchX = -1;
		touchY = -1;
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
		AssetStore.reset();
		resetLoading(true);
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
		connectionsOpen = false;
		downloadPending = false;
		savedRegionA = 0;
		savedRegionB = 0;
		savedRegionC = 0;
		savedFlagA = false;
		savedValueA = 0;
		savedValueB = 0;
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
		tilesVisible = true;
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
		mapWidthTiles = 0;
		mapHeightTiles = 0;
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
		altTileTypes = null;
		altTileIds = null;
		altTilesAreBytes = false;
		animFlagA = false;
		animFlagB = false;
		if (animatedTileImage != null) {
			animatedTileImage.recycle();
			animatedTileImage = null;
		}
		animatedTileImage = null;
		animFrameCount = 0;
		fontTable = null;
		levelInitialized = false;
		resetTextState();
		resetMenuState();
		resetImageState();
		// The default clip is released before it is cleared.
		if (defaultClip != null) {
			defaultClip.release();
		}
		defaultClip = null;
	}

	/**
	 * Maps a character at or above 127 to its font index, or '?' when the font lacks it.
	 */
	public static char toFontChar(char c) {
		// Characters below 127 are passed through unchanged.
		if (c >= '\u007f') {
			// The lookup table is built lazily on the first extended character.
			if (extendedChars == null) {
				initExtendedChars();
			}
			int i = 0;
			while (true) {
				if (i >= 129) {
					i = -1;
					break;
				}
				if (extendedChars[i] == c) {
					break;
				}
				i++;
			}
			if (i != -1) {
				// The i-th entry of extendedChars maps to font code 127 + i. The search covers 129
				// entries, so codes run from 127 to 255.
				i += 127;
				c = (char) i;
				return c;
			}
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
		// Level bytes come either from ScriptEngine or from ScriptObject.levelData. useEngineData
		// decides which, and the two readers must agree on offsets.
		if (useEngineData) {
			factor = ScriptEngine.readShort(rowTableOffset, row);
		} else {
			// Each row entry is two bytes, so row r starts at rowTableOffset + 2r.
			int offset = rowTableOffset + row * 2;
			int low = ScriptObject.levelData[offset] & 0xff;
			// Little-endian 16-bit value. The high byte is not masked, so it keeps its sign and
			// the factor can be negative. Bytes 0x00, 0x04 give 1024, which means the row scrolls
			// at the same speed as the camera.
			factor = ScriptObject.levelData[offset + 1] << 8 | low;
		}
		return factor;
	}

	private static int readLevelByte(int offset, int index) {
		return useEngineData ? ScriptEngine.readByte(offset, index) : (int) ScriptObject.levelData[offset + index];
	}

	/**
	 * Reads bitCount bits, sign-extending them when signed is set.
	 */
	public static int readBits(int bitCount, boolean signed) {
		int value = readRawBits(bitCount);
		if (signed) {
			int shift = 32 - bitCount;
			// Shifting left and then arithmetic-shifting right copies the top kept bit into the
			// upper bits. For bitCount 4, a raw value of 15 becomes -1 and a raw value of 7 stays
			// 7.
			value = value << shift >> shift;
		}
		return value;
	}

	static int download(HttpDownloader downloader, String path, byte[] postData, int flags, int options) {
		// A leading slash is dropped so that the downloader gets a relative path.
		String relativePath = path.startsWith("/") ? path.substring(1) : path;
		loadingFromNetwork = true;
		downloadInProgress = true;
		progressBarX = 0;
		progressBarY = 0;
		progressBarWidth = 0;
		progressBarHeight = 0;
		showLoadingScreen();
		setLoadingProgress(0);
		System.currentTimeMillis();
		downloader.start(relativePath, postData);
		int lastTotal = -1;
		try {
			while (downloader.isRunning()) {
				Thread.yield();
				// Polling every 100 ms keeps this waiting thread from spinning while the
				// downloader works.
				Thread.sleep(100L);
				int total = downloader.getTotalSize();
				if (lastTotal != total) {
					System.currentTimeMillis();
					lastTotal = total;
				}
				if (total != -1) {
					// Progress is received bytes as a percentage of the total. Only values from 1
					// to 99 are shown here, and 100 is set once the loop ends, so the bar never
					// shows completion early.
					int percent = downloader.getReceivedSize() * 100 / total;
					if (percent > 0 && percent < 100) {
						setLoadingProgress(percent);
					}
					continue;
				}
				// total size unknown
				setLoadingProgress(1);
				progressVisible = false;
			}
		} catch (Exception e) {}
		setLoadingProgress(100);
		// Clear all download flags before hiding the loading screen, so nothing treats the
		// download as still running.
		ScriptObject.pendingRequest = null;
		downloadPending = false;
		downloadInProgress = false;
		loadingFromNetwork = false;
		GameView.setLoading(false);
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
	public static int readInt16(InputStream stream) {
		int value;
		try {
			// The low byte comes first: the bytes 0x34, 0x12 give 0x1234. If reading fails, 0 is
			// returned.
			value = stream.read() | stream.read() << 8;
		} catch (IOException e) {
			logError("readInt2 failed");
			value = 0;
		}
		return value;
	}

	public static int readByteArray(InputStream stream, byte[] buffer, int offset, int length) {
		int result = 0;
		// A length of -1 means reading fills the buffer from offset to its end.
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
				logError("readByteArray failed");
				return result;
			}
			// Stops at end of stream, so the result can be less than length. After an IOException
			// the result is 0, even when some bytes were already stored.
			if (read <= 0) {
				break;
			}
		}
		result = total;
		return result;
	}

	public static int requestGameUrl(String url, int gameId) {
		// Returns 1 if building or sending the request throws.
		int result = 1;
		try {
			// Adds the game id only when the URL has no game parameter, and assumes the URL then
			// has no query string.
			if (url.indexOf("game=") == -1) {
				url = url + "?game=" + gameId;
			}
			StringBuffer buffer = new StringBuffer(url);
			// The rle parameter is forced to 0. If it is present, the character 5 past "&rle="
			// (its first digit) is overwritten. If it is absent, "&rle=0" is appended and the
			// index is set to the old URL length, which is where that text now starts. For
			// example, "...&rle=1" becomes "...&rle=0". Only the first digit is changed.
			int rleIndex = url.indexOf("&rle=");
			if (rleIndex == -1) {
				buffer.append("&rle=0");
				rleIndex = url.length();
			}
			rleIndex += 5;
			buffer.setCharAt(rleIndex, '0');
			String request = buffer.toString();
			// Tells the server whether the device has a touch screen.
			result = requestUrl(CrimeFiles3.device.isTouchScreen() ? request + "&touch=1" : request + "&touch=0", gameId);
		} catch (Exception e) {}
		return result;
	}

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
					length = readInt16(stream);
					break;
				case 4:
					length = readInt32(stream);
					break;
				default:
					length = 0;
					break;
			}
			// A length of zero or less gives an empty string. An IOException gives null.
			if (length > 0) {
				StringBuffer buffer = new StringBuffer();
				buffer.setLength(length);
				for (int i = 0; i < length; i++) {
					char c = (char) stream.read();
					// Two-byte characters are stored low byte first.
					if (charSize >= 2) {
						c |= (char) (stream.read() << 8);
					}
					if (c == -1) {
						buffer.setCharAt(i, '\0');
						break;
					}
					buffer.setCharAt(i, c);
				}
				return buffer.toString();
			}
			s = "";
		} catch (IOException e) {
			logError("readPascalString failed");
			s = null;
		}
		return s;
	}

	/**
	 * HMAC-SHA1 of message under key, as returned by Sha1.toHexString().
	 */
	public static String hmacSha1(String key, String message) {
		int i = 0;
		// This text is returned if the key cannot be encoded as UTF-8.
		String signature = "Invalid Signature";
		byte[] keyBytes;
		try {
			keyBytes = key.getBytes("UTF-8");
			message.getBytes("UTF-8");
		} catch (Exception e) {
			return signature;
		}
		// HMAC over a 64-byte block. The inner pad is 0x36 and the outer pad is 0x5c, each XORed
		// with the key bytes.
		byte[] outerPad = new byte[64];
		byte[] innerPad = new byte[64];
		for (int index = 0; index < 64; index++) {
			outerPad[index] = 92;
			innerPad[index] = 54;
		}
		for (; i < keyBytes.length; i++) {
			innerPad[i] ^= keyBytes[i];
			outerPad[i] ^= keyBytes[i];
		}
		Sha1 inner = new Sha1();
		Sha1 outer = new Sha1();
		inner.reset();
		inner.update(innerPad);
		inner.update(message);
		inner.finish();
		outer.reset();
		outer.update(outerPad);
		// The outer hash covers the outer pad followed by the raw inner digest.
		outer.update(inner.digest);
		outer.finish();
		signature = outer.toHexString();
		return signature;
	}

	public static String replaceAll(String text, String target, String replacement) {
		StringBuffer buffer = new StringBuffer(text.length());
		try {
			int length = target.length();
			while (true) {
				// The target is matched as literal text, not as a pattern. Replacements are never
				// searched again, because text keeps only the part after each match.
				int indexOf = text.indexOf(target, 0);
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
		// Local copies of the buffer sizes keep the loop bounds fixed for this whole pass.
		int drawTilesX = CLevel.drawTilesX;
		int drawTilesY = CLevel.drawTilesY;
		int viewWidth = CLevel.viewWidth;
		// Tiles are redrawn only when something was requested or the scroll moved since the last
		// redraw. Otherwise the buffer from the previous frame is reused as it is.
		if (redrawNeeded || forceRedraw || scrollX != lastScrollX || scrollY != lastScrollY) {
			lastScrollX = scrollX;
			lastScrollY = scrollY;
			redrawNeeded = false;
			firstTileColumn = scrollX / tileWidth;
			CLevel.firstTileRow = scrollY / tileHeight;
			int rowEnd = CLevel.firstTileRow + drawTilesY;
			// Clamp to the map height so that a view near the bottom never asks for rows past the
			// map.
			int lastRow = rowEnd > mapHeightTiles ? mapHeightTiles : rowEnd;
			// The tile buffer is a ring of drawTilesX by drawTilesY cells, so a map row goes to
			// buffer row (row mod drawTilesY). Scrolling by one tile then redraws one row or
			// column instead of shifting the whole buffer.
			int bufferRow = CLevel.firstTileRow % drawTilesY;
			// Half the map width minus half the view width is the scroll position at which every
			// row lines up, whatever its factor.
			int centerOffset = (mapWidthTiles * tileWidth >> 1) - (viewWidth >> 1);
			int relativeScroll = scrollX - centerOffset;
			for (int row = CLevel.firstTileRow; row < lastRow; row++) {
				int scrollFactor = getRowScrollFactor(row);
				// Each row scrolls horizontally by its own factor around the map's centre, so rows
				// with different factors can move at different speeds. Worked example: a 40-tile
				// map of 16 px tiles is 640 px wide, and with a 480 px view centerOffset is 320 -
				// 240 = 80. At scrollX 200, relativeScroll is 120. A factor of 512 gives 120 * 512
				// >> 10 = 60, then 60 + 80 = 140, so the first column is 140 / 16 = 8. A factor of
				// 1024 leaves the row at the plain scrollX column.
				int column = ((relativeScroll * scrollFactor >> 10) + centerOffset) / tileWidth;
				int columnEnd = column + drawTilesX;
				int lastColumn = columnEnd > mapWidthTiles ? mapWidthTiles : columnEnd;
				// The column ring position comes from this row's own first column, so rows with
				// different scroll factors can start at different buffer columns.
				int bufferColumn = column % drawTilesX;
				for (; column < lastColumn; column++) {
					drawTile(column, row, bufferColumn, bufferRow, scrollFactor, null);
					// Wrap the buffer column back to 0 so drawing continues in ring order past the
					// buffer's right edge.
					if (++bufferColumn == drawTilesX) {
						bufferColumn = 0;
					}
				}
				bufferRow++;
				if (bufferRow == drawTilesY) {
					bufferRow = 0;
				}
			}
			// Remember which tile the buffer now starts at, so later code can tell what is already
			// drawn.
			drawnTileColumn = firstTileColumn;
			drawnTileRow = CLevel.firstTileRow;
		}
	}
}
