package com.ValvaLia.CrimeFiles3;

import android.graphics.Bitmap;
import android.os.Vibrator;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import unnamed.AssetStore;
import unnamed.BaseCoder;
import unnamed.BitmapCanvas;
import unnamed.GameView;
import unnamed.Renderer;
import unnamed.ScriptEngine;
import unnamed.ScriptObject;
import unnamed.FileStorage;

public abstract class CLevel {
	public static boolean connectionsOpen;

	public static String projectName = "";

	public static int activeGameId = 0;

	public static int lastEvent = -1,
			completionCode = -1;

	public static boolean paused = false;
	public static long lastTick = 0;

	static int registryId = -1;

	public static boolean busy;
	public static boolean levelReady;
	public static boolean levelLoading = false;
	public static boolean levelReady2;
	public static boolean layerReady = true;

	public static boolean forceRedraw;
	public static boolean dirty = false;

	public static int offsetY = 0;
	public static boolean settingFlagC = false;

	public static int lockCount;
	public static short shortState;
	public static boolean redrawNeeded;
	public static int mapState;
	public static int viewWidthAligned;
	public static int viewHeightAligned;
	public static int scrollX;
	public static int scrollY;
	public static int cameraX;
	public static int cameraY;
	public static boolean stateFlag;
	public static int targetX;
	public static int targetY;
	public static int centerX;
	public static int centerY;
	private static int stepIndex;
	private static int stepCount;
	public static BaseCoder[] fontTable;

	// bit stream state used by writeBits / readBits
	public static int bitCount;
	public static int bitOffset;
	public static int bitBuffer;
	public static int[] packedWords;

	public static short[] cachedShortsA;
	public static short[] cachedShortsB;

	public static boolean itemsLoaded;
	public static String itemsName;
	public static int itemCount;
	public static int[] itemIds;
	public static char[] textChars;
	public static short[] cachedShortsC;
	public static byte alphaLevel;
	public static byte charSpacing;
	public static boolean recording;
	private static short[] glyphAdvance;
	private static byte[] buffer;

	private static short cachedLevelA;
	private static short cachedInvA;
	private static short cachedLevelB;
	private static short cachedInvB;
	private static short cachedLevelC;
	private static short cachedInvC;
	private static int cachedCommand;
	private static byte cameraMarkA;
	private static short cachedPosX;
	private static short cachedPosY;

	private static final char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
	protected static Bitmap backBitmap = null;
	private static char[] charBuffer = null;

	public static char[][] dynamicStrings = new char[500][];
	public static short[] dynamicOffsets = new short[500];
	public static short[] dynamicWidths = new short[500];
	public static byte[] dynamicFlags = new byte[500];

	public static boolean vibrate(int val, int ms) {
		boolean did = false;
		// Durations below 100 ms are raised to 100.
		if (ms < 100) ms = 100;
		if (!CrimeFiles3.vibrationSupported)
			return did;
		if (!CrimeFiles3.vibrationEnabled)
			return did;
		Vibrator v = (Vibrator) CrimeFiles3.instance.getSystemService("vibrator");
		v.vibrate(ms);
		did = true;
		return did;
	}

