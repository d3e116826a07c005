package unnamed;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import com.ValvaLia.CrimeFiles3.CLevel;
import com.ValvaLia.CrimeFiles3.ConnectionMonitor;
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
 * Natives: the script pushes the arguments in declared order; "-" pushes nothing. A boolean is 0 or
 * 1. A String argument is a string slot (-1 passes null). A String result goes to the slot dst,
 * which is pushed (-1 for null). req is a request object: its field 16 is the index of its loader
 * in CLevel.connections. A font is an index into CLevel.fontTable, a bitmap slot an index into
 * CLevel.bitmaps. "x = .." sets a value that only a runtime sets.
 *
 *   n   call                                                   result
 *       VM core (ScriptEngine)
 *   0   freeObject(handle)                                     -
 *   1   addThread(obj, priority, stackSize)                    thread index, -1 when the table is full
 *   2   setThreadPriority(obj, priority)                       -
 *   3   removeThread(obj)                                      1 removed, 0 not
 *   4   setActiveObject(obj)                                   -
 *   5   depthOf(obj, type)                                     depth, -1 not a subtype
 *   6   loadArray(offset, elemType)                            array handle
 *   7   copyArray(src, srcPos, dst, dstPos, len)               -
 *   8   lookupString(dst, key)                                 dst, -1 when key is not registered
 *   9   registerString(value, key)                             -
 *   10  interpolate(table, x)                                  value
 *   11  readChars(dst, byteArr, offset, count)                 dst: the bytes as chars 0..255
 *       Drawing commands (CLevel)
 *   12  colorRed, colorGreen, colorBlue = (r, g, b)            -
 *   13  textFont = (font)  the font of the text commands       -
 *   14  writeDrawCommand(world, cmd, x, y, w, h)               -
 *   15  writeTransformCommand(flag, cmd, x, y, w, h, data, extra)  -
 *   16  writeDrawWithColor(flag, cmd, x, y, w, h, data, extra) -
 *   17  writeStringCommand(world, cmd, x, y, xAlign, yAlign, textId, value)  -
 *   18  storeTransliterated(id, text)                          -
 *   19  writeSetPosition(flag, value, x, y)                    -
 *   20  setLevels(level, inverse)                              -
 *   21  writeFontStyle(font, fill, stroke, sides, width)       -
 *   22  writeClipDisabled(option)                              -
 *   23  writeSaveWindow(flag)                                  -
 *   24  writeObjectRecord(id, userCode, x, y, timer, hv, vv, dx, dy)  -
 *   25  emitTimedObject(active, type, x, y, rotation, velX, velY, time, duration)  -
 *   26  writeTargetBitmap(bitmap slot, -1 screen)              -
 *   27  writeSpriteCommand(flag, x, y, w, h, value)            -
 *   28  emitExtendedObject(active, type, minX, minY, maxX, maxY, cX, cY, rotation, velX, velY, time, duration)  -
 *   29  sendFlag(value)                                        -
 *   30  writeCommand34(arg)                                    -
 *   31  writeFourByteCommand(a, b, c, d)                       -
 *   32  beginTransition(t)                                     -
 *   33  moveTo(x, y)                                           -
 *   34  clampCamera()                                          -
 *   35  bitmaps = new Bitmap[n]                                -
 *   36  bitmaps[slot] = decodeBitmap(count bytes of byteArr from offset)  -
 *   37  bitmaps[slot] = a blank w x h bitmap (a draw target)   -
 *   38  ScriptObject capture request (slot, x, y, w, h): that region of the next frame into bitmaps[slot]  -
 *       Text and fonts
 *   39  fontTable[font] = new FontText(size, style, antiAlias) -
 *   40  fontTable[font] = new FontText(name, size, style, antiAlias)  -
 *   41  fontTable[font] = new FontText(name, asset, size, style, antiAlias)  -
 *   42  fontTable[font].flushed = true (released next frame)  -
 *   43  fontTable[font].setLimit(value)                        -
 *   44  fontTable[font].setRange(start, end)                   -
 *   45  setTextChar(id, index, char)                           -
 *   46  wrapText(flags, outIndex, varIdx, maxWidth)            line count
 *   47  removeLine(line, from, to)                             -
 *   48  measureNumber(num, font)                               height << 16 | width
 *   49  fitsWidth(len, maxWidth)                               int
 *   50  getTextHeight(index)                                   height
 *   51  hmacSha1(dst, key, message)                            dst
 *   52  addKeyValue(key, value)                                boolean
 *       Keyword lists and contacts
 *   53  searchText(query)                                      int
 *   54  countKeywordMatches(code)                              int
 *   55  storeGroupValue(group, position, value)                boolean
 *   56  fillGroupEntries(group, count, keySlot, valueSlot)     boolean
 *   57  hasPimList(gameId)                                     boolean
 *   58  loadContacts(mode, filter)                             int
 *       Device and UI
 *   59  vibrate(value, ms)                                     boolean
 *   60  openUrl(url)                                           -
 *   61  CrimeFiles3.instance.enableAccelerometer()             -
 *   62  CrimeFiles3.sensorX, sensorY or sensorZ (axis 0..2)    value
 *   63  handleMessageShowInputDialog(textId, maxLength, flags) -
 *   64  handleMessageShowStatusBar(show)                       -
 *   65  openBrowser(url), as MHandler message type 5           -
 *   66  ConnectionMonitor.getConnectionState()                 0 none, 1 wifi, 2 mobile
 *   67  TouchDispatcher.supportsMultitouch()                   boolean
 *   68  rotateScreen, orientationMode, altKeyLayout, useSensorOrientation = (..)  -
 *   69  handleBackKey, multiTouchEnabled = (..)                -
 *   70  eventBlockUntil = now + ms, eventsBlocked = (ms, blocked)  -
 *   71  ScriptObject.keyHandlingEnabled = (enabled)            keyPending, which it clears
 *   72  renderEnabled, suspendDrawing = (..)                   -
 *   73  viewOffsetX, viewOffsetY = (x, y)                      -
 *   74  resizeMode = (mode)                                    -
 *   75  borderRed, borderGreen, borderBlue = (r, g, b), clearBorders = true  -
 *   76  progressTextRed, progressTextGreen, progressTextBlue = (r, g, b)  -
 *   77  menuEnabled, modalActive = (..)                        -
 *   78  noConnection = (flag)                                  -
 *   79  scriptGlobal30, 31, 34 .. 40 = (9 values)              -
 *   80  activeGameId = (gameId), skipRender = true: switchProject after this frame  -
 *       Network
 *   81  connections[i] = new HttpLoader() (the array re-created when null)  -
 *   82  startRequest(req, url, destOffset, destLength)         1 started, 0 busy
 *   83  startPostRequest(req, url, postOffset, postLength, destOffset, destLength)  1 started, 0 busy
 *   84  postData of req's loader = count bytes of byteArr from offset  -
 *   85  responseData of req's loader                           byte array handle
 *   86  addHeader(req, name, value)                            -
 *   87  getHeader(dst, req, name)                              dst or -1
 *   88  log(req, message)                                      -
 *   89  getBytesRead(req)                                      int
 *   90  requestGameUrl(url, gameId)                            int
 *   91  new JsonArray(json).size()                             int, -1 when the text is refused
 *   92  new JsonArray(json).opt(index) as text                 dst, -1 when the text is refused
 *       Sound (SoundManager; instance calls on CrimeFiles3.soundManager)
 *   93  playBackground(name, layers, loop)                     -
 *   94  playTwoTracks(name1, name2, loop2)                     -
 *   95  loadEffect(id, name)                                   boolean
 *   96  getBgVolume()                                          volume
 *   97  setBgVolume(volume)                                    -
 *   98  stopBackground(loops)                                  -
 *   99  stopEffect(id)                                         -
 *   100 playEffect(id, loop)                                   -
 *   101 isEffectPlaying(id)                                    boolean
 *   102 getEffectVolume()                                      volume
 *   103 setEffectVolume(volume)                                -
 *   104 pauseEffect(id)                                        -
 *       Levels, storage and assets
 *   105 loadLevel(levelId, flags)                              -
 *   106 resourceExists(name)                                   boolean
 *   107 readIniLine(dst, line)                                 dst
 *   108 completionCode = (code), saveSettings(tileX)           -
 *   109 loadRegistry()                                         lastLevelId
 *   110 loadChecked(name, flags)                               int
 *   111 installAutoLevels()                                    boolean
 *   112 AssetStore.storeChunked(name, length, purge)           int
 *   113 AssetStore.getAppSize(gameId)                          int
 *   114 AssetStore.totalSize(gameId)                           int
 *   115 tileSetName, secondaryTileSetName, baseSetName, mainLevelFile, paletteName = (..)  -
 *   116 botlayName, botlayBaseName, botlayPaletteName, botlayReady, botlayUsePalette = (..)  -
 *   117 pendingLoadingSpritesName, pendingLoadingFirstFrame, pendingLoadingFrameSets, pendingLoadingFramesPerSet, pendingLoadingFramesCycle, pendingLoadingX, pendingLoadingY = (..)  -
 *   118 baseMarginLeft, Top, Right, Bottom, marginsScaled = (..), layoutDirty = true  -
 *   119 dataMode, dataSize, dataOffset, rowTableOffset, altTilesActive = (..)  -
 *       SMS (CLevel)
 *   120 sendSms(number, text)                                  -
 *   121 smsResult                                              0 none, 1 sending, 2 sent, 3 failed
 *       Screen (CrimeFiles3)
 *   122 requestWBrightness(dim)                                -
 *   123 GameView.keyStates[6] = (key)  the key that key handling intercepts  -
 *   124 startTransition(type, ms): this frame goes into fromBitmap, the next into toBitmap, then
 *       the transition runs between them for ms (global 77 is 1 until it ends)  -
 *   125 CLevel.loadingBarShown, progressTextShown, loadingBackgroundShown = (bar, text, background): the loading
 *       screen's progress bar, its text and its background  -
 */
