/*
 * Hosts the game on an Android SurfaceView. It runs the main loop on its own thread, turns key,
 * touch and trackball input into the static press, release and held flag arrays and into
 * script-engine events, and paints game frames, loading screens and screen transitions to the
 * surface. setState(1) allocates the key arrays and starts the thread, whose run() calls initGame
 * once and then runFrame until CrimeFiles3.appRunning is cleared or a pause is requested. Each
 * runFrame calls updateFrame, then drawToSurface, which reaches renderFrame through paint, and
 * renderFrame picks drawFrameWithOverlay or drawTransition. The input callbacks first call
 * waitFrame, which blocks up to 500 ms until updateFrame's notifyFrame, so input mostly lands
 * between frames. Most state is static and shared with CLevel, CrimeFiles3 and ScriptEngine.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ValvaLia.CrimeFiles3.CLevel;
import com.ValvaLia.CrimeFiles3.CrimeFiles3;

import java.io.InputStream;

/**
 * Implements Runnable so the view itself is the game-thread body; resumeThread wraps this same
 * instance in a new Thread after an earlier run has returned, because a Java Thread can be started
 * only once.
 */
public class GameView extends SurfaceView implements SurfaceHolder.Callback, Runnable
{
  // 0 = suspended, 1 = created, 2 = running, 3 = terminated
  private int gameState = 1;
  /**
   * Replaced by resumeThread after run() has returned on a pause request; startThread swallows the
   * exception thrown when a started thread is started again.
   */
  private Thread gameThread;
  SurfaceHolder surfaceHolder = null;
  /**
   * Works with threadRequested as a handshake: pauseThread sets the request and clears this flag,
   * run() sets this flag and returns at the next frame boundary outside level loading, and
   * resumeThread then starts a new thread if it is set or just withdraws the request if the old
   * loop never saw it.
   */
  public boolean threadStopped = false;
  public boolean threadRequested = false;
  /**
   * Set at the end of initGame; run() skips initGame on a restarted thread when it is true, and
   * drawFrameWithOverlay renders no game frame until it is.
   */
  private boolean initialized = false;
  /**
   * Lets only the first back-key down of a press reach the script engine; auto-repeated key-down
   * events are swallowed until onKeyUp sets it again.
   */
  private boolean backReleased = true;
  public static long resetTime;
  public static long lastInputTime;
  long lastTrackballTime = 0;
  /**
   * Monitor shared by the input callbacks, which wait on it, and the game thread, whose
   * updateFrame notifies it once per completed frame.
   */
  Object frameLock = new Object();
  private boolean drawnOnce = false;
  /**
   * Number of updateFrame passes counted in the last window longer than 999 ms, so at a steady
   * rate it reads as frames per second.
   */
  public static int framesPerSecond;
  private long fpsWindowStart = 0;
  private long frameTime = 0;
  private long fpsCounter = 0;
  private long drawWindowStart = 0;
  private long drawEndTime = 0;
  private long drawCounter = 0;
  public int backgroundAge = 0;
  public boolean backgroundMissing = false;
  private long pauseStartTime = 0;
  /**
   * Ring of the last 16 framesPerSecond samples; runFrame masks historyIndex with 15 and keeps
   * fpsAccumulator as their running sum by subtracting the sample it overwrites.
   */
  private int[] fpsHistory = new int[16];
  private int historyIndex = 0;
  private int updateCounter = 0;

  public static Resources resources;
  public static Context appContext;

  /**
   * Written by onSizeChanged on the UI thread together with newWidth and newHeight, and consumed
   * by updateFrame on the game thread.
   */
  boolean sizeChanged = false;
  int newWidth = 0;
  int newHeight = 0;

  /**
   * Splash image from default.jpg or default.png; drawBackgroundBitmap recycles it after its third
   * draw, and backgroundMissing keeps it from being loaded again.
   */
  Bitmap backgroundBitmap;
  /**
   * Snapshot bitmaps for a screen transition; runFrame renders frames into them and drawTransition
   * recycles both and sets them to null when the transition completes.
   */
  public static Bitmap fromBitmap;
  public static Bitmap toBitmap;
  /**
   * Offscreen frame; while it is not null the game renders into it through offscreenGraphics and
   * drawFrameSurface copies it to the target, and drawFrame and the keyboard path of drawToSurface
   * post it directly.
   */
  public static Bitmap frameBitmap;

  /**
   * Thirty triples of Android key codes, one triple per game key index; loadKeyMap fills the first
   * 81 entries, and entries left at 0 never match because handleKey returns early for code 0.
   */
  private static short[] keyMap;

  /**
   * Key state arrays, one entry per game key: pressed, released and held.
   * Entry 30 marks that any key changed.
   */

  public static byte[] keyPressFlags;

  public static byte[] keyReleaseFlags;

  public static byte[] keyHeldFlags;

  public static int keyMapIndex = 0;
  public static int currentKeyCode;
  public static int lastKeyIndex;
  public static boolean busyFlag = false;
  public static boolean running = true;
  public static int scrollOffset = 0;
  public static int activeTouchSlot = -1;
  public static String statusText = "";
  private int fpsAccumulator;
  private int lastFps;
  public static String errorText = "";
  public static long nextInputTime = 0;
  public static boolean pausedFlag = false;
  public static int frameCount = 0;
  public static long lastEventTime = 0;
  public static int loadStep = 0;
  public static int maxFps = 0;
  /**
   * Frame period in milliseconds that runFrame uses when maxFps is 0 or less.
   */
  public static int frameDelayMs = 25;
  public static boolean reloadBackground = false;
  public static boolean transitionSecondPhase = false;
  public static boolean transitionStarted = false;
  public static boolean transitionActive = false;
  public static boolean transitionReady = false;
  /**
   * Divisor of the elapsed time in drawTransition, so it must stay above zero.
   */
  public static int transitionDurationMs = 500;
  public static int transitionType = 0;
  public static long transitionStartTime = 0;
  /**
   * Entry 6 is compared with every incoming code in handleKey, which diverts that key to
   * ScriptObject.keyPending.
   */
  public static int[] keyStates = new int[10];
  public static boolean firstFrame = true;
  public static byte stateFlags = 0;
  public static int scrollIndex = 0;
  public static int lastScrollBase = 0;
  public static int scrollAccumulator = 0;
  public static boolean stopRequested = false;
  public static boolean trackingFlag = false;
  public static boolean clearHeldOnRelease = false;
  public static int loadRequestCount = 0;
  Bitmap fromBuffer;
  Bitmap toBuffer;
  public static int frameIndexCounter = 0;
  public static int frameIndexLimit = 0;
  public static String orientation = null;
  /**
   * Starting these at -1 makes the first loadKeyMap call miss the cache and read the file.
   */
  public static int cachedKeyIndex = -1;
  public static int cachedOrientationMode = -1;
  public static boolean cachedRotateScreen = false;
  public static boolean cachedAltKeyLayout = false;
  public static Paint textPaint = new Paint();


  /**
   * 0 turns swipe-to-direction off in dragSlot, 1 keeps only the dominant axis, and any other
   * value also allows the four diagonal codes.
   */
  public static int swipeMode = 0;
  public static int touchStartX = 0;
  public static int touchStartY = 0;
  /**
   * Direction code currently pressed for touch slot 0, or -1 for none; dragSlot and pressSlot
   * release it before replacing or clearing it.
   */
  public static int activeDirection = -1;
  public static boolean pendingFlag = false;
  /**
   * -1 when nothing is saved; otherwise onHidden stored CrimeFiles3.screenResume here as 1 or 0 so
   * that onShown can put it back.
   */
  public static byte pendingRestore = -1;
  public static boolean resumedFlag = false;
  public static int ticksA = 0;
  public static int ticksB = 0;
  public static boolean drawBusy = false;
  public static boolean frameBusy = false;
  public static boolean menuOpen = false;
  public static String caption = "";
  public static int loadingCounter = 0;
  public static boolean pausedByUser = false;
  public static String lastCaption = null;
  public static boolean backgroundBusy = false;
  public static boolean paintingFlag = false;
  public static boolean busyLoading = false;

  /**
   * drawFrameWithOverlay increments waitCounter on each call and draws nothing while it is still
   * below waitThreshold.
   */
  public static int waitThreshold = 0;
  public static int waitCounter = 0;
  /**
   * Renderer for game drawing whenever frameBitmap is not null.
   */
  public static Renderer offscreenGraphics = null;
  public static boolean hiddenFlag = false;
  public static long unusedTime = 0;
  private static boolean unusedFlag = false;
  private static long startTime = 0;
  private static long lastFrameTime = 0;
  private static boolean timerStarted = false;
  public static int scaleFactor = 1;
  /**
   * Filled once by run() when the loop throws; a non-empty report is shown before the process
   * exits.
   */
  public static String crashReport = "";

  /**
   * Only records the context and makes the view focusable; the key arrays and the game thread are
   * created later by initSurface through setState(1).
   */
  public GameView(Context context)
  {
    super(context);
    appContext = context;
    // the game should be focusable to capture the keys
    setFocusableInTouchMode(true);
    setFocusable(true);
  }

  /**
   * Draws from the left edge, since scrollOffset is reset to 0 and used as x, at y = startLine
   * with a black box behind white text, and returns the block height so callers can stack text by
   * adding it to y.
   */
  private final int drawWrappedText(Renderer g, String s, int startLine)
  {
    GameView.scrollOffset = 0;
    return drawWrappedTextAt(g, s, GameView.scrollOffset, startLine, 0, true);

  }

  /**
   * Splits s into lines at '\n' or '|', wraps each line to the script view width and draws one
   * line per fontHeight downward from COOR_Y. anchor shifts the block vertically and each line
   * horizontally; fullClip paints a black box behind each line and forces white text. The returned
   * height is fontHeight times the number of explicit line segments.
   */
  public static int drawWrappedTextAt(Renderer g, String s, int x, int COOR_Y, int anchor, boolean fullClip)
  {
    g.setClip(0, 0, CrimeFiles3.scriptView.getWidth(), CrimeFiles3.scriptView.getHeight());
    // удаляем из сток все заглушки на перенос строки '\n', заменяя их символом '|'
    // удаляем подстроку начиная с 0 элемента, содержащую максимально возможное кол-во
    // символов в одной строке
    s = s.replace('\n', '|');
    int PAGE_WIDTH = CrimeFiles3.scriptView.getWidth();

    int lines = 1;

    // Separators are counted only before the last character, so a trailing '|' adds no line:
    // "a|b|" gives lines = 2.
    for (int i = 0; i < s.length() - 1; i++)
      if (s.charAt(i) == '|') lines++;

    int totalWidth;

    String rightPart;

    char[] buf2;
    Paint font = new Paint();

    font.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
    font.setTextSize(15);
    // Android font metrics give ascent as a negative offset, so bottom minus ascent is the full
    // line height.
    int fontHeight = font.getFontMetricsInt().bottom - font.getFontMetricsInt().ascent;

    // anchor bits: 1 = bottom, 2 = right, 4 = centre
    if ((anchor & 1) != 0) {
      // Bit 1 moves the block up by its full height so COOR_Y marks its bottom; otherwise bit 4
      // moves it up by half so COOR_Y marks its middle, and bit 1 wins when both are set.
      COOR_Y -= fontHeight * lines;
    } else if ((anchor & 4) != 0) {
      COOR_Y -= fontHeight * lines / 2;
    }

    while (true) {
      // Each pass takes the text up to the next separator as s and keeps the rest in rightPart;
      // pos stays -1 on the last segment, which ends the loop after that segment is drawn.
      int pos = s.indexOf('|', 0);
      if (pos == -1) {
        rightPart = "";
      } else {
        rightPart = s.substring(pos + 1);
        s = s.substring(0, pos);
      }

      totalWidth = (int) (1 + font.measureText(s.toCharArray(), 0, s.length()));

      // A line too wide is scanned by growing prefix length, remembering the last space seen and
      // the last length that still fit. At the first prefix that overflows it breaks at that space
      // if there was one, otherwise at the last fitting length. Example: with a 100 px page and
      // "aaa bbb ccc", if "aaa bbb c" is the first prefix over 100 px, the break is at index 7,
      // "aaa bbb" is drawn and " ccc" is carried to the next pass.
      if (totalWidth > PAGE_WIDTH) {
        int found = -1;
        int lastValid = 0;

        int validWidth = -1;

        for (int width = 0; ; width++) {
          if (width < s.length() - 1) {
            String prefix = s.substring(0, width);
            totalWidth = (int) (1 + font.measureText(prefix.toCharArray(), 0, prefix.length()));

            if (s.charAt(width) == ' ') {
              validWidth = totalWidth;
              found = width;
            }

            if (totalWidth < PAGE_WIDTH) {
              lastValid = width;
              continue;
            }

            if (found != -1) {
              totalWidth = validWidth;
              break;
            }
          }

          found = lastValid;
          break;
        }

        // A break position of 0 leaves the line unwrapped and drawn at full width; otherwise the
        // tail is put in front of the remaining text and pos is made non-negative so the loop goes
        // on with it even after the last segment.
        if (found != 0) {
          rightPart = s.substring(found) + rightPart;
          s = s.substring(0, found);
          pos = found;
        }
      }

      int left;

      // Bit 2 right-aligns the line at x, else bit 4 centres it on x, else x is its left edge;
      // totalWidth is the measured width of the line as wrapped.
      if ((anchor & 2) != 0)
        left = x - totalWidth;
      else if ((anchor & 4) != 0)
        left = x - totalWidth / 2;
      else
        left = x;

      // Text takes the renderer's current colour unless fullClip overrides it below.
      font.setARGB(255, g.getRed(), g.getGreen(), g.getBlue());

      // The box is one line tall and as wide as the measured line, and the renderer colour is left
      // white for whatever is drawn next.
      if (fullClip) {
        g.setColor(0, 0, 0);
        g.fillRect(left, COOR_Y, totalWidth, fontHeight);
        font.setARGB(255, 255, 255, 255);
        g.setColor(255, 255, 255);
      }

      buf2 = s.toCharArray();
      g.drawText(font, buf2, 0, buf2.length, left, COOR_Y);
      COOR_Y += fontHeight;

      if (pos == -1)
        break;

      s = rightPart;
    }

    return fontHeight * lines;
  }