	public static boolean loadText(String textFile) {
		if ((textFile == null) || (textFile.length() == 0))
			textFile = "text.txt";
		if (itemsName == null) {
			itemsName = "";
		}
		// Asking again for the file that is already loaded returns at once without reloading. The
		// name is compared before the extension is replaced by .txt.
		if (textFile.compareTo(itemsName) == 0) {
			return true;
		}
		itemsLoaded = false;
		cachedShortsC = null;
		glyphAdvance = null;
		textChars = null;
		itemIds = null;
		alphaLevel = 0;
		itemsName = textFile;
		boolean setLevelLoading = false;
		if (!levelLoading) {
			levelLoading = true;
			setLevelLoading = true;
			setPhase(0);
		}
		String origTextFile = textFile;
		int indexOfPeriod = itemsName.lastIndexOf('.');
		if (indexOfPeriod != -1)
			origTextFile = itemsName.substring(
					0, indexOfPeriod) + ".txt";
		else
			origTextFile = itemsName + ".txt";
		InputStream fis = openResource("/" + origTextFile);
		try {
			int version = readIntLittleEndian(fis);
			itemCount = readIntLittleEndian(fis);
			// The table has itemCount + 1 offsets. Entry i+1 is the end of text i, and the last
			// entry is the total number of characters.
			itemIds = new int[itemCount + 1];
			cachedShortsC = new short[itemCount + (0)];
			glyphAdvance = new short[itemCount + (0)];
			buffer = new byte[itemCount + (0)];
			// A version above 65535 means the offsets are stored as full little-endian ints.
			// Otherwise they go through readValue.
			if (version > 65535) {
				for (int i = 0; i <= itemCount; i++)
					itemIds[i] = readIntLittleEndian(fis);
			} else {
				for (int i = 0; i <= itemCount; i++)
					itemIds[i] = readValue(fis);
			}
			int itemEnd = itemIds[itemCount];
			textChars = new char[itemEnd + 2];
			// Progress is reported about five times while reading. It covers 0..50 when this call
			// started the loading phase, otherwise 40..60.
			int interval = (itemEnd / 5) + 1;
			for (int i = 0; i < itemEnd; i++) {
				char ch;
				if (settingFlagC)
					ch = (char) (readValue(fis));
				else
					ch = decodeChar((char) fis.read());
				textChars[i] = ch;
				if (((i % interval) == 0)) {
					if (setLevelLoading)
						setPhase((i * 50) / itemEnd);
					else
						setPhase(40 + (i * 20) / itemEnd);
				}
			}
			fis.close();
		} catch (Exception e) {
			reportError("Failed creating text " + origTextFile);
		}
		charSpacing = 0;
		int interval = (itemCount / 5) + 1;
		clearFlags();
		if (setLevelLoading) {
			levelLoading = false;
			levelReady = false;
			connectionsOpen = false;
			busy = false;
		}
		itemsLoaded = true;
		return true;
	}

	static String[] sortedKeys;
	static int[] keywordOrder;
	static int keywordCount;

	public static int countKeywordMatches(int code) {
		int result = -1;
		int origPos = indexOfGroup(code);
		if (origPos != -1) {
			result = 0;
			// The count runs over neighbouring keywordOrder entries whose sorted keys are equal to
			// the one before. It is the number of duplicate keys starting at the group position,
			// or -1 if the group is not found.
			for (int i = origPos; i < keywordCount && (i == origPos || sortedKeys[keywordOrder[i]].compareTo(sortedKeys[keywordOrder[i - 1]]) == 0); i++) {
				result++;
			}
			if (result == 0) result = -1;
		}
		return result;
	}

	public static String transliterate(String in) {
		int len = in.length();
		StringBuffer out = new StringBuffer(len);
		for (int i = 0; i < len; i++) {
			char c = in.charAt(i);
			if (c < 0x100) {
				out.append(c);
			} else {
				// Cyrillic block mapped onto the single-byte range
				if (c >= 0x410 && c < 0x450) {
					// U+0410..U+044F is placed at 0xC0..0xFF. A character in that range is still
					// checked against unicodeChars afterwards and may be appended a second time.
					out.append((char) ((c - 0x410 + 0xc0) & 255));
				}
				// Other characters above 0xFF are replaced by their multi-byte sequence if they
				// are listed in the table. If not, they are dropped.
				for (int j = 0; j < unicodeChars.length; j++) {
					if (c == unicodeChars[j]) {
						for (int k = 0; k < encodedBytes[j].length; k++)
							out.append((char) encodedBytes[j][k]);
						break;
					}
				}
			}
		}
		return (out.toString());
	}

	public static void moveTo(int x, int y) {
		// Positions are kept in fixed point with 7 fractional bits, so x times 128.
		targetX = x << 7;
		targetY = (offsetY + y) << 7;
		updateCamera();
		if ((mapState == 1) || (mapState == 5)) {
			// In map states 1 and 5, a jump larger than one view width or height, or a pending
			// redraw, forces a full scroll recentre. Smaller moves only update the camera.
			if ((Math.abs(cameraX - targetX) > (viewWidthAligned << 7))
					|| (Math.abs(cameraY - targetY) > (viewHeightAligned << 7)) || redrawNeeded) {
				levelReady2 = true;
			}
			if (levelReady2) {
				scrollX = (targetX - centerX) >> 7;
				scrollY = (targetY - centerY) >> 7;
				forceRedraw = true;
				redrawNeeded = true;
				levelReady2 = false;
			}
			cameraX = targetX;
			cameraY = targetY;
		}
		dirty = true;
	}

