package com.ValvaLia.CrimeFiles3;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import unnamed.BitmapCanvas;
import unnamed.GameView;
import unnamed.HttpDownloader;
import unnamed.Renderer;

public abstract class CLevel
{
    public static int clipWidth;
    public static int clipHeight;
    public static int viewWidth;
    public static int viewHeight;
    public static short clipLeft;
    public static short clipTop;
    public static short clipRight;
    public static short bottomMargin;
    public static short lightLevel;
    public static int tileWidth;
    public static int tileHeight;
    public static int drawTilesY;
    public static int cullRightPx;
    public static int cullBottomPx;
    public static int tilesPerRow;
    public static int tilesPerRowA;
    public static int tileCount2;
    public static int scrollX;
    public static int scrollY;
    public static short clipLeft2;
    public static short clipTop2;
    public static short clipRight2;
    public static short clipBottom;
    public static int levelWidthTiles;
    private static int frameCounter;
    static String[] sortedKeys;
    static int[] keywordOrder;
    static int keywordCount;
    static int addedCount;
    static int pimCountB;
    public static Bitmap altSheet;
    public static Bitmap sheet;
    private static int loadCounter;
    private static int lastStartX;
    protected static Renderer backBuffer;
    public static int activeLayerStart;
    public static int[] itemIds;
    public static char[] textChars;
    public static short[] cachedShortsC;
    private static int lastPosition;
    private static byte[] buffer;
    private static short cachedLevelA;
    private static short cachedInvA;
    private static short cachedLevelB;
    private static short cachedInvB;
    private static short cachedLevelC;
    private static short cachedInvC;
    protected static String userAgent;
    public static int loadStep;
    public static short colorRed;
    public static short colorGreen;
    public static short colorBlue;
    public static boolean settingFlagA;
    public static boolean useSecondaryPath;
    private static final char[] hexDigits;
    public static String[] keyTable;
    public static String[] valueTable;
    public static boolean outOfMemory;
    protected static Bitmap backBitmap;
    private static char[] charBuffer;