  /**
   * Zeroes entries 0 to 34 of all three flag arrays; with exceptLifecycle true entry 31 is
   * skipped, so a flag that onShown or onHidden set there is not wiped by the next of those calls.
   */
  public static void clearKeyStates(boolean exceptLifecycle)
  {
    for (int keyType = 0; keyType < 35; keyType++) {
      if (keyType != 31 || !exceptLifecycle) {
        keyHeldFlags[keyType] = 0;
        keyPressFlags[keyType] = 0;
        keyReleaseFlags[keyType] = 0;
      }
    }
  }

  /**
   * <code>loadKeyMap()</code> reads the key map from the <b>k.map</b>
   * file. This is needed for mapping the key codes received by the phone into
   * game keys in a phone-independent manner.
   * <p/>
   * The selection is cached (<code>cachedKeyIndex, cachedOrientationMode, cachedRotateScreen,
   * cachedAltKeyLayout</code>).
   * If the cached state matches the current map selection, the method returns
   * <code>true</code> immediately, avoiding the file read entirely.
   *
   * @param mapIndex index of key map to load
   */
  public static boolean loadKeyMap(int mapIndex)
  {
    InputStream is = null;
    try {
      // A cache hit needs the same map index and the same three CLevel layout settings, so
      // changing orientation mode, rotation or the alternate layout forces the file to be read
      // again.
      if (cachedKeyIndex == mapIndex && cachedOrientationMode == CLevel.orientationMode && cachedRotateScreen == CLevel.rotateScreen && (cachedAltKeyLayout == CLevel.altKeyLayout)) {
        return true;
      }

      is = CLevel.openResource("/k.map");

      if (is == null) {
        return false;
      }

      keyMapIndex = mapIndex;
      cachedKeyIndex = mapIndex;
      cachedOrientationMode = CLevel.orientationMode;
      cachedRotateScreen = CLevel.rotateScreen;
      cachedAltKeyLayout = CLevel.altKeyLayout;
      int token = -1;

      // The file is a run of records, each an id byte followed by 81 key-code bytes; records with
      // another id are skipped whole, and reaching end of stream without a match returns false.
      while (token != mapIndex) {
        token = is.read();

        if (token == -1) {
          is.close();
          return false;
        }

        if (mapIndex != token)
          is.skip(81);
      }

      // Each byte becomes one keyMap entry, filling 27 of the 30 triples; the last three triples
      // keep their previous contents.
      for (int j = 0; j < 81; j++) {
        token = is.read();
        keyMap[j] = (short) token;
      }

      is.close();
      return true;
    } catch (Exception ignored) {
      try {
        if (is != null) is.close();
      } catch (Exception e) {
      }
      return false;
    }
  }

  /**
   * Stores the new position for the slot and reports whether it differs from the stored one;
   * dragSlotStart treats an unchanged position as no new press. slot must be a valid index of
   * CLevel.touchX, and the touch entry points pass only 0 to 4.
   */
  public static boolean updateTouchSlot(int x, int y, int slot)
  {
    if (CLevel.touchX[slot] == x && CLevel.touchY[slot] == y)
      return false;

    CLevel.touchX[slot] = x;
    CLevel.touchY[slot] = y;
    return true;
  }

  /**
   * true resets the CLevel view; false drops frameBitmap, so drawFrameWithOverlay then renders
   * straight to the target renderer.
   */
  public static void setBusy(boolean busy)
  {
    busyLoading = busy;

    if (busy) {
      CLevel.resetView();
    } else {
      frameBitmap = null;
    }
  }

  /**
   * A null orientation, or any value other than "landscape" or "portrait", allows every shape;
   * "landscape" needs width greater than height and "portrait" height greater than width, so a
   * square view fails both. Example: a 480x800 view with "landscape" gives false, renderFrame
   * shows the switch-screen message, and handleKey and the touch handlers drop input.
   */
  public static boolean isOrientationAllowed()
  {
    int width = CrimeFiles3.scriptView.getWidth();
    int height = CrimeFiles3.scriptView.getHeight();

    if (orientation == null) {
      return true;
    }

    if (orientation.equals("landscape") && height >= width) {
      return false;
    }

    if (orientation.equals("portrait") && height <= width) {
      return false;
    }

    return true;
  }

  /**
   * Draws CLevel.projectName at the top left only while menuOpen is set, which keyDown toggles
   * with key code 42.
   */
  private final void drawDebugText(Renderer g)
  {
    if (GameView.menuOpen) {
      int y = 0;
      y += drawWrappedText(g, "" + CLevel.projectName, y);
    }
  }

  /**
   * Returns false when allscripts1.bin is missing or its first little-endian int differs from the
   * expected header constant; an exception while opening or reading leaves the result true.
   * initGame uses the answer to choose the script-engine path.
   */
  public static boolean hasValidScripts()
  {
    try {
      InputStream sin = CLevel.openResource("allscripts1.bin");

      if (sin == null) {
        return false;
      }

      int header = CLevel.readIntLittleEndian(sin);
      sin.close();

      if (header != 1313423954) {
        return false;
      }
    } catch (Exception e) {
    }

    return true;
  }

  public static void onShown()
  {
    // resumedFlag is set even when CLevel.eventBlockUntil or eventsBlocked blocks the rest of the
    // handling.
    resumedFlag = true;
    System.err.println("###### showEvent");

    if (System.currentTimeMillis() < CLevel.eventBlockUntil || CLevel.eventsBlocked) {
      return;
    }

    GameView.hiddenFlag = false;
    // Keys are cleared except entry 31, then 31 and 30 are marked released, the counterpart of the
    // pressed marks onHidden sets.
    clearKeyStates(true);
    keyReleaseFlags[31] = 1;
    keyReleaseFlags[30] = 1;
    CLevel.inputMode = 0;

    // Puts back the screenResume value onHidden saved, then empties the slot so a later hide saves
    // a fresh value.
    if (GameView.pendingRestore != -1) {
      CrimeFiles3.screenResume = GameView.pendingRestore != 0;
    }

    GameView.pendingRestore = -1;

    // Effects are stopped on show as on hide; background music resumes only if onHidden found it
    // playing, which it recorded in SoundManager.paused.
    if (CrimeFiles3.soundManager != null) {
      CrimeFiles3.soundManager.pauseAllEffects();

      if (SoundManager.paused) {
        SoundManager.resumeBackground();
      }
    }

    // Clears the draw guards so a guard left set while hidden does not keep drawFrameWithOverlay
    // or runFrame from drawing.
    GameView.drawBusy = false;
    GameView.frameBusy = false;
    GameView.hiddenFlag = false;
    ScriptEngine.queueReset();
  }

  public static void onHidden()
  {
    System.err.println("###### hideEvent");

    if (System.currentTimeMillis() < CLevel.eventBlockUntil || CLevel.eventsBlocked) {
      return;
    }

    // After clearing, entries 31 and 30 are marked pressed; hiddenFlag makes updateFrame wait one
    // second once the view is shown again, and the script engine is told to suspend.
    clearKeyStates(true);
    keyPressFlags[31] = 1;
    keyPressFlags[30] = 1;
    GameView.hiddenFlag = true;
    CLevel.inputMode = 0;

    // Saves screenResume only when no value is pending, so two hides in a row keep the value from
    // before the first hide rather than the false it wrote.
    if (GameView.pendingRestore == -1) {
      GameView.pendingRestore = (byte) (CrimeFiles3.screenResume ? 1 : 0);
      CrimeFiles3.screenResume = false;
    }

    if (CrimeFiles3.soundManager != null) {
      CrimeFiles3.soundManager.pauseAllEffects();
      // Records whether background music was playing before pausing it, for onShown.
      SoundManager.paused = CrimeFiles3.soundManager.isBackgroundPlaying();
      SoundManager.pauseBackground();
    }

    ScriptEngine.queueSuspend();
  }

  public static void resetTimers()
  {
    // runFrame calls this before and after its 50 ms paused sleep, so both timer fields restart
    // from the moment the pause ends.
    startTime = System.currentTimeMillis();
    lastFrameTime = GameView.startTime;
  }

  /**
   * Must run before the thread starts, because run() calls initGame, which clears the flag arrays
   * allocated here; keyMap gets 90 entries for handleKey's 30 triples.
   */
  private void initSurface()
  {
    this.setFocusable(true);


    setBackgroundDrawable(null);

    this.surfaceHolder = this.getHolder();
    // add the callback to the surface holder to intercept events
    surfaceHolder.addCallback(this);

    GameView.keyMap = new short[90];
    GameView.keyHeldFlags = new byte[35];
    GameView.keyPressFlags = new byte[35];
    GameView.keyReleaseFlags = new byte[35];
    GameView.resources = this.getContext().getResources();
    GameView.appContext = this.getContext();
    // The thread body is this view's run(), and startThread starts it at once.
    gameThread = new Thread(this);
    startThread();
  }

  /**
   * Преобразование Android кода нажатой клавиши в игровой код.
   */

  public short toKeyCode(int keyCode)
  {
    // Android key codes pass through unchanged, so keyMap and the constants in handleKey hold
    // Android KeyEvent values.
    return (short) keyCode;
  }