	// returns width in the low 16 bits and font height in the high 16 bits
	public static int measureNumber(int num, int textModeO) {
		int textMode = ((textModeO < 0) || (textModeO >= fontTable.length) || (fontTable[textModeO] == null)) ? 0 : textModeO;
		BaseCoder bt = fontTable[textMode];
		charSpacing = 0;
		int digit = 1;
		// The digit count stops at the last digit. A negative num skips the loop, so it counts as
		// one digit and the minus width is added.
		while (num > 9) {
			num = num / 10;
			digit = digit + 1;
		}
		int result = ((digit * bt.charWidth('0')) - bt.leftBearing(0));
		int height = bt.getHeight();
		if (num < 0)
			result += bt.charWidth('-');
		// The width is kept in the low 16 bits and the height in the high 16 bits. For example,
		// width 40 and height 12 give 12 << 16 | 40.
		result = (result & 65535) | (height << 16);
		return result;
	}

	public static String readIniLine(int lineNum) {
		try {
			InputStream is = CrimeFiles3.instance.openStream("/ini");
			if (is != null) {
				String line;
				int i = 0;
				while ((line = readLine(is)) != null) {
					if (i == lineNum) {
						is.close();
						return line;
					}
					i++;
				}
				is.close();
			}
		} catch (Exception e) {
		}
		return "";
	}

	public static String encodeLatin(String text) {
		char[] textChars = text.toCharArray();
		char[] toReturn = new char[textChars.length];
		for (int i = 0; i < textChars.length; i++) {
			boolean converted = false;
			if (textChars[i] >= 128) {
				for (int j = 0; j < encodedBytes.length; j++) {
					// Only the low byte is compared with the first encoded byte of each table
					// entry. An unmatched character keeps its low byte.
					if ((byte) textChars[i] == (byte) encodedBytes[j][0]) {
						toReturn[i] = unicodeChars[j];
						converted = true;
						if (encodedBytes[j].length > 1) j++;
						break;
					}
				}
				if (!converted) toReturn[i] = (char) (textChars[i] & 255);
			} else {
				toReturn[i] = textChars[i];
			}
		}
		return new String(toReturn);
	}

	public static int fitsWidth(int len, int maxLen1) {
		// If the cached slot value already fits, no measuring is needed. Otherwise the widths are
		// added up character by character.
		if (getTextSlot(len) <= maxLen1)
			return 0;
		String txt = getText(len);
		int maxLocation = txt.length();
		BaseCoder cl = fontTable[alphaLevel];
		charSpacing = 0;
		int next = 0;
		int iy = 0;
		while (next < maxLocation) {
			int j = 0xFFFF & txt.charAt(next);
			// 0xaa selects a font by digit, 0xac sets the character spacing
			switch (j) {
				// A '|' character stops the check and counts as fitting.
				case 0x7c:
					return 0;
				case 0xa4:
					next++;
					continue;
				case 0xaa:
					next++;
					int lev = txt.charAt(next) - '0';
					if ((lev >= 0) && (lev < fontTable.length))
						cl = fontTable[lev];
					continue;
				case 0xac:
					next++;
					// The spacing digit is stored relative to '4', so '4' means 0 and '6' means
					// +2.
					charSpacing = (byte) (txt.charAt(next) - 52);
					continue;
				default:
					iy = iy + cl.charWidth(j);
					if (iy > maxLen1) {
						reportOverflow(len, txt.substring(0, next));
						return 1;
					}
					next++;
			}
		}
		return 0;
	}

	public static void saveSettings(int tileX) {
		try {
			FileStorage rs = FileStorage.open(AssetStore.appPrefix(activeGameId) + "reg", true);
			int recs = rs.exists();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			writeIntLittleEndian(bos, registryId);
			// The record is: the registry id as a little-endian int, a byte set to 1 when
			// completionCode is 999, the low byte of tileX, then the paused byte.
			if (completionCode == 999)
				bos.write(1);
			else
				bos.write(0);
			bos.write(tileX);
			if (paused) bos.write(1);
			else bos.write(0);
			byte[] arr = bos.toByteArray();
			// An existing record 1 is overwritten. Otherwise a new chunk is appended.
			if (recs > 0)
				rs.writeBytes(1, arr, 0, arr.length);
			else
				rs.writeChunk(arr, 0, arr.length);
			rs.close();
		} catch (Exception localException) {
		}
	}

