package com.ValvaLia.CrimeFiles3;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Contacts;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import unnamed.FrameTicker;
import unnamed.BaseCoder;
import unnamed.HttpLoader;
import unnamed.Renderer;
import unnamed.GameView;
import unnamed.BitmapCanvas;
import unnamed.ScriptObject;
import unnamed.AssetStore;
import unnamed.SpriteSet;

public abstract class CLevel {
    public static byte[] scriptData;

    public static int viewMode;

    public static int currentPhase;

    public static boolean connectionsOpen;

    public static boolean busy;
    public static boolean levelReady;

    static String currentLevelName;

    public static int loadMode;

    public static int lockCount;

    public static SpriteSet defaultClip;

    public static SpriteSet currentLevel;

    public static boolean levelReady2;

    public static int spawnId;

    public static int spawnParam;

    public static byte[] tileFlagBytes;

    public static short[] tileFlagShorts;

    public static byte[] tileFlags;

    public static int bufferLimitA;

    public static int bufferLimitB;

    public static short clipLeft;

    public static short clipTop;

    public static short clipRight;

    public static short bottomMargin;

    public static boolean pendingReset;

    public static short lightLevel;

    public static int originalHeightTiles;

    public static int tileWidth;

    public static int tileHeight;

    public static int viewWidthAligned;

    public static int viewHeightAligned;

    public static int tilesPerRow;

    public static int tilesPerRowA;

    public static int tileCount2;

    public static int levelWidthTiles;

    public static int levelHeightTiles;

    public static int originalWidthTiles;

    private static int loadCounter;

    public static int[] pendingIds;

    public static byte scriptVersionA;

    public static byte scriptVersionB;

    public static FrameTicker loaderThread;

    static String[] sortedKeys;

    static String[] keyValues;

    static int[] keywordOrder;

    static int keywordCount;

    static int groupCount;

    static int addedCount;

    public static boolean pimLoaded;

    public static Bitmap altSheet;

    public static Bitmap sheet;

    public static String tileSetName;

    public static String baseSetName;

    public static String mainLevelFile;

    public static String currentLevelName2;

    public static String paletteName;

    public static String botlayName;

    public static String secondaryTileSetName;

    public static String botlayBaseName;

    public static String botlayPaletteName;

    private static int scratchIndex;

    public static boolean pimActive;

    public static byte[] altTileTypes;

    public static short[] altTileIds;

    public static boolean botlayReady;

    public static boolean botlayUsePalette;

    public static Bitmap animatedTileImage;

    public static int botlayTilesPerRow;

    public static BaseCoder[] fontTable;

    private static int scratchCount;

    protected static Renderer backBuffer;

    public static short[] cachedShortsA;

    public static short[] cachedShortsB;

    public static int[] cachedIntIndex;

    public static short[] cachedShortsC;

    private static int scratchOffset;

    private static short[] glyphAdvance;

    private static byte[] buffer;

    private static int scratchSize;

    public static boolean cameraRelative = false;

    public static int activeGameId = 0;

    public static boolean registryFlagA = false;

    public static boolean borrowed = false;

    public static int lastLevelId = -1;

    public static boolean paused2 = false;

    public static Bitmap[] bitmaps = null;

    public static boolean[] cachedFlags = null;

    public static Random random = new Random();

    public static int playerCount = 1;

    public static int loadStep = -1;

    public static int minLoadDelay = 0;

    public static boolean levelLoading = false;

    public static boolean layerReady = true;

    public static HttpLoader[] connections = new HttpLoader[3];

    public static boolean dirty = false;

    public static boolean doubleBuffered = false;

    public static String defaultTextFile = "text.txt";

    static Vector pendingKeys = new Vector();

    static Vector pendingValues = new Vector();

    public static boolean settingFlagA = false;

    public static int maxSprites = 10;

    public static int settingTimeoutB = 70;

    public static int offsetY = 0;

    public static int settingLimitA = 30000;

    public static int settingLimitB = 500;

    public static boolean useSecondaryPath = true;