  public void handleKey(int keyCode, byte action, boolean checkInputTime)
  {
    // Turns one Android key into game-key flags: a non-zero action is a press that sets held and
    // pressed flags, zero is a release that clears held and sets released, and entry 30 follows
    // each change. In script mode (CLevel.cameraRelative) the raw code is also queued as event 5
    // or 6 and each matched game key index as event 3 on press or 4 on release. Input is dropped
    // while isOrientationAllowed is false.
    if (!isOrientationAllowed()) {
      return;
    }

    int handlerIndex = 0;

    short newKeyCode = toKeyCode(keyCode);

    // While script key handling is on, the key stored in keyStates[6] only raises
    // ScriptObject.keyPending and sets no flags.
    if (ScriptObject.keyHandlingEnabled && newKeyCode == GameView.keyStates[6]) {
      ScriptObject.keyPending = true;
      return;
    }

    if (newKeyCode == 0) {
      return;
    }

    if (action != 0) {
      if (CLevel.cameraRelative && newKeyCode > 0)
        ScriptEngine.queueEvent(5, newKeyCode);

      // Code 32 also presses game key 33 but does not return, so it is still looked up in keyMap
      // below.
      if (newKeyCode == 32) {
        GameView.keyHeldFlags[33] = 1;
        GameView.keyHeldFlags[30] = 1;
        GameView.keyPressFlags[33] = 1;
        GameView.keyPressFlags[30] = 1;
      }

      // Back, when CLevel.handleBackKey is set, and menu are fixed to game keys 34 and 14 and skip
      // the keyMap search; with handleBackKey off, back falls through to the map.
      if (newKeyCode == KeyEvent.KEYCODE_BACK && CLevel.handleBackKey) {
        GameView.keyHeldFlags[34] = 1;
        GameView.keyHeldFlags[30] = 1;
        GameView.keyPressFlags[34] = 1;
        GameView.keyPressFlags[30] = 1;
        GameView.lastKeyIndex = 34;
        return;
      }

      if (newKeyCode == KeyEvent.KEYCODE_MENU) {
        GameView.keyHeldFlags[14] = 1;
        GameView.keyHeldFlags[30] = 1;
        GameView.keyPressFlags[14] = 1;
        GameView.keyPressFlags[30] = 1;
        GameView.lastKeyIndex = 14;
        if (CLevel.cameraRelative) {
          ScriptEngine.queueEvent(3, 14);
        }
        return;
      }

      int mapPos = 0;

      // Each triple is one game key, numbered by handlerIndex, and a code found in several triples
      // sets every matching index. Example: a code stored at keyMap[58] lies in triple 19 (entries
      // 57 to 59), which sets flags at index 19 and lowers scrollOffset by 20.
      while (mapPos < GameView.keyMap.length) {
        if (GameView.keyMap[mapPos] == newKeyCode || GameView.keyMap[mapPos + 1] == newKeyCode || GameView.keyMap[mapPos + 2] == newKeyCode) {
          if (handlerIndex == 19) {
            scrollOffset -= 20;
          } else if (handlerIndex == 20) {
            scrollOffset += 20;
          }

          if (CLevel.cameraRelative) {
            ScriptEngine.queueEvent(3, handlerIndex);
          }

          GameView.keyHeldFlags[handlerIndex] = 1;
          GameView.keyHeldFlags[30] = 1;
          GameView.keyPressFlags[handlerIndex] = 1;
          GameView.keyPressFlags[30] = 1;
          // lastKeyIndex follows only indices 0 to 12 from the map, besides the fixed back and
          // menu keys above.
          if (handlerIndex < 13)
            GameView.lastKeyIndex = handlerIndex;
        }

        mapPos += 3;
        ++handlerIndex;
      }

      return;
    }

    if (CLevel.cameraRelative && newKeyCode > 0) {
      ScriptEngine.queueEvent(6, newKeyCode);
    }

    if (newKeyCode == 32) {
      GameView.keyHeldFlags[33] = 0;
      GameView.keyHeldFlags[30] = 0;
      GameView.keyReleaseFlags[33] = 1;
      GameView.keyReleaseFlags[30] = 1;
    }

    if (newKeyCode == KeyEvent.KEYCODE_BACK && CLevel.handleBackKey) {
      GameView.keyHeldFlags[34] = 0;
      GameView.keyHeldFlags[30] = 0;
      GameView.keyReleaseFlags[34] = 1;
      GameView.keyReleaseFlags[30] = 1;
      return;
    }

    if (newKeyCode == KeyEvent.KEYCODE_MENU) {
      GameView.keyHeldFlags[14] = 0;
      GameView.keyHeldFlags[30] = 0;
      GameView.keyReleaseFlags[14] = 1;
      GameView.keyReleaseFlags[30] = 1;
      if (CLevel.cameraRelative) {
        ScriptEngine.queueEvent(4, 14);
      }
      return;
    }

    int releaseIndex = 0;
    handlerIndex = 0;

    // The release scan uses handlerIndex as the array position and releaseIndex as the game key
    // number, the mirror of the press loop.
    while (handlerIndex < GameView.keyMap.length) {
      if (GameView.keyMap[handlerIndex] == newKeyCode || GameView.keyMap[handlerIndex + 1] == newKeyCode || GameView.keyMap[handlerIndex + 2] == newKeyCode) {
        if (CLevel.cameraRelative) {
          ScriptEngine.queueEvent(4, releaseIndex);
        }

        GameView.keyHeldFlags[releaseIndex] = 0;
        GameView.keyHeldFlags[30] = 0;
        GameView.keyReleaseFlags[releaseIndex] = 1;
        GameView.keyReleaseFlags[30] = 1;
      }

      handlerIndex += 3;
      ++releaseIndex;
    }

    // With clearHeldOnRelease set, releasing any key releases every key still held and flags each
    // one released.
    if (GameView.clearHeldOnRelease) {
      for (handlerIndex = 0; handlerIndex < GameView.keyHeldFlags.length; handlerIndex++) {
        if (GameView.keyHeldFlags[handlerIndex] != 0) {
          GameView.keyHeldFlags[handlerIndex] = 0;
          GameView.keyReleaseFlags[handlerIndex] = 1;
        }
      }
    }
  }

  public void setDirectionKey(int keyCode, boolean press)
  {
    // Presses or releases the game keys for one swipe direction code; negative codes, such as the
    // -1 that pressSlot passes when no direction is active, change nothing. Codes 19 to 22 act on
    // one key; 23 to 26 are diagonals acting on two, e.g. 23, which dragSlot gives when both
    // deltas are negative, acts on 21 (negative Y) and 19 (negative X).
    if (keyCode < 0) {
      return;
    }

    int primaryKey = keyCode;
    int secondaryKey = -1;

    if (keyCode == 23) {
      primaryKey = 21;
      secondaryKey = 19;
    } else if (keyCode == 25) {
      primaryKey = 22;
      secondaryKey = 19;
    } else if (keyCode == 24) {
      primaryKey = 21;
      secondaryKey = 20;
    } else if (keyCode == 26) {
      primaryKey = 22;
      secondaryKey = 20;
    }

    // Values come from the script heap: for symbol k, IntHeap.data at a block start plus
    // symbolIndices[k]. Symbols 76 and 75 are read from ScriptEngine.heapBlock, symbols 71 to 74
    // from the block that symbol 76 holds, and a symbol past the end of symbolIndices reads as 0.
    if (CLevel.cameraRelative) {
      int chiefObjIdx = 76;
      int chiefHeapBlock = chiefObjIdx >= ScriptEngine.symbolIndices.length ? 0 : IntHeap.data[IntHeap.start[ScriptEngine.heapBlock] + ScriptEngine.symbolIndices[chiefObjIdx]];

      int chiefX_raw = 71;
      int chiefX = chiefX_raw >= ScriptEngine.symbolIndices.length ? 0 : IntHeap.data[IntHeap.start[chiefHeapBlock] + ScriptEngine.symbolIndices[chiefX_raw]];

      int chiefY_raw = 72;
      int chiefY = chiefY_raw >= ScriptEngine.symbolIndices.length ? 0 : IntHeap.data[IntHeap.start[chiefHeapBlock] + ScriptEngine.symbolIndices[chiefY_raw]];

      int chiefW_raw = 73;
      int chiefW = chiefW_raw >= ScriptEngine.symbolIndices.length ? 0 : IntHeap.data[IntHeap.start[chiefHeapBlock] + ScriptEngine.symbolIndices[chiefW_raw]];

      int chiefH_raw = 74;
      int chiefH = chiefH_raw >= ScriptEngine.symbolIndices.length ? 0 : IntHeap.data[IntHeap.start[chiefHeapBlock] + ScriptEngine.symbolIndices[chiefH_raw]];

      // the touch must start inside the control area, if one is set
      boolean isInsideChief = chiefW == 0 || chiefH == 0 || (touchStartX >= chiefX && touchStartX <= chiefX + chiefW && touchStartY >= chiefY && touchStartY <= chiefY + chiefH);


      // A zero width or height turns the rectangle test off; otherwise a swipe that began outside
      // the rectangle, with its edges counting as inside, changes nothing.
      if (!isInsideChief) {
        return;
      }

      int dirTableParam = 75;
      int dirTableIdx = dirTableParam >= ScriptEngine.symbolIndices.length ? 0 : IntHeap.data[IntHeap.start[ScriptEngine.heapBlock] + ScriptEngine.symbolIndices[dirTableParam]];

      // The eight direction codes map to positions 0 to 7 of the script table in the order 23, 21,
      // 24, 19, 20, 25, 22, 26; the value found replaces both keys, so a diagonal becomes a single
      // game key.
      int directionIndex = -1;

      if (keyCode == 23) {
        directionIndex = 0;
      } else if (keyCode == 21) {
        directionIndex = 1;
      } else if (keyCode == 24) {
        directionIndex = 2;
      } else if (keyCode == 19) {
        directionIndex = 3;
      } else if (keyCode == 20) {
        directionIndex = 4;
      } else if (keyCode == 25) {
        directionIndex = 5;
      } else if (keyCode == 22) {
        directionIndex = 6;
      } else if (keyCode == 26) {
        directionIndex = 7;
      }

      if (directionIndex != -1) {
        primaryKey = ScriptEngine.getInt(dirTableIdx, directionIndex);
        secondaryKey = -1;

        // A table value outside 0 to 34 is no flag index, so it is only queued as event 3 or 4 and
        // no flag changes.
        if (primaryKey < 0 || primaryKey >= GameView.keyPressFlags.length) {
          if (press) {
            ScriptEngine.queueEvent(3, primaryKey);
          } else {
            ScriptEngine.queueEvent(4, primaryKey);
          }
          return;
        }
      }
    }

    // A press sets pressed and held, a release sets released and clears held, and entry 30 is
    // updated in both cases.
    if (press) {
      if (primaryKey != -1) {
        GameView.keyPressFlags[primaryKey] = 1;
        GameView.keyHeldFlags[primaryKey] = 1;
        if (CLevel.cameraRelative) {
          ScriptEngine.queueEvent(3, primaryKey);
        }
      }

      if (secondaryKey != -1) {
        GameView.keyPressFlags[secondaryKey] = 1;
        GameView.keyHeldFlags[secondaryKey] = 1;
        if (CLevel.cameraRelative) {
          ScriptEngine.queueEvent(3, secondaryKey);
        }
      }

      GameView.keyPressFlags[30] = 1;
      GameView.keyHeldFlags[30] = 1;
    } else {
      if (primaryKey != -1) {
        GameView.keyReleaseFlags[primaryKey] = 1;
        GameView.keyHeldFlags[primaryKey] = 0;
        if (CLevel.cameraRelative) {
          ScriptEngine.queueEvent(4, primaryKey);
        }
      }

      if (secondaryKey != -1) {
        GameView.keyReleaseFlags[secondaryKey] = 1;
        GameView.keyHeldFlags[secondaryKey] = 0;
        if (CLevel.cameraRelative) {
          ScriptEngine.queueEvent(4, secondaryKey);
        }
      }

      GameView.keyReleaseFlags[30] = 1;
      GameView.keyHeldFlags[30] = 0;
    }
  }


  public void drawCanvas(Canvas g)
  {
    paint(g);
  }

  public int getLogicalWidth()
  {
    // The logical width is the device's short edge and the height its long edge, so the logical
    // screen is portrait.
    return CrimeFiles3.shortEdge;
  }

  public int getLogicalHeight()
  {
    return CrimeFiles3.longEdge;
  }



  public void drawTileScroll(Renderer g)
  {
    // Draws one set of loading-animation frames: updateScroll picks the first index, then
    // loadingFramesPerSet consecutive sprites are drawn at the same position. Nothing is drawn
    // unless a level is loading, the sprite set and its first bitmap exist, and the index is below
    // spriteCount.
    if (!CLevel.levelLoading || CLevel.loadingSprites == null) return;
    updateScroll();

    boolean hasTiles = true;

    if (CLevel.loadingSprites.bitmaps == null || CLevel.loadingSprites.bitmaps[0] == null) {
      hasTiles = false;
    }

    if (scrollIndex < CLevel.loadingSprites.spriteCount && hasTiles) {
      g.setClip(0, 0, getScreenWidth(), getScreenHeight());
      int baseOffset = CLevel.loadingX;
      int x = CLevel.loadingY;

      for (int col = 0; col < CLevel.loadingFramesPerSet; col++) {
        CLevel.loadingSprites.drawSprite(g, scrollIndex, baseOffset, x, false);

        scrollIndex++;
      }
    }
  }

  public void drawClippedRect(Renderer g, int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
  {
    // Sets the clip to the intersection of two rectangles. Example: (0, 0, 100, 50) and (60, 10,
    // 100, 100) give left 60, top 10, right min(100, 160) = 100 and bottom min(50, 110) = 50, so
    // the clip is (60, 10, 40, 40).
    int x1b = x1 + w1;
    int y1b = y1 + h1;
    int x2b = x2 + w2;
    int y2b = y2 + h2;

    int x = x1 >= x2 ? x1 : x2;
    int y = y1 >= y2 ? y1 : y2;

    int w = x1b <= x2b ? x1b : x2b;
    int h = y1b <= y2b ? y1b : y2b;

    g.setClip(x, y, w - x, h - y);
  }

  public void drawCenteredMessage(Renderer g, String message)
  {
    int COOR_X = getWidth();
    int COOR_Y = getHeight();
    int size;

    // The black backdrop is a square with the larger view side, so it covers the view in either
    // orientation; anchor 4 then centres the white text on the view centre both ways.
    if (COOR_X > COOR_Y) {
      size = COOR_X;
    } else {
      size = COOR_Y;
    }

    g.setClip(0, 0, size, size);
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, size, size);
    g.setColor(255, 255, 255);
    GameView.drawWrappedTextAt(g, message, COOR_X / 2, COOR_Y / 2, 4, true);
  }

