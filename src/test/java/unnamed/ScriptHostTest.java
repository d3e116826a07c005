package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;
import com.ValvaLia.CrimeFiles3.CLevel;
import com.ValvaLia.CrimeFiles3.CrimeFiles3;
import com.ValvaLia.CrimeFiles3.GameRun;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

/** The VM in the running activity: host events to script handlers, natives to the engine. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScriptHostTest {
  static GameRun start(ScriptImage im) throws Exception {
    GameView.appContext = RuntimeEnvironment.getApplication();
    ScriptVmTest.store("/allscripts1.bin", im.bytes());
    GameRun run = new GameRun();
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
      im.load(-4 - n + k).gstore(g + k - 1);
    }
    im.ret(0);
    return proc;
  }

  @Test
  public void keyTouchMenuAndResizeReachTheirHandlers() throws Exception {
    ScriptImage im = new ScriptImage();
    int noop = handler(im, 0, 0);
    int root = im.addClass(0, 60, noop, handler(im, 1, 42), handler(im, 3, 43), handler(im, 3, 46),
        handler(im, 3, 49), handler(im, 1, 52), handler(im, 2, 53));
    int[] events = {5, 7, 8, 9, 33, 36};
    for (int i = 0; i < events.length; i++) {
      im.constant(events[i], i + 1);
    }
    im.main();
    im.push(1).nat(74); // resizeMode = 1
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
    boolean all = run.waitFor(() -> global(53) != 0 && global(52) != 0 && global(47) != 0, 5000);
    run.stop();
    CLevel.resizeMode = 0;
    ScriptObject.keyHandlingEnabled = false;
    assertTrue(all);
    assertEquals(KeyEvent.KEYCODE_A, global(42));
    assertTrue(ScriptObject.keyPending);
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
    im.push(0).push(0); // locals 0 root, 1 request
    im.newObject(root).store(0);
    im.push(255).push(0).push(0).nat(12);
    im.load(0).push(1).push(64).nat(1).pop();
    im.push(0).push(20).push(0).push(0).nat(39); // font 0 = FontText(20, 0, false)
    im.push(123).push(0).nat(48).gstore(55);
    im.push(6).str(refused).nat(91).gstore(60);
    im.push(7).push(6).str(refused).push(0).nat(92).gstore(61);
    im.push(7).push(6).str(json).push(1).nat(92).pop();
    im.newObject(req).store(1);
    im.load(1).push(1).fstore(16);
    im.push(1).nat(81);
    im.load(1).push(2).str(url).push(0).push(0).nat(82).gstore(56);
    im.push(30).nat(103).nat(102).gstore(57);
    im.push(3).str(file).nat(106).gstore(58);
    im.load(0).ret(1);
    GameRun run = start(im);
    boolean drawn = run.waitFor(() -> GameView.frameBitmap.getPixel(20, 20) == Color.RED, 5000);
    boolean loaded = run.waitFor(() -> global(59) == 200, 5000);
    run.stop();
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

  /** A game package (format 0) holding only allscripts1.bin. */
  static byte[] pack(byte[] script) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // format 0, id 0, version 1000000 (initGame drops a game 0 below it), no name, 1 entry
    out.write(new byte[] {0, 0, 0, 0, 0, 0, 0x40, 0x42, 0x0f, 0, 0, 1, 0}, 0, 13);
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
    map[0] = map[1] = 100;
    map[2] = map[3] = 16;
    map[4] = 1;
    ScriptVmTest.store("/default.bin", map);
    ScriptImage g0 = new ScriptImage();
    int tiles = g0.string("default");
    int url = g0.string("http://127.0.0.1:" + server.getAddress().getPort() + "/g7");
    noop = handler(g0, 0, 0);
    entry = g0.proc(0, 0, 0); // once: a tile level, install game 7, switch to it
    g0.push(1).str(tiles).push(-1).push(-1).push(-1).push(-1).nat(115).push(0).push(0).nat(105);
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
    CLevel.activeGameId = 0;
    assertTrue(drawn);
  }
}
