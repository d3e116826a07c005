package com.ValvaLia.CrimeFiles3;

import android.graphics.Bitmap;
import java.io.InputStream;
import java.util.Random;
import unnamed.BaseCoder;
import unnamed.Renderer;
import unnamed.ScriptEngine;
import unnamed.ScriptObject;

public abstract class CLevel {
    public static byte[] levelData;
    public static int pendingIndent;
    public static int pendingIndentLines;
    public static int lockCount;
    public static int dataSize;
    public static int dataOffset;
    public static int dataMode;
    public static byte[] tileFlagBytes;
    public static short[] tileFlagShorts;
    public static boolean compactTileFlags;
    public static int viewWidth;
    public static int viewHeight;
    public static short clipLeft;
    public static short clipTop;
    public static int mapState;
    public static int tileWidth;
    public static int tileHeight;
    public static int viewWidthAligned;
    public static int viewHeightAligned;
    public static int drawTilesX;
    public static int cullRightPx;
    public static int cullBottomPx;
    public static int scrollX;
    public static int scrollY;
    public static short clipLeft2;
    public static short clipTop2;
    public static short clipRight2;
    public static short clipBottom;
    public static int originalWidthTiles;
    private static int viewX;
    private static int viewY;
    public static byte[] altTileTypes;
    public static short[] altTileIds;
    public static boolean altTilesAreBytes;
    public static boolean altTilesActive;
    public static BaseCoder[] fontTable;
    private static int barWidth;
    public static int cameraResetX;
    public static int bitOffset;
    public static int bitBuffer;
    public static int layerMode;
    public static short[] cachedShortsA;
    public static short[] cachedShortsB;
    public static int[] cachedIntIndex;
    public static int layerCount;
    public static int[] itemIds;
    public static char[] textChars;
    public static short[] cachedShortsC;
    public static byte alphaLevel;
    public static byte charSpacing;
    public static boolean recording;
    public static int[] packedWords;
    private static short[] glyphAdvance;
    private static byte[] buffer;
    private static short cachedLevelA;
    private static short cachedInvA;
    private static short cachedLevelB;
    private static short cachedInvB;
    private static short cachedLevelC;
    private static short cachedInvC;
    private static int bitCount;
    private static byte cameraMarkA;
    private static short cameraMarkB;
    private static short cameraMarkC;
    public static boolean cameraRelative = false;
    public static Random random = new Random();
    public static boolean botlayEnabled = true;