    // Draws one tile; when the rectangle clipLeft2/clipTop2/clipRight2/clipBottom is set, it is left out
    private static void drawClipped(final Renderer renderer, final int x, final int y, int tile, final int mode) {
        Renderer backBuffer = null;
        Bitmap bitmap;
        if (CLevel.altSheet == null) {
            bitmap = CLevel.sheet;
        }
        else {
            // When both sheets exist, tile indices at or above tileCount2 address the main sheet
            // and lower ones the alternate sheet. For example, with tileCount2 = 100, tile 105
            // becomes index 5 on sheet.
            if (tile >= CLevel.tileCount2) {
                tile -= CLevel.tileCount2;
                bitmap = CLevel.sheet;
            }
            else {
                bitmap = CLevel.altSheet;
            }
        }
        if (renderer == null) {
            backBuffer = CLevel.backBuffer;
        }
        else {
            backBuffer = renderer;
        }
        int srcX;
        int srcY;
        // Each sheet has its own row width, so the source cell is computed with that sheet's tiles
        // per row. For example, with tilesPerRow = 8 and 16x16 tiles, tile 10 starts at srcX 32,
        // srcY 16.
        if (bitmap == CLevel.sheet) {
            srcX = tile % CLevel.tilesPerRow * CLevel.tileWidth;
            srcY = tile / CLevel.tilesPerRow * CLevel.tileHeight;
        }
        else {
            srcX = tile % CLevel.tilesPerRowA * CLevel.tileWidth;
            srcY = tile / CLevel.tilesPerRowA * CLevel.tileHeight;
        }
        // Tile coordinates are relative to the view, so they are shifted by the left and top
        // margins. The draw size is then trimmed to the margins on all four sides.
        int drawX = x + CLevel.clipLeft;
        int drawY = y + CLevel.clipTop;
        int tileWidth = CLevel.tileWidth;
        int tileHeight = CLevel.tileHeight;
        int left = drawX;
        if (left <= CLevel.clipLeft) {
            tileWidth -= CLevel.clipLeft - left;
            left = CLevel.clipLeft;
        }
        int top = drawY;
        if (top <= CLevel.clipTop) {
            tileHeight -= CLevel.clipTop - top;
            top = CLevel.clipTop;
        }
        if (left + tileWidth > CLevel.clipWidth - CLevel.clipRight) {
            tileWidth = CLevel.clipWidth - CLevel.clipRight - left;
        }
        if (top + tileHeight > CLevel.clipHeight - CLevel.bottomMargin) {
            tileHeight = CLevel.clipHeight - CLevel.bottomMargin - top;
        }
        // A tile lying completely outside the view ends up with a zero or negative size and is not
        // drawn.
        if (tileWidth <= 0 || tileHeight <= 0) {
            return;
        }
        final int right = left + tileWidth;
        final int bottom = top + tileHeight;
        int holeLeft = CLevel.clipLeft2;
        int holeRight = CLevel.clipRight2;
        int holeTop = CLevel.clipTop2;
        int holeBottom = CLevel.clipBottom;
        // The hole is used only when it overlaps this tile. It is first clamped to the tile's
        // bounds so that every strip below has a non-negative size.
        if ((CLevel.clipLeft2 != CLevel.clipRight2 || CLevel.clipTop2 != CLevel.clipTop2) && holeLeft < right && holeTop < bottom && holeRight > left && holeBottom > top) {
            if (holeLeft < left) {
                holeLeft = left;
            }
            if (holeTop < top) {
                holeTop = top;
            }
            if (holeRight > right) {
                holeRight = right;
            }
            if (holeBottom > bottom) {
                holeBottom = bottom;
            }
            // The tile is drawn four times through four clips: the strip above the hole at full
            // width, the strip left of the hole, the strip right of the hole, and the strip below
            // the hole between its edges. Together they cover the tile except the hole. Each call
            // draws the whole tile and relies on the clip to limit it.
            backBuffer.setClip(left, top, tileWidth, holeTop - top);
            renderBitmap(backBuffer, bitmap, drawX, drawY, srcX, srcY, mode);
            backBuffer.setClip(left, holeTop, holeLeft - left, bottom - holeTop);
            renderBitmap(backBuffer, bitmap, drawX, drawY, srcX, srcY, mode);
            backBuffer.setClip(holeRight, holeTop, right - holeRight, bottom - holeTop);
            renderBitmap(backBuffer, bitmap, drawX, drawY, srcX, srcY, mode);
            backBuffer.setClip(holeLeft, holeBottom, holeRight - holeLeft, bottom - holeBottom);
            renderBitmap(backBuffer, bitmap, drawX, drawY, srcX, srcY, mode);
            return;
        }
        // With no overlapping hole, a single clip to the trimmed tile is enough.
        backBuffer.setClip(left, top, tileWidth, tileHeight);
        renderBitmap(backBuffer, bitmap, drawX, drawY, srcX, srcY, mode);
    }

    public static void writeSetPosition(final boolean flag, final int value, final int x, final int y) {
        // Positions are packed into 20 signed bits, so only -524288..524287 (-2^19..2^19-1) fit. A
        // command with a coordinate outside that range is dropped silently rather than written
        // truncated.
        if (x < -524288 || x > 524287 || y < -524288 || y > 524287) {
            return;
        }
        // Field order here is the wire format: 6-bit opcode, 1-bit flag, 20-bit x and y, then a
        // 10-bit value. A reader must consume the fields in exactly this order and width.
        writeBits(17, 6);
        writeBits(flag ? 1 : 0, 1);
        writeBits(x, 20);
        writeBits(y, 20);
        writeBits(value, 10);
    }

    public static void writeSpriteCommand(final boolean flag, final int x, final int y, final int width, final int height, final int value) {
        if (x < -524288 || x > 524287 || y < -524288 || y > 524287) {
            return;
        }
        // Same layout as the other positioned commands, followed by 11-bit size and value fields
        // and the current colour as three 8-bit channels.
        writeBits(30, 6);
        writeBits(flag ? 1 : 0, 1);
        writeBits(x, 20);
        writeBits(y, 20);
        writeBits(width, 11);
        writeBits(height, 11);
        writeBits(value, 11);
        writeBits(CLevel.colorRed, 8);
        writeBits(CLevel.colorGreen, 8);
        writeBits(CLevel.colorBlue, 8);
    }

