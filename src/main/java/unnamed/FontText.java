package unnamed;

import android.graphics.Paint;
import android.graphics.Typeface;

import com.ValvaLia.CrimeFiles3.CLevel;
import com.ValvaLia.CrimeFiles3.CrimeFiles3;

class FontText extends BaseCoder {
    private int lineHeight = 0;
    private int boundsHeight = 0;
    private int baseline = 0;
    Paint paint;

    FontText(int size, int style, boolean antiAlias) {
        this.paint = new Paint();
        paint.setTypeface(Typeface.create("Droid Sans", style));
        paint.setTextSize((float)size);
        paint.setAntiAlias(antiAlias);
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        lineHeight = -fm.ascent + fm.descent;
        boundsHeight = -fm.top + fm.bottom;
        pending = (lineHeight >> 1) + fm.leading;
        baseline = -fm.top;
        finished = true;
        finished = true;
    }

    FontText(String fontName, int size, int style, boolean antiAlias) {
        this.paint = new Paint();
        paint.setTypeface(Typeface.create(fontName, style));
        paint.setTextSize((float)size);
        paint.setAntiAlias(antiAlias);
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        lineHeight = -fm.ascent + fm.descent;
        boundsHeight = -fm.top + fm.bottom;
        pending = (lineHeight >> 1) + fm.leading;
        baseline = -fm.top;
        finished = true;
    }

    @Override
    public void setRange(int _start, int length) {
    }
    FontText(
        String fontName, String sourceName, int size, int style,
        boolean antiAlias) {
        try {
            String data = sourceName.toLowerCase();
            Typeface t = Typeface.createFromAsset(
                CrimeFiles3.instance.getAssets(), "fonts/" + data);
            paint = new Paint();
            paint.setTypeface(t);
            paint.setTextSize((float)size);
            paint.setAntiAlias(antiAlias);
            Paint.FontMetricsInt fm = paint.getFontMetricsInt();
            lineHeight = -fm.ascent + fm.descent;
            boundsHeight = -fm.top + fm.bottom;
            baseline = -fm.top;
            pending = fm.leading + (lineHeight >> 1);
            finished = true;
        }
        catch (Exception e) {
            // Fall back to the system font when the asset can't be loaded
            paint = new Paint();
            paint.setTypeface(Typeface.create("Droid Sans", style));
            paint.setTextSize((float)size);
            paint.setAntiAlias(antiAlias);
            Paint.FontMetricsInt fm = paint.getFontMetricsInt();
            lineHeight = -fm.ascent + fm.descent;
            boundsHeight = -fm.top + fm.bottom;
            pending = (lineHeight >> 1) + fm.leading;
            baseline = -fm.top;
            finished = true;
        }
    }

    @Override
    public int readChars(char[] charText, int startOffset, int length) {
        int totalWidth = 0;
        int end = length < 0 ? charText.length : length + startOffset;
        while (startOffset < end && charText[startOffset] != '\u0000') {
            CLevel.singleChar[0] = (char)(charText[startOffset] & 65535);
            totalWidth += (int)(paint.measureText(CLevel.singleChar, 0, 1) + 0.0f);
            startOffset++;
        }
        return totalWidth;
    }

