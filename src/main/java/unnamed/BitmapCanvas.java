package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Draws into a Canvas. The colour is setColor(r, g, b) with the alpha of setAlpha.
 */
public class BitmapCanvas extends Renderer {

	// setClip restores the canvas to this count, so a clip replaces the last one
	private final int saveCount;
	/**
	 * Scratch objects reused by every draw, so drawing allocates no Paint, Matrix or arrays.
	 */
	private final Paint paint = new Paint();
	private final Matrix matrix = new Matrix();
	private final Rect srcRect = new Rect();
	private final RectF dstRect = new RectF();
	private final float[] srcPoints = new float[6];
	private final float[] dstPoints = new float[6];
	// built on the first transformed draw
	private TransformQuad quad;

	/**
	 * The bitmap must be mutable.
	 */
	public BitmapCanvas(Bitmap b) {
		this(new Canvas(b));
	}
	/**
	 * Without a canvas (the surface has none yet) it draws nothing, as the base Renderer does.
	 */
	public BitmapCanvas(Canvas c) {
		super(c != null ? c : new Canvas());
		// Taken before any save made by this class, so restoring to it undoes every clip set
		// since.
		saveCount = canvas.getSaveCount();
		// Shapes get hard edges, and scaled or rotated bitmaps copy pixels without smoothing.
		paint.setAntiAlias(false);
		paint.setFilterBitmap(false);
		// Lines from pixel centre to pixel centre cover both end pixels.
		paint.setStrokeCap(Paint.Cap.SQUARE);
	}

	// The paint in the current colour and alpha.
	private Paint paint(Paint.Style style, float strokeWidth) {
		// Rebuilt on each call because the inherited colour and alpha can change between draws.
		paint.setColor(Color.argb(alpha, red, green, blue));
		paint.setStyle(style);
		paint.setStrokeWidth(strokeWidth);
		return paint;
	}

	public void setClip(int x, int y, int w, int h) {
		// Restoring first drops the previous clip; the save after it gives the next setClip a
		// state to drop.
		canvas.restoreToCount(saveCount);
		canvas.save();
		// A width or height <= 0 leaves an empty clip.
		canvas.clipRect(x, y, x + Math.max(w, 0), y + Math.max(h, 0));
	}
	public void fillRect(int x, int y, int w, int h) {
		if (w <= 0 || h <= 0)
			return;
		canvas.drawRect(x, y, x + w, y + h, paint(Paint.Style.FILL, 0));
	}
	// A 1-pixel outline inside the w x h box.
	public void drawRect(int x, int y, int w, int h) {
		if (w <= 0 || h <= 0)
			return;
		// The 0.5 inset centres the stroke on the edge pixels: a 4 x 3 box at x, y outlines pixels
		// x..x+3 and y..y+2.
		canvas.drawRect(x + 0.5f, y + 0.5f, x + w - 0.5f, y + h - 0.5f, paint(Paint.Style.STROKE, 1));
	}
	public void drawOval(int x, int y, int w, int h) {
		// Same half-pixel inset as drawRect.
		canvas.drawOval(x + 0.5f, y + 0.5f, x + w - 0.5f, y + h - 0.5f, paint(Paint.Style.STROKE, 1));
	}
	public void fillOval(int x, int y, int w, int h) {
		canvas.drawOval(x, y, x + w, y + h, paint(Paint.Style.FILL, 0));
	}
	// Both end pixels are drawn.
	public void drawLine(int x1, int y1, int x2, int y2) {
		drawLineWidth(x1, y1, x2, y2, 1);
	}
	public void drawLineWidth(int x1, int y1, int x2, int y2, int width) {
		// Endpoints move to pixel centres; with the square cap a line from (0,0) to (3,0) covers
		// pixels 0..3.
		canvas.drawLine(x1 + 0.5f, y1 + 0.5f, x2 + 0.5f, y2 + 0.5f, paint(Paint.Style.STROKE, width));
	}