	/**
	 * Masks n to its low cnt bits and ORs them into bitBuffer at bitOffset. When the word passes
	 * 32 bits it is flushed to packedWords, and the bits that did not fit start the next word.
	 * Example: bitOffset 28, cnt 6 flushes the word, leaves bitOffset 2, and bitBuffer gets the
	 * top 2 of the 6 bits. cnt must stay below 32, because 1 << 32 is 1 in Java.
	 */
	public static void writeBits(int n, int cnt) {
		n = ((1 << cnt) - 1) & (n);
		bitBuffer |= (n << bitOffset);
		bitOffset += cnt;
		if (bitOffset > 31) {
			// The array doubles when full, so packedWords must have a non-zero length or it never
			// grows.
			if (bitCount >= packedWords.length) {
				int[] newBody = new int[packedWords.length << 1];
				System.arraycopy(packedWords, 0, newBody, 0, packedWords.length);

				packedWords = newBody;
			}
			packedWords[bitCount] = bitBuffer;
			bitCount += (1);
			bitOffset -= 32;
			// After the flush bitOffset is the number of overflow bits, so cnt - bitOffset shifts
			// out the bits already stored in the flushed word.
			bitBuffer = (((n >>> (cnt - bitOffset))));
		}
	}

	public static boolean switchProject(int newProjectIndex) {
		System.err.println("switchProject " + newProjectIndex);
		activeGameId = newProjectIndex;
		projectName = AssetStore.getVersionString(activeGameId);
		AssetStore.clearAppList();
		releaseResources(false);
		resetSession();
		ScriptObject.resetState();
		BaseCoder.init();
		ScriptEngine.destroy();
		ScriptObject.reallocateBuffers();
		if (CrimeFiles3.activeTask != null) {
			CrimeFiles3.activeTask.cancel();
			CrimeFiles3.activeTask = null;
		}
		if (GameView.pendingRestore != -1)
			CrimeFiles3.resumeFlag = !(GameView.pendingRestore == 0);
		GameView.pendingRestore = -1;
		return true;
	}

	public static void beginTransition(int tx) {
		int xn;
		int yn;
		CLevel.lockCount = tx;
		// tx 0 ends the transition. If the layer is not ready, every cached tile id is set to -1
		// so drawTiles repaints them all. Any other value copies the current frame into
		// backBitmap.
		if (tx == 0) {
			redrawNeeded = true;
			if (!layerReady) {
				for (xn = 0; xn < cachedShortsA.length; xn++) {
					cachedShortsA[xn] = -1;
					if (cachedShortsB != null) cachedShortsB[xn] = -1;
				}
				drawTiles();
			}
			return;
		}
		xn = GameView.frameBitmap.getWidth();
		yn = GameView.frameBitmap.getHeight();


		Renderer gi = new BitmapCanvas(backBitmap);
		gi.setClip(0, 0, xn, yn);
		gi.drawBitmap(GameView.frameBitmap, 0, 0, 0, false);
	}

	public static void setLevels(int _cmda, int cda) {
		int _cmda1;
		int cda1;
		// The command is sent only when the raw arguments differ from one of the three cached
		// pairs. The cache holds the clamped values, so a repeated out-of-range argument is sent
		// every time.
		if ((_cmda != cachedLevelA) || (cda != cachedInvA) || (_cmda != cachedLevelB) || (cda != cachedInvB) || (_cmda != cachedLevelC)
				|| (cda != cachedInvC)) {
			// The level is clamped to 0..100 and written with its complement, so both fields
			// always add up to 100. Example: 130 gives 100 and 0, and -5 gives 0 and 100.
			_cmda1 = (_cmda > 100) ? 100 : _cmda;
			if (_cmda1 < 0) _cmda1 = 0;
			cda1 = 100 - _cmda1;
			writeBits(0x12, 6);
			writeBits(_cmda1, 16);
			writeBits(cda1, 16);
			cachedLevelC = cachedLevelB = cachedLevelA = (short) _cmda1;
			cachedInvC = cachedInvB = cachedInvA = (short) cda1;
		}
	}

