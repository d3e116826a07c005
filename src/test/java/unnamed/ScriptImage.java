package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: assembles an allscripts1.bin image (version 3.0, the layout ScriptEngine.loadScript
 * reads) with code for ScriptThread's instruction set. Classes, procedures and constants are
 * numbered as the engine numbers them (classes and procedures from 1). Symbols default to 91
 * entries, symbol n = n + 1, so each is a valid global address (globalSize 100) and a field offset
 * past the class word.
 */
public class ScriptImage {
  public static final int ADD = 8, SUB = 9, MUL = 10, DIV = 11, REM = 12, NEG = 13;
  public static final int AND = 14, OR = 15, XOR = 16, SHL = 17, SHR = 18, USHR = 19;
  public static final int EQ = 20, NE = 21, LT = 22, LE = 23, GT = 24, GE = 25;
  public static final int YIELD = 31, POP = 37;

  /**
   * These fields are public so a test can set globalSize, mainEntry or symbols before bytes(),
   * which reads them only then.
   */
  public int globalSize = 100;
  public int mainEntry;
  public int[] symbols = new int[91];

  private final ByteArrayOutputStream pool = new ByteArrayOutputStream();
  private final ByteArrayOutputStream classes = new ByteArrayOutputStream();
  private final ByteArrayOutputStream refs = new ByteArrayOutputStream();
  private final ByteArrayOutputStream procs = new ByteArrayOutputStream();
  private final ByteArrayOutputStream code = new ByteArrayOutputStream();
  private final List<Integer> constants = new ArrayList<>();
  /**
   * Code position of each label, -1 until bound. bytes() patches jumps with whatever a label holds
   * at that moment, so every jumped-to label must be bound before calling it.
   */
  private final List<Integer> labels = new ArrayList<>();
  // Pairs of (code position of an i32 jump target, label)
  private final List<int[]> fixups = new ArrayList<>();
  private int classCount;
  private int procCount;

  public ScriptImage() {
    for (int i = 0; i < symbols.length; i++) {
      symbols[i] = i + 1;
    }
  }

  /** Adds a string-pool entry and returns its index (for STR). */
  public int string(String text) {
    // The index is the entry's byte offset in the pool. Each entry is a length byte and one byte
    // per char, so string("hello") then string("k") give 0 and 6. Lengths over 255 and chars above
    // 0xFF keep only their low byte.
    int index = pool.size();
    pool.write(text.length());
    for (int i = 0; i < text.length(); i++) {
      pool.write(text.charAt(i));
    }
    return index;
  }

  /** Adds a class with no interface tables; procs is its method table (slot -> procedure). */
  public int addClass(int parent, int size, int... procs) {
    return addClass(parent, size, -1, null, null, procs);
  }

  /**
   * Adds a class with interface tables: methods[interfaceId - interfaceBase][methodNo - 1] is a
   * slot of procs; types are the implemented type ids (depthOf).
   */
  public int addClass(int parent, int size, int interfaceBase, int[][] methods, int[] types, int... procs) {
    u16(classes, parent);
    u16(classes, size);
    i32(classes, 0);
    // A zero interface count ends the record; otherwise the base, the method tables and the type
    // ids follow.
    if (methods == null) {
      u16(classes, 0);
    } else {
      u16(classes, methods.length);
      u16(classes, interfaceBase);
      for (int[] table : methods) {
        u16(classes, table.length);
        for (int slot : table) {
          u16(classes, slot);
        }
      }
      u16(classes, types.length);
      for (int type : types) {
        u16(classes, type);
      }
    }
    // Method tables go to their own stream because the image holds all class records before all
    // tables.
    u16(refs, procs.length);
    for (int proc : procs) {
      u16(refs, proc);
    }
    // Classes are numbered from 1, so the first class added is 1.
    return ++classCount;
  }

  /** Sets constants[index], growing the table with zeros. */
  public void constant(int index, int value) {
    while (constants.size() <= index) {
      constants.add(0);
    }
    constants.set(index, value);
  }

  /** Starts a procedure at the current code position and returns its index. */
  public int proc(int localCount, int argCount, int returnCount) {
    // The entry is the current code length, so a procedure's instructions must be emitted right
    // after this call, before the next proc or main.
    i32(procs, code.size());
    u16(procs, localCount);
    // Argument and return counts are single bytes.
    procs.write(argCount);
    procs.write(returnCount);
    return ++procCount;
  }