    private static final char[] hexDigits = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };

    protected static Bitmap backBitmap = null;
    private static char[] charBuffer = null;
    public static char[][] dynamicStrings = new char[500][];
    public static short[] dynamicOffsets = new short[500];
    public static short[] dynamicWidths = new short[500];
    public static byte[] dynamicFlags = new byte[500];

    public static void resetFields() {
        packedWords = null;
        cameraResetX = 0;

        bitOffset = 0;
        bitBuffer = 0;

        cachedLevelA = 0;
        cachedInvA = 0;
        cachedLevelB = 0;
        cachedInvB = 0;
        cachedLevelC = 0;
        cachedInvC = 0;
        bitCount = 0;

        cameraMarkA = 0;
        cameraMarkB = 0;
        cameraMarkC = 0;

        layerMode = 0;
    }

    public static char mapChar(char c) {
        if (c > 126) {
            if (charBuffer == null) {
                initCharBuffer();
            }
            c = charBuffer[c - 127];
        }
        return c;
    }

    /**
     * Maps a column (id) and row (cell) to a flat tile index, row * originalWidthTiles + column.
     * With a width of 40, row 3 and column 5 give 125. dataSize 0 skips every remapping.
     */
    public static int readTileValue(int id, int cell, int flags) {
        // Mode 0 replaces the row with an unsigned byte from a per-row table at dataOffset.
        if (dataMode == 0) {
            if (dataSize > 0) {
                if (cameraRelative) {
                    cell = ScriptEngine.getSignedByte(dataOffset, cell) & 0xFF;
                } else {
                    cell = ScriptObject.scriptData[dataOffset + cell] & 0xFF;
                }
            }
        } else if (dataMode == 2) {
            if (dataSize > 0) {
                int[] indexTable = cachedIntIndex;

                // pairs of (layer id, data offset)
                if (flags != -1 && indexTable != null) {
                    // The entries are read in steps of two, so the table must have an even length.
                    for (int i = 0; i < indexTable.length; i += 2) {
                        if (flags == indexTable[i]) {
                            int value;
                            if (cameraRelative) {
                                i++;
                                value = ScriptEngine.getSignedByte(indexTable[i], id) & 0xFF;
                            } else {
                                byte[] data = ScriptObject.scriptData;
                                i++;
                                value = data[indexTable[i] + id] & 0xFF;
                            }

                            // A matched layer's value replaces the column, and the row is kept as
                            // given.
                            return value + originalWidthTiles * cell;
                        }
                    }
                }

                id = cameraRelative ? ScriptEngine.getSignedByte(dataOffset, id) & 0xFF :
                        ScriptObject.scriptData[dataOffset + id] & 0xFF;
            }
        } else if (dataMode == 1 && dataSize > 0) {
            if (cameraRelative) {
                id -= ScriptEngine.getSignedByte(dataOffset, cell << 1);
                cell = ScriptEngine.getSignedByte(dataOffset, (cell << 1) + 1) & 0xFF;
            } else {
                int cellStart = dataOffset + (cell << 1);
                id -= ScriptObject.scriptData[cellStart];
                cell = ScriptObject.scriptData[cellStart + 1] & 0xFF;
            }

            // The shifted column wraps by one map width. With a width of 40, a column of -3
            // becomes 37. A value exactly equal to the width is left unchanged.
            if (id < 0) {
                id += originalWidthTiles;
            }

            if (id > originalWidthTiles) {
                id -= originalWidthTiles;
            }
        }

        return originalWidthTiles * cell + id;
    }

    /**
     * Splits text variable varIdx into lines no wider than maxWidth and returns the number of
     * lines. Flag bit 1 joins all lines into one string at outIndex; otherwise each line goes to
     * its own slot from outIndex upward. Flag bit 2 forces a break at every '|'. Flags below 2
     * turn '|' inside a line into spaces.
     */
    public static int wrapText(int flags, int outIndex, int varIdx, int maxWidth) {
        int count = 0;

        // The '|' appended here guarantees that the last line is flushed.
        String fullText = expandPlaceholders(getText(varIdx) + "|");
        String accumulated = "";
        int lineWidth = 0;
        int lineTop = 0;
        int pos = 0;
        int breakPos = -1;
        int hyphenPos = -1;
        int textLen = fullText.length();
        int startPos = 0;
        BaseCoder font = fontTable[alphaLevel];
        // Spacing starts at zero for each call, so an earlier change to it does not leak in.
        charSpacing = 0;
        byte savedSpacing = charSpacing;

        while (pos < textLen) {
            char c = fullText.charAt(pos);
            int next;

            // '|' ends a line, '~' marks a hyphenation point, 164/170/172 carry a one-character argument;
            // after the switch pos holds the hyphenation candidate
            switch (0xffff & c) {
                case 32:
                    breakPos = pos;
                default:
                    lineWidth = font.lookup(c) + lineWidth;
                    next = pos;
                    pos = hyphenPos;
                    break;
                case 124:
                    if ((flags & 2) != 0) {
                        breakPos = -1;
                        next = pos;
                        pos = hyphenPos;
                        // A forced break is made by pushing the width past any limit.
                        lineWidth = 9999;
                        break;
                    }
                    lineWidth = font.lookup(32) + lineWidth;
                    next = pos;
                    breakPos = pos;
                    pos = hyphenPos;
                    break;
                case 126:
                    breakPos = pos;
                    next = pos;
                    break;
                case 164:
                    pos++;
                    next = pos;
                    pos = hyphenPos;
                    break;
                case 170: {
                    next = pos + 1;
                    // The digit after 170 picks a font. '0' is index 0, and values outside the
                    // table leave the font unchanged.
                    int fontIndex = fullText.charAt(next) - 48;
                    if (fontIndex >= 0 && fontIndex < fontTable.length) {
                        font = fontTable[fontIndex];
                        pos = hyphenPos;
                        break;
                    }
                    pos = hyphenPos;
                    break;
                }
                case 172:
                    pos++;
                    // The character after 172 sets the spacing relative to '4', so '6' gives +2.
                    charSpacing = (byte) (fullText.charAt(pos) - 52);
                    next = pos;
                    pos = hyphenPos;
                    break;
            }

            next++;

            int measuredWidth;
            // Breaking at a hyphenation point costs the width of a '-'.
            if (pos != -1 && pos == breakPos) {
                measuredWidth = font.lookup(45) + lineWidth;
            } else {
                measuredWidth = lineWidth;
            }

            // The first pendingIndentLines pixel rows are measured with the extra indent.
            if (lineTop < pendingIndentLines) {
                measuredWidth += pendingIndent;
            }

            int nextBreakPos;
            if (measuredWidth <= maxWidth && next < textLen) {
                hyphenPos = pos;
                nextBreakPos = breakPos;
                breakPos = startPos;
            } else {
                // An overflowing line breaks at the last space or '~' seen. If there is none, it
                // breaks at the current character, so a single long word is cut hard.
                if (measuredWidth > maxWidth && breakPos != -1) {
                    next = breakPos;
                } else {
                    if (fullText.charAt(next - 1) == '|') {
                        next--;
                    }
                    breakPos = next;
                }

                String accSegment = "";
                if (lineTop < pendingIndentLines) {
                    byte currentSpacing = charSpacing;
                    charSpacing = savedSpacing;

                    // The indent is built from spaces of the current font, measured with the
                    // spacing that was in effect before. The loop stops if the space width is not
                    // positive, so it cannot run forever.
                    int j = 0;
                    while (j < pendingIndent) {
                        accSegment = accSegment + " ";
                        j += font.lookup(32);
                        if (j <= 0) {
                            break;
                        }
                    }

                    charSpacing = currentSpacing;
                    savedSpacing = currentSpacing;
                }

                String substr = accSegment + fullText.substring(startPos, next);

                if (flags < 2) {
                    substr = substr.replace('|', ' ');
                }

                StringBuffer sb = new StringBuffer(substr);

                // '~' marks are only hints and never appear in the output.
                for (int ni = 0; ni < sb.length(); ni++) {
                    if (sb.charAt(ni) == '~') {
                        sb.deleteCharAt(ni);
                        ni--;
                    }
                }

                if (breakPos == pos) {
                    sb.append('-');
                }

                sb.append('|');

                if ((flags & 1) != 0) {
                    accumulated = accumulated + sb.toString();
                } else {
                    storeString(outIndex, sb.toString());
                    outIndex++;
                }

                // A space or '|' at the break point is consumed, so the next line does not start
                // with it.
                char nextChar = fullText.charAt(breakPos);
                if (nextChar == ' ' || nextChar == '|') {
                    breakPos++;
                }

                nextBreakPos = -1;
                lineWidth = 0;
                count++;
                // lineTop counts pixel rows, which lets pendingIndentLines be compared in pixels.
                lineTop = font.readSymbol() + lineTop;
                hyphenPos = -1;
                next = breakPos;
            }

            pos = next;
            startPos = breakPos;
            breakPos = nextBreakPos;
        }

        // The joined form drops the trailing '|' of its last line.
        if ((flags & 1) != 0) {
            storeString(outIndex, accumulated.endsWith("|") ? accumulated.substring(0,
                    accumulated.length() - 1) : accumulated);
        }

        // The indent applies to one call only.
        pendingIndent = 0;
        pendingIndentLines = 0;
        return count;
    }


    public static int readShort(InputStream is) {
        // Sign-extends the 16-bit value, so 0xFFFF is read as -1.
        return (short) readUnsignedShort(is);
    }

    public static int loadChecked(String fileName, int flags) {
        // Old resources are released before the version check, and tiles are ensured afterwards,
        // whatever the result.
        releaseResources(true);

        int result = checkDataVersion(fileName, flags);

        ensureTiles();

        return result;
    }

    /**
     * Fills the table for character codes 127 through 255. mapChar indexes it by c - 127, so codes
     * above 255 fall outside it.
     */
    private static void initCharBuffer() {
        charBuffer = new char[129];

        for (int i = 0; i < 129; ++i) {
            char qi = (char) (i + 127);

            switch (i + 127) {
                default:
                    break;

                case 158:  // '\236'
                case 159:  // '\237'
                    qi = (char) (i + 338);
                    break;

                case 190: // '\276'
                    qi = '\243';
                    break;

                case 162: // '\242'
                case 163: // '\243'
                    qi = (char) (i + 318);
                    break;

                case 165: // '\245'
                    qi = '\u0164';
                    break;

                case 189: // '\275'
                    qi = '\244';
                    break;

                case 150: // '\226'
                case 151: // '\227'
                    qi = (char) (i + 318);
                    break;

                case 184: // '\270'
                    qi = 'Ÿ';
                    break;

                case 178: // '\262'
                case 179: // '\263'
                    qi = (char) (i + 316);
                    break;

                case 181: // 'µ'
                case 182: // '¶'
                    qi = (char) (i + 328);
                    break;

                case 144: // '\220'
                case 145: // '\221'
                case 146: // '\222'
                case 147: // '\223'
                    qi = (char) (i + 305);
                    break;

                case 135: // '\207'
                case 136: // '\210'
                case 137: // '\211'
                case 138: // '\212'
                case 139: // '\213'
                case 140: // '\214'
                    qi = (char) (i + 271);
                    break;

                case 141: // '\215'
                case 142: // '\216'
                    qi = (char) (i + 273);
                    break;

                case 143: // '\217'
                    qi = 305;
                    break;

                case 128: // '\200'
                case 129: // '\201'
                case 130: // '\202'
                case 131: // '\203'
                    qi = (char) (i + 260);
                    break;

                case 132: // '\204'
                case 133: // '\205'
                case 134: // '\206'
                    qi = (char) (i + 264);
                    break;

                case 152: // '\230'
                case 153: // '\231'
                case 154: // '\232'
                case 155: // '\233'
                    qi = (char) (i + 320);
                    break;

                case 156: // '\234'
                case 157: // '\235'
                    qi = (char) (i + 322);
                    break;

                case 174: // '\256'
                    qi = 379;
                    break;

                case 175: // '\257'
                    qi = 378;
                    break;

                case 167: // '\247'
                    qi = 377;
                    break;

                case 171: // '«'
                    qi = 380;
                    break;

                case 148: // '\224'
                case 149: // '\225'
                    qi = (char) (i + 307);
                    break;

                case 127: // '\177'
                    qi = '€';
                    break;

                case 208: // 'Ð'
                    qi = 'Œ';
                    break;

                case 240: // 'ð'
                    qi = 'œ';
                    break;
            }

            charBuffer[i] = qi;
        }
    }

    /**
     * Measures string id and stores its width, its total height (line height times line count) and
     * flags. Negative ids refer to script strings, taken from the recording copies while recording
     * is set. A font index outside the table falls back to font 0.
     */
    private static void computeTextMetrics(int id, int flags) {
        if (fontTable != null) {
            if (flags < 0 || flags >= fontTable.length) {
                flags = 0;
            }

            BaseCoder groupTable = fontTable[flags];
            int linesCount = 1;
            int lineWidth = 0;
            int lineHeight = groupTable.readSymbol();
            int length = getStringLength(id);
            charSpacing = 0;
            int maxWidth = 0;
            int index = 0;

            while (index < length) {
                // Strings end at '|' per line. The loop runs to the stored length, so every '|'
                // counts as a new line.
                int c = (id < 0 ? recording ? dynamicStrings[-id][index] : ScriptEngine.strings[-id][index]
                        : textChars[itemIds[id] + index]) & 0xFFFF;
                int newWidth;

                switch (c) {
                    case 94:
                        // '^' reserves the width of three '0' characters and sets flag 0x40.
                        newWidth = groupTable.lookup(48) * 3 + lineWidth;
                        flags |= 0x40;
                        break;

                    case 124:
                        linesCount++;
                        if (maxWidth >= lineWidth) {
                            lineWidth = maxWidth;
                        }
                        newWidth = 0;
                        maxWidth = lineWidth;
                        break;

                    case 164:
                        index++;
                        // A marker followed directly by '|' has no argument and changes nothing.
                        if ((id < 0 ? recording ? dynamicStrings[-id][index] : ScriptEngine.strings[-id][index]
                                : textChars[itemIds[id] + index]) == '|') {
                            newWidth = lineWidth;
                            break;
                        }
                        // The line height becomes the font height plus the argument digit minus
                        // '4'.
                        lineHeight = (id < 0 ? recording ? dynamicStrings[-id][index] : ScriptEngine.strings[-id][index]
                                : textChars[itemIds[id] + index]) + groupTable.readSymbol() - 52;
                        newWidth = lineWidth;
                        flags |= 0x20;
                        break;

                    case 170: {
                        index++;
                        if ((id < 0 ? recording ? dynamicStrings[-id][index] : ScriptEngine.strings[-id][index]
                                : textChars[itemIds[id] + index]) == '|') {
                            newWidth = lineWidth;
                            break;
                        }
                        int fontIndex;
                        if (id < 0) {
                            if (recording) {
                                fontIndex = dynamicStrings[-id][index];
                            } else {
                                fontIndex = ScriptEngine.strings[-id][index];
                            }
                        } else {
                            fontIndex = textChars[itemIds[id] + index];
                        }
                        fontIndex -= 48;
                        if (fontIndex >= 0 && fontIndex < fontTable.length) {
                            groupTable = fontTable[fontIndex];
                        } else {
                            groupTable = fontTable[0];
                        }
                        lineHeight = groupTable.readSymbol();
                        // Flag 0x20 records that the string changes font, height or spacing
                        // inside.
                        flags |= 0x20;
                        newWidth = lineWidth;
                        break;
                    }

                    case 172: {
                        index++;
                        if ((id < 0 ? recording ? dynamicStrings[-id][index] : ScriptEngine.strings[-id][index]
                                : textChars[itemIds[id] + index]) == '|') {
                            newWidth = lineWidth;
                            break;
                        }
                        int spacing;
                        if (id < 0) {
                            if (recording) {
                                spacing = dynamicStrings[-id][index];
                            } else {
                                spacing = ScriptEngine.strings[-id][index];
                            }
                        } else {
                            spacing = textChars[itemIds[id] + index];
                        }
                        spacing -= 52;
                        charSpacing = (byte) spacing;
                        newWidth = lineWidth;
                        flags |= 0x20;
                        break;
                    }

                    default:
                        newWidth = lineWidth + groupTable.lookup(c);
                        break;
                }

                index++;
                lineWidth = newWidth;
            }

            // The widest line wins, corrected by the font's adjust(0).
            int width = (maxWidth < lineWidth ? (int) (short) lineWidth : maxWidth) - groupTable.adjust(0);

            if (id < 0) {
                if (recording) {
                    dynamicOffsets[-id] = (short) width;
                } else {
                    ScriptEngine.stringFlags[-id] = (short) width;
                }
            } else {
                cachedShortsC[id] = (short) width;
            }

            if (id < 0) {
                if (recording) {
                    dynamicWidths[-id] = (short) (lineHeight * linesCount);
                } else {
                    ScriptEngine.shortData[-id] = (short) (lineHeight * linesCount);
                }
            } else {
                glyphAdvance[id] = (short) (lineHeight * linesCount);
            }

            // Flag 0x80 marks a single-line string.
            if (linesCount == 1) {
                flags |= 0x80;
            }

            if (id < 0) {
                if (recording) {
                    dynamicFlags[-id] = (byte) flags;
                } else {
                    ScriptEngine.byteData[-id] = (byte) flags;
                }
            } else {
                buffer[id] = (byte) flags;
            }
        }
    }

    /**
     * Packs one object record into the bit stream: a 6-bit tag of 27 followed by nine fields, 133
     * bits in all. Records whose position lies outside the 20-bit signed range (-524288..524287)
     * or whose speeds lie outside ±1000 are dropped silently.
     */
    public static void writeObjectRecord(
            int id, int userCode, int x, int y,
            int timer, int hv, int vv, int dx, int dy
    ) {
        if (x >= -524288 && x <= 524287 && y >= -524288 && y <= 524287) {
            if (hv >= -1000 && hv <= 1000 && vv >= -1000 && vv <= 1000) {
                // The timer wraps into 0..3599 so it fits 12 bits. A timer of -1 becomes 3599, and
                // 3600 becomes 0.
                int left = timer % 3600;

                if (left < 0) {
                    left += 3600;
                }

                writeBits(27, 6);
                writeBits(id, 1);
                writeBits(x, 20);
                writeBits(y, 20);
                writeBits(userCode, 10);
                writeBits(left, 12);
                writeBits(hv, 12);
                writeBits(vv, 12);
                writeBits(dx, 20);
                writeBits(dy, 20);
            }
        }
    }

    /**
     * Draws cell (tri, flag) of the view. A non-null renderer draws directly. A null renderer
     * redraws into the cache only when the cell's cached value has changed. Nothing is drawn while
     * lockCount is non-zero or when the index falls outside the tile tables.
     */
    private static void drawTileAt(int id, int count, int tri, int flag, int layerId, Renderer renderer) {
        int altFlags = -1;

        if (lockCount != 0) {
            return;
        }

        int tileCounter = readTileValue(id, count, layerId);
        int yTileIndex = flag < 0 ? 0 : flag;
        int tileIndex = tri + yTileIndex * drawTilesX;

        if (tileCounter < 0 || tileIndex < 0) {
            return;
        }

        // the top bits hold the tile's transform, the rest its image index
        int dwordA;
        int dwordB;
        int dwordC;
        // Byte entries carry a 2-bit transform and a 6-bit image, so 0xC5 gives transform 3 and
        // image 5. Short entries use 2 and 14 bits.
        if (compactTileFlags) {
            if (tileCounter >= tileFlagBytes.length) {
                return;
            }

            dwordB = tileFlagBytes[tileCounter] & 255;
            dwordA = dwordB >>> 6;
            dwordC = dwordB & 63;
        } else {
            if (tileCounter >= tileFlagShorts.length) {
                return;
            }

            dwordB = tileFlagShorts[tileCounter] & 65535;
            dwordA = dwordB >>> 14;
            dwordC = dwordB & 16383;
        }

        if (renderer != null) {
            // Image 0 means an empty tile and is not drawn.
            if (dwordC != 0) {
                drawTile(tri, flag, dwordC, dwordA, -1, renderer);
            }

            return;
        }

        int bottomA;
        int bottomDWord;

        if (botlayEnabled && altTilesActive) {
            if (altTilesAreBytes) {
                if (altTileTypes == null || tileCounter < 0 || tileCounter >= altTileTypes.length) {
                    return;
                }
                altFlags = altTileTypes[tileCounter] & 255;
                bottomA = altFlags >>> 6;
                bottomDWord = altFlags & 63;
            } else {
                if (altTileIds == null || tileCounter < 0 || tileCounter >= altTileIds.length) {
                    return;
                }
                altFlags = altTileIds[tileCounter] & 65535;
                bottomA = altFlags >>> 14;
                bottomDWord = altFlags & 16383;
            }
        } else {
            bottomDWord = -1;
            bottomA = -1;
        }

        if (cachedShortsA == null) {
            return;
        }

        // skip cells whose cached content is unchanged
        if (botlayEnabled && altTilesActive) {
            // The second cache must match too, because a bottom layer can change while the top
            // layer stays the same.
            if (cachedShortsA[tileIndex] == dwordB && cachedShortsB[tileIndex] == altFlags) {
                return;
            }
            cachedShortsB[tileIndex] = (short) altFlags;
        } else if (cachedShortsA[tileIndex] == dwordB) {
            return;
        }

        cachedShortsA[tileIndex] = (short) dwordB;

        int tileTriX = tri * tileWidth;
        int tileTriY = flag * tileHeight;

        if (botlayEnabled && altTilesActive) {
            // The bottom layer is drawn first so the top layer covers it.
            drawTile(tileTriX, tileTriY, bottomDWord, bottomA, 1, renderer);

            if (dwordC != 0) {
                drawTile(tileTriX, tileTriY, dwordC, dwordA, 0, renderer);
            }
        } else {
            drawTile(tileTriX, tileTriY, dwordC, dwordA, 0, renderer);
        }
    }

    /**
     * Negative ids go to the script engine and always end in '|'. Non-negative ids are copied into
     * their fixed slot in textChars.
     */
    public static void storeString(int id, String s) {
        if (id < 0) {
            int len = s.length();

            if (len != 0) {
                --len;

                if (s.charAt(len) == '|') {
                    ScriptEngine.setString(-id, s);
                    return;
                }
            }

            ScriptEngine.setString(-id, s + "|");
        } else {
            int i = itemIds[id];
            // The next itemIds entry marks the end of the slot, so the last id has no slot.
            if (id + 1 >= itemIds.length || id < 0) {
                reportError("String number is invalid.\n" + id);
                return;
            }

            int maxLen = getRecordLength(id);

            if (maxLen < s.length()) {
                if (maxLen <= 1) {
                    return;
                }

                // Truncation leaves one place for the '|' terminator.
                s = s.substring(0, maxLen - 1);
            }

            int len = s.length();

            for (int j = 0; j < s.length(); ++j) {
                textChars[i++] = s.charAt(j);
            }

            if (len == 0 || s.charAt(len - 1) != '|') {
                textChars[i++] = '|';
            }

            // A zero marks the early end when the text is shorter than its slot.
            if (i != itemIds[id + 1]) {
                textChars[i] = 0;
            }

            // -1 forces the width to be measured again.
            cachedShortsC[id] = -1;
        }
    }

    /**
     * Paints the background. While locked, the saved back buffer is copied whole. Mode bit 4 with
     * layers uses the tiled path. Otherwise a background repeating at cullRightPx by cullBottomPx
     * is drawn, scrolled, or centred when mapState is 2.
     */
    protected static void renderView(Renderer renderer) {
        if (lockCount != 0) {
            renderer.setClip(0, 0, viewWidthAligned, viewHeightAligned);
            renderer.drawBitmap(backBitmap, 0, 0, 0, false);
        } else if ((mapState & 4) != 0 && layerCount > 0) {
            drawTiledLayer(renderer);
        } else {
            int vx;
            int vy;

            if (mapState != 2) {
                // The remainder keeps the offset within one background period as the view scrolls.
                vx = -scrollX % cullRightPx;
                vy = -scrollY % cullBottomPx;
            } else {
                vx = viewWidth - viewWidthAligned >> 1;
                vy = viewHeight - viewHeightAligned >> 1;
            }

            short outerLeft = clipLeft;
            short outerTop = clipTop;
            short outerRight = (short) (viewWidth + outerLeft);
            short outerBottom = (short) (viewHeight + outerTop);

            // the background is only redrawn where the dirty rectangle leaves the view uncovered
            if (clipLeft2 > outerLeft
                    || clipTop2 > outerTop
                    || clipBottom < outerBottom
                    || clipRight2 < outerRight) {
                short innerLeft = clipLeft2;
                short innerRight = clipRight2;
                short innerTop = clipTop2;
                short innerBottom = clipBottom;

                // The dirty rectangle is clamped to the view before the uncovered strips are
                // worked out.
                if (innerLeft < outerLeft) {
                    innerLeft = outerLeft;
                }

                if (innerTop < outerTop) {
                    innerTop = outerTop;
                }

                if (innerRight > outerRight) {
                    innerRight = outerRight;
                }

                if (innerBottom > outerBottom) {
                    innerBottom = outerBottom;
                }

                int vxMax = vx + outerLeft;
                int vyMax = vy + outerTop;

                short p2vx = (short) (cullRightPx + vxMax);
                short p2vy = (short) (cullBottomPx + vyMax);
                short p3vx = (short) (cullRightPx + p2vx);
                short p3vy = (short) (cullBottomPx + p2vy);

                // the background image is laid out as 2x2 copies
                for (int i = 4; i != 0; --i) {
                    short drawX1;
                    short drawY1;
                    short drawX2;
                    short drawY2;

                    switch (i) {
                        case 1:
                            drawY2 = p3vy;
                            drawY1 = p2vy;
                            drawX2 = p3vx;
                            drawX1 = p2vx;
                            break;

                        case 2:
                            drawX1 = (short) vxMax;
                            drawY2 = p3vy;
                            drawY1 = p2vy;
                            drawX2 = p2vx;
                            break;

                        case 3:
                            drawY1 = (short) vyMax;
                            drawY2 = p2vy;
                            drawX2 = p3vx;
                            drawX1 = p2vx;
                            break;

                        default:
                            drawX1 = (short) vxMax;
                            drawY1 = (short) vyMax;
                            drawY2 = p2vy;
                            drawX2 = p2vx;
                            break;
                    }

                    short r2x1;
                    if (drawX1 < outerLeft) {
                        r2x1 = outerLeft;
                    } else {
                        r2x1 = drawX1;
                    }

                    short r2y1;
                    if (drawY1 < outerTop) {
                        r2y1 = outerTop;
                    } else {
                        r2y1 = drawY1;
                    }

                    if (drawX2 > outerRight) {
                        drawX2 = outerRight;
                    }

                    if (drawY2 > outerBottom) {
                        drawY2 = outerBottom;
                    }

                    if (drawX2 > innerLeft
                            && r2x1 < innerRight
                            && r2y1 < innerBottom
                            && drawY2 > innerTop) {
                        // above, left of, right of and below the dirty rectangle
                        if (drawX2 - r2x1 > 0 && innerTop - r2y1 > 0) {
                            renderer.setClip(r2x1, r2y1, drawX2 - r2x1, innerTop - r2y1);
                            renderer.drawBitmap(backBitmap, drawX1, drawY1, 0, false);
                        }

                        if (innerLeft - r2x1 > 0 && drawY2 - innerTop > 0) {
                            renderer.setClip(r2x1, innerTop, innerLeft - r2x1, drawY2 - innerTop);
                            renderer.drawBitmap(backBitmap, drawX1, drawY1, 0, false);
                        }

                        if (drawX2 - innerRight > 0 && drawY2 - innerTop > 0) {
                            renderer.setClip(innerRight, innerTop, drawX2 - innerRight, drawY2 - innerTop);
                            renderer.drawBitmap(backBitmap, drawX1, drawY1, 0, false);
                        }

                        if (innerRight - innerLeft > 0 && drawY2 - innerBottom > 0) {
                            renderer.setClip(innerLeft, innerBottom, innerRight - innerLeft, drawY2 - innerBottom);
                            renderer.drawBitmap(backBitmap, drawX1, drawY1, 0, false);
                        }
                    } else {
                        // A copy that does not touch the dirty rectangle is drawn whole, clipped
                        // to the view.
                        renderer.setClip(outerLeft, outerTop, drawX2 - outerLeft, drawY2 - outerTop);
                        renderer.drawBitmap(backBitmap, drawX1, drawY1, 0, false);
                    }
                }
            }
        }
    }
}
