/*
 * Builds script images with ScriptImage, stores each as the asset "/allscripts1.bin", then creates
 * and initializes the engine, runs frames and reads the results back from the heap. Each test
 * checks values that the script code computes. Globals are read through the engine's symbol table,
 * and a refused image is detected through the init result and the crash report.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ValvaLia.CrimeFiles3.CLevel;
import com.ValvaLia.CrimeFiles3.CrimeFiles3;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The VM driven as GameView.initGame and CLevel.update drive it: create, init, runFrame. */
@RunWith(RobolectricTestRunner.class)
public class ScriptVmTest {
  @Before
  public void host() {
    GameView.appContext = RuntimeEnvironment.getApplication();
    // Cleared so the crashReport prefix asserts see only the messages written during the current
    // test.
    GameView.crashReport = "";
    CrimeFiles3.appRunning = true;
    CLevel.skipRender = false;
  }

  static void store(String name, byte[] b) {
    AssetStore.storeData(name, b, 0, b.length, true);
  }

  /**
   * The image must be stored before create and init so they read this asset; the result is false
   * for a refused image.
   */
  static boolean init(byte[] image) {
    store("/allscripts1.bin", image);
    ScriptEngine.create();
    return ScriptEngine.init();
  }

  /**
   * Symbol n maps through symbolIndices to the heap word of global n; ScriptImage's default table
   * sets symbol n to n + 1.
   */
  static int global(int n) {
    return IntHeap.data[ScriptEngine.symbolIndices[n]];
  }

  @Test
  public void mainCreatesTheRootObjectAndBadImagesAreRefused() {
    ScriptImage im = new ScriptImage();
    int cls = im.addClass(0, 60);
    im.main();
    im.newObject(cls).ret(1);
    assertTrue(init(im.bytes()));
    int root = ScriptEngine.defaultObject;
    // The root object's first heap word is its class id.
    assertEquals(cls, IntHeap.data[IntHeap.start[root]]);
    assertEquals(root, ScriptEngine.activeObject);

    byte[] bad = im.bytes();
    // The signature is written low byte first, so incrementing byte 0 turns 1313423954 into
    // 1313423955.
    bad[0]++;
    assertFalse(init(bad));
    assertTrue(GameView.crashReport, GameView.crashReport.startsWith("Signature of script is wrong: 1313423955"));
    GameView.crashReport = "";
    bad = im.bytes();
    bad[4] = 1; // version 3.1
    assertFalse(init(bad));
    assertTrue(GameView.crashReport, GameView.crashReport.startsWith("Bad engine script version."));
  }

  /** Entry: g50 = g50 * 10 + id; yield; g50 = g50 * 10 + id + 2; return. */
  @Test
  public void threadsRunOncePerFrameByPriorityAndResumeAfterYield() {
    ScriptImage im = new ScriptImage();
    int entry = im.proc(0, 0, 0);
    im.gload(50).push(10).op(ScriptImage.MUL).load(-4).fload(52).op(ScriptImage.ADD).gstore(50).yield();
    im.gload(50).push(10).op(ScriptImage.MUL).load(-4).fload(52).op(ScriptImage.ADD).push(2).op(ScriptImage.ADD).gstore(50).ret(0);
    int cls = im.addClass(0, 60, entry);
    im.constant(0, 0);
    im.main();
    for (int id = 1; id <= 2; id++) {
      // obj.52 = id; addThread(obj, priority 5 or 1, 64); g(50 + id) = obj
      im.newObject(cls).gstore(50 + id);
      im.gload(50 + id).push(id).fstore(52);
      im.gload(50 + id).push(id == 1 ? 5 : 1).push(64).nat(1).pop();
    }
    im.gload(51).ret(1);
    assertTrue(init(im.bytes()));
    for (int i = 0; i < 3; i++) {
      ScriptEngine.runFrame();
    }
    // Frame 1 runs the priority 1 thread before the priority 5 one, taking g50 from 0 to 2 to 21;
    // frame 2 resumes each after its yield, giving 214 and then 2143; frame 3 leaves it unchanged.
    assertEquals(2143, global(50));

    // Removing both (the first leaves a gap, the second empties the table), then a new thread
    assertTrue(ScriptEngine.removeThread(global(52)));
    assertTrue(ScriptEngine.removeThread(global(51)));
    assertEquals(0, ScriptEngine.threadCount);
    ScriptEngine.runFrame();
    assertEquals(0, ScriptEngine.addThread(global(51), 3, 64));
    ScriptEngine.runFrame();
    // The new thread starts from the entry again: 2143 * 10 + 1 = 21431.
    assertEquals(21431, global(50));
  }

