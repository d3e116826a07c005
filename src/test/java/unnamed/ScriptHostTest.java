package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import com.ValvaLia.CrimeFiles3.CLevel;
import com.ValvaLia.CrimeFiles3.CrimeFiles3;
import com.ValvaLia.CrimeFiles3.GameRun;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

/** The VM in the running activity: host events to script handlers, natives to the engine. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScriptHostTest {
  static GameRun start(ScriptImage im) throws Exception {
    GameView.appContext = RuntimeEnvironment.getApplication();
    ScriptVmTest.store("/allscripts1.bin", im.bytes());
    GameRun run = new GameRun();
    // More than 3 frames, so main has run and its threads are going.
    assertTrue(run.waitFor(() -> ScriptEngine.frameCount > 3, 5000));
    return run;
  }

  static int global(int n) {
    return ScriptVmTest.global(n);
  }

  /** A handler of n args that stores them in globals g .. g + n - 1. */
  static int handler(ScriptImage im, int n, int g) {
    int proc = im.proc(0, n, 0);
    for (int k = 1; k <= n; k++) {
      // The arguments sit below offset -4. For n 3, k 1..3 loads -6, -5 and -4 into g, g + 1 and g
      // + 2.
      im.load(-4 - n + k).gstore(g + k - 1);
    }
    im.ret(0);
    return proc;
  }

  @Test
  public void keyTouchMenuAndResizeReachTheirHandlers() throws Exception {
    ScriptImage im = new ScriptImage();
    int noop = handler(im, 0, 0);
    // Handler slots 1..6: key to g42; touch events 7, 8, 9 to g43, g46, g49; menu to g52; resize
    // to g53 and g54.
    int root = im.addClass(0, 60, noop, handler(im, 1, 42), handler(im, 3, 43), handler(im, 3, 46),
        handler(im, 3, 49), handler(im, 1, 52), handler(im, 2, 53));
    int[] events = {5, 7, 8, 9, 33, 36};
    for (int i = 0; i < events.length; i++) {
      // Event number to handler slot 1..6.
      im.constant(events[i], i + 1);
    }
    im.main();
    im.push(1).nat(74); // resizeMode = 1
    // D is intercepted and never reaches the key handler, so g42 keeps KEYCODE_A.
    im.push(KeyEvent.KEYCODE_D).nat(123).push(1).nat(71).pop(); // intercept D
    im.newObject(root).ret(1);
    GameRun run = start(im);
    GameView view = CrimeFiles3.scriptView;
    view.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
    view.onKeyDown(KeyEvent.KEYCODE_D, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_D));
    view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
    view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 30, 40, 0));
    view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 50, 60, 0));
    run.controller.get().onOptionsItemSelected(new RoboMenuItem(7));
    CLevel.tileWidth = CLevel.tileHeight = 16; // as a level leaves them: computeLayout divides by them
    view.onSizeChanged(300, 200, 320, 470);
    // Waits for the last values written: resize, menu and event 9.
    boolean all = run.waitFor(() -> global(53) != 0 && global(52) != 0 && global(47) != 0, 5000);
    run.stop();
    // Reset before the asserts, so a failing assert does not leave these set for other tests.
    CLevel.resizeMode = 0;
    ScriptObject.keyHandlingEnabled = false;
    assertTrue(all);
    assertEquals(KeyEvent.KEYCODE_A, global(42));
    assertTrue(ScriptObject.keyPending);
    // Event 7 gets the down (10, 20), event 8 the up (50, 60), and event 9 the move (30, 40).
    int[] touch = {0, 10, 20, 0, 50, 60, 0, 30, 40};
    for (int k = 0; k < 9; k++) {
      assertEquals("touch " + k, touch[k], global(43 + k));
    }
    assertEquals(7, global(52));
    assertEquals(300, global(53));
    assertEquals(200, global(54));
  }

  /** One script per group of natives: drawing, text, network, sound, storage
   * (the web view, which pauses the game, in ActivityJobsTest). */
  @Test
  public void nativesReachTheEngine() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", x -> {
      x.sendResponseHeaders(200, 2);
      x.getResponseBody().write("hi".getBytes());
      x.close();
    });
    server.start();
    ScriptImage im = new ScriptImage();
    int noop = handler(im, 0, 0);
    int entry = im.proc(0, 0, 0); // each frame: writeDrawCommand(false, 7, 0, 0, 40, 40)
    int loop = im.label();
    im.bind(loop).push(0).push(7).push(0).push(0).push(40).push(40).nat(14).yield().jmp(loop);
    int done = im.proc(0, 0, 0); // event 13: g59 = recv.17; slot 4 = the response as text
    im.load(-4).fload(17).gstore(59);
    im.push(4).load(-4).nat(85).push(0).push(2).nat(11).pop().ret(0);
    int root = im.addClass(0, 60, noop, entry);
    int req = im.addClass(0, 60, noop, done);
    im.constant(0, 1);
    im.constant(13, 1);
    int url = im.string("http://127.0.0.1:" + server.getAddress().getPort() + "/x");
    int file = im.string("allscripts1.bin");
    int refused = im.string("[\"unterminated, 1");
    int json = im.string("[1,\"b\"]");
    im.main();
    // Reserves locals 0 and 1.
    im.push(0).push(0); // locals 0 root, 1 request
    im.newObject(root).store(0);
    // Colour 255, 0, 0, so the rect drawn each frame reads red at (20, 20).
    im.push(255).push(0).push(0).nat(12);
    // Starts the thread of root's event 0 (slot 1).
    im.load(0).push(1).push(64).nat(1).pop();
    im.push(0).push(20).push(0).push(0).nat(39); // font 0 = FontText(20, 0, false)
    // The asserts take the low and the high 16 bits of g55 as two sizes, both above 0.
    im.push(123).push(0).nat(48).gstore(55);
    // Malformed JSON is refused with -1.
    im.push(6).str(refused).nat(91).gstore(60);
    im.push(7).push(6).str(refused).push(0).nat(92).gstore(61);
    // Parses into string slot 7; element 1 is "b".
    im.push(7).push(6).str(json).push(1).nat(92).pop();
    im.newObject(req).store(1);
    // Field 16 names connection 1 for the request object.
    im.load(1).push(1).fstore(16);
    im.push(1).nat(81);
    // 1 in g56 means the request was started.
    im.load(1).push(2).str(url).push(0).push(0).nat(82).gstore(56);
    im.push(30).nat(103).nat(102).gstore(57);
    im.push(3).str(file).nat(106).gstore(58);
    im.load(0).ret(1);
    GameRun run = start(im);
    boolean drawn = run.waitFor(() -> GameView.frameBitmap.getPixel(20, 20) == Color.RED, 5000);
    boolean loaded = run.waitFor(() -> global(59) == 200, 5000);
    run.stop();
    // Cleanup before the asserts. idleMainLooper runs tasks posted to the main thread meanwhile.
    CLevel.destroyConnections(true);
    server.stop(0);
    ShadowLooper.idleMainLooper();
    assertTrue(drawn);
    int size = global(55);
    assertTrue(Integer.toHexString(size), (size & 0xffff) > 0 && size >> 16 > 0);
    assertEquals(-1, global(60));
    assertEquals(-1, global(61));
    assertEquals("b", ScriptEngine.getStringAt(7));
    assertEquals(1, global(56));
    assertTrue(loaded);
    assertEquals("hi", ScriptEngine.getStringAt(4));
    assertEquals(30, global(57));
    assertEquals(1, global(58));
  }

  /** Gives the view a surface to draw on: the transition and the crash screen go there, not into frameBitmap. */
  static Bitmap surface() {
    Bitmap screen = Bitmap.createBitmap(CLevel.clipWidth, CLevel.clipHeight, Bitmap.Config.ARGB_8888);
    // Every lockCanvas draws into screen, so tests read what the view posts.
    CrimeFiles3.scriptView.surfaceHolder = new ShadowSurfaceView.FakeSurfaceHolder() {
      @Override
      public Canvas lockCanvas(Rect dirty) {
        return new Canvas(screen);
      }
    };
    return screen;
  }

  /** A script image that ScriptEngine.init refuses: its report is on the crash screen. */
  @Test
  @SuppressWarnings("removal")
  public void aRefusedImageShowsItsReportOnTheCrashScreen() throws Exception {
    ScriptImage im = new ScriptImage();
    im.main();
    im.push(0).ret(1);
    byte[] image = im.bytes();
    // ScriptEngine.init refuses this version.
    image[4] = 1; // version 3.1
    GameView.appContext = RuntimeEnvironment.getApplication();
    ScriptVmTest.store("/allscripts1.bin", image);
    GameRun run = new GameRun();
    Bitmap screen = surface();
    // The crash screen is black at (0, 0) and holds white text.
    boolean shown = run.waitFor(() -> CLevel.loadingInProgress && CLevel.statusText.startsWith("Bad engine script version.")
        && screen.getPixel(0, 0) == Color.BLACK && textIn(screen), 5000);
    // The crash screen stays two minutes, then the program exits: its thread ends here instead
    Field field = GameView.class.getDeclaredField("gameThread");
    // gameThread is private. Thread.stop is marked for removal, hence the suppression on the
    // method.
    field.setAccessible(true);
    Thread game = (Thread) field.get(CrimeFiles3.scriptView);
    game.stop();
    game.join(5000);
    // Restores the statics the crash screen set, for later tests.
    CLevel.loadingInProgress = false;
    GameView.crashReport = "";
    CrimeFiles3.appRunning = true;
    assertTrue(shown);
  }

  static boolean textIn(Bitmap screen) {
    for (int y = 0; y < screen.getHeight(); y++) {
      for (int x = 0; x < screen.getWidth(); x++) {
        if (screen.getPixel(x, y) == Color.WHITE) {
          return true;
        }
      }
    }
    return false;
  }

  static boolean redAndGreenIn(Bitmap frame, int y) {
    boolean red = false;
    boolean green = false;
    for (int x = 0; x < frame.getWidth(); x++) {
      red |= frame.getPixel(x, y) == Color.RED;
      green |= frame.getPixel(x, y) == Color.GREEN;
    }
    return red && green;
  }

  /**
   * Each frame the script fills the screen red (g61 = 1) or green (g61 = 0); when g60 is set it
   * starts a slide of g60 ms (native 124) and changes colour, so the slide runs between the two.
   */
  @Test
  public void aTransitionSlidesFromOneSceneToTheNext() throws Exception {
    ScriptImage im = new ScriptImage();
    int noop = handler(im, 0, 0);
    int entry = im.proc(0, 0, 0);
    int loop = im.label();
    int drawn = im.label();
    // Red is 255 * g61 and green is 255 * (1 - g61): with g61 1 that is 255, 0, 0, and with g61 0
    // it is 0, 255, 0.
    im.bind(loop).gload(61).push(255).op(ScriptImage.MUL).push(1).gload(61).op(ScriptImage.SUB)
        .push(255).op(ScriptImage.MUL).push(0).nat(12);
    // 600 x 600 covers the whole clip.
    im.push(0).push(7).push(0).push(0).push(600).push(600).nat(14);
    // When g60 is non-zero, a slide of g60 ms starts and g60 is cleared, so it starts once.
    im.gload(60).jz(drawn).push(0).gload(60).nat(124).push(0).gstore(60);
    // g61 = 1 - g61 switches the colour for the scene after the slide.
    im.push(1).gload(61).op(ScriptImage.SUB).gstore(61);
    im.bind(drawn).yield().jmp(loop);
    int root = im.addClass(0, 60, noop, entry);
    im.constant(0, 1);
    im.main();
    im.push(0).push(1).gstore(61);
    im.newObject(root).store(0);
    im.load(0).push(1).push(64).nat(1).pop();
    im.load(0).ret(1);
    GameRun run = start(im);
    Bitmap screen = surface();
    int[] area = {GameView.maxFps, 0, 0, CLevel.clipWidth, CLevel.clipHeight}; // globals 78 .. 82
    for (int k = 0; k < area.length; k++) {
      IntHeap.data[ScriptEngine.symbolIndices[78 + k]] = area[k];
    }
    int y = CLevel.clipHeight / 2;
    boolean[] seen = new boolean[4];
    for (int k = 0; k < 2; k++) {
      int to = k == 0 ? Color.GREEN : Color.RED;
      // Written straight to the heap; the script's loop reads it on its next frame.
      IntHeap.data[ScriptEngine.symbolIndices[60]] = 600;
      // While g77 is 1, row y shows both colours. After it, column 0 shows the target colour:
      // green on the first pass, red on the second.
      seen[2 * k] = run.waitFor(() -> global(77) == 1 && redAndGreenIn(screen, y), 5000);
      seen[2 * k + 1] = run.waitFor(() -> global(77) == 0 && screen.getPixel(0, y) == to && !redAndGreenIn(screen, y), 5000);
    }
    run.stop();
    assertTrue(java.util.Arrays.toString(seen), seen[0] && seen[1] && seen[2] && seen[3]);
  }

  /** Native 125 turns the loading bar on: each frame of a level load (native 105) shows it in _set.bin's colours, filled to the phase. */
  @Test
  public void levelLoadDrawsTheBarInSetBinColours() throws Exception {
    int a = 2, b = 10, c = 14, d = 20, e = 12; // inner margin, left, right, top 2d above the bottom, height
    ByteBuffer set = ByteBuffer.allocate(128).order(ByteOrder.LITTLE_ENDIAN); // the built-in values but the bar's
    set.putInt(0).putInt(2000).putInt(10).putInt(70).putInt(25).put((byte) 0).putInt(0).putInt(1);
    set.put(new byte[] {1, 0, 0, 0, 0}).putInt(60).putInt(60).putInt(5120).putInt(0).putInt(10);
    set.put(new byte[] {1, -1, 0, -1, 0, 0, -1, 0, -1, 0, -1, -1, 0, 1}); // frame, empty, outline, fill; frame on
    set.putInt(a).putInt(b).putInt(c).putInt(d).putInt(e).put(new byte[5]).putInt(0).putInt(0).putInt(0);
    set.putInt(0).putInt(0).putInt(30000).putInt(500);
    GameView.appContext = RuntimeEnvironment.getApplication();
    ScriptVmTest.store("/_set.bin", set.array());
    ScriptImage im = new ScriptImage();
    int entry = im.proc(0, 0, 0); // each frame: once g70 is set, bar on, no tiles or level file, load level 0
    int loop = im.label();
    int idle = im.label();
    im.bind(loop).gload(70).jz(idle).push(1).push(0).push(0).nat(125);
    im.push(-1).push(-1).push(-1).push(-1).push(-1).nat(115).push(0).push(0).nat(105).push(0).gstore(70);
    im.bind(idle).yield().jmp(loop);
    int root = im.addClass(0, 60, handler(im, 0, 0), entry);
    im.constant(0, 1);
    im.main();
    im.push(0).newObject(root).store(0).load(0).push(1).push(64).nat(1).pop().load(0).ret(1);
    GameRun run = start(im);
    // Bar width between the left and right insets.
    int w = CLevel.clipWidth - b - c;
    int h = CLevel.clipHeight - d * 2;
    List<Integer> fills = Collections.synchronizedList(new ArrayList<>());
    // the surface: each frame posted during the load adds the fill of the bar's first inner row, -1 off colour
    CrimeFiles3.scriptView.surfaceHolder = new ShadowSurfaceView.FakeSurfaceHolder() {
      @Override
      public Canvas lockCanvas(Rect dirty) {
        return new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
      }

      @Override
      public void unlockCanvasAndPost(Canvas canvas) {
        synchronized (this) { // drawing holds this lock
          Bitmap f = GameView.frameBitmap;
          // Unless the outline (b - 1, h - 1) is green and the frame corner (b, h) is magenta,
          // -1000 marks the whole frame off colour.
          int fill = f.getPixel(b - 1, h - 1) == Color.GREEN && f.getPixel(b, h) == Color.MAGENTA ? 0 : -1000;
          for (int x = b + a; x < b + w - a - 1; x++) {
            int px = f.getPixel(x, h + a);
            fill += px == Color.YELLOW ? 1 : px == Color.BLUE ? 0 : -1000;
          }
          // Max with -1 folds every off-colour result into -1; only frames during the load count.
          if (CLevel.levelLoading) fills.add(Math.max(fill, -1));
        }
      }
    };
    IntHeap.data[ScriptEngine.symbolIndices[70]] = 1;
    boolean loaded = run.waitFor(() -> global(70) == 0, 5000);
    run.stop();
    AssetStore.deleteEntry("_set.bin", true);
    CLevel.loadingBarShown = CLevel.progressTextShown = CLevel.loadingBackgroundShown = false;
    assertTrue(loaded);
    // Each phase p fills p * (w - 2a) / 100 - 1 columns, not below 0: with w - 2a = 100, 20 gives
    // 19. distinct keeps first appearances in order.
    assertEquals(IntStream.of(0, 5, 20, 80, 85, 90, 95, 97).map(p -> Math.max(p * (w - 2 * a) / 100 - 1, 0)).boxed()
        .collect(Collectors.toList()), fills.stream().distinct().collect(Collectors.toList())); // after 97 applyLevelSettings ends the bar
  }

  /** A game package (format 0) holding only allscripts1.bin. */
  static byte[] pack(byte[] script) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // format 0, id 0, version 1000000 (initGame drops a game 0 below it), no name, 1 entry
    out.write(new byte[] {0, 0, 0, 0, 0, 0, 0x40, 0x42, 0x0f, 0, 0, 1, 0}, 0, 13);
    // Then the entry's offset 0 and its length, before the bytes.
    CLevel.writePascalString(out, "allscripts1.bin", 1, 1);
    CLevel.writeIntLittleEndian(out, 0);
    CLevel.writeIntLittleEndian(out, script.length);
    out.write(script, 0, script.length);
    return out.toByteArray();
  }

  /** Main starts the thread of root's event 0 (slot 1) and returns root. */
  static byte[] mainStarts(ScriptImage im, int root) {
    im.constant(0, 1);
    im.main();
    im.newObject(root).load(0).push(1).push(64).nat(1).pop().ret(1);
    return pack(im.bytes());
  }

  /** Game 0 loads a tile level, installs game 7 and switches to it: game 7's rect is drawn. */
  @Test
  public void switchAfterALevelShowsTheNewGame() throws Exception {
    ScriptImage g7 = new ScriptImage();
    int noop = handler(g7, 0, 0);
    int entry = g7.proc(0, 0, 0); // each frame: a green 40 x 40 rect at 0, 0
    int loop = g7.label();
    g7.push(0).push(255).push(0).nat(12);
    g7.bind(loop).push(0).push(7).push(0).push(0).push(40).push(40).nat(14).yield().jmp(loop);
    byte[] body = mainStarts(g7, g7.addClass(0, 60, noop, entry));
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", x -> {
      x.sendResponseHeaders(200, body.length);
      x.getResponseBody().write(body);
      x.close();
    });
    server.start();
    GameView.appContext = RuntimeEnvironment.getApplication();
    // level "default": the splash image as tile sheet, a map of 100 x 100 16-px tiles (tile 0)
    byte[] map = new byte[10006]; // w, h, tile w, h, one byte a tile; tiles; no flags
    // 6 header bytes + 100 x 100 tile bytes = 10006.
    map[0] = map[1] = 100;
    map[2] = map[3] = 16;
    map[4] = 1;
    ScriptVmTest.store("/default.bin", map);
    ScriptImage g0 = new ScriptImage();
    int tiles = g0.string("default");
    int url = g0.string("http://127.0.0.1:" + server.getAddress().getPort() + "/g7");
    noop = handler(g0, 0, 0);
    entry = g0.proc(0, 0, 0); // once: a tile level, install game 7, switch to it
    // Loads level "default" as a tile level.
    g0.push(1).str(tiles).push(-1).push(-1).push(-1).push(-1).nat(115).push(0).push(0).nat(105);
    // Downloads the package from the server as game 7, then switches to game 7.
    g0.push(2).str(url).push(7).nat(110).pop().push(7).nat(80).ret(0);
    byte[] script = mainStarts(g0, g0.addClass(0, 60, noop, entry));
    // in game 0's package: a stored /allscripts1.bin would be opened for game 7 as well
    assertTrue(CLevel.installApp(0, script, script.length, false));
    GameRun run = new GameRun();
    boolean drawn = run.waitFor(() -> { // the download's end drops the frame until the next one
      Bitmap frame = GameView.frameBitmap;
      return CLevel.activeGameId == 7 && frame != null && frame.getPixel(20, 20) == Color.GREEN;
    }, 5000);
    run.stop();
    server.stop(0);
    // Back to game 0 for later tests.
    CLevel.activeGameId = 0;
    assertTrue(drawn);
  }
}
