package unnamed;

/**
 * Base class whose methods are empty defaults returning zero or their input.
 */
public class BaseCoder {
    public int verticalCenter;

    public boolean finished;

    public int strokeWidth = 1;

    public boolean flushed = false;

    public int strokeSides;

    public int strokeColor;

    public int fillColor;

    public int fixedLineHeight = -1;

    int spriteBase;

    BaseCoder() {
    }

    public void setLimit(int size) {
    }

    public void setRange(int start, int end) {
    }

    public int getLineHeight() {
        return 0;
    }

    /**
     * The default draws nothing and returns 0.
     */
    public int drawChars(Renderer r, char[] text, int offset, int length, int x, int y, boolean pad) {
        return 0;
    }

    /**
     * @return the given value unchanged.
     */
    public int adjust(int c) {
        return c;
    }

    public int charWidth(int ch) {
        return 0;
    }

    public static void init() {
    }

    /**
     * The default is the line height.
     */
    public int getBaseline() {
        return getLineHeight();
    }

    public int measureChars(char[] text, int offset, int length) {
        return 0;
    }
}