  /**
   * Fields, arrays, copyArray, a string constant through a slot and the string map, a procedure
   * call, an interface method call, depthOf, and interpolate over an array from allscripts1.arr.
   */
  @Test
  public void objectsArraysAndStrings() {
    ScriptImage im = new ScriptImage();
    int twice = im.proc(0, 1, 1); // recv.twice(x) = 2 * x + recv.55
    // With one argument, -4 reads the argument and -5 reads the receiver, so twice(10) with field
    // 55 set to 7 gives 27, and twice(20) gives 47.
    im.load(-4).push(2).op(ScriptImage.MUL).load(-5).fload(55).op(ScriptImage.ADD).ret(1);
    int cls = im.addClass(0, 60, 2, new int[][] {{0}}, new int[] {9}, twice);
    // Packs 2 into the high half and 1 into the low half, matching interface base 2 and the
    // one-entry table whose slot 0 holds twice.
    im.constant(1, 2 << 16 | 1);
    int hello = im.string("hello");
    int key = im.string("k");
    im.main();
    im.push(0).push(0).push(0); // locals 0 object, 1 int array, 2 copy
    im.newObject(cls).store(0);
    im.load(0).push(7).fstore(55);
    im.load(0).fload(55).gstore(60);
    im.push(3).newArray(4).store(1);
    im.load(1).push(1).push(-5).astore(4);
    im.push(2).newArray(4).store(2);
    // Copies from element 1 of local 1 into element 0 of local 2, which is why the copy's element
    // 0 reads -5.
    im.load(1).push(1).load(2).push(0).push(2).nat(7);
    im.load(2).push(0).aload(4).gstore(61);
    im.push(4).newArray(1).gstore(62);
    im.gload(62).push(3).push(200).astore(1);
    // With element size 1, 200 is kept in one byte and reads back sign-extended as -56.
    im.gload(62).push(3).aload(1).gstore(63);
    im.push(3).str(hello).push(4).str(key).nat(9);
    im.push(5).push(4).nat(8).gstore(64);
    im.load(0).push(10).call(twice).gstore(65);
    im.load(0).push(20).callm(1, 1).gstore(66);
    im.load(0).push(9).nat(5).gstore(67);
    im.push(0).push(4).nat(6).gstore(68);
    im.gload(68).push(32768).nat(10).gstore(69);
    im.load(0).ret(1);
    ByteArrayOutputStreamLE arr = new ByteArrayOutputStreamLE();
    // The loaded array's element 3 is the sixth word here, 65536; interpolating at 32768, half of
    // 65536, yields 500, half of the last word.
    arr.i32(1).i32(6).i32(0).i32(0).i32(0).i32(65536).i32(0).i32(1000);
    store("/allscripts1.arr", arr.toByteArray());
    assertTrue(init(im.bytes()));

    assertEquals(7, global(60));
    assertEquals(-5, global(61));
    assertEquals(-56, global(63));
    assertEquals("hello", ScriptEngine.getStringAt(3));
    assertEquals(5, global(64));
    assertEquals("hello", ScriptEngine.getStringAt(5));
    assertEquals(27, global(65));
    assertEquals(47, global(66));
    assertEquals(0, global(67));
    assertEquals(65536, ScriptEngine.getInt(global(68), 3));
    assertEquals(500, global(69));
  }

  static class ByteArrayOutputStreamLE extends java.io.ByteArrayOutputStream {
    /**
     * Writes the value low byte first, like ScriptImage's i32.
     */
    ByteArrayOutputStreamLE i32(int v) {
      for (int k = 0; k < 32; k += 8) {
        write(v >> k);
      }
      return this;
    }
  }
}
