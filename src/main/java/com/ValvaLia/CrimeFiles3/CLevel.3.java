package com.ValvaLia.CrimeFiles3;
import android.graphics.Bitmap;
import unnamed.BaseCoder;
import unnamed.Renderer;
import unnamed.BitmapCanvas;
import unnamed.ScriptEngine;
import unnamed.SpriteSet;

public abstract class CLevel
{
    public static boolean cameraRelative;
    public static Bitmap[] bitmaps;
    public static boolean useAlpha;
    public static byte clipDisabled;
    public static int textMode;
    public static short colorRed;
    public static short colorGreen;
    public static short colorBlue;
    public static int fillR;
    public static int fillG;
    public static int fillB;
    public static int fillA;
    private static final char[] hexDigits;
    private static char[] charBuffer;
    private static int lastPosition;
    private static int lastStartX;
    public static int stackDepth;
    public static char[][] dynamicStrings;
    public static short[] dynamicOffsets;
    public static short[] dynamicWidths;
    public static byte[] dynamicFlags;
    public static int scrollX;
    public static int scrollY;
    public static int cameraResetX;
    public static SpriteSet defaultClip;
    public static int bitOffset;
    public static int bitBuffer;
    public static boolean fullScreen;
    public static int clipWidth;
    public static int clipHeight;
    public static int viewWidth;
    public static int viewHeight;
    public static short clipLeft;
    public static short clipTop;
    public static int tileWidth;
    public static int tileHeight;
    public static short clipLeft2;
    public static short clipTop2;
    public static short clipRight2;
    public static short clipBottom;
    public static int windowLeft;
    public static int windowTop;
    public static int windowRight;
    public static int windowBottom;
    public static int savedWindowLeft;
    public static int savedWindowTop;
    public static int savedWindowRight;
    public static int savedWindowBottom;
    public static int layerMode;
    public static boolean recording;
    static String[] sortedKeys;
    static String[] keyValues;
    static int[] keywordOrder;
    static int keywordCount;
    public static int[] packedWords;
    private static int frameCounter;
    private static int loadCounter;
    private static byte[] buffer;
    private static short cachedLevelC;
    public static BaseCoder[] fontTable;
    public static byte alphaLevel;
    public static byte charSpacing;
    static Renderer currentCanvas;
    static Renderer baseCanvas;
    
    static {
        CLevel.cameraRelative = false;
        CLevel.bitmaps = null;
        CLevel.useAlpha = false;
        CLevel.clipDisabled = 0;
        CLevel.colorRed = 255;
        CLevel.colorGreen = 255;
        CLevel.colorBlue = 255;
        hexDigits = new char[] {};
        CLevel.charBuffer = null;
        CLevel.dynamicStrings = new char[500][];
        CLevel.dynamicOffsets = new short[500];
        CLevel.dynamicWidths = new short[500];
        CLevel.dynamicFlags = new byte[500];
    }
    
    // Draws a number padded to minDigits with '0' (padMode 1) or spaces.
    public static void drawNumber(final Renderer renderer, final int font, final int x, final int y, final int xAlign, final int yAlign, final int value, final int minDigits, final int padMode) {
        final BaseCoder coder = CLevel.fontTable[font];
        CLevel.charSpacing = 0;
        final int digitWidth = coder.lookup(48);
        final String digits = Integer.toString(value);
        final int length = digits.length();
        int padding = minDigits - length;
        if (padding < 0) {
            padding = 0;
        }
        final char[] array = new char[length + padding];
        for (int index = 0; index < padding; ++index) {
            array[index] = ((padMode == 1) ? '0' : ' ');
        }
        for (int index = 0; index < length; ++index) {
            array[padding + index] = digits.charAt(index);
        }
        int textWidth;
        if (length < minDigits) {
            textWidth = minDigits * digitWidth - 1;
        }
        else {
            textWidth = length * digitWidth - 1;
        }
        final int drawX = (xAlign == 1) ? x - (textWidth >> 1) : ((xAlign == 2) ? x - textWidth : x);
        final int lineHeight = coder.readSymbol();
        int drawY = (lineHeight >> 1) + y - coder.pending;
        if (yAlign == 1) {
            drawY -= lineHeight >> 1;
        }
        else if (yAlign == 2) {
            drawY -= lineHeight;
        }
        else if (yAlign == 4) {
            drawY -= coder.peekSymbol();
        }
        coder.encodeBlock(renderer, array, 0, length + padding, drawX, drawY, true);
    }
    
