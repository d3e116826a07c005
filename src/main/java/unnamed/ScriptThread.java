package unnamed;

import com.ValvaLia.CrimeFiles3.CLevel;
import com.ValvaLia.CrimeFiles3.CrimeFiles3;

/**
 * A script thread: its own stack, and the interpreter of ScriptEngine.code. run() is synchronous.
 * It returns at a yield (the next run() resumes after it), at a return through a frame whose saved
 * pc is negative (-1 thread entry, -2 host call), or after a native once appRunning is false or
 * skipRender is set.
 *
 * Frame: [recv][arg1..argN][retPc][savedBP][N+1] | locals | operands, with basePointer (bp) at the
 * first local. recv sits at bp-4-N and arg k at bp-4-N+k. A return puts its results where recv
 * was. The outermost frame has no locals (main has no local count): main pushes them itself.
 * Main and event handlers must not yield.
 *
 * Instructions: one opcode byte, then the operands, little-endian. Jump targets are code offsets.
 *
 *  op     name                     operands     stack
 *  0      PUSH                     i32 v        -> v
 *  1      CONST                    u16 i        -> constants[i]
 *  2      LOAD                     s16 d        -> stack[bp+d]    locals d >= 0, recv/args d < 0
 *  3      STORE                    s16 d        v ->
 *  4      GLOAD                    u16 n        -> data[symbolIndices[n]]
 *  5      GSTORE                   u16 n        v ->
 *  6      FLOAD                    u16 n        obj -> data[start[obj] + symbolIndices[n]]
 *  7      FSTORE                   u16 n        obj v ->
 *  8-12   ADD SUB MUL DIV REM                   a b -> a op b
 *  13     NEG                                   a -> -a
 *  14-19  AND OR XOR SHL SHR USHR               a b -> a op b
 *  20-25  EQ NE LT LE GT GE                     a b -> 1 or 0
 *  26     JMP                      i32 to       ->
 *  27     JZ                       i32 to       c ->              jumps when c == 0
 *  28     CALL                     u16 proc     recv a1..aN -> results, N = argCount of proc
 *  29     CALLM                    u16 c, u8 N  recv a1..aN -> results, method ref constants[c]
 *  30     RET                      u8 n         r1..rn ->         to the caller, in recv's place
 *  31     YIELD                                 ->
 *  32     NEW                      u16 cls      -> allocateObject(cls)
 *  33     NEWARRAY                 u8 size      len -> newArray(len, size)
 *  34     ALOAD                    u8 size      arr i -> getElement(arr, i, size)
 *  35     ASTORE                   u8 size      arr i v ->
 *  36     STR                      i32 pool     slot -> slot      setString(slot, readString(pool))
 *  37     POP                                   v ->
 *  38     NATIVE                   u16 n        args -> result    table below
 *
 * Natives: the script pushes the arguments in declared order; "-" pushes nothing. A String is a
 * string slot. A String result goes to the slot dst, which is pushed (-1 for null).
 *
 *   n  call (ScriptEngine)                        result
 *   0  freeObject(handle)                         -
 *   1  addThread(obj, priority, stackSize)        thread index, -1 when the table is full
 *   2  setThreadPriority(obj, priority)           -
 *   3  removeThread(obj)                          1 removed, 0 not
 *   4  setActiveObject(obj)                       -
 *   5  depthOf(obj, type)                         depth, -1 not a subtype
 *   6  loadArray(offset, elemType)                array handle
 *   7  copyArray(src, srcPos, dst, dstPos, len)   -
 *   8  lookupString(dst, key)                     dst, -1 when key is not registered
 *   9  registerString(value, key)                 -
 */
class ScriptThread {
  int objectId;
  int priority;
  int pc;
  int sp;
  int basePointer;
  int[] stack;
  boolean pendingRun;