    public static String settingText = "";

    public static boolean settingFlagB = false;

    public static int settingScale = 1;

    public static boolean settingFlagC = false;

    public static boolean botlayEnabled = true;

    public static int settingWidth = 60;
    public static int settingHeight = 60;
    public static int settingBufferSize = 5120;
    public static int settingCount = 10;

    public static int colorR1 = 255, colorG1 = 255, colorB1 = 255;

    public static int colorR2 = 255, colorG2 = 255, colorB2 = 255;
    public static int colorR3 = 255, colorG3 = 0, colorB3 = 0;
    public static int colorR4 = 255, colorG4 = 0, colorB4 = 0;

    public static boolean settingFlagD = true;

    public static int settingValueA = 1;
    public static int settingValueB = 30;
    public static int settingValueC = 30;
    public static int settingValueD = 10;
    public static int settingValueE = 3;

    private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    public static boolean noRender = false;

    protected static Bitmap backBitmap = null;

    private static char[] charBuffer = null;

    public static int visitCapacity = 2000;

    /**
     * Reads the settings file as a fixed little-endian byte layout; every read, including the
     * skipped padding bytes and ignored ints, must stay in order or all later fields shift.
     * Returns false only when the file is absent.
     */
    public static boolean loadSettings(String fileName) {
        boolean flag = false;
        try {
            InputStream inputstream = openResource(fileName);
            // No settings file: every setting is reset to its built-in value. botlayEnabled
            // becomes false here, although its field starts out true.
            if (inputstream == null) {
                settingFlagA = false;
                visitCapacity = 2000;
                maxSprites = 10;
                settingTimeoutB = 70;
                GameView.frameDelayMs = 25;
                offsetY = 0;
                playerCount = 1;
                useSecondaryPath = true;
                settingFlagB = false;
                settingScale = 1;
                botlayEnabled = false;
                settingWidth = 60;
                settingHeight = 60;
                settingBufferSize = 5120;
                settingCount = 10;
                colorR1 = 255;
                colorG1 = 255;
                colorB1 = 255;
                colorR2 = 255;
                colorG2 = 255;
                colorB2 = 255;
                colorR3 = 255;
                colorG3 = 0;
                colorB3 = 0;
                colorR4 = 255;
                colorG4 = 0;
                colorB4 = 0;
                settingFlagD = true;
                settingValueA = 1;
                settingValueB = 30;
                settingValueC = 30;
                settingValueD = 10;
                settingValueE = 3;
                return flag;
            }
            // The first byte is a flag, followed by three bytes that are read and discarded.
            settingFlagA = inputstream.read() != 0;
            inputstream.read();
            inputstream.read();
            inputstream.read();
            visitCapacity = readIntLittleEndian(inputstream);
            maxSprites = readIntLittleEndian(inputstream);
            settingTimeoutB = readIntLittleEndian(inputstream);
            GameView.frameDelayMs = readIntLittleEndian(inputstream);
            inputstream.read();
            offsetY = readIntLittleEndian(inputstream);
            playerCount = readIntLittleEndian(inputstream);
            useSecondaryPath = inputstream.read() != 0;
            inputstream.read();
            settingFlagB = inputstream.read() != 0;
            // The scale is derived from the flag: 2 when it is set, 1 otherwise.
            if (settingFlagB) {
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
            // The four RGB colours and the five values after them are present only when this flag
            // byte is nonzero. Otherwise the current values are kept. Each colour is three
            // unsigned bytes, masked to 0..255.
            boolean flag1 = inputstream.read() != 0;
            if (flag1) {
                int k = inputstream.read() & 0xff;
                int i1 = inputstream.read() & 0xff;
                int j1 = inputstream.read() & 0xff;
                colorR1 = k;
                colorG1 = i1;
                colorB1 = j1;
                k = inputstream.read() & 0xff;
                i1 = inputstream.read() & 0xff;
                j1 = inputstream.read() & 0xff;
                colorR2 = k;
                colorG2 = i1;
                colorB2 = j1;
                k = inputstream.read() & 0xff;
                i1 = inputstream.read() & 0xff;
                j1 = inputstream.read() & 0xff;
                colorR3 = k;
                colorG3 = i1;
                colorB3 = j1;
                k = inputstream.read() & 0xff;
                i1 = inputstream.read() & 0xff;
                j1 = inputstream.read() & 0xff;
                colorR4 = k;
                colorG4 = i1;
                colorB4 = j1;
                settingFlagD = inputstream.read() != 0;
                settingValueA = readIntLittleEndian(inputstream);
                settingValueB = readIntLittleEndian(inputstream);
                settingValueC = readIntLittleEndian(inputstream);
                settingValueD = readIntLittleEndian(inputstream);
                settingValueE = readIntLittleEndian(inputstream);
            }
            settingFlagC = inputstream.read() != 0;
            // This optional block is read only to move past it. Its two ints, four bytes and two
            // strings are all discarded.
            boolean flag2 = inputstream.read() != 0;
            if (flag2) {
                readIntLittleEndian(inputstream);
                readIntLittleEndian(inputstream);
                inputstream.read();
                inputstream.read();
                inputstream.read();
                inputstream.read();
                readStringField(inputstream, 1, 1);
                readStringField(inputstream, 1, 1);
            }
            inputstream.read();
            // A single optional int follows when this flag byte is nonzero, and it is discarded
            // too.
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
            settingLimitA = readIntLittleEndian(inputstream);
            settingLimitB = readIntLittleEndian(inputstream);
            inputstream.read();
            // The settings text is the last field, read after one discarded byte.
            settingText = readStringField(inputstream, 2, 1);
            inputstream.close();
            return true;
        } catch (Exception exception1) {
            return true;
        }
    }

    /**
     * Lookup order matches openResource: the entry store, then the active game's assets, then game
     * 0's assets, then the app's streams. The first positive size wins. Returns 0 when nothing is
     * found.
     */
    public static int getResourceSize(String fileName) {
        // Names are normalised to a leading slash and lower case, so "Tiles.png" and "/tiles.png"
        // find the same entry.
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
        InputStream inputstream = CrimeFiles3.instance.openStream(fileName);
        if (inputstream == null)
            inputstream = CrimeFiles3.instance.openRawResource(fileName);
        if (inputstream == null)
            return 0;
        size = 0;
        try {
            size = inputstream.available();
            // available() may report 0 for streams of unknown length. Skipping in 1024-byte steps
            // until skip returns 0 counts the bytes instead. For example, a 2500-byte stream skips
            // 1024, 1024 and 452.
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

    static int loadDepth = 0;

    /**
     * Does nothing when rendering is off or while lockCount is nonzero, so held buffers are not
     * dropped. loadDepth counts only the calls that pass nullifyCaches.
     */
    public static void releaseResources(boolean nullifyCaches) {
        if (noRender) return;
        if (lockCount != 0) return;
        if (nullifyCaches) loadDepth++;
        // The cached render buffers are dropped only once a view size has been set. The back
        // bitmap is recycled before its reference is cleared, so its pixel memory is freed now
        // rather than at collection.
        if (viewWidthAligned != 0 && viewHeightAligned != 0) {
            cachedShortsC = null;
            glyphAdvance = null;
            buffer = null;
            cachedShortsA = null;
            cachedShortsB = null;
            if (backBitmap != null) {
                backBitmap.recycle();
                backBitmap = null;
            }
            backBitmap = null;
            backBuffer = null;
        }
    }

    /**
     * Phase changes take effect only while levelReady or connectionsOpen is set. Otherwise the
     * call is ignored entirely, including the wait.
     */
    public static void setPhase(int phase) {
        if (levelReady || connectionsOpen) {
            currentPhase = phase;
            CrimeFiles3.gameCore.sync();
            // Phase 0 starts a new high-priority ticker thread. Phase 0x65 (101) halts it and
            // clears the loading flags, so these two must stay paired.
            if (phase == 0) {
                loaderThread = new FrameTicker();
                loaderThread.setPriority(Thread.MAX_PRIORITY);
                loaderThread.start();
            } else if (phase == 0x65) {
                if (loaderThread != null) {
                    loaderThread.halt();
                    loaderThread = null;
                }
                pendingReset = false;
                connectionsOpen = false;
                levelReady = false;
                busy = false;
            }
            // Yields and sleeps for about 30 ms after each phase change so the ticker thread gets
            // time to show the new phase.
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
     * With destroyAll, every connection is shut down and the array itself is set to null. Any
     * later call then returns at the null check, and connections must be rebuilt before reuse.
     * Without destroyAll, the slots are only reset and kept.
     */
    public static void destroyConnections(boolean destroyAll) {
        System.err.println("DestroyConnections " + connections);
        if (connections == null) return;
        if (destroyAll) {
            for (int i = 0; i < connections.length; i++) {
                System.err.println("DestroyConnection " + i + " " + connections[i]);
                if (connections[i] != null) {
                    connections[i].shutdown();
                    connections[i].cancel();
                    connections[i].postData = null;
                    connections[i].responseData = null;
                    connections[i].bytesRead = 0;
                    connections[i] = null;
                }
            }
            connections = null;
            return;
        }
        for (int j = 0; j < connections.length; j++)
            if (connections[j] != null) {
                connections[j].shutdown();
                connections[j].cancel();
                connections[j].postData = null;
                connections[j].responseData = null;
                connections[j].bytesRead = 0;
            }
    }

    /**
     * Does nothing and reports success when cameraRelative is set. The script file begins with two
     * version bytes, then a table of 3-byte offsets indexed by script id.
     */
    public static boolean loadScript(int scriptId, int scriptEntry) {
        boolean flag = true;
        if (cameraRelative) {
            return true;
        }
        InputStream inputstream = openResource("/allscripts1.bin");
        if (inputstream == null) {
            reportError("Unable to load scripts. Script ID is " + scriptId);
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
            // Skip distance is offset - 3 - scriptId. For example, with scriptId 2 and a stored
            // offset of 100, it skips 95 bytes past the table entry.
            int skipAmount = offset - 3 - 3 * scriptId + 2 * scriptId;
            inputstream.skip(skipAmount);
            CLevel.setPhase(10);
            // The script record is a little-endian length, then one byte that is skipped, then
            // that many data bytes.
            int size = readIntLittleEndian(inputstream);
            inputstream.skip(1L);
            ScriptObject.scriptData = new byte[size];
            readBytesFully(inputstream, scriptData, 0, size);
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

    /**
     * Lookup order: the entry store stream, the active game's asset bytes, then game 0's when a
     * different game is active, then the app's stream and finally its raw resource. Returns null
     * when none of these yields data.
     */
    public static InputStream openResource(String fileName) {
        if (!fileName.startsWith("/")) fileName = "/" + fileName;
        fileName = fileName.toLowerCase();
        InputStream inputstream = null;
        if (0 == 0)
            inputstream = AssetStore.openStream(fileName);
        if (inputstream == null) {
            byte[] data = AssetStore.loadBytes(activeGameId, fileName);
            if (data != null) inputstream = new ByteArrayInputStream(data);
        }
        if (inputstream == null && activeGameId != 0) {
            byte[] data = AssetStore.loadBytes(0, fileName);
            if (data != null) inputstream = new ByteArrayInputStream(data);
        }
        if (inputstream == null)
            inputstream = CrimeFiles3.instance.openStream(fileName);
        try {
            if (inputstream == null)
                inputstream = CrimeFiles3.instance.openRawResource(fileName);
        } catch (Exception _ex) {
            return inputstream;
        }
        return inputstream;
    }

    /**
     * Rebuilds a level in a fixed order: clear state, load scripts, load the main sprite set,
     * botlay, tileset, baseset, layout, then the tile bitmap. loadStep records how far loading
     * got, and setPhase reports progress from 0 up to 101.
     */
    public static void loadLevel(int levelId, int flags) {
        long startTime = System.currentTimeMillis();
        levelLoading = true;
        setPhase(0);
        BitmapCanvas.reset();
        loadStep = 0;
        GameView.loadingCounter = 0;
        // In cameraRelative mode, connections and bitmap caches are kept, and no scripts are
        // loaded.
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
        layerReady = false;
        loadStep = 1;
        if (currentLevelName2 != null) {
            if (currentLevel != null) {
                currentLevel.release();
            }
            currentLevel = null;
            // The SpriteSet constructor may change these loading flags, so they are saved and
            // restored around it.
            boolean saveConnections = connectionsOpen;
            boolean saveReady = levelReady;
            boolean saveLoading = busy;
            currentLevel = new SpriteSet(currentLevelName2, true);
            connectionsOpen = saveConnections;
            levelReady = saveReady;
            busy = saveLoading;
            currentLevelName2 = null;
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
        if (animatedTileImage != null) {
            animatedTileImage.recycle();
            animatedTileImage = null;
        }
        animatedTileImage = null;
        if (altSheet != null) {
            altSheet.recycle();
            altSheet = null;
        }
        altSheet = null;
        tileFlagBytes = null;
        tileFlagShorts = null;
        tileFlags = null;
        altTileTypes = null;
        altTileIds = null;
        scriptData = null;
        // pendingIds holds hashes of already loaded assets: 0 tileset, 1 baseset, 2 main level
        // file, 5 and 6 botlay base and palette, 7 level id, 8 secondary tileset, 9 text file.
        // Every slot except 2 and 9 is cleared, so the main sprite set and text may be reused, but
        // all other assets are reloaded.
        for (int j2 = 0; j2 < 10; j2++)
            if (j2 != 2 && j2 != 9)
                pendingIds[j2] = -1;
        cachedShortsA = null;
        cachedShortsB = null;
        if (backBitmap != null) {
            backBitmap.recycle();
            backBitmap = null;
        }
        backBitmap = null;
        backBuffer = null;
        // Several collection requests are made after dropping the bitmaps, to free memory before
        // the new images are decoded.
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
            pendingIds[7] = levelId;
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
            // If both the level file and the text file match the cached hashes, only the bitmaps
            // are reloaded. The second constructor argument tells SpriteSet whether the level file
            // itself is unchanged.
            if (levelHash == pendingIds[2] && textHash == pendingIds[9]) {
                defaultClip.loadBitmaps();
            } else {
                if (defaultClip != null) {
                    defaultClip.release();
                }
                defaultClip = null;
                defaultClip = new SpriteSet(mainLevelFile, levelHash == pendingIds[2]);
                // Loading stops here if the app is no longer running.
                if (!CrimeFiles3.appRunning) {
                    return;
                }
                setPhase(40);
                if (fontTable != null && fontTable.length > 0)
                    loadText(defaultTextFile);
                pendingIds[2] = levelHash;
                pendingIds[9] = textHash;
            }
        }
        loadStep = 6;
        setPhase(80);
        levelReady2 = true;
        // With botlay off or not ready, its image is freed and its cache hashes are cleared, so it
        // is reloaded when next enabled.
        if (!botlayEnabled || !botlayReady) {
            if (animatedTileImage != null) {
                animatedTileImage.recycle();
                animatedTileImage = null;
            }
            animatedTileImage = null;
            pendingIds[5] = -1;
            pendingIds[6] = -1;
        } else {
            int j3 = botlayBaseName.hashCode();
            int k3 = -1;
            // A palette name of "*" or null means no palette, stored as hash -1.
            if (botlayPaletteName != null && !botlayPaletteName.equals("*")) {
                k3 = botlayPaletteName.hashCode();
            }
            if (j3 != pendingIds[5] || k3 != pendingIds[6]) {
                loadStep = 7;
                animatedTileImage = loadPngBitmap("/" + botlayBaseName + ".png", botlayUsePalette ? "/" + botlayPaletteName + ".png" : null);
                if (animatedTileImage == null) {
                    reportError("Failed to load botlay set. Maybe inking failed? Check palettes!");
                }
                loadStep = 8;
            }
            pendingIds[5] = j3;
            pendingIds[6] = k3;
            loadLevel(botlayName, 1, 0);
            loadStep = 9;
        }
        setPhase(85);
        // "*" or null for the palette name falls back to the tileset name. A tileset of "*" or
        // null means there is no tile layer (layerReady true).
        String finalPaletteName = paletteName != null && !paletteName.equals("*") ? paletteName : tileSetName;
        int i4 = -1;
        if (tileSetName != null && !tileSetName.equals("*")) {
            i4 = tileSetName.hashCode();
            layerReady = false;
        } else {
            layerReady = true;
        }
        int j4 = -1;
        if (baseSetName != null)
            j4 = baseSetName.hashCode();
        if (finalPaletteName != null)
            finalPaletteName.hashCode();
        int l4 = -1;
        if (useSecondaryPath && secondaryTileSetName != null)
            l4 = secondaryTileSetName.hashCode();
        boolean flag2 = false;
        // The tile sheet is reloaded only when the tileset or secondary tileset hash differs from
        // the cached one.
        if (i4 != pendingIds[0] || l4 != pendingIds[8]) {
            flag2 = true;
            if (sheet != null) {
                sheet.recycle();
                sheet = null;
            }
            sheet = null;
            if (!layerReady) {
                if (useSecondaryPath && secondaryTileSetName != null)
                    sheet = loadPngBitmap("/" + tileSetName + ".png", "/" + secondaryTileSetName + ".png");
                else
                    sheet = loadPngBitmap("/" + tileSetName + ".png", null);
                if (sheet == null) {
                    reportError("Failed to load tileset " + tileSetName);
                }
                loadStep = 10;
                if (sheet == null) {
                    reportError("Failed to load tileset " + tileSetName);
                }
            }
            pendingIds[0] = i4;
            pendingIds[8] = l4;
        }
        setPhase(90);
        if (!layerReady) {
            loadStep = 11;
            if (loadLevel(finalPaletteName, 0, 0)) {
                loadStep = 12;
                computeLayout();
                loadStep = 13;
                tilesPerRow = sheet.getWidth() / tileWidth;
                if (botlayEnabled && botlayReady)
                    botlayTilesPerRow = animatedTileImage.getWidth() / tileWidth;
            }
        } else {
            // Without a tile layer, a fixed 100x100 map of 16-pixel tiles is used so layout still
            // has sizes.
            tileWidth = 16;
            tileHeight = 16;
            levelWidthTiles = 100;
            levelHeightTiles = 100;
            originalWidthTiles = 100;
            originalHeightTiles = 100;
            computeLayout();
        }
        if (baseSetName == null || baseSetName.equals("*")) {
            tilesPerRowA = 0;
            tileCount2 = 0;
        } else {
            // The baseset is reloaded when its name changed or when the main sheet was just
            // reloaded. Its tile counts derive from the sheet size. For example, a 256x128 sheet
            // with 16x16 tiles gives 16 per row and 128 tiles.
            if (j4 != pendingIds[1] || flag2) {
                String s1;
                if (useSecondaryPath) {
                    if (secondaryTileSetName == null && tileSetName != null && !tileSetName.equals("*"))
                        s1 = "/" + tileSetName + ".png";
                    else if (secondaryTileSetName != null)
                        s1 = "/" + secondaryTileSetName + ".png";
                    else
                        s1 = null;
                } else if (tileSetName != null && !tileSetName.equals("*"))
                    s1 = "/" + tileSetName + ".png";
                else
                    s1 = null;
                loadStep = 12;
                altSheet = loadPngBitmap("/" + baseSetName + ".png", s1);
                loadStep = 13;
                if (altSheet == null) {
                    reportError("loading of baseset failed");
                }
                tilesPerRowA = altSheet.getWidth() / tileWidth;
                tileCount2 = (tilesPerRowA * altSheet.getHeight()) / tileHeight;
            }
        }
        pendingIds[1] = j4;
        // A sheet only one pixel wide is discarded and treated as no sheet.
        if (sheet != null && sheet.getWidth() == 1) {
            if (sheet != null) {
                sheet.recycle();
                sheet = null;
            }
            sheet = null;
        }
        setPhase(95);
        if (!layerReady) {
            loadStep = 14;
            createTileBitmap();
            loadStep = 15;
        } else {
            cachedShortsA = null;
            cachedShortsB = null;
            if (backBitmap != null) {
                backBitmap.recycle();
                backBitmap = null;
            }
            backBitmap = null;
        }
        setPhase(97);
        loadStep = 20;
        ScriptObject.resetObjects();
        ScriptObject.objects[0].moveMode = -1;
        dirty = false;
        doubleBuffered = false;
        loadStep = 21;
        applyLevelSettings();
        setPhase(0x66);
        loadStep = 22;
        loadStep = 23;
        loadStep = 24;
        // When progress is visible, the load is kept on screen until at least minLoadDelay ms have
        // passed since the start, checking every 50 ms.
        if (levelReady || connectionsOpen || pendingReset) {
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
        if (currentLevel != null) {
            currentLevel = null;
        }
        tileSetName = null;
        if (useSecondaryPath) {
            secondaryTileSetName = null;
        }
        levelLoading = false;
        connectionsOpen = false;
        minLoadDelay = 0;
        pendingReset = false;
        // Input is ignored for 200 ms after loading, and key states are cleared so presses made
        // during loading do not carry over.
        GameView.nextInputTime = System.currentTimeMillis() + 200;
        GameView.clearKeyStates(false);
        loadStep = -1;
    }

    /**
     * Writes a 6-bit tag of 33, followed by one bit for the value.
     */
    public static void sendFlag(boolean value) {
        writeBits(33, 6);
        writeBits(value ? 1 : 0, 1);
    }

    public static boolean hasPimList(int gameId) {
        return AssetStore.exists("pimlist" + gameId);
    }

    /**
     * Reads contacts into the pending key and value lists, then builds the sorted table. Returns
     * addedCount as set during that build. A filter of 115 reads each person's phone numbers; any
     * other filter reads contact methods.
     */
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
        prepareLoading();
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
                    // Progress is reported every 10 rows but never as 100, because 100 is sent
                    // once the table is built.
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
        currentLevel = null;
        levelReady = false;
        connectionsOpen = false;
        levelLoading = false;
        pendingReset = false;
        paused2 = false;
        GameView.clearKeyStates(false);
        pimLoaded = false;
        pimActive = false;
        onLevelInit();
        return addedCount;
    }

    /**
     * Deletes the stored list for this game and drops the in-memory sorted tables.
     */
    public static void clearPimList(int gameId) {
        AssetStore.deleteEntry("pimlist" + gameId, true);
        sortedKeys = null;
        keyValues = null;
        keywordOrder = null;
    }

    public static void openUrl(String url) {
        if (CrimeFiles3.stateHolder != null) {
            CrimeFiles3.stateHolder.close();
            CrimeFiles3.stateHolder = null;
        }
        // A pending orientation value is applied before leaving the app, then cleared to -1.
        if (GameView.pendingRestore != -1)
            CrimeFiles3.orientationAllowed = GameView.pendingRestore != 0;
        GameView.pendingRestore = -1;
        System.currentTimeMillis();
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        // 0x10000000 is FLAG_ACTIVITY_NEW_TASK, which is required when starting an activity from a
        // context that may not be an activity.
        intent.setFlags(0x10000000);
        GameView.appContext.startActivity(intent);
    }

    /**
     * Groups are runs of equal keys in keywordOrder's sorted order. Returns the position of the
     * first entry of group n, or -1 if there are fewer than n+1 groups. For example, with keys A,
     * A, B, C, group 1 starts at position 2.
     */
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

}