  /** Main starts at the current code position. */
  public void main() {
    mainEntry = code.size();
  }

  public int label() {
    labels.add(-1);
    return labels.size() - 1;
  }

  /**
   * May come before or after the jumps to it; forward jumps are patched in bytes().
   */
  public ScriptImage bind(int label) {
    labels.set(label, code.size());
    return this;
  }

  public ScriptImage op(int op) { code.write(op); return this; }
  public ScriptImage push(int v) { code.write(0); i32(code, v); return this; }
  public ScriptImage con(int i) { code.write(1); u16(code, i); return this; }
  public ScriptImage load(int d) { code.write(2); u16(code, d); return this; }
  public ScriptImage store(int d) { code.write(3); u16(code, d); return this; }
  public ScriptImage gload(int n) { code.write(4); u16(code, n); return this; }
  public ScriptImage gstore(int n) { code.write(5); u16(code, n); return this; }
  public ScriptImage fload(int n) { code.write(6); u16(code, n); return this; }
  public ScriptImage fstore(int n) { code.write(7); u16(code, n); return this; }
  public ScriptImage jmp(int label) { code.write(26); target(label); return this; }
  public ScriptImage jz(int label) { code.write(27); target(label); return this; }
  public ScriptImage call(int proc) { code.write(28); u16(code, proc); return this; }
  public ScriptImage callm(int constant, int argCount) { code.write(29); u16(code, constant); code.write(argCount); return this; }
  public ScriptImage ret(int n) { code.write(30); code.write(n); return this; }
  public ScriptImage yield() { return op(YIELD); }
  public ScriptImage newObject(int cls) { code.write(32); u16(code, cls); return this; }
  public ScriptImage newArray(int size) { code.write(33); code.write(size); return this; }
  public ScriptImage aload(int size) { code.write(34); code.write(size); return this; }
  public ScriptImage astore(int size) { code.write(35); code.write(size); return this; }
  public ScriptImage str(int pool) { code.write(36); i32(code, pool); return this; }
  public ScriptImage pop() { return op(POP); }
  public ScriptImage nat(int n) { code.write(38); u16(code, n); return this; }

  /** The whole image, jumps resolved. */
  public byte[] bytes() {
    // Patches a copy of the code, so bytes() can be called again, as the tests do to get fresh
    // images to corrupt.
    byte[] body = code.toByteArray();
    for (int[] f : fixups) {
      int to = labels.get(f[1]);
      for (int k = 0; k < 4; k++) {
        body[f[0] + k] = (byte) (to >> (8 * k));
      }
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    i32(out, 1313423954);
    // Byte 4 is the minor and byte 5 the major version: 3.0.
    out.write(0);
    out.write(3);
    i32(out, globalSize);
    i32(out, mainEntry);
    i32(out, pool.size());
    out.write(pool.toByteArray(), 0, pool.size());
    u16(out, classCount);
    out.write(classes.toByteArray(), 0, classes.size());
    // The class count is written twice, before the class records and again before their method
    // tables.
    u16(out, classCount);
    out.write(refs.toByteArray(), 0, refs.size());
    u16(out, constants.size());
    for (int c : constants) {
      i32(out, c);
    }
    u16(out, symbols.length);
    for (int s : symbols) {
      u16(out, s);
    }
    u16(out, procCount);
    out.write(procs.toByteArray(), 0, procs.size());
    i32(out, body.length);
    out.write(body, 0, body.length);
    return out.toByteArray();
  }

  private void target(int label) {
    fixups.add(new int[] {code.size(), label});
    // Placeholder for the target, filled in by bytes().
    i32(code, 0);
  }

  /**
   * Little-endian. ByteArrayOutputStream.write keeps only the low 8 bits, so values outside
   * 0..65535 are truncated.
   */
  private static void u16(ByteArrayOutputStream out, int v) {
    out.write(v);
    out.write(v >> 8);
  }

  private static void i32(ByteArrayOutputStream out, int v) {
    u16(out, v);
    u16(out, v >> 16);
  }
}
