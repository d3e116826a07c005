/*
 * Keeps a colour, an alpha and an optional canvas as plain fields. The getters return exactly what
 * the setters stored, and the draw, clip and paint methods accept their arguments and return at
 * once.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Only the colour and alpha are stored; every drawing call draws nothing.
 */
public class Renderer {

	public static int instanceCount = 0;
	
	protected Canvas canvas;
	protected int alpha;
	protected int red;
	protected int green;
	protected int blue;

	/**
	 * Alpha starts at 0xff (255), fully opaque on the usual 0 to 255 scale, and each colour
	 * component starts at 0.
	 */
	public Renderer() {
		alpha = 0xff;
	}
	public Renderer(Canvas canvas) {
		this.canvas = canvas;
		alpha = 0xff;
	}
	/**
	 * The bitmap is ignored and canvas stays null.
	 */
	public Renderer(Bitmap b) {this();}

	
	public static void flush() {
	}
	
	public int getAlpha() {
		return alpha;
	}
	/**
	 * Stored as given, with no clamp to 0 to 255.
	 */
	public void setAlpha(int a) {
		alpha = a;
	}
	/**
	 * The three components are kept separately; no packed colour value is built.
	 */
	public void setColor(int r, int g, int b) {
		red = r;
		green = g;
		blue = b;
		
	}
	
	public void fillRect(int x, int y, int w, int h) {
		return;
	}
	public void drawLineWidth(int x1, int y1, int x2, int y2, int width) {
		
	}
	public void drawBitmapRotated(Bitmap b, int x, int y, int srcX, int srcY, int srcW, int srcH, int rotation) {
		
	}
	public void drawBitmapTransformed(Bitmap b, int x, int y, int srcX, int srcY, int srcW, int srcH, int rotation, int scaleX, int scaleY, int anchorX, int anchorY, int flip) {
		
	}
	public void drawBitmap(Bitmap b, int x, int y, int flip, boolean blend) {
		
	}
	public void setPaint(Paint p) {
		
	}
	public void drawText(Paint p, char[] t, int off, int len, int x, int y) {
		
	}
	
	public int getRed() {
		
		return red;
	}
	public void drawRect(int x, int y, int w, int h) {
		
	}
	public int getGreen() {
		return green;
	}
	public void drawOval(int x, int y, int w, int h) {
		
	}
	public int getBlue() {
		return blue;
	}
	public void drawTriangle(int a, int b, int c, int d) {
		
	}
	public void fillTriangle(int a, int b, int c, int d) {
		
	}
	public void drawArc(int a, int b, int c, int d) {
		
	}
	public void setClip(int x, int y, int w, int h) {
		
	}
	public void drawLine(int x1, int y1, int x2, int y2) {
		
	}
	public void fillOval(int x, int y, int w, int h) {
		
	}
	
	
}