  public void drawFrame()
  {
    // Posts frameBitmap to the surface without rendering, as onSizeChanged needs for an immediate
    // repaint. With equal widths the bitmap is centred vertically; otherwise the canvas is turned
    // -90 degrees about the origin and the bitmap drawn at x = -bmpW, which lands it at the top
    // left bmpH wide and bmpW high, so a 320x480 frame shows 480 wide and 320 high. Exceptions,
    // such as a null frameBitmap, are swallowed, and the canvas is posted only if it was locked.
    Canvas c = null;

    try {
      c = surfaceHolder.lockCanvas(null);
      synchronized (surfaceHolder) {
        int bmpW = frameBitmap.getWidth();
        int bmpH = frameBitmap.getHeight();
        int canvW = c.getWidth();
        int canvH = c.getHeight();

        if (canvW == bmpW) {
          c.drawBitmap(frameBitmap, 0, (canvH - bmpH) / 2, null);
        } else {
          c.save();
          c.rotate(-90, 0, 0);
          c.drawBitmap(frameBitmap, 0 - bmpW, 0, null);
          c.restore();
        }
      }
    } catch (Exception e) {
    } finally {
      if (c != null)
        surfaceHolder.unlockCanvasAndPost(c);
    }
  }

  /**
   * Paints the current frame onto the given canvas.
   *
   * @param c canvas to paint on
   */
  public void paint(Canvas c)
  {
    // Raised for the length of rendering; runFrame polls it every 100 ms and does not start
    // updateFrame while it is set.
    paintingFlag = true;

    try {
      BitmapCanvas graphics = new BitmapCanvas(c);
      renderFrame(graphics);
    }
    catch (Throwable e) {
      System.err.println("paint ex " + e.toString());
    }

    paintingFlag = false;
  }

  public void drawOverlays(Renderer g)
  {
    int x;
    int y;
    int w;
    int h;

    // Loading screen in layers: background colour, tile animation, progress bar, progress text.
    // The background fill is a square of the larger clip side plus one pixel.
    if (CLevel.loadingBackgroundShown) {
      g.setClip(0, 0, CLevel.clipWidth, CLevel.clipHeight);
      g.setColor(CLevel.bgRed, CLevel.bgGreen, CLevel.bgBlue);

      if (CLevel.clipWidth > CLevel.clipHeight) {
        x = CLevel.clipWidth;
      } else {
        x = CLevel.clipHeight;
      }

      g.fillRect(0, 0, x + 1, x + 1);
    }

    if (CLevel.loadingAnimationShown) {
      drawTileScroll(g);
    }

    // The bar spans the clip width minus both margins, its top (held in h) sits 2 *
    // loadingBarMarginY above the clip bottom, and the fill is the phase, capped at 100, as a
    // share of the width inside the border. Example: clip width 320, margins 20 and 20, border 2,
    // phase 50: w = 280, inner width 276, f = 138. A negative phase hides the bar.
    if (CLevel.loadingBarShown && CLevel.currentPhase >= 0) {
      x = CLevel.clipWidth;
      y = CLevel.clipHeight;
      w = (x - CLevel.loadingBarMarginLeft - CLevel.loadingBarMarginRight);
      h = (y - CLevel.loadingBarMarginY * 2);
      int hh = CLevel.loadingBarHeight;

      int f = CLevel.currentPhase;

      if (f > 100) {
        f = 100;
      }

      // Multiplying before dividing keeps small phases from rounding the fill width down to zero.
      f = f * (w - CLevel.loadingBarBorder * 2) / 100;
      g.setClip(CLevel.loadingBarMarginLeft - 1, h - 1, w + 1, hh + 1);
      int fh = hh - CLevel.loadingBarBorder * 2 - 1;

      if (CLevel.loadingBarBackground) {
        g.setColor(CLevel.loadingBarBackRed, CLevel.loadingBarBackGreen, CLevel.loadingBarBackBlue);
        g.fillRect(CLevel.loadingBarMarginLeft, h, w, hh);
      }

      g.setColor(CLevel.loadingBarFrameRed, CLevel.loadingBarFrameGreen, CLevel.loadingBarFrameBlue);
      g.drawRect(CLevel.loadingBarMarginLeft - 1, h - 1, w + 1, hh + 1);
      g.setColor(CLevel.loadingBarTrackRed, CLevel.loadingBarTrackGreen, CLevel.loadingBarTrackBlue);
      g.fillRect(CLevel.loadingBarMarginLeft + CLevel.loadingBarBorder, h + CLevel.loadingBarBorder, w - CLevel.loadingBarBorder * 2 - 1, fh + 1);
      g.setColor(CLevel.loadingBarFillRed, CLevel.loadingBarFillGreen, CLevel.loadingBarFillBlue);
      g.fillRect(CLevel.loadingBarMarginLeft + CLevel.loadingBarBorder, h + CLevel.loadingBarBorder, f - 1, fh + 1);
    }

    drawProgressText(g);
  }

  public void drawToSurface()
  {
    Canvas c = null;

    // Posts one frame and clears frameBusy on both exits, including when drawing is suspended.
    // While the on-screen keyboard is visible the last frameBitmap is copied as in drawFrame;
    // otherwise paint renders a fresh frame and the splash, if still held, is handled afterwards.
    if (CLevel.suspendDrawing && !CrimeFiles3.keyboardVisible) {
      frameBusy = false;
      return;
    }

    try {
      if (surfaceHolder == null) {
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
      }
      c = surfaceHolder.lockCanvas(null);
      synchronized (surfaceHolder) {
        if (CrimeFiles3.keyboardVisible) {
          int bmpW = frameBitmap.getWidth();
          int bmpH = frameBitmap.getHeight();
          int canvW = c.getWidth();
          int canvH = c.getHeight();

          if (CrimeFiles3.fullscreenMode) {
            // In fullscreen the canvas width is turned into logical units and matched with a
            // one-pixel tolerance for rounding: an 801 px canvas at scaleX 1.667 gives 480 and
            // matches a 480-wide bitmap.
            canvW = (int) ((float) canvW / (float) CrimeFiles3.scaleX);

            if (Math.abs(canvW - bmpW) < 2) {
              canvW = bmpW;
            }
          }

          if (canvW == bmpW) {
            if (CrimeFiles3.fullscreenMode) {
              c.scale((float) CrimeFiles3.scaleX, (float) CrimeFiles3.scaleY);
              c.save();
            }

            c.drawBitmap(frameBitmap, 0, 0, null);

            if (CrimeFiles3.fullscreenMode) {
              c.restore();
            }
          } else {
            c.save();
            c.rotate(-90, 0, 0);
            c.drawBitmap(frameBitmap, 0 - bmpW, 0, null);
            c.restore();
          }
        } else {
          if (CrimeFiles3.fullscreenMode) {
            c.scale((float) CrimeFiles3.scaleX, (float) CrimeFiles3.scaleY);
            c.save();
          }

          drawCanvas(c);

          // In fullscreen the splash is recycled unseen and the canvas blackened, with
          // backgroundMissing set so updateFrame does not load it again; otherwise it is drawn
          // over the rendered frame until drawBackgroundBitmap recycles it.
          if (backgroundBitmap != null) {
            if (CrimeFiles3.fullscreenMode) {
              if ((backgroundBitmap != null)) {
                backgroundBitmap.recycle();
                backgroundBitmap = null;
              }
              backgroundBitmap = null;
              backgroundMissing = true;

              Renderer rect = new BitmapCanvas(c);
              rect.setColor(0, 0, 0);
              rect.fillRect(0, 0, c.getWidth(), c.getHeight());
            } else {
              drawBackgroundBitmap(new BitmapCanvas(c));
            }
          }

          if (CrimeFiles3.fullscreenMode) {
            c.restore();
          }
        }
      }
    } catch (Exception e) {
    } finally {
      if (c != null)
        surfaceHolder.unlockCanvasAndPost(c);
    }

    frameBusy = false;
  }

  /**
   * Обработка нажатия клавиши пользователем.
   */

  public void keyDown(int keyCode)
  {
    // Any key first leaves web view mode. With no connection a key ends the game loop; during the
    // lockout before nextInputTime the key is discarded and every flag cleared.
    clearPendingImage();

    if (CLevel.noConnection) {
      CrimeFiles3.appRunning = false;
    } else if (GameView.nextInputTime > System.currentTimeMillis()) {
      clearKeyStates(false);
    } else {
      GameView.currentKeyCode = keyCode;

      if (keyCode == 42) {
        GameView.menuOpen = !GameView.menuOpen;
      }

      // inputMode bit 1 lets a press end the current input mode and start from clean flags;
      // runFrame idles while inputMode is non-zero, so this press also resumes the loop.
      if ((CLevel.inputMode & 1) != 0) {
        CLevel.inputMode = 0;
        clearKeyStates(false);
      }

      GameView.lastInputTime = System.currentTimeMillis();
      handleKey(keyCode, (byte) 1, true);
    }
  }

  /**
   * Обработка отпускания клавиши.
   */