  ScriptThread(int objectId, int pc, int priority, int stackSize) {
    this.objectId = objectId;
    this.pc = pc;
    this.priority = priority;
    stack = new int[stackSize];
    // The outermost frame: receiver, return pc -1, saved bp 0, one slot (the receiver)
    stack[0] = objectId;
    stack[1] = -1;
    stack[2] = 0;
    stack[3] = 1;
    basePointer = 4;
    sp = 4;
  }

  void run() {
    // A finished entry method left pc at -1; re-armed, it runs nothing
    if (pc < 0) {
      pendingRun = false;
      return;
    }
    int[] s = stack;
    int a;
    int b;
    ScriptFunction fn;
    while (true) {
      int op = ScriptEngine.code[pc++];
      switch (op) {
        case 0: s[sp++] = i32(); break;
        case 1: s[sp++] = ScriptEngine.constants[u16()]; break;
        case 2: s[sp++] = s[basePointer + s16()]; break;
        case 3: s[basePointer + s16()] = s[--sp]; break;
        case 4: s[sp++] = IntHeap.data[ScriptEngine.symbolIndices[u16()]]; break;
        case 5: IntHeap.data[ScriptEngine.symbolIndices[u16()]] = s[--sp]; break;
        case 6: a = u16(); s[sp - 1] = IntHeap.data[IntHeap.start[s[sp - 1]] + ScriptEngine.symbolIndices[a]]; break;
        case 7: a = u16(); sp -= 2; IntHeap.data[IntHeap.start[s[sp]] + ScriptEngine.symbolIndices[a]] = s[sp + 1]; break;
        case 8: b = s[--sp]; s[sp - 1] = s[sp - 1] + b; break;
        case 9: b = s[--sp]; s[sp - 1] = s[sp - 1] - b; break;
        case 10: b = s[--sp]; s[sp - 1] = s[sp - 1] * b; break;
        case 11: b = s[--sp]; s[sp - 1] = s[sp - 1] / b; break;
        case 12: b = s[--sp]; s[sp - 1] = s[sp - 1] % b; break;
        case 13: s[sp - 1] = -s[sp - 1]; break;
        case 14: b = s[--sp]; s[sp - 1] = s[sp - 1] & b; break;
        case 15: b = s[--sp]; s[sp - 1] = s[sp - 1] | b; break;
        case 16: b = s[--sp]; s[sp - 1] = s[sp - 1] ^ b; break;
        case 17: b = s[--sp]; s[sp - 1] = s[sp - 1] << b; break;
        case 18: b = s[--sp]; s[sp - 1] = s[sp - 1] >> b; break;
        case 19: b = s[--sp]; s[sp - 1] = s[sp - 1] >>> b; break;
        case 20: b = s[--sp]; s[sp - 1] = s[sp - 1] == b ? 1 : 0; break;
        case 21: b = s[--sp]; s[sp - 1] = s[sp - 1] != b ? 1 : 0; break;
        case 22: b = s[--sp]; s[sp - 1] = s[sp - 1] < b ? 1 : 0; break;
        case 23: b = s[--sp]; s[sp - 1] = s[sp - 1] <= b ? 1 : 0; break;
        case 24: b = s[--sp]; s[sp - 1] = s[sp - 1] > b ? 1 : 0; break;
        case 25: b = s[--sp]; s[sp - 1] = s[sp - 1] >= b ? 1 : 0; break;
        case 26: pc = i32(); break;
        case 27:
          a = i32();
          if (s[--sp] == 0) {
            pc = a;
          }
          break;
        case 28:
          fn = ScriptEngine.procedures[u16()];
          enter(fn, fn.argCount);
          break;
        case 29:
          a = u16();
          b = u8();
          enter(resolve(s[sp - b - 1], ScriptEngine.constants[a]), b);
          break;
        case 30:
          // The results go to recv's slot, then the caller's bp, sp and pc come back
          a = u8();
          b = basePointer - 3 - s[basePointer - 1];
          pc = s[basePointer - 3];
          basePointer = s[basePointer - 2];
          System.arraycopy(s, sp - a, s, b, a);
          sp = b + a;
          if (pc < 0) {
            if (pc == -1) {
              pendingRun = false;
            }
            return;
          }
          break;
        case 31: return;
        case 32: s[sp++] = ScriptEngine.allocateObject(u16()); break;
        case 33: a = u8(); s[sp - 1] = ScriptEngine.newArray(s[sp - 1], a); break;
        case 34: a = u8(); b = s[--sp]; s[sp - 1] = ScriptEngine.getElement(s[sp - 1], b, a); break;
        case 35: a = u8(); sp -= 3; ScriptEngine.setElement(s[sp], s[sp + 1], a, s[sp + 2]); break;
        case 36: a = i32(); ScriptEngine.setString(s[sp - 1], ScriptEngine.readString(a)); break;
        case 37: sp--; break;
        case 38:
          callNative(u16());
          if (!CrimeFiles3.appRunning || CLevel.skipRender) {
            return;
          }
          break;
        default:
          CLevel.reportError("bad opcode " + op + " at " + (pc - 1));
          return;
      }
    }
  }