	public static int getTextLength(int solanaTextIndex) {
		try {
			// A negative index refers to runtime strings. They come from dynamicStrings while
			// recording and from ScriptEngine otherwise. Their stored length includes one
			// terminator.
			if (solanaTextIndex < 0) {
				if (CLevel.recording) {
					return dynamicStrings[-solanaTextIndex].length - 1;
				} else {
					return ScriptEngine.strings[-solanaTextIndex].length - 1;
				}
			}
			int end = itemIds[solanaTextIndex + 1];
			int start = itemIds[solanaTextIndex];
			// The count starts at -1, so it is the number of characters before the NUL or the
			// record end, minus one, and never below 0.
			int len = -1;
			while (start < end) {
				if (textChars[start] == '\0')
					break;
				len++;
				start++;
			}
			return (len > 0 ? len : 0);
		} catch (Exception err) {
			return 0;
		}
	}

	public static int getRecordLength(int solanaTextIndex) {
		return itemIds[solanaTextIndex + 1] - itemIds[solanaTextIndex] - 1;
	}

	public static int getTextSlot(int index) {
		// A slot value of -1, or flags whose low 5 bits differ from alphaLevel, means the cached
		// metrics are stale, so they are recomputed before returning.
		if (
				(((index < 0) ? (CLevel.recording ? dynamicOffsets[-index] : ScriptEngine.stringFlags[-index]) : cachedShortsC[index]) == -1) ||
						((((index < 0) ? (CLevel.recording ? dynamicFlags[-index] : ScriptEngine.byteData[-index]) : buffer[index])
								& 31) != alphaLevel)) {
			refreshTile(index, alphaLevel);

		}
		return (index < 0) ? (CLevel.recording ? (int) dynamicOffsets[-index] : (int) ScriptEngine.stringFlags[-index]) : (int) cachedShortsC[index];
	}

	public static int getTextExtra(int index) {
		if (
				(((index < 0) ? (CLevel.recording ? dynamicOffsets[-index] : ScriptEngine.stringFlags[-index]) : cachedShortsC[index]) == -1) ||
						((((index < 0) ? (CLevel.recording ? dynamicFlags[-index] : ScriptEngine.byteData[-index]) : buffer[index])
								& 31) != alphaLevel)) {
			refreshTile(index, alphaLevel);

		}
		return (index < 0) ? (CLevel.recording ? (int) dynamicWidths[-index] : (int) ScriptEngine.shortData[-index]) : (int) glyphAdvance[index];
	}

	public static String getText(int _index) {
		String answ;
		if (_index < 0) {
			answ = ScriptEngine.getStringAt(-_index);
		} else {
			int txtLen = getTextLength(_index);
			int index = itemIds[_index];
			char[] ba = new char[txtLen];
			int i = 0;
			for (; i < txtLen; i++)
				ba[i] = textChars[index + i];
			answ = new String(ba, 0, txtLen);
		}
		return answ;
	}

	/**
	 * This is the reverse of writeBits. It reads count bits starting at bitOffset. If the field
	 * crosses a word boundary, the low bitOffset bits of the next packedWords entry become the
	 * high part of the result.
	 */
	public static int readBits(int count) {
		int result = bitBuffer >>> (bitOffset);
		result = result & ((1 << count) - 1);
		bitOffset += count;
		if (bitOffset > 31) {
			bitCount += (1);
			bitOffset -= 32;
			// This loads the next word as soon as the current one is used up, even on an exact
			// 32-bit boundary, so packedWords needs an entry past the last full word.
			bitBuffer = (packedWords[bitCount]);
			result |= ((bitBuffer & ((1 << bitOffset) - 1)) << (count - bitOffset));
		}
		return result;
	}

	public static void writeIdCode(int idCode) {
		writeBits(0x1d, 6);
		writeBits(idCode, 10);
	}

	public static void writeFlag(int flag) {
		writeBits(0x18, 6);
		writeBits(flag, 1);
	}

	public static void writeValue(int arg1) {
		// The value is written only when it changes from the last one sent. It is stored as arg1 +
		// 1 in 8 bits.
		if (arg1 != cameraMarkA) {
			writeBits(0x14, 6);
			writeBits(arg1 + 1, 8);
			cameraMarkA = ((byte) arg1);
		}
	}
}
