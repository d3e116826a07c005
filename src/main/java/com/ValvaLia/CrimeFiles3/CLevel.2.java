package com.ValvaLia.CrimeFiles3;
import android.graphics.Bitmap;
import unnamed.BaseCoder;
import unnamed.GameView;
import unnamed.Renderer;
import unnamed.SpriteSet;
import unnamed.StringTable;

public abstract class CLevel {
    public static SpriteSet primarySet;
    public static SpriteSet secondarySet;
    public static byte[] tileFlagBytes;
    public static short[] tileFlagShorts;
    public static boolean compactTileFlags;
    public static int screenWidth;
    public static int screenHeight;
    public static int viewWidth;
    public static int viewHeight;
    public static short clipLeft;
    public static short clipTop;
    public static short clipRightMargin;
    public static short clipBottomMargin;
    public static int mapState;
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
    public static boolean levelFlag;
    public static int levelWidthTiles;
    public static int levelHeightTiles;
    private static int auxCounter;
    public static Bitmap altSheet;
    public static Bitmap sheet;
    private static int loadCounter;
    public static String statusText;
    public static Bitmap animatedTileImage;
    public static int animFrameCount;
    public static BaseCoder[] fontTable;
    private static int auxOffset;
    public static int layerMode;
    protected static Renderer backBuffer;
    public static int layerCount;
    public static int activeLayerStart;
    public static int activeLayerCount;
    public static int[] itemIds;
    public static char[] textChars;
    public static short[] textWidths;
    public static byte charSpacing;
    public static boolean recording;
    private static short[] textHeights;
    private static byte[] textFontFlags;
    private static short auxShort;
    private static int auxState;
    public static boolean skipRender = false;
    public static boolean hideOverlay = false;
    public static boolean layerReady = true;
    public static boolean doubleBuffered = false;
    public static boolean botlayEnabled = true;
    private static final char[] emptyChars = {};
    public static boolean loadingInProgress = false;
    public static char[][] dynamicStrings = new char[500][];
    public static short[] dynamicWidths = new short[500];
    public static short[] dynamicHeights = new short[500];
    public static byte[] dynamicFontFlags = new byte[500];

    /**
     * Writes a character into a text at the given position, padding with spaces
     * when the text is shorter, or deletes the character there when it is '\0'.
     */
    public static void drawCharCell(int id, int index, char character) {
        if (index >= 0) {
            int blockStart = itemIds[id];
            int blockLimit = itemIds[id + 1];
            // Get the current string length to know how many characters exist
            int cur = getTextLength(id);

            if (cur <= index) {
                // Nothing to delete past the end
                if (character == '\0') {
                    return;
                }
                // Write spaces until index
                for (; cur < index; cur++) {
                    textChars[cur + blockStart] = ' ';
                }
                textChars[cur + blockStart] = character;
                cur++;
                // Mark the string end after the new character
                textChars[cur + blockStart] = '|';
                cur++;
                if (blockStart + cur < blockLimit) {
                    textChars[cur + blockStart] = '\0';
                }
            } else if (character != '\0') {
                textChars[blockStart + index] = character;
            } else {
                // Delete the character by shifting the rest of the block left
                int pos;
                for (pos = index + blockStart; pos < blockLimit - 1; pos++) {
                    textChars[pos] = textChars[pos + 1];
                }
                textChars[pos] = '\0';
            }

            // Invalidate the cached width (so it gets recalculated)
            textWidths[id] = -1;
        }
    }

    /** Emits a compact marker event into the recording stream. */
    public static void emitMarker(int id, int x, int y, int flags, int data) {
        writeBits(21, 6);    // event type
        writeBits(id, 16);
        writeBits(x, 24);    // X
        writeBits(y, 24);    // Y
        writeBits(flags, 4);
        writeBits(data, 8);
    }