  /**
   * Pushes the frame words above recv and the n args, then jumps to the procedure.
   */
  private void enter(ScriptFunction proc, int n) {
    stack[sp++] = pc;
    stack[sp++] = basePointer;
    stack[sp++] = n + 1;
    basePointer = sp;
    sp += proc.localCount;
    pc = proc.codeOffset;
  }

  /**
   * Same resolution as ScriptEngine.invokeMethod: high half 0 is a slot in the class's method
   * table, otherwise interface id << 16 | method number.
   */
  private static ScriptFunction resolve(int obj, int packed) {
    if (packed >> 16 == 0) {
      return ScriptEngine.procedures[ScriptEngine.functionRefs[IntHeap.data[IntHeap.start[obj] + 0]].methodIndices[packed]];
    }
    return ScriptEngine.resolveMethod(obj, packed >> 16, packed & '\uffff');
  }

  private void callNative(int n) {
    int[] s = stack;
    int a;
    switch (n) {
      case 0: a = sp -= 1; ScriptEngine.freeObject(s[a]); break;
      case 1: a = sp -= 3; s[sp++] = ScriptEngine.addThread(s[a], s[a + 1], s[a + 2]); break;
      case 2: a = sp -= 2; ScriptEngine.setThreadPriority(s[a], s[a + 1]); break;
      case 3: a = sp -= 1; s[sp++] = ScriptEngine.removeThread(s[a]) ? 1 : 0; break;
      case 4: a = sp -= 1; ScriptEngine.setActiveObject(s[a]); break;
      case 5: a = sp -= 2; s[sp++] = ScriptEngine.depthOf(s[a], s[a + 1]); break;
      case 6: a = sp -= 2; s[sp++] = ScriptEngine.loadArray(s[a], s[a + 1]); break;
      case 7: a = sp -= 5; ScriptEngine.copyArray(s[a], s[a + 1], s[a + 2], s[a + 3], s[a + 4]); break;
      case 8: a = sp -= 2; s[sp++] = toSlot(s[a], ScriptEngine.lookupString(ScriptEngine.getStringAt(s[a + 1]))); break;
      case 9: a = sp -= 2; ScriptEngine.registerString(ScriptEngine.getStringAt(s[a]), ScriptEngine.getStringAt(s[a + 1])); break;
      default: CLevel.reportError("bad native " + n); break;
    }
  }

  // A String result goes to slot dst and gives dst; null gives -1
  private static int toSlot(int dst, String value) {
    if (value == null) {
      return -1;
    }
    ScriptEngine.setString(dst, value);
    return dst;
  }

  private int u8() {
    return ScriptEngine.code[pc++] & 255;
  }

  private int u16() {
    int value = ScriptEngine.code[pc] & 255 | (ScriptEngine.code[pc + 1] & 255) << 8;
    pc += 2;
    return value;
  }

  private int s16() {
    return (short) u16();
  }

  private int i32() {
    return u16() | u16() << 16;
  }
}
