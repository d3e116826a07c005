package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Only the offsets and alpha are stored; every drawing call draws nothing.
 */
public class Renderer {

	public static int instanceCount = 0;
	
	protected Canvas canvas;
	protected int alpha;
	protected int offsetX;
	protected int offsetY;
	protected int offsetZ;

	public Renderer() {
		// Alpha starts fully opaque at 255.
		alpha = 0xff;
	}
	public Renderer(Canvas canvas) {
		this.canvas = canvas;
		alpha = 0xff;
	}
	/**
	 * The bitmap is ignored and the canvas stays null.
	 */
	public Renderer(Bitmap b) {this();}

	
	public static void flush() {
	}
	
	public int getAlpha() {
		return alpha;
	}
	public void setAlpha(int a) {
		alpha = a;
	}
	public void setOffset(int x, int y, int z) {
		offsetX = x;
		offsetY = y;
		offsetZ = z;
		
	}
	
	public void fillRect(int x, int y, int w, int h) {
		return;
	}
	public void drawRegion(int a, int b, int c, int d, int e) {
		
	}
	public void drawBitmap(Bitmap b, int a, int c, int d, int e, int f, int g, int h) {
		
	}
	public void drawBitmapTransformed(Bitmap b, int a, int c, int d, int e, int f, int g, int h, int i, int j,int k, int l, int m) {
		
	}
	public void drawBitmapMirrored(Bitmap b, int a, int c, int d, boolean f) {
		
	}
	public void setPaint(Paint p) {
		
	}
	public void drawChars(Paint p, char[] a,int b,int c,int d, int e) {
		
	}
	
	public int getOffsetX() {
		
		return offsetX;
	}
	public void drawRect(int a, int b, int c, int d) {
		
	}
	public int getOffsetY() {
		return offsetY;
	}
	public void drawOval(int a, int b, int c, int d) {
		
	}
	public int getOffsetZ() {
		return offsetZ;
	}
	public void drawTriangle(int a, int b, int c, int d) {
		
	}
	public void fillTriangle(int a, int b, int c, int d) {
		
	}
	public void drawArc(int a, int b, int c, int d) {
		
	}
	
	
}