class ScriptThread {
  int objectId;
  int priority;
  /**
   * Offset into ScriptEngine.code; -1 once the entry method has returned.
   */
  int pc;
  /**
   * Index of the first free stack slot: a push writes s[sp] and then increments.
   */
  int sp;
  int basePointer;
  int[] stack;
  /**
   * Cleared by run once the entry method has returned.
   */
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
    // This is N+1 with N = 0, so RET finds recv at bp - 3 - 1 = 0.
    stack[3] = 1;
    // bp equals sp because this frame has no locals; main pushes its own from index 4, where LOAD
    // 0 reads the first.
    basePointer = 4;
    sp = 4;
  }

  void run() {
    // A finished entry method left pc at -1; re-armed, it runs nothing
    if (pc < 0) {
      pendingRun = false;
      return;
    }
    // The stack does not grow here: a push past stackSize throws ArrayIndexOutOfBoundsException.
    int[] s = stack;
    int a;
    int b;
    ScriptFunction fn;
    while (true) {
      // Code bytes are signed, so an opcode byte of 128 or more reads negative and reaches the
      // default error.
      int op = ScriptEngine.code[pc++];
      switch (op) {
        case 0: s[sp++] = i32(); break;
        case 1: s[sp++] = ScriptEngine.constants[u16()]; break;
        // Below bp are N+1 at -1, the saved bp at -2 and the return pc at -3; with one argument, d
        // = -4 is the argument and d = -5 is recv.
        case 2: s[sp++] = s[basePointer + s16()]; break;
        case 3: s[basePointer + s16()] = s[--sp]; break;
        case 4: s[sp++] = IntHeap.data[ScriptEngine.symbolIndices[u16()]]; break;
        case 5: IntHeap.data[ScriptEngine.symbolIndices[u16()]] = s[--sp]; break;
        // The handle on top is replaced by the field value; symbolIndices[n] = 2 reads the third
        // word of the object.
        case 6: a = u16(); s[sp - 1] = IntHeap.data[IntHeap.start[s[sp - 1]] + ScriptEngine.symbolIndices[a]]; break;
        // Both pops at once: s[sp] is the handle and s[sp + 1] the value, in push order.
        case 7: a = u16(); sp -= 2; IntHeap.data[IntHeap.start[s[sp]] + ScriptEngine.symbolIndices[a]] = s[sp + 1]; break;
        // b is the top of the stack, the right operand: SUB with 7 then 2 pushed leaves 5.
        case 8: b = s[--sp]; s[sp - 1] = s[sp - 1] + b; break;
        case 9: b = s[--sp]; s[sp - 1] = s[sp - 1] - b; break;
        case 10: b = s[--sp]; s[sp - 1] = s[sp - 1] * b; break;
        // DIV and REM by 0 throw ArithmeticException, which run does not catch; Java rounds toward
        // zero, so -7 / 2 is -3 and -7 % 2 is -1.
        case 11: b = s[--sp]; s[sp - 1] = s[sp - 1] / b; break;
        case 12: b = s[--sp]; s[sp - 1] = s[sp - 1] % b; break;
        case 13: s[sp - 1] = -s[sp - 1]; break;
        case 14: b = s[--sp]; s[sp - 1] = s[sp - 1] & b; break;
        case 15: b = s[--sp]; s[sp - 1] = s[sp - 1] | b; break;
        case 16: b = s[--sp]; s[sp - 1] = s[sp - 1] ^ b; break;
        // Java keeps only the low 5 bits of the shift count, so a shift by 33 is a shift by 1.
        case 17: b = s[--sp]; s[sp - 1] = s[sp - 1] << b; break;
        case 18: b = s[--sp]; s[sp - 1] = s[sp - 1] >> b; break;
        // USHR fills with zeros: -1 >>> 28 is 15, where SHR would give -1.
        case 19: b = s[--sp]; s[sp - 1] = s[sp - 1] >>> b; break;
        // Comparisons leave 1 or 0, which JZ can test directly.
        case 20: b = s[--sp]; s[sp - 1] = s[sp - 1] == b ? 1 : 0; break;
        case 21: b = s[--sp]; s[sp - 1] = s[sp - 1] != b ? 1 : 0; break;
        case 22: b = s[--sp]; s[sp - 1] = s[sp - 1] < b ? 1 : 0; break;
        case 23: b = s[--sp]; s[sp - 1] = s[sp - 1] <= b ? 1 : 0; break;
        case 24: b = s[--sp]; s[sp - 1] = s[sp - 1] > b ? 1 : 0; break;
        case 25: b = s[--sp]; s[sp - 1] = s[sp - 1] >= b ? 1 : 0; break;
        case 26: pc = i32(); break;
        case 27:
          // The target is read first, so pc is already past the operand when the jump is not
          // taken.
          a = i32();
          if (s[--sp] == 0) {
            pc = a;
          }
          break;
        case 28:
          fn = ScriptEngine.procedures[u16()];
          // argCount tells enter how many arguments the caller pushed above recv.
          enter(fn, fn.argCount);
          break;
        case 29:
          a = u16();
          b = u8();
          // recv sits below the N arguments at sp - N - 1, and its runtime class picks the
          // procedure, so N comes from the instruction.
          enter(resolve(s[sp - b - 1], ScriptEngine.constants[a]), b);
          break;
        case 30:
          // The results go to recv's slot, then the caller's bp, sp and pc come back
          a = u8();
          // s[bp - 1] is N+1, so this is bp - 4 - N, recv's slot: with N = 2 and bp = 20, the
          // results go to 14.
          b = basePointer - 3 - s[basePointer - 1];
          // The return pc and bp are read before the copy, which overwrites these frame words when
          // there are more than N+1 results.
          pc = s[basePointer - 3];
          basePointer = s[basePointer - 2];
          // arraycopy handles the overlap; the callee's locals and leftover operands are dropped
          // by the new sp.
          System.arraycopy(s, sp - a, s, b, a);
          sp = b + a;
          // pc keeps the negative value, so after -1 the check at the top of run also refuses
          // later runs.
          if (pc < 0) {
            if (pc == -1) {
              pendingRun = false;
            }
            return;
          }
          break;
        // pc is already past the opcode, and the stack and bp are kept, so the next run resumes
        // right after the yield.
        case 31: return;
        case 32: s[sp++] = ScriptEngine.allocateObject(u16()); break;
        // The length on top is replaced by the new array's handle.
        case 33: a = u8(); s[sp - 1] = ScriptEngine.newArray(s[sp - 1], a); break;
        // i is popped and arr is replaced by the element.
        case 34: a = u8(); b = s[--sp]; s[sp - 1] = ScriptEngine.getElement(s[sp - 1], b, a); break;
        // Pops three: s[sp] is the array, s[sp + 1] the index, s[sp + 2] the value.
        case 35: a = u8(); sp -= 3; ScriptEngine.setElement(s[sp], s[sp + 1], a, s[sp + 2]); break;
        // The slot stays on the stack as the result.
        case 36: a = i32(); ScriptEngine.setString(s[sp - 1], ScriptEngine.readString(a)); break;
        case 37: sp--; break;
        case 38:
          callNative(u16());
          // A native can stop the app or switch project, as native 80 does; pc is past the NATIVE,
          // so a later run resumes after it.
          if (!CrimeFiles3.appRunning || CLevel.skipRender) {
            return;
          }
          break;
        default:
          // pc is past the bad byte, so pc - 1 is its offset.
          CLevel.reportError("bad opcode " + op + " at " + (pc - 1));
          return;
      }
    }
  }

  /**
   * Pushes the frame words above recv and the n args, then jumps to the procedure.
   */
  private void enter(ScriptFunction proc, int n) {
    // Above the args go the return pc, the caller's bp, then N+1, which RET uses to find recv.
    stack[sp++] = pc;
    stack[sp++] = basePointer;
    // N+1 counts recv as well: two arguments store 3.
    stack[sp++] = n + 1;
    basePointer = sp;
    // Locals are reserved, not cleared; they hold whatever earlier frames left there.
    sp += proc.localCount;
    pc = proc.codeOffset;
  }

  /**
   * Same resolution as ScriptEngine.invokeMethod: high half 0 is a slot in the class's method
   * table, otherwise interface id << 16 | method number.
   */
  private static ScriptFunction resolve(int obj, int packed) {
    // Word 0 of an object is its class index into functionRefs. Packed 7 is slot 7 of that table;
    // 0x00030002 is method 2 of interface 3.
    if (packed >> 16 == 0) {
      return ScriptEngine.procedures[ScriptEngine.functionRefs[IntHeap.data[IntHeap.start[obj] + 0]].methodIndices[packed]];
    }
    return ScriptEngine.resolveMethod(obj, packed >> 16, packed & '\uffff');
  }

  private void callNative(int n) {
    int[] s = stack;
    int a;
    JsonArray json;
    // a = sp -= k pops k arguments, with s[a] the first pushed; s[sp++] pushes a result. With one
    // argument and one result, a = sp - 1 reuses the slot.
    switch (n) {
      case 0: a = sp -= 1; ScriptEngine.freeObject(s[a]); break;
      case 1: a = sp -= 3; s[sp++] = ScriptEngine.addThread(s[a], s[a + 1], s[a + 2]); break;
      case 2: a = sp -= 2; ScriptEngine.setThreadPriority(s[a], s[a + 1]); break;
      case 3: a = sp -= 1; s[sp++] = ScriptEngine.removeThread(s[a]) ? 1 : 0; break;
      case 4: a = sp -= 1; ScriptEngine.setActiveObject(s[a]); break;
      case 5: a = sp -= 2; s[sp++] = ScriptEngine.depthOf(s[a], s[a + 1]); break;
      case 6: a = sp -= 2; s[sp++] = ScriptEngine.loadArray(s[a], s[a + 1]); break;
      case 7: a = sp -= 5; ScriptEngine.copyArray(s[a], s[a + 1], s[a + 2], s[a + 3], s[a + 4]); break;
      case 8: a = sp -= 2; s[sp++] = toSlot(s[a], ScriptEngine.lookupString(str(s[a + 1]))); break;
      case 9: a = sp -= 2; ScriptEngine.registerString(str(s[a]), str(s[a + 1])); break;
      case 10: a = sp -= 2; s[sp++] = ScriptEngine.interpolate(s[a], s[a + 1]); break;
      case 11:
        a = sp -= 4;
        // count is the last argument; a negative count throws NegativeArraySizeException.
        char[] chars = new char[s[a + 3]];
        ScriptEngine.readChars(s[a + 1], s[a + 2], chars, chars.length);
        s[sp++] = toSlot(s[a], new String(chars));
        break;
      // Drawing commands
      case 12: a = sp -= 3; CLevel.colorRed = (short) s[a]; CLevel.colorGreen = (short) s[a + 1]; CLevel.colorBlue = (short) s[a + 2]; break;
      // The cast keeps the low 8 bits: font 130 becomes -126.
      case 13: a = sp -= 1; CLevel.textFont = (byte) s[a]; break;
      case 14: a = sp -= 6; CLevel.writeDrawCommand(s[a] != 0, s[a + 1], s[a + 2], s[a + 3], s[a + 4], s[a + 5]); break;
      case 15: a = sp -= 8; CLevel.writeTransformCommand(s[a] != 0, s[a + 1], s[a + 2], s[a + 3], s[a + 4], s[a + 5], s[a + 6], s[a + 7]); break;
      case 16: a = sp -= 8; CLevel.writeDrawWithColor(s[a] != 0, s[a + 1], s[a + 2], s[a + 3], s[a + 4], s[a + 5], s[a + 6], s[a + 7]); break;
      case 17: a = sp -= 8; CLevel.writeStringCommand(s[a] != 0, s[a + 1], s[a + 2], s[a + 3], s[a + 4], s[a + 5], s[a + 6], s[a + 7]); break;
      case 18: a = sp -= 2; CLevel.storeTransliterated(s[a], str(s[a + 1])); break;
      case 19: a = sp -= 4; CLevel.writeSetPosition(s[a] != 0, s[a + 1], s[a + 2], s[a + 3]); break;
      case 20: a = sp -= 2; CLevel.setLevels(s[a], s[a + 1]); break;
      case 21: a = sp -= 5; CLevel.writeFontStyle(s[a], s[a + 1], s[a + 2], s[a + 3], s[a + 4]); break;
      case 22: a = sp -= 1; CLevel.writeClipDisabled(s[a]); break;
      case 23: a = sp -= 1; CLevel.writeSaveWindow(s[a]); break;
      case 24: a = sp -= 9; CLevel.writeObjectRecord(s[a], s[a + 1], s[a + 2], s[a + 3], s[a + 4], s[a + 5], s[a + 6], s[a + 7], s[a + 8]); break;
      case 25: a = sp -= 9; CLevel.emitTimedObject(s[a], s[a + 1], s[a + 2], s[a + 3], s[a + 4], s[a + 5], s[a + 6], s[a + 7], s[a + 8]); break;
      case 26: a = sp -= 1; CLevel.writeTargetBitmap(s[a]); break;
      case 27: a = sp -= 6; CLevel.writeSpriteCommand(s[a] != 0, s[a + 1], s[a + 2], s[a + 3], s[a + 4], s[a + 5]); break;
      case 28:
        a = sp -= 13;
        CLevel.emitExtendedObject(s[a], s[a + 1], s[a + 2], s[a + 3], s[a + 4], s[a + 5], s[a + 6], s[a + 7], s[a + 8], s[a + 9], s[a + 10], s[a + 11], s[a + 12]);
        break;
      case 29: a = sp -= 1; CLevel.sendFlag(s[a] != 0); break;
      case 30: a = sp -= 1; CLevel.writeCommand34(s[a]); break;
      case 31: a = sp -= 4; CLevel.writeFourByteCommand(s[a], s[a + 1], s[a + 2], s[a + 3]); break;
      case 32: a = sp -= 1; CLevel.beginTransition(s[a]); break;
      case 33: a = sp -= 2; CLevel.moveTo(s[a], s[a + 1]); break;
      case 34: CLevel.clampCamera(); break;
      case 35: a = sp -= 1; CLevel.bitmaps = new Bitmap[s[a]]; break;
      case 36: a = sp -= 4; CLevel.bitmaps[s[a]] = CLevel.decodeBitmap(bytes(s[a + 1], s[a + 2], s[a + 3])); break;
      // createBitmap with a size and config gives a mutable bitmap, which a BitmapCanvas needs as
      // a draw target.
      case 37: a = sp -= 3; CLevel.bitmaps[s[a]] = Bitmap.createBitmap(s[a + 1], s[a + 2], Bitmap.Config.ARGB_8888); break;
      case 38:
        a = sp -= 5;
        ScriptObject.pendingBitmapSlot = s[a];
        ScriptObject.captureX = s[a + 1];
        ScriptObject.captureY = s[a + 2];
        ScriptObject.captureWidth = s[a + 3];
        ScriptObject.captureHeight = s[a + 4];
        // Set after the region fields; this flag is what marks the request.
        ScriptObject.captureRequested = true;
        break;
      // Text and fonts
      case 39: a = sp -= 4; fonts()[s[a]] = new FontText(s[a + 1], s[a + 2], s[a + 3] != 0); break;
      case 40: a = sp -= 5; fonts()[s[a]] = new FontText(str(s[a + 1]), s[a + 2], s[a + 3], s[a + 4] != 0); break;
      case 41: a = sp -= 6; fonts()[s[a]] = new FontText(str(s[a + 1]), str(s[a + 2]), s[a + 3], s[a + 4], s[a + 5] != 0); break;
      case 42: a = sp -= 1; CLevel.fontTable[s[a]].flushed = true; break;
      case 43: a = sp -= 2; CLevel.fontTable[s[a]].setLimit(s[a + 1]); break;
      case 44: a = sp -= 3; CLevel.fontTable[s[a]].setRange(s[a + 1], s[a + 2]); break;
      // The cast keeps the low 16 bits of the value.
      case 45: a = sp -= 3; CLevel.setTextChar(s[a], s[a + 1], (char) s[a + 2]); break;
      case 46: a = sp -= 4; s[sp++] = CLevel.wrapText(s[a], s[a + 1], s[a + 2], s[a + 3]); break;
      case 47: a = sp -= 3; CLevel.removeLine(s[a], s[a + 1], s[a + 2]); break;
      case 48: a = sp -= 2; s[sp++] = CLevel.measureNumber(s[a], s[a + 1]); break;
      case 49: a = sp -= 2; s[sp++] = CLevel.fitsWidth(s[a], s[a + 1]); break;
      case 50: a = sp -= 1; s[sp++] = CLevel.getTextHeight(s[a]); break;
      case 51: a = sp -= 3; s[sp++] = toSlot(s[a], CLevel.hmacSha1(str(s[a + 1]), str(s[a + 2]))); break;
      case 52: a = sp -= 2; s[sp++] = CLevel.addKeyValue(str(s[a]), str(s[a + 1])) ? 1 : 0; break;
      // Keyword lists and contacts
      case 53: a = sp -= 1; s[sp++] = CLevel.searchText(str(s[a])); break;
      case 54: a = sp -= 1; s[sp++] = CLevel.countKeywordMatches(s[a]); break;
      case 55: a = sp -= 3; s[sp++] = CLevel.storeGroupValue(s[a], s[a + 1], s[a + 2]) ? 1 : 0; break;
      case 56: a = sp -= 4; s[sp++] = CLevel.fillGroupEntries(s[a], s[a + 1], s[a + 2], s[a + 3]) ? 1 : 0; break;
      case 57: a = sp -= 1; s[sp++] = CLevel.hasPimList(s[a]) ? 1 : 0; break;
      case 58: a = sp -= 2; s[sp++] = CLevel.loadContacts(s[a], s[a + 1]); break;
      // Device and UI
      case 59: a = sp -= 2; s[sp++] = CLevel.vibrate(s[a], s[a + 1]) ? 1 : 0; break;
      case 60: a = sp -= 1; CLevel.openUrl(str(s[a])); break;
      case 61: CrimeFiles3.instance.enableAccelerometer(); break;
      // Any axis other than 0 or 1, negative ones included, reads sensorZ.
      case 62: a = sp - 1; s[a] = s[a] == 0 ? CrimeFiles3.sensorX : s[a] == 1 ? CrimeFiles3.sensorY : CrimeFiles3.sensorZ; break;
      case 63: a = sp -= 3; CrimeFiles3.handleMessageShowInputDialog(s[a], s[a + 1], s[a + 2]); break;
      case 64: a = sp -= 1; CrimeFiles3.handleMessageShowStatusBar(s[a] != 0); break;
      case 65: a = sp -= 1; openBrowser(str(s[a])); break;
      case 66: s[sp++] = ConnectionMonitor.getConnectionState(); break;
      case 67: s[sp++] = TouchDispatcher.supportsMultitouch() ? 1 : 0; break;
      case 68: a = sp -= 4; CLevel.rotateScreen = s[a] != 0; CLevel.orientationMode = s[a + 1]; CLevel.altKeyLayout = s[a + 2] != 0; CLevel.useSensorOrientation = s[a + 3] != 0; break;
      case 69: a = sp -= 2; CLevel.handleBackKey = s[a] != 0; CLevel.multiTouchEnabled = s[a + 1] != 0; break;
      // The block ends ms milliseconds from now by the wall clock.
      case 70: a = sp -= 2; CLevel.eventBlockUntil = System.currentTimeMillis() + s[a]; CLevel.eventsBlocked = s[a + 1] != 0; break;
      // Reading and clearing keyPending in one call reports each intercepted key to one call only.
      case 71: a = sp - 1; ScriptObject.keyHandlingEnabled = s[a] != 0; s[a] = ScriptObject.keyPending ? 1 : 0; ScriptObject.keyPending = false; break;
      case 72: a = sp -= 2; CLevel.renderEnabled = s[a] != 0; CLevel.suspendDrawing = s[a + 1] != 0; break;
      case 73: a = sp -= 2; CLevel.viewOffsetX = s[a]; CLevel.viewOffsetY = s[a + 1]; break;
      case 74: a = sp -= 1; CLevel.resizeMode = s[a]; break;
      case 75: a = sp -= 3; CLevel.borderRed = s[a]; CLevel.borderGreen = s[a + 1]; CLevel.borderBlue = s[a + 2]; CLevel.clearBorders = true; break;
      case 76: a = sp -= 3; CLevel.progressTextRed = s[a]; CLevel.progressTextGreen = s[a + 1]; CLevel.progressTextBlue = s[a + 2]; break;
      case 77: a = sp -= 2; CLevel.menuEnabled = s[a] != 0; CLevel.modalActive = s[a + 1] != 0; break;
      case 78: a = sp -= 1; CLevel.noConnection = s[a] != 0; break;
      case 79:
        a = sp -= 9;
        CLevel.scriptGlobal30 = s[a];
        CLevel.scriptGlobal31 = s[a + 1];
        CLevel.scriptGlobal34 = s[a + 2];
        CLevel.scriptGlobal35 = s[a + 3];
        CLevel.scriptGlobal36 = s[a + 4];
        CLevel.scriptGlobal37 = s[a + 5];
        CLevel.scriptGlobal38 = s[a + 6];
        CLevel.scriptGlobal39 = s[a + 7];
        CLevel.scriptGlobal40 = s[a + 8];
        break;
      // skipRender also makes run return right after this native.
      case 80: a = sp -= 1; CLevel.activeGameId = s[a]; CLevel.skipRender = true; break;
      // Network
      case 81:
        a = sp -= 1;
        if (CLevel.connections == null) {
          // Three loaders; an index of 3 or more throws ArrayIndexOutOfBoundsException.
          CLevel.connections = new HttpLoader[3];
        }
        // Replaces any loader already at that index.
        CLevel.connections[s[a]] = new HttpLoader();
        break;
      case 82: a = sp -= 4; s[sp++] = loader(s[a]).startRequest(s[a], str(s[a + 1]), s[a + 2], s[a + 3]); break;
      case 83: a = sp -= 6; s[sp++] = loader(s[a]).startPostRequest(s[a], str(s[a + 1]), s[a + 2], s[a + 3], s[a + 4], s[a + 5]); break;
      case 84: a = sp -= 4; loader(s[a]).postData = bytes(s[a + 1], s[a + 2], s[a + 3]); break;
      // The request handle is replaced by a new script byte array holding a copy of the response.
      case 85: a = sp - 1; s[a] = toArray(loader(s[a]).responseData); break;
      case 86: a = sp -= 3; loader(s[a]).addHeader(str(s[a + 1]), str(s[a + 2])); break;
      // dst comes first, then req, then the header name.
      case 87: a = sp -= 3; s[sp++] = toSlot(s[a], loader(s[a + 1]).getHeader(str(s[a + 2]))); break;
      case 88: a = sp -= 2; loader(s[a]).log(str(s[a + 1])); break;
      case 89: a = sp - 1; s[a] = loader(s[a]).getBytesRead(); break;
      case 90: a = sp -= 2; s[sp++] = CLevel.requestGameUrl(str(s[a]), s[a + 1]); break;
      // The text is parsed again on every call; the slot argument is replaced by the size.
      case 91: a = sp - 1; json = json(s[a]); s[a] = json == null ? -1 : json.size(); break;
      // String.valueOf turns a null element into the text null, and numbers into their decimal
      // text.
      case 92: a = sp -= 3; json = json(s[a + 1]); s[sp++] = json == null ? -1 : toSlot(s[a], String.valueOf(json.opt(s[a + 2]))); break;
      // Sound
      case 93: a = sp -= 3; SoundManager.playBackground(str(s[a]), s[a + 1], s[a + 2] != 0); break;
      case 94: a = sp -= 3; SoundManager.playTwoTracks(str(s[a]), str(s[a + 1]), s[a + 2] != 0); break;
      case 95: a = sp -= 2; s[sp++] = SoundManager.loadEffect(s[a], str(s[a + 1])) ? 1 : 0; break;
      case 96: s[sp++] = SoundManager.getBgVolume(); break;
      case 97: a = sp -= 1; SoundManager.setBgVolume(s[a]); break;
      case 98: a = sp -= 1; SoundManager.stopBackground(s[a]); break;
      case 99: a = sp -= 1; SoundManager.stopEffect(s[a]); break;
      case 100: a = sp -= 2; CrimeFiles3.soundManager.playEffect(s[a], s[a + 1] != 0); break;
      case 101: a = sp - 1; s[a] = CrimeFiles3.soundManager.isEffectPlaying(s[a]) ? 1 : 0; break;
      case 102: s[sp++] = CrimeFiles3.soundManager.getEffectVolume(); break;
      case 103: a = sp -= 1; CrimeFiles3.soundManager.setEffectVolume(s[a]); break;
      case 104: a = sp -= 1; CrimeFiles3.soundManager.pauseEffect(s[a]); break;
      // Levels, storage and assets
      case 105: a = sp -= 2; CLevel.loadLevel(s[a], s[a + 1]); break;
      case 106: a = sp - 1; s[a] = CLevel.resourceExists(str(s[a])) ? 1 : 0; break;
      case 107: a = sp -= 2; s[sp++] = toSlot(s[a], CLevel.readIniLine(s[a + 1])); break;
      case 108: a = sp -= 2; CLevel.completionCode = s[a]; CLevel.saveSettings(s[a + 1]); break;
      case 109: CLevel.loadRegistry(); s[sp++] = CLevel.lastLevelId; break;
      case 110: a = sp -= 2; s[sp++] = CLevel.loadChecked(str(s[a]), s[a + 1]); break;
      case 111: s[sp++] = CLevel.installAutoLevels() ? 1 : 0; break;
      case 112: a = sp -= 3; s[sp++] = AssetStore.storeChunked(str(s[a]), s[a + 1], s[a + 2] != 0); break;
      case 113: a = sp - 1; s[a] = AssetStore.getAppSize(s[a]); break;
      case 114: a = sp - 1; s[a] = AssetStore.totalSize(s[a]); break;
      case 115:
        a = sp -= 5;
        CLevel.tileSetName = str(s[a]);
        CLevel.secondaryTileSetName = str(s[a + 1]);
        CLevel.baseSetName = str(s[a + 2]);
        CLevel.mainLevelFile = str(s[a + 3]);
        CLevel.paletteName = str(s[a + 4]);
        break;
      case 116:
        a = sp -= 5;
        CLevel.botlayName = str(s[a]);
        CLevel.botlayBaseName = str(s[a + 1]);
        CLevel.botlayPaletteName = str(s[a + 2]);
        CLevel.botlayReady = s[a + 3] != 0;
        CLevel.botlayUsePalette = s[a + 4] != 0;
        break;
      case 117:
        a = sp -= 7;
        CLevel.pendingLoadingSpritesName = str(s[a]);
        CLevel.pendingLoadingFirstFrame = s[a + 1];
        CLevel.pendingLoadingFrameSets = s[a + 2];
        CLevel.pendingLoadingFramesPerSet = s[a + 3];
        CLevel.pendingLoadingFramesCycle = s[a + 4] != 0;
        CLevel.pendingLoadingX = s[a + 5];
        CLevel.pendingLoadingY = s[a + 6];
        break;
      case 118:
        a = sp -= 5;
        CLevel.baseMarginLeft = (short) s[a];
        CLevel.baseMarginTop = (short) s[a + 1];
        CLevel.baseMarginRight = (short) s[a + 2];
        CLevel.baseMarginBottom = (short) s[a + 3];
        CLevel.marginsScaled = s[a + 4] != 0;
        CLevel.layoutDirty = true;
        break;
      case 119:
        a = sp -= 5;
        CLevel.dataMode = s[a];
        CLevel.dataSize = s[a + 1];
        CLevel.dataOffset = s[a + 2];
        CLevel.rowTableOffset = s[a + 3];
        CLevel.altTilesActive = s[a + 4] != 0;
        break;
      case 120: a = sp -= 2; CLevel.sendSms(str(s[a]), str(s[a + 1])); break;
      case 121: s[sp++] = CLevel.smsResult; break;
      case 122: a = sp -= 1; CrimeFiles3.requestWBrightness(s[a] != 0); break;
      case 123: a = sp -= 1; GameView.keyStates[6] = s[a]; break;
      case 124:
        a = sp -= 2;
        GameView.transitionType = s[a];
        GameView.transitionDurationMs = s[a + 1];
        GameView.transitionStartTime = 0;
        // Both bitmaps match the current clip: at 240 x 320 each takes 307200 bytes.
        GameView.fromBitmap = Bitmap.createBitmap(CLevel.clipWidth, CLevel.clipHeight, Bitmap.Config.ARGB_8888);
        GameView.toBitmap = Bitmap.createBitmap(CLevel.clipWidth, CLevel.clipHeight, Bitmap.Config.ARGB_8888);
        GameView.transitionStarted = GameView.transitionSecondPhase = true;
        break;
      case 125: a = sp -= 3; CLevel.loadingBarShown = s[a] != 0; CLevel.progressTextShown = s[a + 1] != 0; CLevel.loadingBackgroundShown = s[a + 2] != 0; break;
      // Nothing is popped, so the arguments stay on the stack.
      default: CLevel.reportError("bad native " + n); break;
    }
  }

  // A String argument: slot -1 is null
  private static String str(int slot) {
    // Any negative slot, not only -1, gives null.
    return slot < 0 ? null : ScriptEngine.getStringAt(slot);
  }

  // count bytes of a script byte array from offset, as a Java buffer
  private static byte[] bytes(int arr, int offset, int count) {
    // A negative count throws NegativeArraySizeException.
    byte[] out = new byte[count];
    ScriptEngine.readBytes(arr, offset, out, count);
    return out;
  }

  // A Java buffer as a new script byte array
  private static int toArray(byte[] data) {
    // Element size 1 makes a byte array; 3 bytes give a 3-element array, filled one byte at a
    // time.
    int arr = ScriptEngine.newArray(data.length, 1);
    for (int i = 0; i < data.length; i++) {
      ScriptEngine.setByte(arr, i, data[i]);
    }
    return arr;
  }

  // The loader whose index is in the request object's field 16
  private static HttpLoader loader(int req) {
    // The same field lookup as FLOAD 16.
    return CLevel.connections[IntHeap.data[IntHeap.start[req] + ScriptEngine.symbolIndices[16]]];
  }

  // The font table; a script without a sprite set font creates it, 32 entries like SpriteSet's
  private static BaseCoder[] fonts() {
    if (CLevel.fontTable == null) {
      CLevel.fontTable = new BaseCoder[32];
    }
    return CLevel.fontTable;
  }

  // null when the parser refuses the text
  private static JsonArray json(int slot) {
    try {
      // Only WrappedException becomes null; other exceptions reach the caller.
      return new JsonArray(new JsonTokener(str(slot)));
    } catch (WrappedException ex) {
      return null;
    }
  }

  // MessageRouter type 5 opens the URL in the web view on the handler's thread
  private static void openBrowser(String url) {
    Message msg = CrimeFiles3.MHandler.obtainMessage();
    Bundle bdl = new Bundle();
    bdl.putInt("type", 5);
    bdl.putString("url", url);
    msg.setData(bdl);
    // sendMessage only queues the message; the handler runs it on its own thread and this returns
    // at once.
    CrimeFiles3.MHandler.sendMessage(msg);
  }

  // A String result goes to slot dst and gives dst; null gives -1
  private static int toSlot(int dst, String value) {
    // On null the slot is left unchanged.
    if (value == null) {
      return -1;
    }
    ScriptEngine.setString(dst, value);
    return dst;
  }

  private int u8() {
    // & 255 undoes sign extension: byte -1 reads as 255.
    return ScriptEngine.code[pc++] & 255;
  }

  private int u16() {
    // Little-endian: bytes 0x34 0x12 give 0x1234.
    int value = ScriptEngine.code[pc] & 255 | (ScriptEngine.code[pc + 1] & 255) << 8;
    pc += 2;
    return value;
  }

  private int s16() {
    // The cast sign-extends: 0xFFFE gives -2, so LOAD and STORE can reach recv and args below bp.
    return (short) u16();
  }

  private int i32() {
    // Java evaluates left to right, so the low half is read first: bytes 01 00 02 00 give
    // 0x00020001.
    return u16() | u16() << 16;
  }
}