	/**
	 * Draws the whole bitmap with its top-left at x, y. Bit 0 of flip mirrors it horizontally, bit 1 vertically.
	 * With blend the current alpha applies; without it the bitmap is copied as it is.
	 */
	public void drawBitmap(Bitmap b, int x, int y, int flip, boolean blend) {
		boolean flipH = (flip & 1) != 0;
		boolean flipV = (flip & 2) != 0;
		// Scaling by -1 mirrors about the origin, so the size is added back: a 16-wide bitmap
		// flipped at x = 10 still spans 10..26.
		matrix.setScale(flipH ? -1 : 1, flipV ? -1 : 1);
		matrix.postTranslate(x + (flipH ? b.getWidth() : 0), y + (flipV ? b.getHeight() : 0));
		// paint() sets the colour, then this alpha replaces its alpha; 0xff makes the copy opaque
		// whatever the current alpha is.
		paint(Paint.Style.FILL, 0).setAlpha(blend ? alpha : 0xff);
		canvas.drawBitmap(b, matrix, paint);
	}

	/**
	 * Draws the source rectangle, mirrored within itself by flip, with its pixel (anchorX, anchorY) at x, y; scaled
	 * by scaleX and scaleY percent and rotated clockwise by rotation tenths of a degree about that anchor.
	 */
	public void drawBitmapTransformed(Bitmap b, int x, int y, int srcX, int srcY, int srcW, int srcH, int rotation,
			int scaleX, int scaleY, int anchorX, int anchorY, int flip) {
		if (quad == null)
			quad = new TransformQuad();
		quad.setGeometry(x, y, srcW, srcH, anchorX, anchorY, scaleX, scaleY, rotation);
		// Three corners fix the mapping from the bitmap to the screen.
		for (int i = 0; i < 3; i++) {
			Vertex corner = quad.corners[i];
			// u and v are 16.16 fixed point: 0x10000 - u mirrors between 0 and 1, and u >> 16
			// drops the fraction, so u = 0x10000 maps to srcX + srcW.
			int u = (flip & 1) != 0 ? 0x10000 - corner.u : corner.u;
			int v = (flip & 2) != 0 ? 0x10000 - corner.v : corner.v;
			srcPoints[2 * i] = srcX + (u >> 16) * srcW;
			srcPoints[2 * i + 1] = srcY + (v >> 16) * srcH;
			// Screen corners are 16.16 fixed point too: 0x28000 becomes 2.5.
			dstPoints[2 * i] = corner.x / 65536f;
			dstPoints[2 * i + 1] = corner.y / 65536f;
		}
		// Three point pairs give an affine map, enough for scale, rotation and mirroring together.
		matrix.setPolyToPoly(srcPoints, 0, dstPoints, 0, 3);
		srcRect.set(srcX, srcY, srcX + srcW, srcY + srcH);
		// The destination equals the source, so the bitmap is drawn 1:1 in bitmap coordinates and
		// the concatenated matrix does all the transforming.
		dstRect.set(srcRect);
		paint(Paint.Style.FILL, 0);
		// Saved and restored so the matrix does not affect later draws; the clip set by setClip
		// stays under it.
		canvas.save();
		canvas.concat(matrix);
		canvas.drawBitmap(b, srcRect, dstRect, paint);
		canvas.restore();
	}
	// Rotated about the centre of the source rectangle, which lands at x, y.
	public void drawBitmapRotated(Bitmap b, int x, int y, int srcX, int srcY, int srcW, int srcH, int rotation) {
		// srcW / 2 rounds down: a 5-wide source turns about its pixel 2.
		drawBitmapTransformed(b, x, y, srcX, srcY, srcW, srcH, rotation, 100, 100, srcW / 2, srcH / 2, 0);
	}

	// y is the top of the line.
	public void drawText(Paint p, char[] t, int off, int len, int x, int y) {
		// Font metrics top is negative, above the baseline, so subtracting it moves the baseline
		// down by that height.
		canvas.drawText(t, off, len, x, y - p.getFontMetricsInt().top, p);
	}

}
