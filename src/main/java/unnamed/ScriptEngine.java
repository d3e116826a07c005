/*
 * Runs a bytecode script. loadScript reads the string, class, method-table, constant, symbol,
 * procedure and code sections of the script file, initMemory carves the globals out of IntHeap,
 * and init runs the main entry once to get the default object. Script objects and arrays live in
 * IntHeap blocks whose first word is a header: a class index for objects, or element size and
 * length for arrays, with byte and short elements packed into the int words that follow. Each
 * runFrame calls update, which delivers queued events through invokeMethod on mainThread once more
 * than three frames have passed, compacts and re-sorts the thread table, and then runs pending
 * threads in ascending priority. All state is static and shared, so init must come before the
 * other calls, and destroy drops that state.
 */
package unnamed;

import com.ValvaLia.CrimeFiles3.CLevel;
import com.ValvaLia.CrimeFiles3.CrimeFiles3;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class ScriptEngine {

  // --- State Fields ---
  public static int eventQueueSize;
  /**
   * Counts finished frames; runFrame increments it and update delivers queued events only after it
   * exceeds 3.
   */
  public static int frameCount;
  /**
   * Heap handle of the globals block allocated in initMemory.
   */
  public static int heapBlock;
  /**
   * Number of used slots at the front of threads; slots below it can be null until update compacts
   * them.
   */
  public static int threadCount;
  /**
   * Object left in mainThread.stack[0] by the main entry run in init; it replaces obj -1 in
   * invokeMethod and obj 0 in setActiveObject.
   */
  public static int defaultObject;
  /**
   * Target written into most queued events; removing this object's thread resets it and empties
   * the queue.
   */
  public static int activeObject;
  /**
   * Heap offset of the first global word, taken from the start of the globals block.
   */
  public static int globalsBase;
  /**
   * Passed as the last constructor argument of mainThread; processEvents rebuilds mainThread
   * whenever its stack length no longer matches this.
   */
  public static int frameSize;

  /**
   * Runs the main entry and every event handler; invokeMethod pushes its frames onto this thread's
   * stack.
   */
  public static ScriptThread mainThread;

  /**
   * Set by addThread; update then marks every thread pendingRun and clears the flag.
   */
  public static boolean refreshAll;

  /**
   * 3.0 is the current format, 2.1 sets legacyFormat, and loadScript rejects any other pair.
   */
  public static int versionMajor;
  /**
   * Number of global words, read from the header and reserved on top of the object heap.
   */
  public static int globalSize;
  public static int versionMinor;
  /**
   * Set when a thread is removed from the middle of the table; update then fills the hole.
   */
  public static boolean compactNeeded;

  public static byte[] code;
  /**
   * Cached bytes of allscripts1.arr, read on the first loadArray and dropped again by init and
   * initMemory.
   */
  public static byte[] dataArray;

  /**
   * Class table indexed from 1, so class index 0 can end the parent chain in isSubtypeOf.
   */
  public static ScriptFunction[] functions;
  /**
   * Per-class tables, indexed by the same class index as functions, that map a virtual slot to a
   * procedures index.
   */
  public static ScriptFunction[] functionRefs;
  /**
   * Procedures indexed from 1, each holding a code offset and local, argument and return counts.
   */
  public static ScriptFunction[] procedures;

  /**
   * Method selectors: when the high half is 0 the value is a virtual slot, otherwise the high half
   * is an interface index and the low half a 1-based method number.
   */
  public static int[] constants;
  /**
   * Entries 16, 17 and 41 serve as field offsets within an object, while syncCLevelState uses
   * entries 30 to 40 as absolute heap addresses.
   */
  public static int[] symbolIndices;
  /**
   * Flat int queue of entries [argCount, args..., method, target]; eventQueueSize counts the ints
   * in use.
   */
  public static int[] eventQueue;

  /**
   * Capacity is CLevel.maxObjects; the table is sorted by ascending priority once update has run.
   */
  public static ScriptThread[] threads;
  /**
   * Code offset at which init starts mainThread.
   */
  public static int mainEntry;
  /**
   * Maps keys to strings; registerString fills it and create empties it.
   */
  public static Map stringMap = new HashMap();
  /**
   * Set when a new or changed priority breaks the order; update then runs sortThreads.
   */
  public static boolean sortNeeded;
  /**
   * True for version 2.1 scripts, whose class entries carry no interface tables and whose
   * constants are read with readWord.
   */
  public static boolean legacyFormat;

  /**
   * String pool from the script: each string is a length char followed by that many chars, each
   * byte widened to 0..255.
   */
  public static char[] stringChars;
  /**
   * Runtime strings stored by setString, each ending in a '|' terminator.
   */
  public static char[][] stringSlots;
  public static short[] stringWidths;
  public static short[] stringHeights;
  public static byte[] stringFontFlags;

  /**
   * Reused by readString to build its one special case.
   */
  private static final StringBuffer stringBuffer = new StringBuffer(100);
  public static byte[][] byteArrays;

  ScriptEngine() {
  }

  /**
   * Allocates a block of the class's size in words and writes the class index into its first word,
   * the header that depthOf, resolveMethod and invokeMethod read. Returns -1 after reporting when
   * the heap is full.
   */
  public static int allocateObject(int objectIndex) {
    int slot = IntHeap.allocate(functions[objectIndex].size);
    if (slot == -1) {
      CLevel.reportError("too many objects created");
    } else {
      IntHeap.data[IntHeap.start[slot] + 0] = objectIndex;
    }
    return slot;
  }

  /**
   * Reads a little-endian count and then count elements. When dims is above 1, each element is the
   * handle of a sub-array read recursively with dims - 1, so a 2-dimensional read gives an int
   * array of row handles. Any exception shows a status message and returns 0.
   */
  public static int readArray(InputStream stream, int dims, int elemSize) {
    int arr;
    try {
      if (dims == 1) {
        int count = CLevel.readIntLittleEndian(stream);
        arr = newArray(count, elemSize);
        for (int i = 0; i < count; i++) {
          int value;
          // Byte elements come unsigned from stream.read; an unknown element size stores 0.
          switch (elemSize) {
            case 1:
              value = stream.read();
              break;
            case 2:
              value = CLevel.readShort(stream);
              break;
            case 4:
              value = CLevel.readIntLittleEndian(stream);
              break;
            default:
              value = 0;
              break;
          }
          setElement(arr, i, elemSize, value);
        }
      } else {
        // Outer levels always hold 4-byte handles, whatever elemSize is.
        int count = CLevel.readIntLittleEndian(stream);
        arr = newArray(count, 4);
        for (int i = 0; i < count; i++) {
          setElement(arr, i, 4, readArray(stream, dims - 1, elemSize));
        }
      }
    } catch (Exception ex) {
      CLevel.waitWithStatus(50000, "Crash in loading array \n" + ex.toString());
      arr = 0;
    }
    return arr;
  }

  public static String lookupString(String key) {
    return (String) stringMap.get(key);
  }

  /**
   * Clears registered strings and resets the frame count, thread count and the three update flags;
   * the heap and tables are left as they are.
   */
  public static void create() {
    System.err.println("RMCManager.create()");
    stringMap.clear();
    frameCount = 0;
    sortNeeded = false;
    compactNeeded = false;
    refreshAll = false;
    threadCount = 0;
  }

  /**
   * Sorts threads[lo..hi] inclusive by ascending priority, using Hoare partitioning around the
   * middle slot's priority; equal priorities may end in any order. Every slot in the range must be
   * non-null.
   */
  public static void sortThreads(int lo, int hi) {
    int pivot = threads[(lo + hi) / 2].priority;
    int right = hi;
    int left = lo;
    while (left <= right) {
      while (threads[left].priority < pivot) {
        left++;
      }
      while (threads[right].priority > pivot) {
        right--;
      }
      if (left <= right) {
        // Two equal priorities already sit correctly relative to the pivot, so the swap is skipped
        // but both pointers still move past them.
        if (threads[left].priority != threads[right].priority) {
          ScriptThread temp = threads[left];
          threads[left] = threads[right];
          threads[right] = temp;
        }
        left++;
        right--;
      }
    }
    if (lo < right) {
      sortThreads(lo, right);
    }
    if (left < hi) {
      sortThreads(left, hi);
    }
  }

  /**
   * Bytes pack four per word after the header, lowest byte first: index 6 lands in word 2 at shift
   * 16. Masking keeps the other three bytes of that word.
   */
  public static void setByte(int arr, int index, int value) {
    int word = (index >> 2) + 1;
    int shift = (index & 3) << 3;
    int merged = (value & 0xFF) << shift | IntHeap.data[IntHeap.start[arr] + word] & ~(255 << shift);
    IntHeap.data[word + IntHeap.start[arr]] = merged;
  }

  /**
   * Sizes other than 1, 2 or 4 are ignored.
   */
  public static void setElement(int arr, int index, int size, int value) {
    if (size == 1) {
      setByte(arr, index, value);
    } else if (size == 2) {
      setShort(arr, index, value);
    } else if (size == 4) {
      setInt(arr, index, value);
    }
  }

  /**
   * The header holds the element size in its top 8 bits and the length in its low 24, as newArray
   * writes it. A type or range mismatch reports an error and copies nothing.
   */
  public static void copyArray(int srcArr, int srcPos, int dstArr, int dstPos, int len) {
    int srcInfo = IntHeap.data[IntHeap.start[srcArr] + 0];
    int dstInfo = IntHeap.data[IntHeap.start[dstArr] + 0];
    int srcType = srcInfo >> 24;
    int dstType = dstInfo >> 24;
    int srcLength = srcInfo & 16777215;
    int dstLength = dstInfo & 16777215;
    if (srcType != dstType) {
      CLevel.reportError("type of arrays differs");
    } else if (srcPos + len > srcLength) {
      CLevel.reportError("length exceeds array src array length");
    } else if (dstPos + len > dstLength) {
      CLevel.reportError("length exceeds array dest array length");
    } else if (srcType == 4) {
      int srcBase = IntHeap.start[srcArr] + 1 + srcPos;
      int dstBase = IntHeap.start[dstArr] + 1 + dstPos;
      System.arraycopy(IntHeap.data, srcBase, IntHeap.data, dstBase, len);
    } else {
      for (int k = 0; k < len; k++) {
        setElement(dstArr, dstPos + k, dstType, getElement(srcArr, srcPos + k, srcType));
      }
    }
  }

  /**
   * Copies count bytes starting at byte offset, loading a heap word only when the word index
   * changes, so four consecutive bytes cost one read.
   */
  public static void readBytes(int arr, int offset, byte[] out, int count) {
    int base = IntHeap.start[arr];
    int n = 0;
    int prevWordIndex = -1;
    int word = -1;
    while (n < count) {
      int wordIndex = (offset >> 2) + 1;
      int shift = (offset & 3) << 3;
      if (wordIndex != prevWordIndex) {
        word = IntHeap.data[base + wordIndex];
      } else {
        wordIndex = prevWordIndex;
      }
      out[n] = (byte) (word >> shift & 255);
      offset++;
      n++;
      prevWordIndex = wordIndex;
    }
  }

  /**
   * Same walk as readBytes, but each byte is widened without sign, giving chars 0 to 255.
   */
  public static void readChars(int arr, int offset, char[] out, int count) {
    int base = IntHeap.start[arr];
    int n = 0;
    int prevWordIndex = -1;
    int word = -1;
    while (n < count) {
      int wordIndex = (offset >> 2) + 1;
      int shift = (offset & 3) << 3;
      if (wordIndex != prevWordIndex) {
        word = IntHeap.data[base + wordIndex];
      } else {
        wordIndex = prevWordIndex;
      }
      out[n] = (char) (word >> shift & 255);
      offset++;
      n++;
      prevWordIndex = wordIndex;
    }
  }

  /**
   * Stores value with a trailing '|' added unless it already ends in one: "abc" becomes "abc|",
   * "ab|" stays as it is, and "" becomes "|". The slot's width entry is set to -1.
   */
  public static void setString(int index, String value) {
    int length = value.length();
    int append;
    if (length > 0 && value.charAt(length - 1) == '|') {
      append = 0;
    } else {
      append = 1;
    }
    char[] chars = new char[append != 0 ? length + 1 : length];
    stringSlots[index] = chars;
    value.getChars(0, length, chars, 0);
    if (append != 0) {
      chars[length] = '|';
    }
    stringWidths[index] = -1;
  }

  /**
   * The value comes first and the key second.
   */
  public static void registerString(String value, String key) {
    stringMap.put(key, value);
  }

  /**
   * Allocates one header word plus the data words and writes elemSize << 24 | length into the
   * header, so length must fit in 24 bits. A byte array of 5 takes (5 + 3) >> 2 = 2 data words.
   * Returns -1 after reporting on failure.
   */
  public static int newArray(int length, int elemSize) {
    int words;
    if (elemSize == 1) {
      words = length + 3 >> 2;
    } else if (elemSize == 2) {
      words = length + 3 >> 1;
    } else {
      words = length;
    }
    words++;
    int i = IntHeap.allocate(words);
    if (i == -1) {
      CLevel.reportError("Allocation of memory failed.");
      i = -1;
    } else {
      IntHeap.data[IntHeap.start[i] + 0] = elemSize << 24 | length;
    }
    return i;
  }

  /**
   * Drops the loaded script, the thread table and the heap, then recycles bitmaps; init must run
   * again before further use.
   */
  public static void destroy() {
    System.err.println("RMCManager.destroy()");
    code = null;
    threads = null;
    functions = null;
    stringChars = null;
    functionRefs = null;
    procedures = null;
    constants = null;
    constants = null;
    symbolIndices = null;
    eventQueue = null;
    byteArrays = null;
    dataArray = null;
    IntHeap.reset();
    releaseResources();
  }

  /**
   * The thread is removed first, while the object's block is still allocated, because removeThread
   * writes a field into it.
   */
  public static void freeObject(int handle) {
    removeThread(handle);
    IntHeap.free(handle);
  }

  /**
   * Shorts pack two per word after the header: index 3 lands in word 2 at shift 16.
   */
  public static void setShort(int arr, int index, int value) {
    int word = (index >> 1) + 1;
    int shift = (index & 1) << 4;
    int merged = (value & '\uffff') << shift | IntHeap.data[IntHeap.start[arr] + word] & ~(65535 << shift);
    IntHeap.data[word + IntHeap.start[arr]] = merged;
  }

  /**
   * Parses the sections in the order below. The string and code lengths are little-endian ints,
   * and every other section count comes from readWord. Returns true only after initMemory has run;
   * any exception is reported and gives false.
   */
  public static boolean loadScript(String path) {
    boolean loaded =  false;
    InputStream stream = null;
    try {
      stream = CLevel.openResource(path);
      if (stream == null) {
        CLevel.reportError("Unable to init engine.\n" + path + " not found");
      } else {
        int signature = CLevel.readIntLittleEndian(stream);
        // A file whose first little-endian int differs from the expected signature is rejected
        // before any engine state changes.
        if (signature != 1313423954) {
          CLevel.reportError("Signature of script is wrong: " + signature);
          stream.close();
        } else {
          // The minor version byte comes before the major one.
          versionMinor = stream.read() & 255;
          versionMajor = stream.read() & 255;
          if (versionMajor == 2 && versionMinor == 1) {
            legacyFormat = true;
          } else {
            if (versionMajor != 3 || versionMinor != 0) {
              CLevel.reportError("Bad engine script version.");
              stream.close();
              return loaded;
            }
            legacyFormat = false;
          }
          globalSize = CLevel.readIntLittleEndian(stream);
          mainEntry = CLevel.readIntLittleEndian(stream);

          // --- String Section ---
          int charCount = CLevel.readIntLittleEndian(stream);
          byte[] raw = new byte[charCount];
          CLevel.readByteArray(stream, raw, 0, charCount);
          stringChars = new char[charCount];
          for (int i = 0; i < charCount; i++) {
            stringChars[i] = (char) (raw[i] & 255);
          }


          // --- Function Section ---
          int functionCount = CLevel.readWord(stream);
          // Slot 0 stays null.
          functions = new ScriptFunction[functionCount + 1];
          for (int i = 0; i < functionCount; i++) {
            ScriptFunction fn = new ScriptFunction();
            functions[i + 1] = fn;
            fn.parent = CLevel.readWord(stream);
            fn.size = CLevel.readWord(stream);
            fn.flags = CLevel.readIntLittleEndian(stream);


            // An interfaceBase of -1 with no tables marks a class without interface methods.
            if (!legacyFormat) {
              int overloadCount = CLevel.readWord(stream);
              if (overloadCount == 0) {
                fn.interfaceBase = -1;
              } else {
                // interfaceMethods[j] serves interface index interfaceBase + j, since
                // resolveMethod subtracts interfaceBase.
                fn.interfaceBase = CLevel.readWord(stream);
                fn.interfaceMethods = new int[overloadCount][];

                for (int j = 0; j < overloadCount; j++) {
                  int overloadLength = CLevel.readWord(stream);
                  fn.interfaceMethods[j] = new int[overloadLength];

                  for (int k = 0; k < overloadLength; k++) {
                    fn.interfaceMethods[j][k] = CLevel.readWord(stream);
                  }
                }


                // interfaces lists the indices that isSubtypeOf matches target against.
                int fallbackLength = CLevel.readWord(stream);
                fn.interfaces = new int[fallbackLength];
                for (int j = 0; j < fallbackLength; j++) {
                  fn.interfaces[j] = CLevel.readWord(stream);
                }
              }
            }
          }


          // --- Reference Section ---
          int refCount = CLevel.readWord(stream);
          functionRefs = new ScriptFunction[refCount + 1];
          for (int i = 0; i < refCount; i++) {
            ScriptFunction fn = new ScriptFunction();
            functionRefs[i + 1] = fn;
            int refLength = CLevel.readWord(stream);

            fn.methodIndices = new int[refLength];
            for (int j = 0; j < refLength; j++) {
              fn.methodIndices[j] = CLevel.readWord(stream);
            }
          }


          // --- Constant Section ---
          int constantCount = CLevel.readWord(stream);
          constants = new int[constantCount];

          if (legacyFormat) {
            for (int i = 0; i < constantCount; i++) {
              constants[i] = CLevel.readWord(stream);
            }
          } else {
            for (int i = 0; i < constantCount; i++) {
              constants[i] = CLevel.readIntLittleEndian(stream);
            }
          }


          // --- Symbol Section ---
          int symbolCount = CLevel.readWord(stream);
          symbolIndices = new int[symbolCount];
          for (int i = 0; i < symbolCount; i++) {
            symbolIndices[i] = CLevel.readWord(stream);
          }


          // --- Procedure Section ---
          int procCount = CLevel.readWord(stream);
          procedures = new ScriptFunction[procCount + 1];
          for (int i = 0; i < procCount; i++) {
            ScriptFunction fn = new ScriptFunction();
            procedures[i + 1] = fn;
            fn.codeOffset = CLevel.readIntLittleEndian(stream);
            fn.localCount = CLevel.readWord(stream);
            // The argument and return counts are single bytes.
            fn.argCount = stream.read();
            fn.returnCount = stream.read();
          }


          // --- Code Section ---
          int codeLength = CLevel.readIntLittleEndian(stream);
          code = new byte[codeLength];
          CLevel.readByteArray(stream, code, 0, codeLength);
          stream.close();
          // initMemory needs globalSize and symbolIndices from this load.
          initMemory();
          loaded = true;
        }
      }
    } catch (Exception ex) {
      CLevel.reportError("Crash on loading script: \n" + ex.toString());
      // Closing after a failure may throw again; that exception is ignored.
      try {
        if (stream != null) stream.close();
      } catch (Exception e) {
      }
    }
    return loaded;
  }

  /**
   * Reads the array stored at a byte offset in allscripts1.arr: the first int there is the
   * dimension count, and readArray reads the rest. The file is read once and cached in dataArray.
   * Returns 0 on any failure.
   */
  public static int loadArray(int offset, int elemType) {
    int arr = 0;
    try {
      if (dataArray == null) {
        dataArray = CLevel.readResource("allscripts1.arr", false);
        if (dataArray == null) {
          CLevel.waitWithStatus(50000, "Crash in loading array");
          return arr;
        }
      }
      ByteArrayInputStream stream = new ByteArrayInputStream(dataArray);
      stream.skip(offset);
      arr = readArray(stream, CLevel.readIntLittleEndian(stream), elemType);
      stream.close();
    } catch (Exception ex) {
      CLevel.waitWithStatus(50000, "Crash in loading array \n" + ex.toString());
    }
    return arr;
  }

  /**
   * With stringChars[10] = 3 followed by 'a', 'b', 'c', readString(10) gives "abc".
   */
  public static String readString(int index) {
    char length = stringChars[index];
    String result;
    // A one-char string holding only '|' comes back doubled as "||"; the delete call empties the
    // buffer again after setLength.
    if (length == 1 && stringChars[index + 1] == '|') {
      stringBuffer.setLength(length);
      stringBuffer.delete(0, stringBuffer.length());
      stringBuffer.append(stringChars, index + 1, length);
      stringBuffer.append('|');
      result = stringBuffer.toString();
    } else {
      result = new String(stringChars, index + 1, length);
    }
    return result;
  }

  /**
   * Recycles every loaded bitmap, then drops both the bitmap and flag caches.
   */
  public static void releaseResources() {
    if (CLevel.bitmaps != null) {
      for (int i = 0; i < CLevel.bitmaps.length; i++) {
        if (CLevel.bitmaps[i] != null) {
          CLevel.bitmaps[i].recycle();
          CLevel.bitmaps[i] = null;
        }
      }
    }
    CLevel.bitmaps = null;
    CLevel.cachedFlags = null;
  }

  /**
   * Index 0 is the first word after the header.
   */
  public static void setInt(int arr, int index, int value) {
    IntHeap.data[IntHeap.start[arr] + index + 1] = value;
  }

  /**
   * Returns the inheritance distance from obj's class to target, or -1 for obj 0 or an unrelated
   * class.
   */
  public static int depthOf(int obj, int target) {
    return obj == 0 ? -1 : isSubtypeOf(IntHeap.data[IntHeap.start[obj] + 0], target);
  }

  /**
   * Byte and short elements come back sign-extended; unknown sizes give 0.
   */
  public static int getElement(int arr, int index, int size) {
    return size == 1 ? getSignedByte(arr, index) : (size == 2 ? getSignedShort(arr, index) : (size == 4 ? getInt(arr, index) : 0));
  }

  /**
   * Returns the slot's text without its last char, the terminator setString adds; a missing or too
   * short slot gives "".
   */
  public static String getStringAt(int index) {
    String result = "";
    try {
      int length = stringSlots[index].length - 1;
      result = length < 1 ? "" : new String(stringSlots[index], 0, length);
    } catch (Exception ex) {
    }
    return result;
  }

  /**
   * Sizes the heap for the object area plus globals, then builds the thread table, a 100-int event
   * queue and the string tables. It then reserves the globals block and copies the CLevel values
   * in, which needs globalSize and symbolIndices from loadScript.
   */
  public static boolean initMemory() {
    System.err.println("RMCManager.initMemory()");
    int objectHeapSize = CLevel.scriptHeapSize;
    int slotCount = CLevel.scriptHeapSlots;
    int maxThreads = CLevel.maxObjects;
    dataArray = null;
    IntHeap.init(objectHeapSize + globalSize, slotCount);
    threads = new ScriptThread[maxThreads];
    eventQueue = new int[100];
    eventQueueSize = 0;
    // String slots for the script's text (negative text ids), 500 like the recording copies
    stringSlots = new char[500][];
    stringWidths = new short[500];
    stringHeights = new short[500];
    stringFontFlags = new byte[500];
    heapBlock = IntHeap.allocate(globalSize);
    globalsBase = IntHeap.start[heapBlock];
    syncCLevelState();
    return true;
  }

  /**
   * Walks the parent chain from typeIndex, counting steps until it reaches target or a class that
   * lists target among its interfaces; reaching class 0 gives -1. If class 5 has parent 3 and
   * class 3 has parent 0, target 3 gives 1.
   */
  public static int isSubtypeOf(int typeIndex, int target) {
    int depth = 0;
    int result;
    while (true) {
      if (typeIndex != 0) {
        ScriptFunction fn = functions[typeIndex];
        if (typeIndex != target) {
          if (fn.interfaces != null) {
            for (int k = 0; k < fn.interfaces.length; k++) {
              if (fn.interfaces[k] == target) {
                return depth;
              }
            }
          }
          typeIndex = fn.parent;
          depth++;
          continue;
        }
        result = depth;
        break;
      }
      result = -1;
      break;
    }
    return result;
  }

  /**
   * The object's header gives its class, that class's table for interface classIndex maps the
   * 1-based methodIndex to a virtual slot, and functionRefs maps that slot to a procedure. An
   * exception raised here reaches the caller; invokeMethod discards it.
   */
  public static ScriptFunction resolveMethod(int obj, int classIndex, int methodIndex) {
    int objIndex = IntHeap.data[IntHeap.start[obj] + 0];
    ScriptFunction cls = functions[objIndex];
    int funcIndex = cls.interfaceMethods[classIndex - cls.interfaceBase][methodIndex - 1];
    int procIndex = functionRefs[objIndex].methodIndices[funcIndex];
    return procedures[procIndex];
  }

  /**
   * Drops queued entries whose method id belongs to a group chosen by mask: bit 4 selects methods
   * 1 and 2, bit 1 selects 3 to 6, and bit 2 selects 7 to 9. Other ids always stay.
   */
  static void removeEventsByMask(int mask) {
    int pos = 0;
    while (pos < eventQueueSize) {
      int size = eventQueue[pos];
      int methodPos = pos + 1 + size;
      int method = eventQueue[methodPos];
      int base = methodPos + 1 + 1;
      boolean remove;
      switch (method) {
        case 1:
        case 2:
          remove = (mask & 4) != 0;
          break;
        case 3:
        case 4:
        case 5:
        case 6:
          remove = (mask & 1) != 0;
          break;
        case 7:
        case 8:
        case 9:
          remove = (mask & 2) != 0;
          break;
        default:
          remove = false;
          break;
      }
      // Removal shifts the rest of the queue down over the entry and leaves pos unchanged, so the
      // entry that moved in is checked next. For a 6-int entry at 0 in a 10-int queue, ints 6..9
      // move to 0..3 and the size drops to 4.
      if (remove) {
        size += 3;
        int tail = eventQueueSize - size - pos;
        for (int k = 0; k < tail; k++) {
          eventQueue[pos + k] = eventQueue[base + k];
        }
        eventQueueSize -= size;
      } else {
        pos = base;
      }
    }
  }

  /**
   * Loads the script, runs the main entry once on a fresh mainThread and keeps the object it
   * leaves in stack[0] as defaultObject. activeObject is cleared first so a value set during that
   * run survives; otherwise it falls back to the default object.
   */
  public static boolean init() {
    boolean result = false;
    System.err.println("RMCManager.init()");
    frameCount = 0;
    dataArray = null;
    if (!loadScript("allscripts1.bin")) {
      CLevel.reportError("unable to load class file");
    } else {
      CLevel.initCommandBuffer();
        frameSize = 100;
        activeObject = 0;
        mainThread = new ScriptThread(0, mainEntry, 0, frameSize);
        mainThread.run();
        defaultObject = mainThread.stack[0];
        if (activeObject == 0) {
          activeObject = mainThread.stack[0];
        }
        CLevel.loadedAssetKeys = new int[10];
        for (int i = 0; i < 10; i++) {
          CLevel.loadedAssetKeys[i] = -1;
        }
        CLevel.modeA = 0;
        CLevel.modeB = 1;
        CLevel.modeC = 2;
        GameView.reloadBackground = true;
        System.err.println("RMCManager initialized");
        result = true;
      }

    return result;
  }

  // Queue entry layout: [argCount, args..., method, target object]
  public static int reserveEventSlot(int size) {
    int slot = -1;
    if (eventQueue != null && eventQueueSize + size + 3 < eventQueue.length) {
      int base = eventQueueSize;
      eventQueueSize += size + 3;
      int[] queue = eventQueue;
      slot = base + 1;
      queue[base] = size;
    }
    return slot;
  }

  /**
   * Sign-extends, so a stored 0xFF reads back as -1.
   */
  public static int getSignedByte(int arr, int index) {
    int value = IntHeap.data[(index >> 2) + 1 + IntHeap.start[arr]] >> ((index & 3) << 3) & 255;
    return (value & 128) != 0 ? value | -256 : value;
  }

  /**
   * Copies nine CLevel values into globals at the heap addresses in symbolIndices 30, 31 and 34 to
   * 40. update repeats this every frame, so the script reads current values.
   */
  public static void syncCLevelState() {
    IntHeap.data[symbolIndices[30]] = CLevel.scriptGlobal30;
    IntHeap.data[symbolIndices[31]] = CLevel.scriptGlobal31;
    IntHeap.data[symbolIndices[34]] = CLevel.scriptGlobal34;
    IntHeap.data[symbolIndices[35]] = CLevel.scriptGlobal35;
    IntHeap.data[symbolIndices[36]] = CLevel.scriptGlobal36;
    IntHeap.data[symbolIndices[37]] = CLevel.scriptGlobal37;
    IntHeap.data[symbolIndices[38]] = CLevel.scriptGlobal38;
    IntHeap.data[symbolIndices[39]] = CLevel.scriptGlobal39;
    IntHeap.data[symbolIndices[40]] = CLevel.scriptGlobal40;
  }

  /**
   * Calls a method on obj synchronously on mainThread. The caller must already have placed obj and
   * arg arguments on the stack, as processEvents does. This method pushes the frame words -2, 0
   * and arg + 1, sets the base pointer after them, reserves the locals and runs. Any exception,
   * including one from the lookup, is swallowed.
   */
  public static void invokeMethod(int methodRef, int obj, int arg) {
    try {
      if (obj == -1) {
        obj = defaultObject;
      }
      int packed = constants[methodRef];
      ScriptFunction fn;
      // A zero high half uses the class's own slot table through functionRefs; otherwise
      // resolveMethod goes through the interface tables.
      if (packed >> 16 == 0) {
        fn = procedures[functionRefs[IntHeap.data[IntHeap.start[obj] + 0]].methodIndices[packed]];
      } else {
        fn = resolveMethod(obj, packed >> 16, packed & '\uffff');
      }
      if (fn != null) {
        mainThread.stack[mainThread.sp++] = -2;
        mainThread.stack[mainThread.sp++] = 0;
        mainThread.stack[mainThread.sp++] = arg + 1;
        mainThread.basePointer = mainThread.sp;
        mainThread.sp = mainThread.basePointer + fn.localCount;
        mainThread.pc = fn.codeOffset;
        mainThread.run();
      }
    } catch (Exception ex) {
    }
  }

  /**
   * Sign-extends, so a stored 0x8000 reads back as -32768.
   */
  public static int getSignedShort(int arr, int index) {
    int value = IntHeap.data[(index >> 1) + 1 + IntHeap.start[arr]] >> ((index & 1) << 4) & '\uffff';
    return (32768 & value) != 0 ? value | -65536 : value;
  }

  /**
   * Runs once per frame in this order: drop flushed fonts, refresh globals, deliver events after
   * frame 3, fill holes, mark threads to run, then sort.
   */
  public static void update() {
    if (CLevel.fontTable != null) {
      for (int i = 0; i < CLevel.fontTable.length; i++) {
        if (CLevel.fontTable[i] != null && CLevel.fontTable[i].flushed) {
          CLevel.fontTable[i] = null;
        }
      }
    }
    syncCLevelState();
    if (frameCount > 3) {
      processEvents();
    }
    if (compactNeeded) {
      // Each hole takes the last thread; if that thread was also null, i steps back so the slot is
      // checked again. With [A, null, B, null], the table becomes [A, B] with threadCount 2.
      for (int i = 0; i < threadCount; i++) {
        if (threads[i] == null) {
          threads[i] = threads[threadCount - 1];
          threads[threadCount - 1] = null;
          --threadCount;
          sortNeeded = true;
          if (threads[i] == null) {
            i--;
          }
        }
      }
      compactNeeded = false;
    }
    if (refreshAll) {
      for (int i = 0; i < threadCount; i++) {
        threads[i].pendingRun = true;
      }
      refreshAll = false;
    }
    if (sortNeeded) {
      // This sorts by priority ascending, which is the order runFrame runs threads in. An empty
      // table is not sorted: sortThreads reads its middle slot first.
      if (threadCount > 0) {
        sortThreads(0, threadCount - 1);
      }
      sortNeeded = false;
    }
  }

  /**
   * Reads the connection index from the object's field at symbolIndices[16], or uses 0 when there
   * are too few symbols. It stores that HTTP loader's response code in the field at
   * symbolIndices[17], then queues method 13 on obj with no arguments. A failed lookup skips the
   * store but still queues the event.
   */
  public static void queueCreateEvent(int obj) {
    int value = 16 >= symbolIndices.length ? 0 : IntHeap.data[IntHeap.start[obj] + symbolIndices[16]];
    try {
      CLevel.connectionIndex = value;
      HttpLoader loader = CLevel.connections[CLevel.connectionIndex];
      IntHeap.data[IntHeap.start[obj] + symbolIndices[17]] = loader.getResponseCode();
    } catch (Exception ex) {
    }
    int slot = reserveEventSlot(0);
    if (slot >= 0) {
      int[] queue = eventQueue;
      int next = slot + 1;
      queue[slot] = 13;
      queue[next] = obj;
    }
  }

  /**
   * Queues method 7 on activeObject with the arguments method, obj and arg. Nothing is queued
   * while a level loads or when the queue is full.
   */
  public static void queueInvoke(int method, int obj, int arg) {
    if (!CLevel.levelLoading) {
      int slot = reserveEventSlot(3);
      if (slot >= 0) {
        int[] queue = eventQueue;
        int n1 = slot + 1;
        queue[slot] = method;
        int n2 = n1 + 1;
        queue[n1] = obj;
        int n3 = n2 + 1;
        queue[n2] = arg;
        int n4 = n3 + 1;
        queue[n3] = 7;
        queue[n4] = activeObject;
      }
    }
  }

  /**
   * Reads the word at offset index after the header.
   */
  public static int getInt(int arr, int index) {
    return IntHeap.data[IntHeap.start[arr] + index + 1];
  }

  /**
   * Runs one frame: update, then each pending thread in ascending priority. If the app stops, this
   * returns at once without counting the frame. If skipRender is set, the thread loop ends but the
   * frame still finishes: modeA and modeB swap, two zero values go out through writeBits, and
   * frameCount grows.
   */
  public static void runFrame() {
    CLevel.frameReady = false;
    CLevel.frameState = 0;
    update();
    if (CrimeFiles3.appRunning && !CLevel.skipRender) {

      for (int i = 0; i < threadCount; i++) {
        if (threads[i] != null && threads[i].pendingRun) {
          threads[i].run();
        }
        if (!CrimeFiles3.appRunning) {
          return;
        }
        if (CLevel.skipRender) {
          break;
        }
      }
      CLevel.doubleBuffered = true;
      int swap = CLevel.modeA;
      CLevel.modeA = CLevel.modeB;
      CLevel.modeB = swap;
      CLevel.writeBits(0, 31);
      CLevel.writeBits(0, 31);
      frameCount++;
    }
  }

  /**
   * Queues method 33 on defaultObject with obj as its one argument. Unlike methods 7 to 9, this is
   * queued even while a level loads, and no mask in removeEventsByMask removes it.
   */
  public static void queueSetup(int obj) {
    int slot = reserveEventSlot(1);
    if (slot >= 0) {
      int[] queue = eventQueue;
      int next = slot + 1;
      queue[slot] = obj;
      int next2 = next + 1;
      queue[next] = 33;
      queue[next2] = defaultObject;
    }
  }

  /**
   * Works like queueInvoke, but with method 8 and the arguments obj, arg and value.
   */
  public static void queueSignal(int obj, int arg, int value) {
    if (!CLevel.levelLoading) {
      int slot = reserveEventSlot(3);
      if (slot >= 0) {
        int[] queue = eventQueue;
        int n1 = slot + 1;
        queue[slot] = obj;
        int n2 = n1 + 1;
        queue[n1] = arg;
        int n3 = n2 + 1;
        queue[n2] = value;
        int n4 = n3 + 1;
        queue[n3] = 8;
        queue[n4] = activeObject;
      }
    }
  }

  /**
   * Delivers queued events in order: arguments go to stack slots 1 onward, the target goes to slot
   * 0, and invokeMethod runs the handler. The queue is emptied after the loop, so entries not yet
   * reached when skipRender stops it are dropped.
   */
  public static void processEvents() {
    if (mainThread.stack.length != frameSize) {
      mainThread = new ScriptThread(0, 0, 0, frameSize);
    }
    if (eventQueueSize > 0) {
      int pos = 0;
      do {
        if (pos >= eventQueueSize) {
                break;
        }
        int next = pos + 1;
        int argCount = eventQueue[pos];
        int k = 0;
        while (k < argCount) {
          int value = eventQueue[next];
          mainThread.stack[k + 1] = value;
          k++;
          next++;
        }
        int opNext = next + 1;
        int method = eventQueue[next];
        pos = opNext + 1;
        int obj = eventQueue[opNext];
        mainThread.stack[0] = obj;
        mainThread.sp = argCount + 1;
        try {
          invokeMethod(method, obj, argCount);
        } catch (Exception ex) {
        }
      } while (!CLevel.skipRender);
    }

    eventQueueSize = 0;
  }

  /**
   * Queues method on activeObject with arg as its single argument.
   */
  public static void queueEvent(int method, int arg) {
    if (!CLevel.levelLoading) {
      int slot = reserveEventSlot(1);
      if (slot >= 0) {
        int[] queue = eventQueue;
        int n1 = slot + 1;
        queue[slot] = arg;
        int n2 = n1 + 1;
        queue[n1] = method;
        queue[n2] = activeObject;
      }
    }
  }

  /**
   * Works like queueInvoke, but with method 9 and the arguments obj, arg and value.
   */
  public static void queueTrigger(int obj, int arg, int value) {
    if (!CLevel.levelLoading) {
      int slot = reserveEventSlot(3);
      if (slot >= 0) {
        int[] queue = eventQueue;
        int n1 = slot + 1;
        queue[slot] = obj;
        int n2 = n1 + 1;
        queue[n1] = arg;
        int n3 = n2 + 1;
        queue[n2] = value;
        int n4 = n3 + 1;
        queue[n3] = 9;
        queue[n4] = activeObject;
      }
    }
  }

  /**
   * Drops obj's thread and clears the object's field at symbolIndices[41]. If obj is the active
   * object, the target reverts to defaultObject and the whole queue is emptied. Removing the last
   * slot trims trailing holes at once; a hole elsewhere is left for update to fill. Returns false
   * when obj has no thread.
   */
  public static boolean removeThread(int obj) {
    boolean removed = false;
    int index = findThreadIndex(obj);
    if (index != -1) {
      if (activeObject == obj) {
        setActiveObject(0);
        eventQueueSize = 0;
      }
      threads[index] = null;
      IntHeap.data[IntHeap.start[obj] + symbolIndices[41]] = 0;
      if (index == threadCount - 1) {
        // Trims the trailing empty slots; an empty table ends at 0.
        while (threadCount > 0 && threads[threadCount - 1] == null) {
          --threadCount;
        }
      } else {
        compactNeeded = true;
      }
      removed = true;
    }
    return removed;
  }

  /**
   * Scans the used slots in order and skips holes.
   */
  public static int findThreadIndex(int objectId) {
    int i;
    for (i = 0; i < threadCount; i++) {
      if (threads[i] != null && threads[i].objectId == objectId) {
        return i;
      }
    }
    i = -1;
    return i;
  }

  /**
   * Creates a thread for obj unless it already has one, in which case the existing index is
   * returned. The thread starts at the procedure in its class's slot constants[0], with obj in
   * stack[0] and the frame words -1, 0 and 1; the 1 counts the receiver with no arguments, like
   * invokeMethod's arg + 1. Returns -1 when the table is full.
   */
  public static int addThread(int obj, int priority, int arg) {
    int index = findThreadIndex(obj);
    if (index == -1) {
      int entry = constants[0];
      ScriptFunction proc = procedures[functionRefs[IntHeap.data[IntHeap.start[obj] + 0]].methodIndices[entry]];
      ScriptThread thread = new ScriptThread(obj, proc.codeOffset, priority, arg);
      thread.stack[0] = obj;
      thread.stack[1] = -1;
      thread.stack[2] = 0;
      thread.stack[3] = 1;
      thread.basePointer = 4;
      thread.sp = thread.basePointer + proc.localCount;
      thread.pc = proc.codeOffset;
      thread.pendingRun = false;
      if (threadCount < threads.length) {
        IntHeap.data[IntHeap.start[obj] + symbolIndices[41]] = 1;
        // Appending keeps ascending order unless the new priority is below the last thread's.
        if (threadCount > 0 && threads[threadCount - 1].priority > priority) {
          sortNeeded = true;
        }
        refreshAll = true;
        threads[threadCount++] = thread;
        index = threadCount - 1;
      } else {
        index = -1;
      }
    }
    return index;
  }

  /**
   * Queues method 36 on defaultObject with the arguments obj and arg.
   */
  public static void queueAttach(int obj, int arg) {
    int slot = reserveEventSlot(2);
    if (slot >= 0) {
      int[] queue = eventQueue;
      int n1 = slot + 1;
      queue[slot] = obj;
      int n2 = n1 + 1;
      queue[n1] = arg;
      int n3 = n2 + 1;
      queue[n2] = 36;
      queue[n3] = defaultObject;
    }
  }

  /**
   * Queues method 1 on activeObject with no arguments.
   */
  public static void queueReset() {
    int slot = reserveEventSlot(0);
    if (slot >= 0) {
      int[] queue = eventQueue;
      int next = slot + 1;
      queue[slot] = 1;
      queue[next] = activeObject;
    }
  }

  /**
   * Queues method 2 on activeObject with no arguments.
   */
  public static void queueSuspend() {
    int slot = reserveEventSlot(0);
    if (slot >= 0) {
      int[] queue = eventQueue;
      int next = slot + 1;
      queue[slot] = 2;
      queue[next] = activeObject;
    }
  }

  /**
   * obj 0 selects defaultObject. Mask 255 covers bits 1, 2 and 4, so every queued entry with
   * method 1 to 9 is dropped, while methods 13, 33 and 36 stay.
   */
  public static void setActiveObject(int obj) {
    activeObject = defaultObject;
    if (obj != 0) {
      activeObject = obj;
    }
    removeEventsByMask(255);
  }

  /**
   * Only an actual change sets sortNeeded; an object without a thread is ignored.
   */
  public static void setThreadPriority(int obj, int priority) {
    int index = findThreadIndex(obj);
    if (index != -1 && threads[index].priority != priority) {
      threads[index].priority = priority;
      sortNeeded = true;
    }
  }

  /**
   * Evaluates a curve stored as an int array of knots, three ints each: x, slope and value, with x
   * in 16.16 fixed point. x is clamped to 0..65536, the first knot whose x is at least x ends the
   * segment, and the result is a cubic Hermite blend of the two knots; table 0 gives 0. Knot x
   * values must rise strictly, and the last one must reach the clamped x.
   */
  public static int interpolate(int table, int x) {
    int segment = 0;
    if (table != 0) {
      if (x > 65536) {
        x = 65536;
      }

      if (x < 0) {
        x = 0;
      }

      while (x > getInt(table, (segment + 1) * 3)) {
        segment++;
      }

      int valueA = getInt(table, segment * 3 + 2);
      int valueB = getInt(table, (segment + 1) * 3 + 2);
      int slopeA = getInt(table, segment * 3 + 1);
      int slopeB = getInt(table, (segment + 1) * 3 + 1);
      int baseX = getInt(table, segment * 3);
      segment++;
      // frac is the position within the segment in 16.16, from 0 to 65536.
      int frac = (int) (((long) (x - baseX) << 16) / (getInt(table, segment * 3) - baseX));
      int fracSq = (int) ((long) frac * (long) frac >> 16);
      int fracCube = (int) ((long) fracSq * (long) frac >> 16);
      // The terms follow the Hermite bases 2t³-3t²+1, t³-2t²+t, -2t³+3t² and t³-t². At frac 32768,
      // both value weights are 32768 and the slope weights are 8192 and -8192, so values 0 and 100
      // with zero slopes give 50. Slopes are not scaled by the segment width.
      segment = (int) ((long) (fracCube - fracSq) * (long) slopeB >> 16) + ((int) ((long) (frac + (fracCube - fracSq * 2)) * (long) slopeA >> 16) + (int) ((long) valueA * (long) (65536 + (fracCube * 2 - fracSq * 3)) >> 16) + (int) ((long) (fracCube * -2 + fracSq * 3) * (long) valueB >> 16));
    }
    return segment;
  }
}