    private static void drawBitmapAligned(final Renderer renderer, final Bitmap bitmap, final int x, final int y, final int anchorX, final int anchorY, final int flip) {
        switch (flip) {
            case 0: {
                renderer.drawBitmap(bitmap, x - anchorX, y - anchorY, 0, true);
                break;
            }
            case 1: {
                renderer.drawBitmap(bitmap, x - (bitmap.getWidth() - anchorX - CLevel.tileWidth), y - anchorY, 1, true);
                break;
            }
            case 2: {
                renderer.drawBitmap(bitmap, x - anchorX, y - (bitmap.getHeight() - anchorY - CLevel.tileHeight), 2, true);
                break;
            }
            case 3: {
                renderer.drawBitmap(bitmap, x - (bitmap.getWidth() - anchorX - CLevel.tileWidth), y - (bitmap.getHeight() - anchorY - CLevel.tileHeight), 3, true);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    // Plays back the recorded command stream onto the given canvas.
    public static void draw(final Renderer canvas, final SpriteSet sprites) {
        CLevel.baseCanvas = canvas;
        CLevel.currentCanvas = null;
        if (CLevel.cameraRelative) {
            CLevel.recording = true;
        }
        CLevel.stackDepth = 0;
        final int savedClipWidth = CLevel.clipWidth;
        final int savedClipHeight = CLevel.clipHeight;
        final int savedViewWidth = CLevel.viewWidth;
        final int savedViewHeight = CLevel.viewHeight;
        writeBits(0, 32);
        writeBits(0, 32);
        CLevel.cameraResetX = 0;
        CLevel.bitOffset = 0;
        CLevel.bitBuffer = CLevel.packedWords[0];
        canvas.setAlpha(255);
        Renderer renderer = canvas;
        while (true) {
            final int command = readBits(6);
            if (command == 0) {
                CLevel.currentCanvas = null;
                CLevel.clipWidth = savedClipWidth;
                CLevel.clipHeight = savedClipHeight;
                if (CLevel.cameraRelative) {
                    CLevel.recording = false;
                }
                return;
            }
            if (command == 29) {
                // switch the target canvas to a bitmap, or back to the base canvas with -1
                final int bitmapIndex = readField(10, true);
                if (bitmapIndex == -1) {
                    CLevel.currentCanvas = null;
                    renderer = CLevel.baseCanvas;
                    CLevel.clipWidth = savedClipWidth;
                    CLevel.clipHeight = savedClipHeight;
                    CLevel.viewWidth = savedViewWidth;
                    CLevel.viewHeight = savedViewHeight;
                    continue;
                }
                final int width = CLevel.bitmaps[bitmapIndex].getWidth();
                final int height = CLevel.bitmaps[bitmapIndex].getHeight();
                CLevel.currentCanvas = null;
                CLevel.currentCanvas = new BitmapCanvas(CLevel.bitmaps[bitmapIndex]);
                renderer = CLevel.currentCanvas;
                CLevel.clipWidth = width;
                CLevel.clipHeight = height;
                CLevel.viewWidth = width;
                CLevel.viewHeight = height;
                continue;
            }
            if (command == 23) {
                applyOption(readBits(4));
                continue;
            }
            if (command == 28) {
                SpriteSet.loading = (readBits(1) != 0);
                int x = readField(20, true);
                int y = readField(20, true);
                if (CLevel.cameraRelative && SpriteSet.loading) {
                    x -= CLevel.scrollX;
                    y -= CLevel.scrollY;
                }
                final int spriteId = readBits(16);
                final int rotation = readBits(12);
                final int scaleX = readField(12, true);
                final int scaleY = readField(12, true);
                final int anchorX = readField(20, true);
                final int anchorY = readField(20, true);
                if (SpriteSet.clipRect(renderer, 0, 0, CLevel.clipWidth, CLevel.clipHeight)) {
                    sprites.drawSpriteTransformed(renderer, spriteId, x, y, rotation, scaleX, scaleY, anchorX, anchorY, false);
                }
                continue;
            }
            if (command == 27) {
                SpriteSet.loading = (readBits(1) != 0);
                int x = readField(20, true);
                int y = readField(20, true);
                if (CLevel.cameraRelative && SpriteSet.loading) {
                    x -= CLevel.scrollX;
                    y -= CLevel.scrollY;
                }
                final int bitmapIndex = readBits(10);
                final int rotation = readBits(12);
                final int scaleX = readField(12, true);
                final int scaleY = readField(12, true);
                final int anchorX = readField(20, true);
                final int anchorY = readField(20, true);
                if (CLevel.bitmaps != null && bitmapIndex < CLevel.bitmaps.length) {
                    final Bitmap bitmap = CLevel.bitmaps[bitmapIndex];
                    if (bitmap != null) {
                        final int width = bitmap.getWidth();
                        final int height = bitmap.getHeight();
                        if (SpriteSet.clipRect(renderer, 0, 0, CLevel.clipWidth, CLevel.clipHeight)) {
                            renderer.drawBitmapTransformed(bitmap, x, y, 0, 0, width, height, rotation, scaleX, scaleY, anchorX, anchorY, 0);
                        }
                    }
                }
                continue;
            }
            if (command == 31) {
                SpriteSet.loading = (readBits(1) != 0);
                int x = readField(20, true);
                int y = readField(20, true);
                if (CLevel.cameraRelative && SpriteSet.loading) {
                    x -= CLevel.scrollX;
                    y -= CLevel.scrollY;
                }
                final int bitmapIndex = readField(10, false);
                final int srcX = readField(12, true);
                final int srcY = readField(12, true);
                final int srcWidth = readField(12, false);
                final int srcHeight = readField(12, false);
                final int rotation = readField(12, false);
                final int scaleX = readField(12, true);
                final int scaleY = readField(12, true);
                final int anchorX = readField(20, true);
                final int anchorY = readField(20, true);
                if (CLevel.bitmaps != null && bitmapIndex < CLevel.bitmaps.length) {
                    final Bitmap bitmap = CLevel.bitmaps[bitmapIndex];
                    bitmap.getWidth();
                    bitmap.getHeight();
                    if (SpriteSet.clipRect(renderer, 0, 0, CLevel.clipWidth, CLevel.clipHeight)) {
                        renderer.drawBitmapTransformed(bitmap, x, y, srcX, srcY, srcWidth, srcHeight, rotation, scaleX, scaleY, anchorX, anchorY, 0);
                    }
                }
                continue;
            }
            if (command <= 17 || command == 25 || command == 26 || command == 30) {
                SpriteSet.loading = (readBits(1) != 0);
                int x = readField(20, true);
                int y = readField(20, true);
                if (CLevel.cameraRelative && SpriteSet.loading) {
                    x -= CLevel.scrollX;
                    y -= CLevel.scrollY;
                }
                if (command != 1 && command != 2 && command != 3 && command != 4 && command != 5 && command != 14 && !SpriteSet.loading) {
                    x += CLevel.clipLeft;
                    y += CLevel.clipTop;
                }
                switch (command) {
                    case 1: {
                        final int spriteId = readBits(16);
                        if ((CLevel.layerMode == 1 && SpriteSet.loading) || (CLevel.layerMode == 2 && !SpriteSet.loading)) {
                            continue;
                        }
                        sprites.drawSprite(renderer, spriteId, x, y, false);
                        continue;
                    }
                    case 2: {
                        final int spriteId = readBits(16);
                        if ((CLevel.layerMode == 1 && SpriteSet.loading) || (CLevel.layerMode == 2 && !SpriteSet.loading)) {
                            continue;
                        }
                        sprites.drawSprite(renderer, spriteId, x, y, true);
                        continue;
                    }
                    case 3:
                    case 4:
                    case 5: {
                        final int xAlign = readBits(2);
                        final int yAlign = readBits(3);
                        final int font = readBits(5);
                        int textArg = readBits(16);
                        final int lowWord = readField(16, false);
                        final int value = readField(16, false) << 16 | lowWord;
                        if ((0x8000 & textArg) != 0) {
                            textArg |= 0xffff0000;
                        }
                        if ((CLevel.layerMode == 1 && SpriteSet.loading) || (CLevel.layerMode == 2 && !SpriteSet.loading)) {
                            continue;
                        }
                        switch (command) {
                            case 3: {
                                drawFormattedText(renderer, font, x, y, xAlign, yAlign, textArg, -999999);
                                continue;
                            }
                            case 4: {
                                drawFormattedText(renderer, font, x, y, xAlign, yAlign, textArg, value);
                                continue;
                            }
                            case 5: {
                                // textArg packs the minimum digit count (low 4 bits) and the pad mode
                                drawNumber(renderer, font, x, y, xAlign, yAlign, value, textArg & 0xF, textArg >> 4);
                                continue;
                            }
                            default: {
                                continue;
                            }
                        }
                    }
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 16:
                    case 25:
                    case 26: {
                        int width = readBits(11);
                        int height = readBits(11);
                        switch (command) {
                            case 6:
                            case 7:
                            case 25:
                            case 26: {
                                final int red = readBits(8);
                                final int green = readBits(8);
                                final int blue = readBits(8);
                                if ((CLevel.layerMode == 1 && SpriteSet.loading) || (CLevel.layerMode == 2 && !SpriteSet.loading)) {
                                    continue;
                                }
                                renderer.setOffset(red, green, blue);
                                if (command == 7) {
                                    if (SpriteSet.clipRect(renderer, 0, 0, CLevel.clipWidth, CLevel.clipHeight)) {
                                        renderer.fillRect(x, y, width, height);
                                    }
                                    continue;
                                }
                                if (command == 6) {
                                    if (SpriteSet.clipRect(renderer, 0, 0, CLevel.clipWidth, CLevel.clipHeight)) {
                                        width--;
                                        height--;
                                        renderer.drawLine(x, y, x + width, y);
                                        renderer.drawLine(x + width, y, x + width, y + height);
                                        renderer.drawLine(width + x, y + height, x, y + height);
                                        renderer.drawLine(x, y + height, x, y);
                                    }
                                    continue;
                                }
                                if (command == 25) {
                                    if (SpriteSet.clipRect(renderer, 0, 0, CLevel.clipWidth, CLevel.clipHeight)) {
                                        renderer.drawOval(x - width / 2, y - height / 2, width, height);
                                    }
                                    continue;
                                }
                                if (command == 26 && SpriteSet.clipRect(renderer, 0, 0, CLevel.clipWidth, CLevel.clipHeight)) {
                                    renderer.fillOval(x - width / 2, y - height / 2, width, height);
                                }
                                continue;
                            }
                            case 8:
                            case 9: {
                                final int packedValue = readBits(31) << 1 >> 1;
                                readBits(12);
                                final int red = readBits(8);
                                final int green = readBits(8);
                                final int blue = readBits(8);
                                if ((CLevel.layerMode == 1 && SpriteSet.loading) || (CLevel.layerMode == 2 && !SpriteSet.loading)) {
                                    continue;
                                }
                                renderer.setOffset(red, green, blue);
                                if (command == 9) {
                                    if (SpriteSet.clipRect(renderer, 0, 0, CLevel.clipWidth, CLevel.clipHeight)) {
                                        renderer.drawRect(x, y, width, height);
                                        width++;
                                        height++;
                                        renderer.fillOval(x, y, width, height);
                                    }
                                    continue;
                                }
                                if (SpriteSet.clipRect(renderer, 0, 0, CLevel.clipWidth, CLevel.clipHeight)) {
                                    width--;
                                    height--;
                                    renderer.drawOval(x, y, width + 1, height + 1);
                                }
                                continue;
                            }
                            case 12:
                                if ((CLevel.layerMode == 1 && SpriteSet.loading) || (CLevel.layerMode == 2 && !SpriteSet.loading)) {
                                    continue;
                                }
                                CLevel.clipLeft2 = (short)x;
                                CLevel.clipRight2 = (short)(width + x + 1);
                                CLevel.clipTop2 = (short)y;
                                CLevel.clipBottom = (short)(y + height + 1);
                                if (CLevel.clipLeft2 < 0) {
                                    CLevel.clipLeft2 = 0;
                                }
                                if (CLevel.clipTop2 < 0) {
                                    CLevel.clipTop2 = 0;
                                }
                                if (CLevel.clipRight2 > CLevel.clipWidth) {
                                    CLevel.clipRight2 = (short)CLevel.clipWidth;
                                }
                                if (CLevel.clipBottom > CLevel.clipHeight) {
                                    CLevel.clipBottom = (short)CLevel.clipHeight;
                                }
                                continue;
                            case 13:
                                if ((CLevel.layerMode == 1 && SpriteSet.loading) || (CLevel.layerMode == 2 && !SpriteSet.loading)) {
                                    continue;
                                }
                                if (width != 0 && height != 0) {
                                    CLevel.windowLeft = x;
                                    CLevel.windowRight = width + x;
                                    CLevel.windowTop = y;
                                    CLevel.windowBottom = y + height;
                                    continue;
                                }
                                CLevel.windowBottom = 0;
                                CLevel.windowTop = 0;
                                CLevel.windowRight = 0;
                                CLevel.windowLeft = 0;
                                continue;
                            case 14:
                                if ((CLevel.layerMode == 1 && SpriteSet.loading) || (CLevel.layerMode == 2 && !SpriteSet.loading)) {
                                    continue;
                                }
                                renderRegion(renderer, x, width, y, height);
                                continue;
                            case 16: {
                                // intersect the window with the given rectangle, or set it when empty
                                if (CLevel.windowLeft == CLevel.windowRight && CLevel.windowTop == CLevel.windowBottom) {
                                    CLevel.windowLeft = x;
                                    CLevel.windowRight = width + x;
                                    CLevel.windowTop = y;
                                    CLevel.windowBottom = y + height;
                                    continue;
                                }
                                final int right = width + x;
                                final int bottom = height + y;
                                if (x > CLevel.windowLeft) {
                                    CLevel.windowLeft = x;
                                }
                                if (y > CLevel.windowTop) {
                                    CLevel.windowTop = y;
                                }
                                if (right < CLevel.windowRight) {
                                    CLevel.windowRight = right;
                                }
                                if (bottom < CLevel.windowBottom) {
                                    CLevel.windowBottom = bottom;
                                }
                                continue;
                            }
                            default:
                                continue;
                        }
                    }
                    case 15: {
                        final int rawDeltaX = readBits(11);
                        final int rawDeltaY = readBits(11);
                        final int deltaX = rawDeltaX << 21 >> 21;
                        final int deltaY = rawDeltaY << 21 >> 21;
                        final int red = readBits(8);
                        final int green = readBits(8);
                        final int blue = readBits(8);
                        if ((CLevel.layerMode == 1 && SpriteSet.loading) || (CLevel.layerMode == 2 && !SpriteSet.loading) || !SpriteSet.clipRect(renderer, 0, 0, CLevel.clipWidth, CLevel.clipHeight)) {
                            continue;
                        }
                        renderer.setOffset(red, green, blue);
                        renderer.drawLine(x, y, deltaX + x, deltaY + y);
                        continue;
                    }
                    case 17: {
                        final int bitmapIndex = readBits(10);
                        if ((CLevel.layerMode == 1 && SpriteSet.loading) || (CLevel.layerMode == 2 && !SpriteSet.loading) || CLevel.bitmaps == null || bitmapIndex >= CLevel.bitmaps.length) {
                            continue;
                        }
                        int bitmapWidth = 0;
                        int bitmapHeight = 0;
                        try {
                            bitmapWidth = CLevel.bitmaps[bitmapIndex].getWidth();
                            bitmapHeight = CLevel.bitmaps[bitmapIndex].getHeight();
                        }
                        catch (Exception ex) {}
                        short left = CLevel.clipLeft2;
                        short right = CLevel.clipRight2;
                        short top = CLevel.clipTop2;
                        short bottom = CLevel.clipBottom;
                        final int endX = x + bitmapWidth;
                        final int endY = y + bitmapHeight;
                        if (CLevel.clipDisabled != 0) {
                            bottom = 0;
                            top = 0;
                            right = 0;
                            left = 0;
                        }
                        // draw only the parts of the bitmap lying outside the clip rectangle
                        if (((left == 0 && right == 0 && top == 0 && bottom == 0) ? 1 : 0) == 0 && endX > left && x < right && y < bottom
                                && endY > top) {
                            if (endY > top && y < top && SpriteSet.clipRect(renderer, x, y, endX - x, top - y)) {
                                try {
                                    renderer.drawBitmap(CLevel.bitmaps[bitmapIndex], x, y, 0, true);
                                }
                                catch (Exception ex) {}
                            }
                            if (y < bottom && endY > bottom && SpriteSet.clipRect(renderer, x, bottom, endX - x, endY - bottom)) {
                                try {
                                    renderer.drawBitmap(CLevel.bitmaps[bitmapIndex], x, y, 0, true);
                                }
                                catch (Exception ex) {}
                            }
                            if (endX > left && x < left && SpriteSet.clipRect(renderer, x, y, left - x, endY - y)) {
                                try {
                                    renderer.drawBitmap(CLevel.bitmaps[bitmapIndex], x, y, 0, true);
                                }
                                catch (Exception ex) {}
                            }
                            if (x < right && endX > right && SpriteSet.clipRect(renderer, right, y, endX - right, endY - y)) {
                                try {
                                    renderer.drawBitmap(CLevel.bitmaps[bitmapIndex], x, y, 0, true);
                                }
                                catch (Exception ex) {}
                            }
                            continue;
                        }
                        if (SpriteSet.clipRect(renderer, x, y, bitmapWidth, bitmapHeight)) {
                            try {
                                renderer.drawBitmap(CLevel.bitmaps[bitmapIndex], x, y, 0, true);
                            }
                            catch (Exception ex) {}
                        }
                        continue;
                    }
                    case 30: {
                        final int rawDeltaX = readBits(11);
                        final int rawDeltaY = readBits(11);
                        final int rawLineWidth = readBits(11);
                        final int deltaX = rawDeltaX << 21 >> 21;
                        final int deltaY = rawDeltaY << 21 >> 21;
                        final int lineWidth = rawLineWidth << 21 >> 21;
                        final int red = readBits(8);
                        final int green = readBits(8);
                        final int blue = readBits(8);
                        if ((CLevel.layerMode == 1 && SpriteSet.loading) || (CLevel.layerMode == 2 && !SpriteSet.loading) || !SpriteSet.clipRect(renderer, 0, 0, CLevel.clipWidth, CLevel.clipHeight)) {
                            continue;
                        }
                        renderer.setOffset(red, green, blue);
                        renderer.drawLineWidth(x, y, x + deltaX, y + deltaY, lineWidth);
                        continue;
                    }
                    default: {
                        break;
                    }
                }
            }
            switch (command) {
                case 33: {
                    CLevel.useAlpha = (readField(1, false) != 0);
                    continue;
                }
                case 34: {
                    CLevel.textMode = readField(3, false);
                    continue;
                }
                case 35: {
                    CLevel.fillR = readField(8, false);
                    CLevel.fillG = readField(8, false);
                    CLevel.fillB = readField(8, false);
                    CLevel.fillA = readField(8, false);
                    continue;
                }
                default: {
                    switch (command) {
                        case 18:
                        case 19: {
                            final int rawPercent = readBits(16);
                            final int rawRest = readBits(16);
                            int percent = rawPercent << 16 >> 16;
                            int rest = rawRest << 16 >> 16;
                            switch (command) {
                                case 18:
                                    if (percent + rest != 100) {
                                        if (percent >= rest && percent < 100) {
                                            if (rest > 100) {
                                                rest = 100;
                                            }
                                            percent = 100 - rest;
                                        }
                                        else {
                                            if (percent > 100) {
                                                percent = 100;
                                            }
                                            int complement = 100 - percent;
                                        }
                                    }
                                    renderer.setAlpha(percent * 255 / 100);
                                    continue;
                                case 19: {
                                    final int third = readBits(16) << 16 >> 16;
                                    if (percent + rest != 100) {
                                        if (percent >= rest && percent < 100) {
                                            percent = 100 - ((rest > 100) ? 100 : rest);
                                        }
                                        else {
                                            if (percent > 100) {
                                                percent = 100;
                                            }
                                            int complement = 100 - percent;
                                        }
                                    }
                                    renderer.setAlpha(percent * 255 / 100);
                                    continue;
                                }
                                default:
                                    continue;
                            }
                        }
                        case 20: {
                            readBits(8);
                            continue;
                        }
                        case 21: {
                            final int fontIndex = readBits(16);
                            final int posA = readBits(24);
                            final int posB = readBits(24);
                            final int posC = readBits(4);
                            final int step = readField(8, false);
                            try {
                                CLevel.fontTable[fontIndex].posA = posA;
                                CLevel.fontTable[fontIndex].posC = posC;
                                CLevel.fontTable[fontIndex].posB = posB;
                                CLevel.fontTable[fontIndex].step = step;
                                continue;
                            }
                            catch (Exception ex) {
                                continue;
                            }
                        }
                        case 24:
                            // 1 saves the window rectangle, 0 restores it
                            if (readBits(1) == 1) {
                                CLevel.savedWindowLeft = CLevel.windowLeft;
                                CLevel.savedWindowTop = CLevel.windowTop;
                                CLevel.savedWindowRight = CLevel.windowRight;
                                CLevel.savedWindowBottom = CLevel.windowBottom;
                                continue;
                            }
                            CLevel.windowLeft = CLevel.savedWindowLeft;
                            CLevel.windowTop = CLevel.savedWindowTop;
                            CLevel.windowRight = CLevel.savedWindowRight;
                            CLevel.windowBottom = CLevel.savedWindowBottom;
                            continue;
                        default:
                            continue;
                    }
                }
            }
        }
    }
    
    public static void draw(final Renderer renderer, final boolean flag) {
        draw(renderer, CLevel.defaultClip);
    }
    
    public static void writePositionCommand(final boolean worldSpace, final int spriteId, final int x, final int y) {
        if (x < -524288 || x > 524287 || y < -524288 || y > 524287) {
            return;
        }
        writeBits(1, 6);
        writeBits(worldSpace ? 1 : 0, 1);
        writeBits(x, 20);
        writeBits(y, 20);
        writeBits(spriteId, 16);
    }
    
    public static void writeDrawCommand(final boolean worldSpace, final int command, final int x, final int y, final int width, final int height) {
        if (x < -524288 || x > 524287 || y < -524288 || y > 524287) {
            return;
        }
        writeBits(command, 6);
        writeBits(worldSpace ? 1 : 0, 1);
        writeBits(x, 20);
        writeBits(y, 20);
        writeBits(width, 11);
        writeBits(height, 11);
        if (command == 6 || command == 7 || command == 15 || command == 25 || command == 26) {
            writeBits(CLevel.colorRed, 8);
            writeBits(CLevel.colorGreen, 8);
            writeBits(CLevel.colorBlue, 8);
        }
    }
    
    public static void writeStringCommand(final boolean worldSpace, final int command, final int x, final int y, final int xAlign, final int yAlign, int textId, final int value) {
        final int zero = 0;
        if (x < -524288 || x > 524287 || y < -524288 || y > 524287) {
            return;
        }
        // negative ids refer to script strings, copied so they survive until playback
        if (textId < 0 && CLevel.cameraRelative) {
            if (CLevel.stackDepth <= 0) {
                CLevel.stackDepth = 1;
            }
            if (CLevel.stackDepth + 1 >= CLevel.dynamicStrings.length) {
                return;
            }
            CLevel.dynamicOffsets[CLevel.stackDepth] = ScriptEngine.shortData[-textId];
            CLevel.dynamicWidths[CLevel.stackDepth] = ScriptEngine.stringFlags[-textId];
            CLevel.dynamicFlags[CLevel.stackDepth] = ScriptEngine.byteData[-textId];
            final int length = ScriptEngine.strings[-textId].length;
            CLevel.dynamicStrings[CLevel.stackDepth] = new char[length];
            System.arraycopy(ScriptEngine.strings[-textId], 0, CLevel.dynamicStrings[CLevel.stackDepth], 0, length);
            textId = -CLevel.stackDepth;
            ++CLevel.stackDepth;
        }
        writeBits(command, 6);
        writeBits(worldSpace ? 1 : zero, 1);
        writeBits(x, 20);
        writeBits(y, 20);
        writeBits(xAlign, 2);
        writeBits(yAlign, 3);
        writeBits(CLevel.alphaLevel, 5);
        writeBits(textId, 16);
        writeBits(value, 16);
        writeBits(value >> 16, 16);
    }
    
    public static boolean findAndRunKey(final int group, final int position, final int value) {
        final int start = indexOfGroup(group);
        if (start != -1) {
            int count = 0;
            for (int index = start; index < CLevel.keywordCount; ++index) {
                if (count == position) {
                    addKeyValue(value, CLevel.keyValues[CLevel.keywordOrder[index]]);
                    return true;
                }
                if (index != start && CLevel.sortedKeys[CLevel.keywordOrder[index]].compareTo(CLevel.sortedKeys[CLevel.keywordOrder[index - 1]]) != 0) {
                    return false;
                }
                ++count;
            }
        }
        return false;
    }
}