    public static void writeTransformCommand(final boolean flag, final int command, final int x, final int y, final int width, final int height, final int data, final int extra) {
        if (x < -524288 || x > 524287 || y < -524288 || y > 524287) {
            return;
        }
        writeBits(command, 6);
        writeBits(flag ? 1 : 0, 1);
        writeBits(x, 20);
        writeBits(y, 20);
        writeBits(width, 11);
        writeBits(height, 11);
        writeBits(data, 31);
        writeBits(extra, 12);
        // Only commands 8 and 9 carry the colour triple. Any other command ends after the 12-bit
        // extra field, so the reader must branch on the opcode in the same way.
        if (command == 8 || command == 9) {
            writeBits(CLevel.colorRed, 8);
            writeBits(CLevel.colorGreen, 8);
            writeBits(CLevel.colorBlue, 8);
        }
    }

    /**
     * Writes the lowest byte first. OutputStream.write keeps only the low 8 bits of its argument,
     * so the shifted values need no mask.
     */
    public static boolean writeIntLittleEndian(final OutputStream outputStream, final int value) {
        try {
            outputStream.write(value & 0xFF);
            outputStream.write(value >> 8);
            outputStream.write(value >> 16);
            outputStream.write(value >> 24);
            return true;
        }
        catch (IOException ex) {
            // Returns false after reporting. reportError also clears the running flag.
            reportError("writeInt4 failed");
            return false;
        }
    }

    public static boolean addKeyValue(final String key, final String value) {
        int i;
        // Slots are filled from the front, so the first null marks the end of the used entries.
        for (i = 0; i < CLevel.keyTable.length && CLevel.keyTable[i] != null; ++i) {
            // Keys are compared by reference here, not by content.
            if (key == CLevel.keyTable[i]) {
                return true;
            }
        }
        // Both tables hold 50 entries. Once every slot is used, a new key is refused with false.
        if (i >= CLevel.keyTable.length) {
            return false;
        }
        CLevel.keyTable[i] = key;
        CLevel.valueTable[i] = value;
        return true;
    }

    public static int readIntLittleEndian(final InputStream inputStream) {
        int value = 0;
        try {
            // At end of stream read() returns -1, which sets every bit it is ORed into. If an
            // IOException occurs, 0 is returned.
            value = inputStream.read() | inputStream.read() << 8 | inputStream.read() << 16 | inputStream.read() << 24;
        }
        catch (IOException ex) {}
        return value;
    }

    /**
     * Finds entries where the query starts a word, meaning it occurs at the start of the key or
     * right after a space. Only the key is lowercased, so the query should already be lowercase.
     * Matching indices go to keywordOrder in key order. The return value counts distinct keys,
     * which relies on equal keys being adjacent in sortedKeys. Any exception ends the search and
     * returns the count so far.
     */
    public static int searchText(final String query) {
        CLevel.keywordCount = 0;
        CLevel.pimCountB = 0;
        try {
            for (int i = 0; i < CLevel.addedCount; ++i) {
                int indexOf = -1;
                final String lowerCase = CLevel.sortedKeys[i].toLowerCase();
                int found;
                while (true) {
                    // Retries from one past each hit so that a later word-start occurrence can
                    // still match.
                    final int from = indexOf + 1;
                    indexOf = lowerCase.indexOf(query, from);
                    if (indexOf < 0) {
                        found = 0;
                        break;
                    }
                    if (indexOf == 0) {
                        found = 1;
                        break;
                    }
                    if (lowerCase.charAt(indexOf - 1) == ' ') {
                        found = 1;
                        break;
                    }
                }
                if (found != 0 && CLevel.keywordOrder.length >= CLevel.keywordCount) {
                    CLevel.keywordOrder[CLevel.keywordCount++] = i;
                    if (i == 0 || CLevel.sortedKeys[i].compareTo(CLevel.sortedKeys[i - 1]) != 0) {
                        ++CLevel.pimCountB;
                    }
                }
            }
        }
        catch (Exception ex) {}
        return CLevel.pimCountB;
    }