    @Override
    public int encodeBlock(Renderer g, char[] _text, int _offset, int _length,
                     int _x, int _y, boolean clipText)
    {
        // Move the text into the view area
        if (!SpriteSet.loading) {
            _x += CLevel.clipLeft;
            _y += CLevel.clipTop;
        }

        // Area in which no text is drawn
        short holeLeft = CLevel.holeLeft;
        short holeRight = CLevel.holeRight;
        short holeTop = CLevel.holeTop;
        short holeBottom = CLevel.holeBottom;

        // Bounds of the text block, one pixel larger on each side
        int left = _x - 1;
        int top = _y - 1;
        int innerLeft = _x + 1;
        int bottom;
        if (boundsHeight != 0) {
            bottom = _y + 1 + boundsHeight;
        } else {
            bottom = _y + 1 + readSymbol();
        }
        int right = (int)(paint.measureText(_text, _offset, _length) + 1.0f) + _x + step;

        // Keep the bounds inside the view area
        if (!SpriteSet.loading) {
            if (left < CLevel.clipLeft) {
                left = CLevel.clipLeft;
            }
            if (top < CLevel.clipTop) {
                top = CLevel.clipTop;
            }
            if (right > CLevel.clipWidth - CLevel.clipRight) {
                right = CLevel.clipWidth - CLevel.clipRight;
            }
            if (bottom > CLevel.clipHeight - CLevel.bottomMargin) {
                bottom = CLevel.clipHeight - CLevel.bottomMargin;
            }
        }

        g.setPaint(paint);
        if (right > holeLeft && left < holeRight && top < holeBottom && bottom > holeTop) {
            // The block overlaps the hole: draw each part that lies outside it
            if (bottom > holeTop && top < holeTop
                    && SpriteSet.clipRect(g, left, top, right - left, holeTop - top)) {
                drawEffects(g, _text, _offset, _length, _x, _y);
            }
            if (top < holeBottom && bottom > holeBottom
                    && SpriteSet.clipRect(g, left, holeBottom, right - left, bottom - holeBottom)) {
                drawEffects(g, _text, _offset, _length, _x, _y);
            }
            if (right > holeLeft && left < holeLeft
                    && SpriteSet.clipRect(g, left, top, holeLeft - left, bottom - top)) {
                drawEffects(g, _text, _offset, _length, _x, _y);
            }
            if (left < holeRight && right > holeRight
                    && SpriteSet.clipRect(g, holeRight, top, right - holeRight, bottom - top)) {
                drawEffects(g, _text, _offset, _length, _x, _y);
            }
        } else if (SpriteSet.clipRect(g, left, top, right - left, bottom - top)) {
            drawEffects(g, _text, _offset, _length, _x, _y);
        }
        // The caller chains this x, so it is returned without the view origin added above.
        return SpriteSet.loading ? right - 1 : right - 1 - CLevel.clipLeft;
    }
    
    private void drawEffects(Renderer g, char _text[], int offset, int _len, int _x, int _y)
    {
        // The clip is the one encodeBlock set (a band beside the hole).
    
        // Draw stroke effect
        int effects = posC << 12;
        if((0xf000 & effects) != 0) {
            int offsetBalanceX = (effects & 0x1000) != 0 ? _y - step : _y;
            int boundsX = (effects & 0x2000) != 0 ? _x - step : _x;
            int offsetX = (effects & 0x4000) != 0 ? _x + step : _x;
            int offsetY = (effects & 0x8000) != 0 ? _y + step : _y;
    
            // Stroke color
            g.setOffset(posB >> 16 & 0xff, posB >> 8 & 0xff, posB & 0xff);
            paint.setARGB(g.getAlpha(),
                          posB >> 16 & 0xff, posB >> 8 & 0xff, posB & 0xff);
    
            // Draw the outline around the text position
            for(int drawX = boundsX; drawX <= offsetX; drawX++)
                for(int drawY = offsetBalanceX; drawY <= offsetY; drawY++)
                    if((drawX != _x) || (drawY != _y))
                        g.drawText(paint, _text, offset, _len, drawX, drawY);
        }
    
        // Fill color
        g.setOffset(posA >> 16 & 0xff, posA >> 8 & 0xff, posA & 0xff);
        paint.setARGB(g.getAlpha(),
                      posA >> 16 & 0xff, posA >> 8 & 0xff, posA & 0xff);
        // Draw the text itself
        g.drawText(paint, _text, offset, _len, _x, _y);
    }
    
    @Override
    public int peekSymbol() {
        return baseline;
    }

    @Override
    public int lookup(int charCode) {
        CLevel.singleChar[0] = (char)(charCode & 65535);
        return (int)paint.measureText(CLevel.singleChar, 0, 1);
    }
    
    @Override
    public int readSymbol() {
        if (lastIndex != -1)
            return lastIndex;
        else if (lineHeight != 0)
            return lineHeight;
        else {
            Paint.FontMetricsInt fm = paint.getFontMetricsInt();
            return fm.bottom - fm.ascent+1;
        }
    }

    @Override
    public void setLimit(int maxWidth) {
    }

    @Override
    public int adjust(int charHeight) {
        return charHeight;
    }
}
