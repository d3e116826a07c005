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
        verticalCenter = (lineHeight >> 1) + fm.leading;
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
        verticalCenter = (lineHeight >> 1) + fm.leading;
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
            verticalCenter = fm.leading + (lineHeight >> 1);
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
            verticalCenter = (lineHeight >> 1) + fm.leading;
            baseline = -fm.top;
            finished = true;
        }
    }

    @Override
    public int measureChars(char[] charText, int startOffset, int length) {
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
    public int drawChars(Renderer g, char[] _text, int _offset, int _length,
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
            bottom = _y + 1 + getLineHeight();
        }
        int right = (int)(paint.measureText(_text, _offset, _length) + 1.0f) + _x + strokeWidth;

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
        // The clip is the one drawChars set (a band beside the hole).
    
        // Draw stroke effect
        int effects = strokeSides << 12;
        if((0xf000 & effects) != 0) {
            int minY = (effects & 0x1000) != 0 ? _y - strokeWidth : _y;
            int minX = (effects & 0x2000) != 0 ? _x - strokeWidth : _x;
            int maxX = (effects & 0x4000) != 0 ? _x + strokeWidth : _x;
            int maxY = (effects & 0x8000) != 0 ? _y + strokeWidth : _y;
    
            // Stroke color
            g.setColor(strokeColor >> 16 & 0xff, strokeColor >> 8 & 0xff, strokeColor & 0xff);
            paint.setARGB(g.getAlpha(),
                          strokeColor >> 16 & 0xff, strokeColor >> 8 & 0xff, strokeColor & 0xff);
    
            // Draw the outline around the text position
            for(int drawX = minX; drawX <= maxX; drawX++)
                for(int drawY = minY; drawY <= maxY; drawY++)
                    if((drawX != _x) || (drawY != _y))
                        g.drawText(paint, _text, offset, _len, drawX, drawY);
        }
    
        // Fill color
        g.setColor(fillColor >> 16 & 0xff, fillColor >> 8 & 0xff, fillColor & 0xff);
        paint.setARGB(g.getAlpha(),
                      fillColor >> 16 & 0xff, fillColor >> 8 & 0xff, fillColor & 0xff);
        // Draw the text itself
        g.drawText(paint, _text, offset, _len, _x, _y);
    }
    
    @Override
    public int getBaseline() {
        return baseline;
    }

    @Override
    public int charWidth(int charCode) {
        CLevel.singleChar[0] = (char)(charCode & 65535);
        return (int)paint.measureText(CLevel.singleChar, 0, 1);
    }
    
    @Override
    public int getLineHeight() {
        if (fixedLineHeight != -1)
            return fixedLineHeight;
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