  public void keyUp(int keyCode)
  {
    // Same lockout as keyDown; inputMode bit 2 lets a release end the input mode.
    if (GameView.nextInputTime > System.currentTimeMillis()) {
      clearKeyStates(false);
    } else {
      if ((CLevel.inputMode & 2) != 0) {
        CLevel.inputMode = 0;
        clearKeyStates(false);
      }

      GameView.lastInputTime = System.currentTimeMillis();
      handleKey(keyCode, (byte) 0, true);
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see android.view.View#onWindowFocusChanged(boolean)
   */

  @Override
  public void onWindowFocusChanged(boolean hasFocus)
  {
  }

  /**
   * Used by <code>run()</code>. Initializes the state variables before the
   * main event loop.
   */
  public void initGame()
  {
    lastEventTime = System.currentTimeMillis();
    AssetStore.reloadEntries();
    AssetStore.loadAppList();

    if (CLevel.activeGameId == 0 && AssetStore.getAppVersion(CLevel.activeGameId) < 1000000) {
      AssetStore.removeApp(CLevel.activeGameId);
    }

    CLevel.projectName = AssetStore.getVersionString(CLevel.activeGameId);
    // The clip starts at the logical size so the splash draw has a size; it is recomputed below.
    CLevel.clipWidth = getLogicalWidth();
    CLevel.clipHeight = getLogicalHeight();

    // May switch on fullscreen and set netpackWidth, netpackHeight and the scale factors used just
    // below and in each touch conversion.
    loadNetpack();

    // The splash is posted before the slower loading steps that follow.
    if (!backgroundMissing) {
      backgroundBitmap = CLevel.loadPngBitmap("default.jpg", null);

      if (backgroundBitmap == null) {
        backgroundBitmap = CLevel.loadPngBitmap("default.png", null);
      }

      if (backgroundBitmap != null) {
        drawToSurface();
      }
    }

    CLevel.loadSettings("_set.bin");
    clearKeyStates(false);
    CLevel.resetState();
    CLevel.initStage(1);
    CrimeFiles3.appRunning = true;

    CrimeFiles3.initSoundManager();
    // The map index is stateFlags shifted left once and cut to a byte, so its low bit is 0 and
    // only even record ids are chosen here.
    loadKeyMap((byte) (stateFlags << 1));
    CLevel.displayWidth = getLogicalWidth();
    CLevel.displayHeight = getLogicalHeight();

    // In fullscreen the game runs at the netpack resolution and the canvas is scaled to the
    // screen.
    if (CrimeFiles3.fullscreenMode) {
      CLevel.displayWidth = CrimeFiles3.netpackWidth;
      CLevel.displayHeight = CrimeFiles3.netpackHeight;
    }

    if (CLevel.clipWidth == 0) {
      CLevel.clipWidth = CLevel.displayWidth;
    }

    if (CLevel.clipHeight == 0) {
      CLevel.clipHeight = CLevel.displayHeight;
    }

    // Example: display 480x800 with settingScale 2 gives a 240x400 clip, and with rotateScreen and
    // a non-zero orientation mode the sides swap to 400x240. settingScale must not be 0.
    CLevel.clipWidth = CLevel.displayWidth / CLevel.settingScale;
    CLevel.clipHeight = CLevel.displayHeight / CLevel.settingScale;
    CLevel.viewOffsetX = 0;
    CLevel.viewOffsetY = 0;

    if (CLevel.rotateScreen && CLevel.orientationMode != 0) {
      int swap = CLevel.clipHeight;
      CLevel.clipHeight = CLevel.clipWidth;
      CLevel.clipWidth = swap;
    }

    CLevel.viewWidth = CLevel.clipWidth;
    CLevel.viewHeight = CLevel.clipHeight;
    clearKeyStates(false);
    CLevel.resetView();

    if (backgroundBitmap != null) {
      drawToSurface();
    }

    // A valid script bundle selects the script engine, which then gets input as queued events;
    // otherwise CLevel runs the level directly.
    CLevel.cameraRelative = hasValidScripts();

    if (CLevel.cameraRelative) {
      CLevel.renderEnabled = true;
      ScriptEngine.create();
      ScriptEngine.init();
    } else {
      CLevel.initLevel();
    }

    resetTime = 0;
    lastInputTime = System.currentTimeMillis();
    // Set last, so the splash draws made during this method do not render a game frame.
    initialized = true;
  }

  public void notifyFrame()
  {
    // Wakes one thread blocked in waitFrame; updateFrame calls it at the end of each full pass.
    synchronized (frameLock) {
      frameLock.notify();
    }
  }

  public void waitFrame()
  {
    // Blocks the calling input thread until the next frame or 500 ms, whichever comes first; an
    // interrupt just ends the wait early.
    synchronized (frameLock) {
      try {
        frameLock.wait(500);
      } catch (InterruptedException e) {
      }
    }
  }

  /*
     * (non-Javadoc)
     *
     * @see
     * android.view.View#onKeyDown(int, android.view.KeyEvent)
     */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    try {
      // In script mode outside loading, back (with handleBackKey) and menu bypass the flag arrays
      // and go to the script engine as event 3 with game keys 34 and 14; menu is passed to the
      // system instead when script symbol 86 holds a non-zero value.
      waitFrame();

      if (!CLevel.loadingInProgress) {
        if (CLevel.cameraRelative) {

          if (keyCode == KeyEvent.KEYCODE_BACK && CLevel.handleBackKey) {

            if (!backReleased) {
              return true;
            }

            backReleased = false;
            ScriptEngine.queueEvent(3, 34);
            return true;
          }

          if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (IntHeap.data[ScriptEngine.symbolIndices[86]] != 0) {
              return super.onKeyDown(keyCode, event);
            }
            ScriptEngine.queueEvent(3, 14);
            return true;
          }
        }
      }

      // Back is consumed here. In script mode, or with handleBackKey off, it closes the activity
      // and exits the process unless a level is loading, when it is ignored; otherwise it is an
      // ordinary game key.
      if (keyCode == KeyEvent.KEYCODE_BACK) {
        if (CLevel.cameraRelative || !CLevel.handleBackKey) {
          if (!CLevel.levelLoading) {
            CrimeFiles3.instance.onDestroy();
            System.exit(0);
          }

        } else {
          keyDown(keyCode);
        }

        return true;
      }

      // Other keys go through keyDown and are then also offered to the View superclass.
      keyDown(keyCode);
    } catch (Exception ignored) {
    }

    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event)
  {
    try {
      // Mirrors onKeyDown: a back release sets backReleased again and queues event 4 with 34, and
      // a back release reaches keyUp only in the mode where back is an ordinary game key.
      waitFrame();

      if (!CLevel.loadingInProgress) {
        if (CLevel.cameraRelative) {
          if (keyCode == KeyEvent.KEYCODE_BACK && CLevel.handleBackKey) {
            backReleased = true;
            ScriptEngine.queueEvent(4, 34);
            return true;
          }

          if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (IntHeap.data[ScriptEngine.symbolIndices[86]] != 0) {
              return super.onKeyUp(keyCode, event);
            }

            ScriptEngine.queueEvent(4, 14);
            return true;
          }
        }
      }

      if (keyCode == KeyEvent.KEYCODE_BACK) {
        if (!(CLevel.cameraRelative || !CLevel.handleBackKey)) {
          keyUp(keyCode);
        }

        return true;
      }

      keyUp(keyCode);
    } catch (Exception ignored) {
    }