    /**
     * Returns 0 when the download succeeded and loadBytesAt accepted the data, 1 when the download
     * failed or produced no byte array, and 2 when storing the bytes failed.
     */
    public static int checkDataVersion(final String url, final int slot) {
        int result = 1;
        final HttpDownloader instance = HttpDownloader.getInstance();
        instance.begin();
        instance.setUserAgent(CLevel.userAgent);
        fetch(instance, url, null, 3, 30000);
        if (instance.isFailed()) {
            result = 1;
        }
        else {
            final Object response = instance.getResult();
            // The result is taken and then cleared from the shared downloader before the bytes are
            // used.
            instance.clearResult();
            if (response instanceof byte[]) {
                final byte[] data = (byte[]) response;
                if (!loadBytesAt(slot, data, instance.getBytesRead(), false)) {
                    return 2;
                }
                return 0;
            }
        }
        return result;
    }

    /**
     * Decodes a PNG from resources. When useSecondaryPath is set and palettePath is given, the
     * image's palette is replaced by the palette file's palette before decoding. A decode failure
     * is retried once as purgeable. If that also fails, the error is reported and null is
     * returned.
     */
    public static Bitmap loadPngBitmap(final String path, String palettePath) {
        Bitmap bitmap = null;
        byte[] data = null;
        try {
            if (!CLevel.useSecondaryPath) {
                palettePath = null;
            }
            data = readResource(path, palettePath != null);
            if (data != null) {
                if (CLevel.useSecondaryPath && palettePath != null) {
                    // Copy the PLTE chunk of the palette file over the PLTE chunk of the image
                    final InputStream stream = openResource(palettePath);
                    // Skips the 8-byte PNG signature. Each chunk then consists of a 4-byte
                    // big-endian length, a 4-byte type, the data, and a 4-byte CRC.
                    stream.skip(8L);
                    final byte[] chunkType = new byte[4];
                    int chunkLength;
                    while (true) {
                        chunkLength = readIntBigEndian(stream);
                        readFully(stream, chunkType, 0, 4);
                        // These bytes are the ASCII chunk type "PLTE".
                        if (chunkType[0] == 80 && chunkType[1] == 76 && chunkType[2] == 84 && chunkType[3] == 69) {
                            break;
                        }
                        // Skips the chunk's data plus its CRC.
                        stream.skip(chunkLength + 4);
                    }
                    // Takes the palette data together with its CRC, so the copied chunk stays
                    // internally valid. For example, a 256-colour palette has length 768 and needs
                    // 772 bytes.
                    final byte[] palette = new byte[chunkLength + 4];
                    readFully(stream, palette, 0, palette.length);
                    stream.close();
                    int pos = 8;
                    while (true) {
                        final int pos1 = pos + 1;
                        final int high = (data[pos] & 0xFF) << 24;
                        final int pos2 = pos1 + 1;
                        final int upper = high | (data[pos1] & 0xFF) << 16;
                        final int pos3 = pos2 + 1;
                        int partial = upper | (data[pos2] & 0xFF) << 8;
                        final int typePos = pos3 + 1;
                        final int length = partial | (data[pos3] & 0xFF);
                        if (data[typePos] == 80 && data[typePos + 1] == 76 && data[typePos + 2] == 84 && data[typePos + 3] == 69) {
                            final int paletteDataPos = typePos + 4;
                            // The palette is replaced only when the image's palette has the same
                            // length. Otherwise, null is returned without decoding.
                            if (length != palette.length - 4) {
                                return bitmap;
                            }
                            System.arraycopy(palette, 0, data, paletteDataPos, palette.length);
                            break;
                        }
                        // The next chunk starts after the type (4), data (length), and CRC (4).
                        // For example, with a chunk at pos 8 and length 13, the next one is at 8 +
                        // 4 + 4 + 13 + 4 = 33.
                        pos = length + 8 + typePos;
                    }
                }
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bitmap == null) {
                    // A null decode is treated like running out of memory, so it takes the
                    // purgeable retry below.
                    throw new OutOfMemoryError();
                }
            }
        }
        catch (OutOfMemoryError e) {
            try {
                System.err.println("outofmem, try to load purgable now");
                final BitmapFactory.Options options = new BitmapFactory.Options();
                // Purgeable pixels may be reclaimed by the system under memory pressure and
                // re-decoded on demand.
                options.inPurgeable = true;
                final Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                System.err.println("loading success");
                return decoded;
            }
            catch (Throwable e1) {
                System.err.println("loading failed");
                // The flag is set before reporting so that reportError prefixes the report with
                // OutOfMemoryError.
                CLevel.outOfMemory = true;
                reportError("Could not load " + path);
                return bitmap;
            }
        }
        catch (Throwable e) {
            try {
                System.err.println("loading ex, try to load purgable now");
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPurgeable = true;
                final Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                System.err.println("loading success");
                return decoded;
            }
            catch (Throwable e1) {
                reportError("Could not load " + path);
                return bitmap;
            }
        }
        return bitmap;
    }

    public static void removeLine(final int line, final int from, final int to) {
        // itemIds[line] and itemIds[line+1] bound this line's characters in textChars.
        final int end = CLevel.itemIds[line + 1];
        final int start = CLevel.itemIds[line];
        final int newLength = getTextLength(line) - (to - from);
        System.arraycopy(CLevel.textChars, start + from, CLevel.textChars, start + to, (end - (start + to)) * 1);
        // The text is terminated with '\0' at the new length, and the cached value for the line is
        // reset to -1.
        CLevel.textChars[start + newLength] = '\0';
        CLevel.cachedShortsC[line] = -1;
    }

    public static void writeFourByteCommand(final int first, final int second, final int third, final int fourth) {
        // Opcode 35 followed by four 8-bit fields. Only the low 8 bits of each argument fit.
        writeBits(35, 6);
        writeBits(first, 8);
        writeBits(second, 8);
        writeBits(third, 8);
        writeBits(fourth, 8);
    }

    public static void writeStringCommand(final int id, final String text) {
        emitStringRef(id, transliterate(text));
    }

    // Draws the background bitmap row by row, two copies side by side; when the rectangle
    // clipLeft2/clipTop2/clipRight2/clipBottom is set, it is left out
    private static void drawTiledLayer(final Renderer renderer) {
        // Draws from row loadCounter for up to drawTilesY + 1 rows, stopping early once a row
        // reaches the bottom of the view.
        final int viewHeight = CLevel.viewHeight;
        final int viewWidth = CLevel.viewWidth;
        int row = CLevel.loadCounter;
        final int lastRow = row + CLevel.drawTilesY;
        final int drawTilesY = CLevel.drawTilesY;
        int rowInGroup = CLevel.loadCounter % CLevel.drawTilesY;
        rowOffset(row);
        final int scrollRemainder = CLevel.scrollY % CLevel.tileHeight;
        // Horizontal scroll is taken relative to the level's centred position. For example, a
        // level 40 tiles of 16 px wide with a 320 px view gives 320 - 160 = 160.
        final int centerOffset = (CLevel.levelWidthTiles * CLevel.tileWidth >> 1) - (viewWidth >> 1);
        final int scrollSpan = CLevel.scrollX - centerOffset;
        // The vertical phase of the image wraps every cullBottomPx.
        final int offsetY = -CLevel.scrollY % CLevel.cullBottomPx;
        int rowBottom = CLevel.tileHeight * row - CLevel.scrollY;
        final boolean hasExclusion = CLevel.clipLeft2 != CLevel.clipRight2 || CLevel.clipTop2 != CLevel.clipTop2;
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        int holeLeft = 0;
        int holeTop = 0;
        int holeRight = 0;
        int holeBottom = 0;
        if (hasExclusion) {
            left = CLevel.clipLeft;
            top = CLevel.clipTop;
            right = left + viewWidth;
            bottom = top + viewHeight;
            holeLeft = CLevel.clipLeft2;
            holeRight = CLevel.clipRight2;
            holeTop = CLevel.clipTop2;
            final short clipBottom = CLevel.clipBottom;
            if (holeLeft < left) {
                holeLeft = left;
            }
            if (holeTop < top) {
                holeTop = top;
            }
            if (holeRight > right) {
                holeRight = right;
            }
            if (clipBottom > bottom) {
                holeBottom = bottom;
            }
            else {
                holeBottom = clipBottom;
            }
        }
        int rowShift = 0;
        for (; row <= lastRow; ++row) {
            ++rowInGroup;
            // After drawTilesY rows, later rows draw the image one cullBottomPx further down.
            if (rowInGroup == CLevel.drawTilesY + 1) {
                rowShift = CLevel.cullBottomPx;
            }
            // rowOffset(row) scales the scroll in 1/1024 steps, so 512 moves at half speed. The
            // result wraps by the image width. This lets the two copies, drawn one width apart,
            // cover the view.
            final int x = -((rowOffset(row) * scrollSpan >> 10) + centerOffset) % CLevel.cullRightPx;
            int rowTop;
            if (rowBottom < 0) {
                rowTop = 0;
            }
            else {
                rowTop = rowBottom;
            }
            // Each row band is one tile high and is clamped to the view height.
            rowBottom = CLevel.tileHeight * 1 + rowBottom;
            if (rowBottom > viewHeight) {
                rowBottom = viewHeight;
            }
            if (hasExclusion) {
                final int tileTop = offsetY + top + rowShift;
                final int tileBottom = tileTop + CLevel.cullBottomPx;
                final int x0 = x + left;
                final int x1 = x0 + CLevel.cullRightPx;
                final int x2 = x1 + CLevel.cullRightPx;
                // Pass 2 handles the left copy and pass 1 the right copy at x + cullRightPx.
                for (int pass = 2; pass != 0; --pass) {
                    int partBottom;
                    int partRight;
                    int partLeft;
                    if (pass == 2) {
                        partBottom = tileBottom;
                        partRight = x1;
                        partLeft = x0;
                    }
                    else {
                        partBottom = tileBottom;
                        partRight = x2;
                        partLeft = x1;
                    }
                    int clipX;
                    if (partLeft < left) {
                        clipX = left;
                    }
                    else {
                        clipX = partLeft;
                    }
                    int clipY;
                    if (tileTop < top) {
                        clipY = top;
                    }
                    else {
                        clipY = tileTop;
                    }
                    if (clipY < rowTop) {
                        clipY = rowTop;
                    }
                    if (partRight > right) {
                        partRight = right;
                    }
                    if (partBottom > bottom) {
                        partBottom = bottom;
                    }
                    if (partBottom > rowBottom) {
                        partBottom = rowTop + rowBottom;
                    }
                    // As in drawClipped, the area around the hole is drawn through up to four
                    // clips. Strips with no area are skipped.
                    if (holeLeft < partRight && holeTop < partBottom) {
                        if (partRight - clipX > 0 && holeTop - clipY > 0) {
                            renderer.setClip(clipX, clipY, partRight - clipX, holeTop - clipY);
                            renderer.drawImage(CLevel.backBitmap, partLeft, tileTop, 0, false);
                        }
                        if (holeLeft - clipX > 0 && partBottom - holeTop > 0) {
                            renderer.setClip(clipX, holeTop, holeLeft - clipX, partBottom - holeTop);
                            renderer.drawImage(CLevel.backBitmap, partLeft, tileTop, 0, false);
                        }
                        if (partRight - holeRight > 0 && partBottom - holeTop > 0) {
                            renderer.setClip(holeRight, holeTop, partRight - holeRight, partBottom - holeTop);
                            renderer.drawImage(CLevel.backBitmap, partLeft, tileTop, 0, false);
                        }
                        if (holeRight - holeLeft > 0 && partBottom - holeBottom > 0) {
                            renderer.setClip(holeLeft, holeBottom, holeRight - holeLeft, partBottom - holeBottom);
                            renderer.drawImage(CLevel.backBitmap, partLeft, tileTop, 0, false);
                        }
                    }
                    else {
                        renderer.setClip(left, top, partRight - left, partBottom - top);
                        renderer.drawImage(CLevel.backBitmap, partLeft, tileTop, 0, false);
                    }
                }
            }
            else {
                renderer.setClip(CLevel.clipLeft, rowTop, viewWidth, rowBottom - rowTop);
                renderer.drawImage(CLevel.backBitmap, CLevel.clipLeft + x, CLevel.clipTop + offsetY + rowShift, 0, false);
                final Bitmap backBitmap = CLevel.backBitmap;
                final int tileX = CLevel.clipLeft + x;
                renderer.drawImage(backBitmap, CLevel.cullRightPx + tileX, CLevel.clipTop + offsetY + rowShift, 0, false);
            }
            if (rowBottom >= viewHeight) {
                break;
            }
        }
        // Layer 0 is drawn over the background only when activeLayerStart is positive.
        if (CLevel.activeLayerStart > 0) {
            renderLayer(renderer, 0);
        }
    }

    public static void writeDrawWithColor(final boolean flag, final int command, final int x, final int y, final int width, final int height, final int data, final int extra) {
        if (x < -524288 || x > 524287 || y < -524288 || y > 524287) {
            return;
        }
        writeBits(command, 6);
        writeBits(flag ? 1 : 0, 1);
        writeBits(x, 20);
        writeBits(y, 20);
        writeBits(width, 11);
        writeBits(height, 11);
        writeBits(data, 31);
        writeBits(extra, 12);
        writeBits(CLevel.colorRed, 8);
        writeBits(CLevel.colorGreen, 8);
        writeBits(CLevel.colorBlue, 8);
    }

    public static int readIntBigEndian(final InputStream inputStream) {
        try {
            final int first = inputStream.read() << 24;
            final int second = first | inputStream.read() << 16;
            final int third = second | inputStream.read() << 8;
            return third | inputStream.read();
        }
        catch (IOException ex) {
            reportError("readInt4Big failed");
            return 0;
        }
    }

    /**
     * Lookup order: first the system property, then keyTable compared by content. If neither
     * matches, the key itself is returned unchanged. TEXT_GAME_VERSION is looked up as
     * MIDlet-Version.
     */
    public static String getLocalizedString(String systemProperty) {
        if (systemProperty.compareTo("TEXT_GAME_VERSION") == 0) {
            systemProperty = "MIDlet-Version";
        }
        final String systemProperty2 = CrimeFiles3.instance.getSystemProperty(systemProperty);
        if (systemProperty2 != null && systemProperty2.length() > 0) {
            systemProperty = systemProperty2;
        }
        else {
            for (int i = 0; i < CLevel.keyTable.length && CLevel.keyTable[i] != null; ++i) {
                if (systemProperty.compareTo(CLevel.keyTable[i]) == 0) {
                    systemProperty = CLevel.valueTable[i];
                    break;
                }
            }
        }
        return systemProperty;
    }

    /**
     * Each of slots 0 to 2 remembers its last position, so repeating the same values writes
     * nothing. Other slot numbers are always written. Values are cached as short, so anything
     * outside the short range never matches and is written every time.
     */
    public static void setSlotPosition(final int x, final int y, final int slot) {
        switch (slot) {
            case 0: {
                if (x == CLevel.cachedLevelA && y == CLevel.cachedInvA) {
                    return;
                }
                CLevel.cachedLevelA = (short)x;
                CLevel.cachedInvA = (short)y;
                break;
            }
            case 1: {
                if (x == CLevel.cachedLevelB && y == CLevel.cachedInvB) {
                    return;
                }
                CLevel.cachedLevelB = (short)x;
                CLevel.cachedInvB = (short)y;
                break;
            }
            case 2: {
                if (x == CLevel.cachedLevelC && y == CLevel.cachedInvC) {
                    return;
                }
                CLevel.cachedLevelC = (short)x;
                CLevel.cachedInvC = (short)y;
                break;
            }
        }
        // Opcode 19, then x, y, and slot at 16 bits each.
        writeBits(19, 6);
        writeBits(x, 16);
        writeBits(y, 16);
        writeBits(slot, 16);
    }

    /**
     * Reads bytes up to LF or end of stream. CR is dropped, and each byte becomes one char. At end
     * of stream this returns an empty string. On an I/O error it returns null.
     */
    public static String readLine(final InputStream inputStream) {
        try {
            final StringBuffer sb = new StringBuffer();
            while (true) {
                final int read = inputStream.read();
                if (read == 10 || read == -1) {
                    break;
                }
                if (read == 13) {
                    continue;
                }
                sb.append((char)read);
            }
            return sb.toString();
        }
        catch (IOException ex) {
            return null;
        }
    }

    /**
     * Replaces each "$(KEY)" with getLocalizedString(KEY). For example, "v$(TEXT_GAME_VERSION)"
     * becomes "v" followed by the version. A "$(" without a closing ")" is left as is, together
     * with the rest of the text.
     */
    public static String expandPlaceholders(String text) {
        int pos = 0;
        String result = "";
        while (true) {
            final int start = text.indexOf("$(", pos);
            if (start == -1) {
                break;
            }
            final int end = text.indexOf(")", start + 2);
            if (end != -1) {
                final String localizedString = getLocalizedString(text.substring(start + 2, end));
                result = result + text.substring(pos, start) + localizedString;
                pos = end + 1;
            }
            else {
                if (pos != 0) {
                    return result + text.substring(pos);
                }
                return text;
            }
        }
        if (pos == 0) {
            return text;
        }
        return result + text.substring(pos);
    }

    /**
     * Only the first message is kept in the crash report. The loading stage is appended on every
     * call while loadStep is not -1. The call also clears CrimeFiles3.appRunning.
     */
    public static void reportError(final String message) {
        System.err.println("StopApp " + message);
        if (GameView.crashReport.length() == 0) {
            GameView.crashReport = message;
        }
        if (CLevel.loadStep != -1) {
            GameView.crashReport += "\nloading stage: " + CLevel.loadStep;
        }
        if (CLevel.outOfMemory && GameView.crashReport.indexOf("OutOfMemoryError") == -1) {
            GameView.crashReport = "OutOfMemoryError\n" + GameView.crashReport;
        }
        CrimeFiles3.appRunning = false;
    }

    public static void renderFrame(final boolean reinit) {
        if (CLevel.settingFlagA) {
            GameView.busyLoading = true;
        }
        else {
            GameView.busyLoading = false;
        }
        // busyLoading always ends up true here, whatever settingFlagA is.
        GameView.busyLoading = true;
        // A frame bitmap that no longer matches the clip size is recycled so that it can be
        // recreated at the new size.
        if (GameView.frameBitmap != null && (GameView.frameBitmap.getWidth() != CLevel.clipWidth || GameView.frameBitmap.getHeight() != CLevel.clipHeight)) {
            if (GameView.frameBitmap != null) {
                GameView.frameBitmap.recycle();
                GameView.frameBitmap = null;
            }
            GameView.frameBitmap = null;
        }
        final boolean created = GameView.frameBitmap == null;
        if (GameView.frameBitmap == null && GameView.busyLoading) {
            // RGB_565 has no alpha channel. The new frame is cleared to black.
            GameView.frameBitmap = Bitmap.createBitmap(CLevel.clipWidth, CLevel.clipHeight, Bitmap.Config.RGB_565);
            final Renderer canvas = new BitmapCanvas(GameView.frameBitmap);
            canvas.setClip(0, 0, CLevel.clipWidth, CLevel.clipHeight);
            canvas.setColor(0, 0, 0);
            canvas.fillRect(0, 0, CLevel.clipWidth, CLevel.clipHeight);
        }
        GameView.offscreenGraphics = new BitmapCanvas(GameView.frameBitmap);
        if (CLevel.settingFlagA) {
            CrimeFiles3.instance.setOrientationTurned(true);
        }
        else {
            CrimeFiles3.instance.setOrientationTurned(false);
        }
        // The game core is reinitialized only when a new frame bitmap was created and the caller
        // asked for it.
        if (created && reinit) {
            CrimeFiles3.gameCore.reinitialize();
        }
    }

    static {
        userAgent = "Mozilla/5.0 (Linux; U; Android 2.0; de-de; Milestone Build/SHOLS_U2_01.03.1) AppleWebKit/525.10+ (KHTML, like Gecko) Version/3.0.4 Mobile Safari/523.12.2";
        loadStep = -1;
        // Drawing colour defaults to white, and it is sent with the colour-carrying commands.
        CLevel.colorRed = 255;
        CLevel.colorGreen = 255;
        CLevel.colorBlue = 255;
        CLevel.settingFlagA = false;
        CLevel.useSecondaryPath = true;
        hexDigits = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
        // Fixed capacity of 50 entries for addKeyValue and getLocalizedString.
        CLevel.keyTable = new String[50];
        CLevel.valueTable = new String[50];
        CLevel.outOfMemory = false;
        CLevel.backBitmap = null;
        CLevel.charBuffer = null;
    }
}