    /** Emits an object with position, rotation and velocity to the recorder. */
    public static void emitTimedObject(
            int active,
            int type,
            int x,
            int y,
            int rotation,
            int velX,
            int velY,
            int time,
            int duration) {

        // Sanity checks
        if (x < -1 << (20 - 1)) return;
        if (x > (1 << (20 - 1)) - 1) return;
        if (y < -1 << (20 - 1)) return;
        if (y > (1 << (20 - 1)) - 1) return;
        if (velX < -1000) return;
        if (velX > 1000) return;
        if (velY < -1000) return;
        if (velY > 1000) return;

        // Normalize rotation into [0..3599]
        rotation = rotation % 3600;
        if (rotation < 0) rotation += 3600;

        // Write header
        writeBits(28, 6);    // event type
        writeBits(active, 1); // activation state
        writeBits(x, 20);    // X
        writeBits(y, 20);    // Y
        writeBits(type, 16); // object type
        writeBits(rotation, 12);
        writeBits(velX, 12);
        writeBits(velY, 12);
        writeBits(time, 20);
        writeBits(duration, 20);
    }

    /** Emits an extended object with bounds, rotation, and velocity. */
    public static void emitExtendedObject(
            int active,
            int type,
            int minX,
            int minY,
            int maxX,
            int maxY,
            int cX,
            int cY,
            int rotation,
            int velX,
            int velY,
            int time,
            int duration) {

        // Sanity checks
        if (minX < -524288) return;
        if (minX > 524287) return;
        if (minY < -524288) return;
        if (minY > 524287) return;
        if (velX < -1000) return;
        if (velX > 1000) return;
        if (velY < -1000) return;
        if (velY > 1000) return;
        if (maxX < -524288) return;
        if (maxX > 524287) return;
        if (maxY < -524288) return;
        if (maxY > 524287) return;
        if (cX < 1) return;
        if (cY < 1) return;
        if (cX > 524287) return;
        if (cY > 524287) return;

        // Normalize rotation
        rotation = rotation % 3600;
        if (rotation < 0) rotation += 3600;

        // Write header
        writeBits(31, 6);    // event type
        writeBits(active, 1);

        // Geometry
        writeBits(minX, 20);
        writeBits(minY, 20);
        writeBits(type, 10);
        writeBits(maxX, 12);
        writeBits(maxY, 12);
        writeBits(cX, 12);
        writeBits(cY, 12);
        writeBits(rotation, 12);
        writeBits(velX, 12);
        writeBits(velY, 12);

        // Time
        writeBits(time, 20);
        writeBits(duration, 20);
    }