    return super.onKeyUp(keyCode, event);
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * android.view.View#onSizeChanged(int, int, int, int)
   */

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh)
  {
    System.err.println("onSizeChanged " + w + "" + h);

    // Ignored while the view is suspended.
    if (!GameView.running) {
      return;
    }

    CrimeFiles3.screenSizeX = w;
    CrimeFiles3.screenSizeY = h;

    // The netpack size is kept portrait, so in a landscape view its sides are swapped. Example: an
    // 800x480 view with a 320x480 netpack gives scaleX 800 / 480, about 1.667, and scaleY 480 /
    // 320 = 1.5.
    if (CrimeFiles3.fullscreenMode) {
      if (w > h) {
        CrimeFiles3.scaleX = w / (double) CrimeFiles3.netpackHeight;
        CrimeFiles3.scaleY = h / (double) CrimeFiles3.netpackWidth;
      } else {
        CrimeFiles3.scaleX = w / (double) CrimeFiles3.netpackWidth;
        CrimeFiles3.scaleY = h / (double) CrimeFiles3.netpackHeight;
      }
    }

    // The new size is only recorded here; updateFrame applies it on the game thread.
    if (CLevel.clipWidth != w || CLevel.clipHeight != h) {
      sizeChanged = true;
      newWidth = w;
      newHeight = h;
    }

    drawFrame();
  }

  public int getScreenHeight()
  {
    // Converts the physical size into game coordinates by dividing by the fullscreen scale: 480 px
    // at scaleY 1.5 gives 320.
    return (int) (CrimeFiles3.screenSizeY / CrimeFiles3.scaleY);
  }

  public int getScreenWidth()
  {
    return (int) (CrimeFiles3.screenSizeX / CrimeFiles3.scaleX);
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * android.view.View#onTouchEvent(android.view.MotionEvent)
   */
  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    // Touches are dropped while a level loads. Multi-touch goes to TouchDispatcher; a single touch
    // uses slot 0, with ACTION_DOWN reaching dragSlotStart through press, ACTION_MOVE dragSlot
    // through drag, and ACTION_UP or ACTION_CANCEL pressSlot through release. Returning true keeps
    // the rest of the gesture coming to this view.
    if (!CLevel.levelLoading) {
      waitFrame();

      if (CLevel.multiTouchEnabled) {
        TouchDispatcher.dispatchTouch(event, this);
      } else {
        int x = (int) event.getX();
        int y = (int) event.getY();

        switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
            press(x, y);
            break;
          case MotionEvent.ACTION_MOVE:
            drag(x, y);
            break;

          case MotionEvent.ACTION_UP:
          case MotionEvent.ACTION_CANCEL:
            release(x, y);
            break;
        }
      }
    }

    return true;
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * android.view.View#onTrackballEvent(android.view.MotionEvent)
   */
  @Override
  public boolean onTrackballEvent(MotionEvent event)
  {
    // Accepts at most one motion per 500 ms and drops the rest; each axis beyond 0.1 becomes a
    // complete D-pad down and up pair, so a diagonal motion can give two taps in one call.
    waitFrame();

    float x = event.getX();
    float y = event.getY();

    long curr = System.currentTimeMillis();

    if (curr - lastTrackballTime >= 500) {
      lastTrackballTime = curr;

      if (x < -.1f) {
        keyDown(KeyEvent.KEYCODE_DPAD_LEFT);
        keyUp(KeyEvent.KEYCODE_DPAD_LEFT);
      }

      if (x > .1f) {
        keyDown(KeyEvent.KEYCODE_DPAD_RIGHT);
        keyUp(KeyEvent.KEYCODE_DPAD_RIGHT);
      }

      if (y < -.1f) {
        keyDown(KeyEvent.KEYCODE_DPAD_UP);
        keyUp(KeyEvent.KEYCODE_DPAD_UP);
      }

      if (y > .1f) {
        keyDown(KeyEvent.KEYCODE_DPAD_DOWN);
        keyUp(KeyEvent.KEYCODE_DPAD_DOWN);
      }
    }

    return true;
  }

  /**
   * Установка состояния игры.
   */

  public void setState(int state)
  {
    gameState = state;

    switch (state) {
      case 1:
        initSurface();
        break;
      case 2:
        // Interrupting the game thread wakes it from any sleep, such as the one-second wait in
        // updateFrame, before onShown runs.
        GameView.running = true;
        try {
          gameThread.interrupt();
        } catch (Exception ignored) {
        }
        onShown();
        break;
      case 0:
        GameView.running = false;
        onHidden();
        break;
      case 3:
        // Clearing appRunning ends the loop in run(), which then exits the process.
        CLevel.shutdownState = 7;
        stopGame();
        CrimeFiles3.appRunning = false;
        break;
    }
  }

  public void restoreState(Bundle map)
  {
    // Ignores the bundle and suspends the game.
    setState(0);
  }

  public boolean isActive()
  {
    return true;
  }

  /**
   * Called by CLevel.renderFrame after it created a new frame bitmap. The view keeps no state that
   * depends on that bitmap, so there is nothing to redo.
   */
  public void reinitialize()
  {
  }

  public void updateFrame()
  {
    // The flag is cleared before the checks, so a resize that arrives during level loading or with
    // resizeMode 0 is dropped rather than kept for later.
    if (sizeChanged) {
      sizeChanged = false;
      boolean update = true;

      if (!CLevel.levelLoading) {
        if (CLevel.resizeMode == 0) {
          update = false;
        }

        if (update) {
          CLevel.clipWidth = getScreenWidth();
          CLevel.clipHeight = getScreenHeight();
          CLevel.viewWidth = getScreenWidth();
          CLevel.viewHeight = getScreenHeight();

          // Layout and the script engine are updated only once the script heap exists.
          if (IntHeap.data != null) {
            CLevel.computeLayout();
            ScriptEngine.syncCLevelState();
            ScriptEngine.queueAttach(CLevel.clipWidth, CLevel.clipHeight);
          }

          CLevel.renderFrame(false);
        }
      }
    }

    // Retries the splash once per frame until one loads or it is marked missing.
    if (!backgroundMissing && backgroundBitmap == null) {
      backgroundBitmap = CLevel.loadPngBitmap("default.jpg", null);

      if (backgroundBitmap == null) {
        backgroundBitmap = CLevel.loadPngBitmap("default.png", null);
      }

      if (backgroundBitmap != null) {
        System.err.println("default.png loaded");
        drawToSurface();
      } else {
        System.err.println("default.png not found");
        backgroundMissing = true;
      }
    }

    // Returning here skips notifyFrame, so input callbacks wait their full 500 ms while paused by
    // the user, in web view mode or with loadingCounter positive.
    if (GameView.pausedByUser || CrimeFiles3.webViewMode || loadingCounter > 0) {
      return;
    }

    updateCounter++;

    // When the view is visible again after onHidden, one frame waits a second before going on.
    if (hiddenFlag && CrimeFiles3.scriptView.isShown()) {
      try {
        Thread.sleep(1000);
      } catch (InterruptedException ignored) {
      }

      hiddenFlag = false;
    }

    if (GameView.reloadBackground) {
      CLevel.update();
    }

    frameTime = System.currentTimeMillis();
    fpsCounter++;

    if (frameTime - fpsWindowStart > 999) {
      GameView.framesPerSecond = (int) fpsCounter;
      fpsCounter = 0;
      fpsWindowStart = System.currentTimeMillis();
    }

    notifyFrame();
  }

  /**
   * Chooses a resolution profile from netpack.ini, only while CrimeFiles3.langCode is still empty.
   * Each record is four little-endian ints (minimum width and height, maximum width and height)
   * and a string; a record whose range holds the logical size wins at once with scale 1, otherwise
   * the nearest record is kept, its maximum becomes the netpack size and fullscreen is switched
   * on.
   */
  public void loadNetpack()
  {
    if (CrimeFiles3.langCode.length() != 0) {
      return;
    }

    System.err.println("app is not already installed");
    int lw = getLogicalWidth();
    int lh = getLogicalHeight();

    InputStream netpackStream = CLevel.openResource("netpack.ini");

    if (netpackStream == null) {
      System.err.println("could not find netpack.ini");
      return;
    }

    System.err.println("disp " + lw + "" + lh);

    int bestDistance = -1;
    String prefix = "";
    int minW;
    int maxH;
    double distance;
    boolean matchFound = false;

    while (true) {
      try {
        minW = CLevel.readIntLittleEndian(netpackStream);

        if (minW == -1) {
          break;
        }

        int minH = CLevel.readIntLittleEndian(netpackStream);
        int maxW = CLevel.readIntLittleEndian(netpackStream);
        maxH = CLevel.readIntLittleEndian(netpackStream);
        String tempPrefix = CLevel.readPascalString(netpackStream, 2, 1);
        // Distance is the summed axis gap to the nearer of the two corners. Example: logical
        // 480x800 against minimum 240x320 and maximum 320x480 gives 240 + 480 = 720 and 160 + 320
        // = 480, so 480 counts; if it is the best so far the netpack becomes 320x480 with scaleX
        // 1.5 and scaleY about 1.667.
        int minCornerDistance = Math.abs(lw - minW) + Math.abs(lh - minH);
        distance = Math.abs(lw - maxW) + Math.abs(lh - maxH);
        System.err.println("min " + minW + "" + minH + " max " + maxW + "" + maxH);

        if (lw >= minW && lw <= maxW && lh >= minH && lh <= maxH) {
          matchFound = true;
          CrimeFiles3.langCode = CLevel.replaceAll(tempPrefix, "", "") + "_";
          CrimeFiles3.scaleX = 1;
          CrimeFiles3.scaleY = 1;
          break;
        }

        if (minCornerDistance < distance) {
          distance = minCornerDistance;
        }

        // A later record needs a strictly smaller distance, so ties keep the earlier one.
        if (bestDistance != -1 && distance >= bestDistance) {
          continue;
        }

        CrimeFiles3.netpackWidth = maxW;
        CrimeFiles3.netpackHeight = maxH;
        CrimeFiles3.scaleX = lw / (double) CrimeFiles3.netpackWidth;
        CrimeFiles3.scaleY = lh / (double) CrimeFiles3.netpackHeight;
        prefix = tempPrefix;
        bestDistance = (int) distance;
      }
      catch (Exception ignored) {
        // A read failure ends the scan just like the -1 end marker.
        break;
      }
    }

    try {
      netpackStream.close();
    } catch (Exception ignored) {
    }

    if (!matchFound) {
      System.err.println("netpack not found");
      CrimeFiles3.langCode = CLevel.replaceAll(prefix, "", "") + "_";
      CrimeFiles3.fullscreenMode = true;
    }
  }

  public void startThread()
  {
    try {
      // Starting a thread that was already started throws IllegalThreadStateException, which is
      // swallowed.
      gameThread.start();
    } catch (Exception ignored) {
    }
  }

  public void pauseThread()
  {
    // Only asks; the thread returns at its next frame boundary outside level loading.
    threadRequested = true;
    threadStopped = false;
  }

  public void resumeThread()
  {
    // With no thread, or one that has stopped, a fresh Thread is built on this view and started; a
    // request the running loop has not yet honoured is simply withdrawn.
    if (gameThread != null) {
      if (threadRequested) {
        if (threadStopped) {
          threadRequested = false;
          gameThread = new Thread(this);
          startThread();
        } else {
          threadRequested = false;
        }
      }
    } else {
      threadRequested = false;
      gameThread = new Thread(this);
      startThread();
    }
  }

  public boolean runFrame()
  {
    if (!timerStarted) {
      lastFrameTime = System.currentTimeMillis();
      timerStarted = true;
    }

    long time = System.currentTimeMillis();
    // Any non-zero CLevel.inputMode idles the loop in 50 ms steps without updating or drawing,
    // until keyDown or keyUp clears it according to its bits.
    boolean paused = (CLevel.inputMode != 0);

    if (!CrimeFiles3.appRunning) {
      return true;
    }

    if (paused) {
      resetTimers();

      try {
        Thread.sleep(50);
      } catch (InterruptedException ignored) {
      }

      frameCount++;
      resetTimers();
      return true;
    }

    // Once the incoming snapshot is ready, updateFrame is skipped until drawTransition resets the
    // transition flags.
    boolean skipRender = transitionReady;

    if (!skipRender) {
      while (GameView.paintingFlag) {
        try {
          Thread.sleep(100);
        } catch (Exception ignored) {
        }
      }

      updateFrame();
    }

    historyIndex++;
    historyIndex &= 15;
    fpsAccumulator -= fpsHistory[historyIndex];
    fpsAccumulator += GameView.framesPerSecond;
    fpsHistory[historyIndex] = GameView.framesPerSecond;

    // With transitionSecondPhase set, the current frame is rendered into fromBitmap, script symbol
    // 77 is set to 1 and the transition becomes active; with no snapshot ready, the frame is
    // rendered into toBitmap and transitionReady set. Otherwise the frame goes to the surface,
    // where renderFrame plays the transition while it is started, ready and active.
    boolean needTransition = (fromBitmap != null && (transitionSecondPhase || !transitionReady));

    if (!needTransition) {
      if (!threadRequested) {
        frameBusy = false;

        if (!frameBusy) {
          frameBusy = true;
          drawToSurface();
        }

        if (threadRequested) {
          // If a pause was requested while drawing, CLevel's command stream is reset before the
          // thread returns.
          CLevel.resetCommandStream();
        }
      }
    } else if (transitionSecondPhase) {
      transitionActive = true;
      transitionSecondPhase = false;
      IntHeap.data[ScriptEngine.symbolIndices[77]] = 1;
      drawFrameWithOverlay(new BitmapCanvas(fromBitmap));
    } else if (!transitionReady) {
      drawFrameWithOverlay(new BitmapCanvas(toBitmap));
      transitionReady = true;
    }

    startTime = System.currentTimeMillis();
    long delayMs;

    // Example: maxFps 30 gives 33 ms; a frame that took 20 ms then waits 13 ms, and one that took
    // 40 ms waits the 5 ms minimum.
    if (GameView.maxFps > 0) {
      delayMs = 1000 / GameView.maxFps;
    } else {
      delayMs = GameView.frameDelayMs;
    }

    long elapsed = startTime - time;
    delayMs -= elapsed;
    long minDelay = 5;

    if (delayMs > minDelay) {
      minDelay = delayMs;
    }

    long targetTime = System.currentTimeMillis() + minDelay;

    // Sleeps until about 2 ms before the target while more than 3 ms remain, then yields in a loop
    // until the target passes.
    while (true) {
      Thread.yield();
      long now = System.currentTimeMillis();

      if (now > targetTime) {
        break;
      }

      long sleepMs = targetTime - now - 2;

      if (sleepMs > 3) {
        try {
          Thread.sleep(sleepMs);
        } catch (Exception ignored) {
        }
      }
    }

    // A project switch flagged through CLevel.skipRender reloads the project and runs initGame
    // again on this thread.
    if (CLevel.skipRender) {
      CLevel.skipRender = false;
      CLevel.switchProject(CLevel.activeGameId);
      initGame();
    }
    return true;
  }

  public void drawFrameWithOverlay(Renderer g)
  {
    g.setAlpha(255);

    // While paused or in web view mode only the last offscreen frame is copied and nothing is
    // rendered.
    if (GameView.pausedByUser || CrimeFiles3.webViewMode || GameView.pausedByUser) {
      drawFrameSurface(g);
      return;
    }

    if (CrimeFiles3.webViewMode) {
      return;
    }
    waitCounter++;
    if (waitCounter < waitThreshold) {
      return;
    }

    if (CLevel.noConnection) {
      drawCenteredMessage(g, "There is no internet connection available.\nLeaving now.");
      return;
    }

    // The first frame clears to white once; a non-zero view offset clears to black on every frame.
    if (firstFrame || CLevel.viewOffsetX != 0 || CLevel.viewOffsetY != 0) {
      int sw = getScreenWidth();
      int sh = getScreenHeight();
      g.setClip(0, 0, sw, sh);

      if (GameView.firstFrame) {
        g.setColor(255, 255, 255);
      } else {
        g.setColor(0, 0, 0);
      }

      g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
      firstFrame = false;
    }

    if (!CrimeFiles3.appRunning) {
      return;
    }

    // While a level loads only the loading screen is drawn, into frameBitmap and then copied when
    // it exists, or straight to g otherwise.
    if (CLevel.levelLoading) {
      if (frameBitmap != null) {
        drawOverlays(new BitmapCanvas(frameBitmap));
        drawFrameSurface(g);
      } else {
        drawOverlays(g);
      }

      return;
    }

    drawnOnce = true;

    // drawBusy keeps this from re-entering; it is released at the end here and also by
    // renderFrame, drawTransition and onShown.
    if (!initialized || GameView.drawBusy) {
      return;
    }

    GameView.drawBusy = true;
    int gameW = CLevel.clipWidth;
    int gameH = CLevel.clipHeight;

    try {
      if (frameBitmap != null) {
        Renderer offG = offscreenGraphics;

        // The border areas are filled once per request, top strip, left and right columns and
        // bottom strip, then the request is cleared.
        if (CLevel.clearBorders) {
          offG.setColor(CLevel.borderRed, CLevel.borderGreen, CLevel.borderBlue);
          offG.setClip(0, 0, gameW, gameH);
          offG.fillRect(0, 0, gameW, CLevel.clipTop);
          offG.fillRect(0, CLevel.clipTop, CLevel.clipLeft, gameH);
          offG.fillRect(gameW - CLevel.clipRight, CLevel.clipTop, CLevel.clipRight, gameH);
          offG.fillRect(CLevel.clipLeft, gameH - CLevel.bottomMargin, gameW, CLevel.bottomMargin);
          CLevel.clearBorders = false;
        }

        if (CLevel.renderEnabled) {
          CLevel.render(offG);
        }

        drawFrameSurface(g);
      } else if (CLevel.renderEnabled) {
        CLevel.render(g);
      }

      // lastFps counts completed game draws per window of just over a second.
      drawEndTime = System.currentTimeMillis();
      drawCounter++;

      if (drawEndTime - drawWindowStart > 999) {
        lastFps = (int) drawCounter;
        drawCounter = 0;
        drawWindowStart = System.currentTimeMillis();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    GameView.drawBusy = false;
    GameView.frameBusy = false;
  }

  void drawFrameSurface(Renderer g)
  {
    if (CLevel.rotateScreen) {
    }

    // With rotateScreen, a view larger than the device edges has its area right of the short edge
    // blackened and the copy clipped to the edge size; otherwise the clip is the whole view. The
    // offscreen frame is then copied at the origin.
    int screenWidth = getWidth();
    int screenHeight = getHeight();

    if (CLevel.rotateScreen) {
      int lgH = CrimeFiles3.getLongEdge();
      int lgW = CrimeFiles3.getShortEdge();
      boolean needsClear;

      if (screenHeight > lgH) {
        needsClear = true;
      } else {
        needsClear = (screenWidth > lgW);
      }

      if (needsClear) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0, 0, 0);
        g.fillRect(lgW, 0, screenWidth - lgW, screenHeight);
      } else {
        lgH = screenHeight;
        lgW = screenWidth;
      }

      g.setClip(0, 0, lgW, lgH);
    } else {
      g.setClip(0, 0, screenWidth, screenHeight);
    }

    g.drawBitmap(frameBitmap, 0, 0, 0, false);
  }

  public void drawBackgroundBitmap(Renderer g)
  {
    // Draws the splash centred on the game area, turned by -900 when rotateScreen is set.
    if (backgroundBitmap == null) {
      return;
    }

    // Set on the first draw, so updateFrame never reloads the splash after it is freed below.
    backgroundMissing = true;

    int w = getScreenWidth();
    int h = getScreenHeight();
    int imgW = backgroundBitmap.getWidth();
    int imgH = backgroundBitmap.getHeight();

    if (CLevel.rotateScreen) {
      g.drawBitmapTransformed(backgroundBitmap, w / 2, h / 2, 0, 0, imgW, imgH, -900, 100, 100, imgW / 2, imgH / 2, 0);
    } else {
      g.drawBitmapTransformed(backgroundBitmap, w / 2, h / 2, 0, 0, imgW, imgH, 0, 100, 100, imgW / 2, imgH / 2, 0);
    }

    // backgroundAge reaches 3 on the third draw, and that draw recycles the bitmap.
    backgroundAge++;

    if (backgroundAge > 2) {
      if ((backgroundBitmap != null)) {
        backgroundBitmap.recycle();
        backgroundBitmap = null;
      }
      backgroundBitmap = null;
    }
  }

  public void drawTransition(Renderer g)
  {
    // Plays one transition frame over the rectangle from (startX, startY) to (targetX, targetY),
    // read from script symbols 79 to 82, with symbol 83 choosing an easing curve. Types 0 to 7
    // slide, 8 to 15 flip, and 16 to 22 split, close, zoom or spin; at full progress the snapshots
    // are freed and the state reset.
    int startXSymbol = 79;
    int startX = IntHeap.data[ScriptEngine.symbolIndices[startXSymbol]];
    int startYSymbol = 80;
    int startY = IntHeap.data[ScriptEngine.symbolIndices[startYSymbol]];

    int symbol = 81;
    int targetX = IntHeap.data[ScriptEngine.symbolIndices[symbol]];

    symbol = 82;
    int targetY = IntHeap.data[ScriptEngine.symbolIndices[symbol]];

    symbol = 83;
    int easing = IntHeap.data[ScriptEngine.symbolIndices[symbol]];

    int scrW = CLevel.clipWidth;
    int scrH = CLevel.clipHeight;

    int width = targetX - startX;
    int height = targetY - startY;

    // The buffers and start time are latched on the call where transitionStartTime is 0;
    // fromBuffer takes toBitmap and toBuffer takes fromBitmap.
    if (transitionStartTime == 0) {
      fromBuffer = GameView.toBitmap;
      toBuffer = GameView.fromBitmap;
      transitionStartTime = System.currentTimeMillis();
    }

    // progress in 16.16 fixed point, 0x10000 = done
    int progress = (int) (System.currentTimeMillis() - transitionStartTime);
    // Progress is elapsed time over duration in 16.16 fixed point: 250 ms of 500 gives (250 << 16)
    // / 500 = 32768, one half, and anything past the duration is clamped to 0x10000.
    progress = (progress << 16) / transitionDurationMs;

    if (progress > 0x10000) {
      progress = 0x10000;
    }

    int easingValue = progress;

    if (easing != 0) {
      // A non-zero easing reshapes the linear progress through ScriptEngine.interpolate.
      easingValue = ScriptEngine.interpolate(easing, progress);
    }

    int offsetX = 0;
    int offsetY = 0;
    g.setClip(0, 0, scrW, scrH);
    int newX = 0;
    int newY = 0;

    // Slide offsets are (eased progress * side) >> 16, which stays in int range while the side is
    // below 32768. Types 0 to 3 move both images together, left, right, down and up; types 4 to 7
    // keep toBuffer still and bring fromBuffer in over it. Example: type 0, width 320, half
    // progress puts toBuffer at startX - 160 and fromBuffer at startX + 160.
    if (transitionType < 8) {

      switch (transitionType) {
        case 0:
          newX = startX + ((-easingValue * width) >> 16);
          newY = startY;
          offsetX = newX + width;
          offsetY = startY;
          break;

        case 1:
          newX = startX + ((easingValue * width) >> 16);
          newY = startY;
          offsetX = newX - width;
          offsetY = startY;
          break;

        case 2:
          newX = startX;
          newY = startY + ((easingValue * height) >> 16);
          offsetY = newY - height;
          offsetX = startX;
          break;

        case 3:
          newX = startX;
          newY = startY + ((-easingValue * height) >> 16);
          offsetY = newY + height;
          offsetX = startX;
          break;

        case 4:
          newX = startX;
          newY = startY;
          offsetX = ((-easingValue * width) >> 16) + startX + width;
          offsetY = startY;
          break;

        case 5:
          newX = startX;
          newY = startY;
          offsetX = ((easingValue * width) >> 16) + startX - width;
          offsetY = startY;
          break;

        case 6:
          newX = startX;
          newY = startY;
          offsetX = startX;
          offsetY = ((easingValue * height) >> 16) + startY - height;
          break;

        case 7:
          newX = startX;
          newY = startY;
          offsetX = startX;
          offsetY = ((-easingValue * height) >> 16) + startY + height;
          break;

        default:
          newX = startX;
          newY = startY;
          offsetX = startX;
          offsetY = startY;
          break;
      }


      // Each image is clipped to the part of its moved rectangle inside the transition rectangle;
      // the snapshots are full frames, so they are drawn shifted by the move relative to (startX,
      // startY).
      g.setColor(0, 0, 0);
      g.fillRect(startX, startY, width, height);
      drawClippedRect(g, newX, newY, width, height, startX, startY, width, height);
      g.drawBitmap(toBuffer, newX - startX, newY - startY, 0, true);
      drawClippedRect(g, offsetX, offsetY, width, height, startX, startY, width, height);
      g.drawBitmap(fromBuffer, offsetX - startX, offsetY - startY, 0, true);
    } else if (transitionType < 16) {
      offsetX = 0;
      offsetY = 0;
      newX = 0;
      newY = 0;
      int angle;

      // Angle runs from 0 to 1800 over the transition, negative for types 12 to 15, about a pivot
      // at the middle of the right edge (8, 12), left edge (9, 13), top (10, 14) or bottom (11,
      // 15); fromBuffer is drawn 1800 behind toBuffer.
      angle = (easingValue * 1800) >> 16;

      if (transitionType >= 12) {
        angle = (easingValue * -1800) >> 16;
      }

      switch (transitionType) {
        case 8:
        case 12:
          newX = startX + width;
          newY = startY + height / 2;
          offsetX = width;
          offsetY = height / 2;
          break;

        case 9:
        case 13:
          newX = startX;
          newY = startY + height / 2;
          offsetX = 0;
          offsetY = height / 2;
          break;

        case 10:
        case 14:
          newX = startX + width / 2;
          newY = startY;
          offsetX = width / 2;
          offsetY = 0;
          break;

        case 11:
        case 15:
          newX = startX + width / 2;
          newY = startY + height;
          offsetX = width / 2;
          offsetY = height;
          break;
      }

      g.drawBitmap(GameView.toBitmap, 0, 0, 0, false);
      g.setClip(startX, startY, width, height);
      g.setColor(0, 0, 0);
      g.fillRect(startX, startY, width, height);
      g.drawBitmapTransformed(toBuffer, newX, newY, startX, startY, width, height, angle, 100, 100, offsetX, offsetY, 0);
      g.drawBitmapTransformed(fromBuffer, newX, newY, startX, startY, width, height, angle - 1800, 100, 100, offsetX, offsetY, 0);
    } else {
      // Types 16 and 17 split toBuffer at the middle over toBitmap, the halves moving apart
      // horizontally or vertically. Example: type 16, width 320, half progress gives newX = 80, so
      // the left half is clipped to 80 px and shifted left 80 and the right half starts at startX
      // + 240.
      switch (transitionType) {
        case 16:
          newX = (easingValue * (width / 2)) >> 16;
          offsetX = -newX;
          g.drawBitmap(GameView.toBitmap, 0, 0, 0, false);
          g.setClip(startX, startY, width / 2 + offsetX, height);
          g.drawBitmap(toBuffer, offsetX, 0, 0, false);
          g.setClip(width / 2 + startX + newX, startY, width / 2 - newX, height);
          g.drawBitmap(toBuffer, newX, 0, 0, false);
          break;

        case 17:
          newY = (easingValue * (height / 2)) >> 16;
          offsetY = -newY;
          g.drawBitmap(GameView.toBitmap, 0, 0, 0, false);
          g.setClip(startX, startY, width, height / 2 + offsetY);
          g.drawBitmap(toBuffer, 0, offsetY, 0, false);
          g.setClip(startX, height / 2 + startY + newY, width, height / 2 - newY);
          g.drawBitmap(toBuffer, 0, newY, 0, false);
          break;

        // Types 18 and 19 bring the two halves of fromBuffer in from beyond the edges over
        // fromBitmap, leftOffset or topOffset running from minus half the side to 0, so they meet
        // in the middle at full progress.
        case 18: {
          int shift = (easingValue * (width / 2)) >> 16;
          int leftOffset = -width / 2 + shift;
          int rightOffset = width / 2 - shift;
          g.drawBitmap(GameView.fromBitmap, 0, 0, 0, false);
          int clipW = width / 2 + leftOffset;
          int clipX;

          if (leftOffset > 0) {
            clipX = leftOffset + startX;
            clipW = width / 2 + startX - clipX;
          } else {
            clipX = startX;
          }

          g.setClip(clipX, startY, clipW, height);
          g.drawBitmap(fromBuffer, leftOffset, 0, 0, false);
          int rightX = width / 2 + startX + rightOffset;
          int rightW = width / 2 - rightOffset;

          if (leftOffset > 0) {
            rightX = startX + width / 2;
            rightW = width / 2 + rightOffset;
          }

          g.setClip(rightX, startY, rightW, height);
          g.drawBitmap(fromBuffer, rightOffset, 0, 0, false);
          break;
        }

        case 19: {
          int shift = (easingValue * (height / 2)) >> 16;
          int topOffset = -height / 2 + shift;
          int bottomOffset = height / 2 - shift;
          g.drawBitmap(GameView.fromBitmap, 0, 0, 0, false);
          int clipH = height / 2 + topOffset;
          int clipY;

          if (topOffset > 0) {
            clipY = topOffset + startY;
            clipH = height / 2 + startY - clipY;
          } else {
            clipY = startY;
          }

          g.setClip(startX, clipY, width, clipH);
          g.drawBitmap(fromBuffer, 0, topOffset, 0, false);
          int bottomY = height / 2 + startY + bottomOffset;
          int bottomH = height / 2 - bottomOffset;

          if (topOffset > 0) {
            bottomY = startY + height / 2;
            bottomH = height / 2 + bottomOffset;
          }

          g.setClip(startX, bottomY, width, bottomH);
          g.drawBitmap(fromBuffer, 0, bottomOffset, 0, false);
          break;
        }

        // Type 20 grows fromBuffer from zoom 0 to 100 about the centre, type 21 shrinks toBuffer
        // from 100 to 0, and type 22 spins through 3600 over black, showing toBuffer before half
        // progress and fromBuffer from then on.
        case 20: {
          int zoom = (easingValue * 100) >> 16;
          g.drawBitmap(GameView.fromBitmap, 0, 0, 0, false);
          g.drawBitmapTransformed(fromBuffer, startX + width / 2, startY + height / 2, startX, startY, width, height, 0, zoom, zoom, width / 2, height / 2, 0);
          break;
        }

        case 21: {
          int zoom = 100 - ((easingValue * 100) >> 16);
          g.drawBitmap(GameView.toBitmap, 0, 0, 0, false);
          g.drawBitmapTransformed(toBuffer, startX + width / 2, startY + height / 2, startX, startY, width, height, 0, zoom, zoom, width / 2, height / 2, 0);
          break;
        }

        case 22: {
          g.drawBitmap(GameView.toBitmap, 0, 0, 0, false);
          int alpha;

          g.setColor(0, 0, 0);
          g.fillRect(startX, startY, width, height);
          int rotation = (easingValue * 3600) >> 16;

          alpha = (easingValue * 100) >> 16;

          if (alpha < 50) {
            g.drawBitmapRotated(toBuffer, startX + width / 2, startY + height / 2, startX, startY, width, height, rotation);
          } else {
            g.drawBitmapRotated(fromBuffer, startX + width / 2, startY + height / 2, startX, startY, width, height, rotation);
          }

          break;
        }
      }
    }

    // On completion both snapshots are freed, the transition flags cleared, script symbol 77 set
    // to 0 and maxFps taken from symbol 78.
    if (progress >= 0x10000) {
      if ((fromBitmap != null)) {
        fromBitmap.recycle();
        fromBitmap = null;
      }
      fromBitmap = null;

      if ((toBitmap != null)) {
        toBitmap.recycle();
        toBitmap = null;
      }
      toBitmap = null;

      toBuffer = null;
      fromBuffer = null;
      transitionStarted = false;
      transitionReady = false;
      transitionActive = false;
      IntHeap.data[ScriptEngine.symbolIndices[77]] = 0;
      GameView.maxFps = IntHeap.data[ScriptEngine.symbolIndices[78]];
    }

    GameView.drawBusy = false;
    GameView.frameBusy = false;
  }

  /*
 * render the game scene on the phone
 */

  public void renderFrame(Renderer g)
  {
    // Picks one screen in priority order: the transition, the loading message, nothing when the
    // app is not running, the rotate prompt, the project name while loadingCounter is positive
    // with no splash, and otherwise the game frame.
    if (transitionStarted && transitionReady && transitionActive) {
      drawTransition(g);
    } else if (CLevel.loadingInProgress) {
      drawCenteredMessage(g, CLevel.statusText);
    } else if (!CrimeFiles3.appRunning) {
      // nothing to do
    } else if (!isOrientationAllowed()) {
      drawCenteredMessage(g, "Please switch your|screen to continue.");
    } else if (loadingCounter > 0 && backgroundBitmap == null) {
      drawDebugText(g);
      GameView.drawBusy = false;
      GameView.frameBusy = false;
    } else {
      g.setClip(0, 0, getScreenWidth(), getScreenHeight());
      try {
        Bitmap tempBitmap = null;

        // A capture renders the frame into a temporary RGB_565 bitmap of the clip size, copies it
        // to the target, and stores the crop at captureX, captureY of captureWidth by
        // captureHeight in CLevel.bitmaps at pendingBitmapSlot, recycling the bitmap held there
        // before.
        if (ScriptObject.captureRequested) {
          tempBitmap = Bitmap.createBitmap(CLevel.clipWidth, CLevel.clipHeight, Bitmap.Config.RGB_565);
          Renderer tempRenderer = new BitmapCanvas(tempBitmap);
          drawFrameWithOverlay(tempRenderer);
        } else {
          drawFrameWithOverlay(g);
        }

        if (ScriptObject.captureRequested) {
          g.drawBitmap(tempBitmap, 0, 0, 0, false);
          ScriptObject.captureRequested = false;

          if (CLevel.bitmaps != null) {
            Bitmap existingCaptureBitmap = CLevel.bitmaps[ScriptObject.pendingBitmapSlot];

            if (existingCaptureBitmap != null) {
              if ((existingCaptureBitmap != null)) {
                existingCaptureBitmap.recycle();
                existingCaptureBitmap = null;
              }
              existingCaptureBitmap = null;
            }

            CLevel.bitmaps[ScriptObject.pendingBitmapSlot] = Bitmap.createBitmap(tempBitmap, ScriptObject.captureX, ScriptObject.captureY, ScriptObject.captureWidth, ScriptObject.captureHeight);
          }
        }

        drawDebugText(g);
        GameView.drawWrappedTextAt(g, "dummy", 0, -10, 1, false);
      } catch (Exception rendererEx) {
      }

      // The draw guards are released even if rendering threw, since the exception is caught above.
      GameView.drawBusy = false;
      GameView.frameBusy = false;
    }
  }

  public void drawProgressText(Renderer g)
  {
    if (!CLevel.progressTextShown) {
      return;
    }

    // The text's bottom sits 5 px above the bar top and it is centred on the clip; anchor 5
    // combines bit 1 (bottom) and bit 4 (centre), and bit 1 takes the vertical choice.
    int COOR_X = CLevel.clipWidth / 2;
    int COOR_Y = CLevel.clipHeight - 2 * CLevel.loadingBarMarginY - 5;

    g.setClip(0, 0, CLevel.clipWidth, CLevel.clipHeight);
    g.setColor(CLevel.progressTextRed, CLevel.progressTextGreen, CLevel.progressTextBlue);
    String textToDraw = CLevel.progressText;
    int placeholderPos = CLevel.progressText.indexOf("");

    if (placeholderPos != -1) {
      String prefix = CLevel.progressText.substring(0, placeholderPos);
      int pos = placeholderPos + 3;
      String suffix = ((pos < CLevel.progressText.length()) ? CLevel.progressText.substring(pos) : "");
      // The inserted phase is capped at 100 like the bar fill.
      int v = CLevel.currentPhase;
      textToDraw = prefix + (v > 100 ? 100 : v) + suffix;
    }

    GameView.drawWrappedTextAt(g, textToDraw, COOR_X, COOR_Y, 5, false);
  }

  public void stopGame()
  {
    // Only hides the game (flags, sound and script suspend); the loop itself ends through
    // appRunning.
    onHidden();
  }

  @Override
  public void run()
  {
    // A restarted thread skips initGame and just sets appRunning again.
    try {
      if (!initialized) {
        initGame();
      } else {
        CrimeFiles3.appRunning = true;
      }

      while (CrimeFiles3.appRunning) {
        if (!runFrame()) {
          return;
        }

        // A pause request is honoured only outside level loading; playing music is flagged paused
        // so onShown resumes it, and returning here skips the process exit below.
        if (threadRequested && !CLevel.levelLoading) {
          threadStopped = true;
          System.err.println("exitGameThread");

          if (CrimeFiles3.soundManager != null && CrimeFiles3.soundManager.isBackgroundPlaying()) {
            SoundManager.paused = true;
            SoundManager.pauseBackground();
          }

          return;
        }
      }
    } catch (Throwable t) {
      CLevel.releaseResources(false);
      t.printStackTrace();

      if (crashReport.length() == 0) {
        crashReport = "" + t.toString() + " \n" + t.getMessage();
        crashReport += "\n" + statusText;
      }
    }

    // A crash report is passed to CLevel.waitWithStatus with 120000 ms before the game is stopped
    // and the process exits.
    if (crashReport.length() != 0) {
      CLevel.waitWithStatus(120000, crashReport);
    }

    CrimeFiles3.scriptView.stopGame();
    CrimeFiles3.exitApplication();
    System.exit(0);
  }

  /*
   * (non-Javadoc)
   *
   * @see android.view.SurfaceHolder.Callback#surfaceChanged
   * (android.view.SurfaceHolder, int, int, int)
   */
  @Override
  public void surfaceChanged(SurfaceHolder holder, int format,
                             int width, int height)
  {
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * android.view.SurfaceHolder.Callback#surfaceCreated(android.view.SurfaceHolder
   * )
   */
  @Override
  public void surfaceCreated(SurfaceHolder holder)
  {
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * android.view.SurfaceHolder.Callback#surfaceDestroyed(android.view.SurfaceHolder
   * )
   */
  @Override
  public void surfaceDestroyed(SurfaceHolder holder)
  {
  }

  public void updateScroll()
  {
    // Cycle mode steps through the frame sets one set per call and restarts when loadingFirstFrame
    // changes. Example: base 10, 3 sets of 4 frames give 10, 14, 18, then 10 again. Progress mode
    // picks the set from the phase: phase 50 with 3 sets gives 150 / 100 = 1, so the index is 1 *
    // 4 + 10 = 14.
    int percent = 0;
    int baseFrame = CLevel.loadingFirstFrame;
    int frameSets = CLevel.loadingFrameSets;
    int framesPerSet = CLevel.loadingFramesPerSet;

    if (CLevel.loadingFramesCycle) {
      if (baseFrame != lastScrollBase) {
        scrollAccumulator = 0;
      }

      lastScrollBase = baseFrame;
      scrollIndex = scrollAccumulator + baseFrame;
      scrollAccumulator += framesPerSet;

      if (scrollAccumulator >= frameSets * framesPerSet) {
        scrollAccumulator = 0;
      }

      // Guards a negative accumulator by jumping to the last set.
      if (scrollAccumulator < 0) {
        scrollAccumulator = (frameSets - 1) * framesPerSet;
      }
    } else {
      int v = CLevel.currentPhase;

      if (v >= 0) {
        percent = v;
      }

      scrollIndex = (percent > 100 ? 100 : percent) * frameSets / 100 * framesPerSet + baseFrame;
    }
  }

  /**
   * Метод обработки нажатия на экран (в случае сенсорного интерфейса)
   */

  public void press(int x, int y)
  {
    // Slot -1 marks single touch and is turned into slot 0 by the slot method.
    dragSlotStart(x, y, -1);
  }

  /**
   * Метод обработки перемещения пальца по экрану.
   */

  public void drag(int x, int y)
  {
    dragSlot(x, y, -1);
  }

  /**
   * Метод обработки отжатия (отпускания) экрана.
   */

  public void release(int x, int y)
  {
    pressSlot(x, y, -1);
  }

  public void clearPendingImage()
  {
    // Leaves web view mode and releases the draw guards so the next frame is drawn; it does
    // nothing outside that mode.
    if (!CrimeFiles3.webViewMode) {
      return;
    }

    CrimeFiles3.webViewMode = false;
    GameView.drawBusy = false;
    GameView.frameBusy = false;
  }

  public void pressSlot(int x, int y, int slot)
  {
    // Touch release: in fullscreen the position is turned into game coordinates first, and slots 5
    // and above are ignored.
    if (CrimeFiles3.fullscreenMode) {
      x = (int) (x / CrimeFiles3.scaleX);
      y = (int) (y / CrimeFiles3.scaleY);
    }

    if (!isOrientationAllowed() || slot >= 5) {
      return;
    }

    if (slot == -1) {
      slot = 0;
    }

    // The position is stored even if unchanged, and touch key 32 is marked released.
    updateTouchSlot(x, y, slot);
    keyReleaseFlags[32] = 1;
    keyReleaseFlags[30] = 1;
    keyHeldFlags[32] = 0;

    // Lifting the first finger releases any swipe direction key it was holding.
    if (slot == 0) {
      setDirectionKey(activeDirection, false);
      activeDirection = -1;
    }

    if (CLevel.cameraRelative) {
      ScriptEngine.queueSignal(slot, CLevel.touchX[slot], CLevel.touchY[slot]);
    }
  }

  protected void dragSlotStart(int x, int y, int slot)
  {
    // Touch press, with the same conversion and slot rules as pressSlot.
    if (CrimeFiles3.fullscreenMode) {
      x = (int) (x / CrimeFiles3.scaleX);
      y = (int) (y / CrimeFiles3.scaleY);
    }

    if (!isOrientationAllowed() || slot >= 5) {
      return;
    }

    if (slot == -1) {
      slot = 0;
    }

    clearPendingImage();

    // A press at the stored position is ignored. Slot 0 records the start point that dragSlot
    // measures swipes from and setDirectionKey tests against the script control rectangle.
    if (updateTouchSlot(x, y, slot)) {
      keyPressFlags[32] = 1;
      keyPressFlags[30] = 1;
      keyHeldFlags[32] = 1;

      if (slot == 0) {
        touchStartX = CLevel.touchX[0];
        touchStartY = CLevel.touchY[0];
        activeDirection = -1;
      }

      if (CLevel.cameraRelative) {
        ScriptEngine.queueInvoke(slot, CLevel.touchX[slot], CLevel.touchY[slot]);
      }
    }
  }

  protected void dragSlot(int x, int y, int slot)
  {
    // Touch move, with the same conversion and slot rules.
    if (CrimeFiles3.fullscreenMode) {
      x = (int) (x / CrimeFiles3.scaleX);
      y = (int) (y / CrimeFiles3.scaleY);
    }

    if (!isOrientationAllowed() || slot >= 5) {
      return;
    }

    if (slot == -1) {
      slot = 0;
    }

    updateTouchSlot(x, y, slot);
    // Only the held flag of key 32 is kept on during a move; pressed and released are left to the
    // press and release handlers.
    keyHeldFlags[32] = 1;

    if (CLevel.cameraRelative) {
      ScriptEngine.queueTrigger(slot, CLevel.touchX[slot], CLevel.touchY[slot]);
    }

    // swipe gestures are turned into direction keys
    if (swipeMode != 0 && slot == 0) {
      // Deltas of 10 px or less count as zero, so small jitter holds no direction.
      int deltaX = CLevel.touchX[0] - touchStartX;
      int deltaY = CLevel.touchY[0] - touchStartY;
      int absDX = (deltaX < 0) ? -deltaX : deltaX;
      int absDY = (deltaY < 0) ? -deltaY : deltaY;

      if (absDX <= 10) {
        deltaX = 0;
      }

      if (absDY <= 10) {
        deltaY = 0;
      }

      // Mode 1 keeps only the larger axis, and a tie keeps the vertical one.
      if (swipeMode == 1) {
        if (absDX > absDY) {
          deltaY = 0;
        } else {
          deltaX = 0;
        }
      }

      int direction = -1;

      // Example: dx = -30, dy = 5 zeroes dy and gives 19; dx = -30, dy = -20 gives diagonal 23 in
      // mode 2 but 19 in mode 1.
      if (absDX > 10 || absDY > 10) {
        if (deltaY == 0) {
          direction = (deltaX < 0) ? 19 : 20;
        } else if (deltaX == 0) {
          direction = (deltaY < 0) ? 21 : 22;
        } else if (deltaX < 0) {
          direction = (deltaY < 0) ? 23 : 25;
        } else {
          direction = (deltaY < 0) ? 24 : 26;
        }
      }

      // Only a change of direction releases the old key and presses the new one, and returning
      // inside the dead zone releases it through direction -1.
      if (direction != activeDirection) {
        setDirectionKey(activeDirection, false);
        setDirectionKey(direction, true);
        activeDirection = direction;
      }
    }
  }
}