    public static void drawTile(int absX, int absY, int tileIndex, int flipMode, int mapType, Renderer renderer) {
        boolean trans = mapType == 0 || mapType == -1;
        Bitmap spriteSource = altSheet;

        // Select which renderer to draw on.
        Renderer outputRenderer = renderer == null ? backBuffer : renderer;

        int srcXPx;
        int srcYPx;

        if (botlayEnabled && mapType == 1) {
            // --- Animated layer ---
            spriteSource = animatedTileImage;
            int viewPx = tileIndex % animFrameCount;
            srcXPx = tileWidth * viewPx;
            srcYPx = tileIndex / animFrameCount * tileHeight;
        } else {
            // --- Normal layer ---
            if (altSheet == null) spriteSource = sheet;

            // Select which spritesheet and compute source offsets
            if (tileIndex >= tileCount2) {
                // Second sheet
                int sheetIndex = tileIndex - tileCount2;
                spriteSource = sheet;
                srcXPx = sheetIndex % tilesPerRow * tileWidth;
                srcYPx = sheetIndex / tilesPerRow * tileHeight;
            } else {
                // First sheet
                int viewPx = tileIndex % tilesPerRowA;
                srcXPx = tileWidth * viewPx;
                srcYPx = tileIndex / tilesPerRowA * tileHeight;
            }
        }

        if (spriteSource != null) {
            int clipW = tileWidth;
            int clipH = tileHeight;
            if (mapType == -1) {
                // Restrict the clip to the visible map area
                int clipX;
                if (absX <= clipLeft) {
                    clipW -= clipLeft - absX;
                    clipX = clipLeft;
                } else {
                    clipX = absX;
                }
                int clipY;
                if (absY <= clipTop) {
                    clipH -= clipTop - absY;
                    clipY = clipTop;
                } else {
                    clipY = absY;
                }
                outputRenderer.setClip(clipX, clipY,
                        clipX + clipW > screenWidth - clipRightMargin ? screenWidth - clipRightMargin - clipX : clipW,
                        clipY + clipH > screenHeight - clipBottomMargin ? screenHeight - clipBottomMargin - clipY : clipH);
            } else {
                outputRenderer.setClip(absX, absY, tileWidth, tileHeight);
            }
            int sheetWidth = spriteSource.getWidth();
            int sheetHeight = spriteSource.getHeight();
            switch (flipMode) {
                case 0:
                    outputRenderer.drawBitmap(spriteSource, absX - srcXPx, absY - srcYPx, 0, trans);
                    break;
                case 1:
                    outputRenderer.drawBitmap(spriteSource, absX - (sheetWidth - srcXPx - tileWidth), absY - srcYPx, 1,
                            trans);
                    break;
                case 2:
                    outputRenderer.drawBitmap(spriteSource, absX - srcXPx, absY - (sheetHeight - srcYPx - tileHeight), 2,
                            trans);
                    break;
                case 3:
                    outputRenderer.drawBitmap(spriteSource, absX - (sheetWidth - srcXPx - tileWidth),
                            absY - (sheetHeight - srcYPx - tileHeight), 3, trans);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shows a status message and keeps the game updating.
     * @param maxTimeMillis Time to wait (ms). If 0, a single pass is made; if negative, waits indefinitely.
     * @param message Status message to display.
     */
    public static void waitWithStatus(int maxTimeMillis, String message) {
        long startTime = System.currentTimeMillis();
        statusText = message;
        loadingInProgress = true;

        while (true) {
            try {
                CrimeFiles3.gameCore.update();
            } catch (Exception ignored) {}

            try {
                if (maxTimeMillis == 0) {
                    Thread.yield();
                    Thread.sleep(20L);
                } else {
                    Thread.yield();
                    Thread.sleep(100L);
                    if (maxTimeMillis <= 0) {
                        continue;
                    }
                    if (System.currentTimeMillis() - startTime <= maxTimeMillis) {
                        continue;
                    }
                }
            } catch (InterruptedException ignored) {
                continue;
            }
            // Clear on exit
            loadingInProgress = false;
            GameView.drawBusy = false;
            GameView.frameBusy = false;
            return;
        }
    }


    /**
     * Master renderer for this level.
     * Decides which layer rendering method to call based on visibility and layer count.
     */
    public static void render(Renderer g) {
        if (!skipRender) {
            // 1. Draw the base tiled layer if not hidden
            if (!hideOverlay && !layerReady)
                drawTiledLayer(g);

            // 2. Draw the layer table if enabled and present
            if ((mapState & 4) != 0 && layerCount > 0 && activeLayerCount > 0) {
                if (doubleBuffered) {
                    layerMode = 1;
                    renderWithDefaultClip(g, false);
                }

                if (!hideOverlay)
                    renderLayer(g, 1);

                if (doubleBuffered) {
                    layerMode = 2;
                    renderWithDefaultClip(g, true);
                }
            } else {
                layerMode = 0;
                renderWithDefaultClip(g, false);  // fallback if no layers
            }
        }
    }

    /**
     * Draws the parallax rows listed in a layer table.
     * @param r The renderer.
     * @param mode 0 uses the table at activeLayerStart, otherwise the one at activeLayerCount
     */
    private static void renderLayer(Renderer r, int mode) {

        final int availableHeight = viewHeight;
        final int availableWidth = viewWidth;
        final int firstTileY = loadCounter;
        final int maxTileY = firstTileY + drawTilesY;
        final int yOffset = scrollY % tileHeight;
        final int layerStartIdx;

        // Select the layer table depending on mode
        if (mode == 0) {
            layerStartIdx = activeLayerStart;
        } else {
            layerStartIdx = activeLayerCount;
        }

        // Compute half-map rendering baseline
        final int tileCenterX = ((levelWidthTiles * tileWidth) >> 1) - (availableWidth >> 1);

        final int relativeScrollX = scrollX - tileCenterX;

        final int startYPixel = tileHeight * firstTileY - scrollY;

        // Iterate over the (tile, row) pairs of the table
        for (int entry = 0; ; entry += 2) {

            int tile = layerEntry(layerStartIdx, entry);
            int lvl  = layerEntry(layerStartIdx, entry + 1);

            // A non-positive entry ends the table
            if (tile <= 0)
                break;

            if (lvl < firstTileY || lvl >= maxTileY ||
                    tile >= levelHeightTiles) {
                continue;
            }

            // Apply parallax and centering offset
            int parallaxMul = layerParallax(tile);
            int xOffset     = (parallaxMul * relativeScrollX) >> 10;
            xOffset += tileCenterX;

            // Derive pixel offsets and starting Y
            int tileColumn = xOffset / tileWidth;
            int startXPixel = tileColumn * tileWidth - xOffset;
            int currentY    = startYPixel + (lvl - firstTileY) * tileHeight;

            if (startXPixel > 0) {
                tileColumn--;
                startXPixel -= tileWidth;
            }

            // Normalize out-of-bounds columns
            while (tileColumn < 0) tileColumn += levelWidthTiles;

            int currentTileX = tileColumn % levelWidthTiles;

            // Render horizontal segment up to viewport width
            while (startXPixel < availableWidth) {

                if (currentTileX >= levelWidthTiles) currentTileX = 0;

                int idx = layerTileAt(currentTileX, tile, layerParallax(tile));

                if (idx >= 0) {
                    int type;

                    if (compactTileFlags) {
                        int flags = tileFlagBytes[idx] & 0xFF;  // unsigned byte
                        type  = flags >> 6;    // top 2 bits
                        idx   = flags & 63;    // low 6 bits = sprite index
                    } else {
                        // full 16-bit tile flag table
                        int flags = tileFlagShorts[idx] & 0xFFFF;
                        type  = flags >> 14;   // top 2 bits
                        idx   = flags & 16383; // low 14 bits = sprite index
                    }

                    if (idx > 0) {
                        drawLayerTile(r, startXPixel, currentY, idx, type);
                    }
                }

                startXPixel += tileWidth;
                currentTileX++;
            }
        }
    }

    /**
     * Redraws the map tiles that intersect the given screen rectangle.
     */
    public static void renderRegion(Renderer dst, int clipL, int clipR, int clipT, int clipB) {
        // Shift region by current map clip offset
        clipL += clipLeft;
        clipR += clipLeft;
        clipT += clipTop;
        clipB += clipTop;

        final int tW = tileWidth, tH = tileHeight;

        final int sX0 = scrollX - clipLeft;
        final int sY0 = scrollY - clipTop;

        final int rightCut  = cullRightPx;
        final int bottomCut = cullBottomPx;

        // In-tile offsets (keep only remainder)
        int offsetX = -(sX0 % tW);
        int offsetY = -(sY0 % tH);

        // Top-left tile alignment (snap to tile boundaries)
        final int baseX = (sX0 / tW) * tW;
        final int baseY = (sY0 / tH) * tH;

        // First visible column/row
        int startCol = (sX0 / tW);  if (startCol < 0) startCol = 0;
        int tileY    = (sY0 / tH);  if (tileY    < 0) tileY    = 0;

        // Extra scanning margins to cover partially visible edges
        final int colMargin = 2;
        final int rowMargin = 2;

        // Last columns/rows to scan (exclusive)
        final int xTerm = (rightCut / tW) + startCol + colMargin;
        final int maxCol = (xTerm > levelWidthTiles) ? levelWidthTiles : xTerm;

        final int yTerm = (bottomCut / tH) + tileY + rowMargin;
        final int maxTileY =  (yTerm > levelHeightTiles) ? levelHeightTiles : yTerm;

        // Iterate tiles and draw those inside the region
        for (int tileX = startCol; tileX < maxCol; tileX++) {
            // Screen X of this tile's left edge
            final int tilePxX = tileX * tW + offsetX - baseX;
            for (int ty = tileY; ty < maxTileY; ty++) {

                // Screen Y of this tile's top edge
                final int tilePxY = ty * tH + offsetY - baseY;
                // Tile box
                final int tileL = tilePxX,     tileR = tileL + tW;
                final int tileT = tilePxY, tileB = tileT + tH;
                // AABB test: process only if intersecting the region
                if (tileR > clipL && tileL < clipR && tileT < clipB && tileB > clipT) {
                    drawMapTile(tileX, ty, tilePxX, tilePxY, -1, dst);
                }
            }
        }
    }


    /**
     * Draws a text, handling font changes, alignment, line separators
     * and the substitution of a number for '^'.
     * @param graphics Target renderer
     * @param fontIndex Default font index
     * @param xPos X pivot position
     * @param yPos Y pivot position
     * @param centerMode 1 = center, 2 = right aligned, else left aligned
     * @param vertAlign 1 = center, 2 = bottom, 4 = font offset, else top
     * @param index Text index; negative values select the shared text tables
     * @param param Number substituted for '^'; -999999 keeps the '^'
     */
    public static void drawFormattedText(Renderer graphics, int fontIndex, int xPos, int yPos, int centerMode, int vertAlign, int index, int param) {

        // Always ensure safety fallback for invalid fonts
        if (fontIndex < 0 || fontIndex >= fontTable.length || fontTable[fontIndex] == null) fontIndex = 0;

        // Reset character spacing and take the font's line spacing
        charSpacing = 0;
        int lineSpacing = fontTable[fontIndex].readSymbol();

        int textLength = getTextLength(index) + 1;
        // Nothing to draw
        if (textLength == 1) {
            return;
        }

        // Remeasure when nothing is cached or it was measured with another font
        if ((index < 0 ? (recording ? dynamicWidths[-index] : StringTable.widths[-index]) : textWidths[index]) == -1 ||
                ((index < 0 ? (recording ? dynamicFontFlags[-index] : StringTable.fontFlags[-index]) : textFontFlags[index]) & 0x1F) != fontIndex) {
            measureText(index, fontIndex);
        }

        char[] source = (index < 0) ? (recording ? dynamicStrings[-index] : StringTable.strings[-index]) : textChars;
        int base = (index < 0) ? 0 : itemIds[index];

        byte fontFlags;
        if (index < 0) {
            if (recording) {
                fontFlags = dynamicFontFlags[-index];
            } else {
                fontFlags = StringTable.fontFlags[-index];
            }
        } else {
            fontFlags = textFontFlags[index];
        }

        if ((fontFlags & 0x80) != 0 && ((fontFlags & 0x40) == 0 || param == -999999) && (fontFlags & 0x20) == 0) {

            // Single-pass rendering
            int strLen = getTextLength(index);
            if (strLen > 0) {
                int textStart;

                // Detect inline font selector (U+00AA)
                if (source[base] == '\u00aa') {

                    fontIndex = source[base + 1];

                    fontIndex -= '0';

                    if (fontIndex < 0 || fontIndex >= fontTable.length || fontTable[fontIndex] == null) {
                        fontIndex = 0;
                    }

                    textStart = 2;
                    strLen -= 2;

                    // Update spacing reference for new font
                    lineSpacing = fontTable[fontIndex].readSymbol();
                } else {
                    textStart = 0;
                }

                BaseCoder activeFont = fontTable[fontIndex];

                // Horizontal alignment
                int screenX;
                if (centerMode == 1) {
                    screenX = xPos - (((index < 0) ? (recording ? dynamicWidths[-index] : StringTable.widths[-index]) : textWidths[index]) >> 1);
                } else if (centerMode == 2) {
                    screenX = xPos - ((index < 0) ? (recording ? dynamicWidths[-index] : StringTable.widths[-index]) : textWidths[index]);
                } else {
                    screenX = xPos;
                }

                // Vertical alignment
                int screenY = (lineSpacing >> 1) + yPos - activeFont.pending;

                if (vertAlign == 1) {
                    screenY -= ((index < 0) ? (recording ? dynamicHeights[-index] : StringTable.heights[-index]) : textHeights[index]) >> 1;
                } else if (vertAlign == 2) {
                    screenY -= ((index < 0) ? (recording ? dynamicHeights[-index] : StringTable.heights[-index]) : textHeights[index]);
                } else if (vertAlign == 4) {
                    screenY -= activeFont.peekSymbol();
                }

                // Final text render call
                activeFont.encodeBlock(
                        graphics,
                        source,
                        base + textStart,
                        strLen,
                        screenX,
                        screenY,
                        false
                );
            }

        } else {

            // Line-by-line rendering with inline markers
            BaseCoder currentFont = fontTable[fontIndex];
            String numText = "^";

            if (param != -999999) numText = Integer.toString(param);

            char[] digits = new char[numText.length()];
            for (int x = numText.length() - 1; x >= 0; x--) digits[x] = numText.charAt(x);

            int wrappedLineStart = 0;         // Start of the current line
            int lineWidth = 0;                // Width of the current line

            // Vertical alignment
            if (vertAlign == 1) {
                yPos -= ((index < 0) ? (recording ? dynamicHeights[-index] : StringTable.heights[-index]) : textHeights[index]) >> 1;
            } else if (vertAlign == 2) {
                yPos -= ((index < 0) ? (recording ? dynamicHeights[-index] : StringTable.heights[-index]) : textHeights[index]);
            } else if (vertAlign == 4) {
                yPos -= currentFont.peekSymbol();
            }

            boolean lineHeightAdjusted = false;   // True once the first baseline offset is applied
            boolean hasCustomMarkers = false;     // True if line contains special markers

            byte originalSpacing = charSpacing;
            BaseCoder lineFont = currentFont;
            int lineAdvance = lineSpacing;

            // Iterate through each character in the string block
            for (int j = 0; j < textLength; j++) {

                int c = 0xffff & source[base + j];

                switch (c) {

                    case 94:
                        lineWidth += lineFont.readChars(digits, 0, -1);
                        hasCustomMarkers = true;
                        break;

                    case 124:
                        break;

                    case 164: {
                        // Inline line-spacing marker (U+00A4)
                        if (source[base + j + 1] == '|') {
                            j++;
                            break;
                        }

                        int fontHeight = lineFont.readSymbol();
                        lineAdvance = source[base + j + 1] + fontHeight - 52;

                        if (!lineHeightAdjusted) {
                            yPos += lineAdvance >> 1;
                        }

                        j++;
                        hasCustomMarkers = true;
                        lineHeightAdjusted = true;
                        break;
                    }

                    case 170: {
                        // Font selection marker (U+00AA)
                        if (source[base + j + 1] == '|') {
                            j++;
                            break;
                        }

                        int fontNumber = source[base + j + 1];
                        fontNumber -= 48;
                        lineFont = fontTable[fontNumber];
                        lineAdvance = lineFont.readSymbol();
                        j++;
                        hasCustomMarkers = true;
                        break;
                    }

                    case 172: {
                        // Inline character-spacing marker (U+00AC)
                        if (source[base + j + 1] == '|') {
                            j++;
                            break;
                        }

                        int spacing = source[base + j + 1];
                        spacing -= 52;
                        charSpacing = (byte) spacing;
                        j++;
                        hasCustomMarkers = true;
                        break;
                    }

                    default:
                        lineWidth = lineFont.lookup(c) + lineWidth;
                        break;
                }

                if (j == textLength - 1 || c == 124) {
                    if (lineWidth > 0) {
                        lineWidth--;
                        int startX;

                        if (centerMode == 1) {
                            startX = xPos - (lineWidth >> 1);
                        } else if (centerMode == 2) {
                            startX = xPos - lineWidth;
                        } else {
                            startX = xPos;
                        }

                        if (!lineHeightAdjusted) {
                            yPos = (lineAdvance >> 1) + yPos - lineFont.pending;
                            lineHeightAdjusted = true;
                        }

                        // Simple draw if no markers
                        if (!hasCustomMarkers) {
                            lineFont.encodeBlock(graphics, source, base + wrappedLineStart, j - wrappedLineStart, startX, yPos, false);
                        } else { // Complex render mode (with inline formatting)
                            charSpacing = originalSpacing;
                            int segmentStart = wrappedLineStart;

                            for (; wrappedLineStart < j; wrappedLineStart++) {

                                switch (source[base + wrappedLineStart] & 0xFFFF) {
                                    case 94: {
                                        // Draw pending text, then the substituted number
                                        int endX = currentFont.encodeBlock(graphics, source, base + segmentStart, wrappedLineStart - segmentStart, startX, yPos, false);
                                        startX = currentFont.encodeBlock(graphics, digits, 0, digits.length, endX, yPos, false);
                                        segmentStart = wrappedLineStart + 1;
                                        break;
                                    }

                                    case 164: {
                                        // Draw pending text before the modifier
                                        if (wrappedLineStart - segmentStart > 0) {
                                            startX = currentFont.encodeBlock(graphics, source, base + segmentStart, wrappedLineStart - segmentStart, startX, yPos, false);
                                        }

                                        if (source[base + wrappedLineStart + 1] == '|') {
                                            wrappedLineStart++;
                                            segmentStart = wrappedLineStart + 1;
                                            break;
                                        }

                                        int fontHeight = currentFont.readSymbol();
                                        lineSpacing = source[base + wrappedLineStart + 1] + fontHeight - 52;
                                        wrappedLineStart++;
                                        segmentStart = wrappedLineStart + 1;
                                        break;
                                    }

                                    case 170: {
                                        // Draw buffered text before font change
                                        if (wrappedLineStart - segmentStart > 0) {
                                            startX = currentFont.encodeBlock(graphics, source, base + segmentStart, wrappedLineStart - segmentStart, startX, yPos, false);
                                        }

                                        if (source[base + wrappedLineStart + 1] == '|') {
                                            wrappedLineStart++;
                                            segmentStart = wrappedLineStart + 1;
                                            break;
                                        }

                                        // Parse and apply a new font selector
                                        int fontNumber = source[base + wrappedLineStart + 1];
                                        fontNumber -= 48;

                                        if (fontNumber >= 0 && fontNumber < fontTable.length) currentFont = fontTable[fontNumber];
                                        else currentFont = fontTable[0];

                                        lineSpacing = currentFont.readSymbol();
                                        wrappedLineStart++;
                                        segmentStart = wrappedLineStart + 1;
                                        break;
                                    }

                                    case 172: {
                                        // Draw pending text before the modifier
                                        if (wrappedLineStart - segmentStart > 0) {
                                            startX = currentFont.encodeBlock(graphics, source, base + segmentStart, wrappedLineStart - segmentStart, startX, yPos, false);
                                        }

                                        if (source[base + wrappedLineStart + 1] == '|') {
                                            wrappedLineStart++;
                                            segmentStart = wrappedLineStart + 1;
                                            break;
                                        }

                                        // Read spacing argument and apply from here on
                                        int spacing = source[base + wrappedLineStart + 1];
                                        spacing -= 52;
                                        charSpacing = (byte) spacing;

                                        wrappedLineStart++; // consume argument
                                        segmentStart = wrappedLineStart + 1;
                                        break;
                                    }

                                    default:
                                        break;
                                }
                            }
                            // Draw leftover buffered text
                            if (wrappedLineStart - segmentStart > 0) {
                                currentFont.encodeBlock(graphics, source, base + segmentStart, wrappedLineStart - segmentStart, startX, yPos, false);
                            }
                            // Carry the inline changes over to the next line
                            originalSpacing = charSpacing;
                            lineFont = currentFont;
                            lineAdvance = lineSpacing;
                        }
                    }
                    yPos += lineAdvance;
                    wrappedLineStart = j + 1;
                    lineWidth = 0;
                    hasCustomMarkers = false;
                }
            }
        }
    }

}
