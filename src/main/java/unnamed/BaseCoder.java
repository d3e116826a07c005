package unnamed;

/**
 * Base class whose methods are empty defaults returning zero or their input.
 */
public class BaseCoder {
    public int pending;

    public boolean finished;

    public int step = 1;

    public boolean flushed = false;

    public int posC;

    public int posB;

    public int posA;

    public int lastIndex = -1;

    int matchPos;

    BaseCoder() {
    }

    public void setLimit(int size) {
    }

    public void setRange(int start, int end) {
    }

    public int readSymbol() {
        return 0;
    }

    /**
     * The default writes nothing and reports zero characters produced.
     */
    public int encodeBlock(Renderer r, char[] cfDest, int count, int length, int trailing, int symbol, boolean finish) {
        return 0;
    }

    /**
     * @return the given value unchanged.
     */
    public int adjust(int c) {
        return c;
    }

    public int lookup(int symbol) {
        return 0;
    }

    public static void init() {
    }

    /**
     * The default reads rather than peeks, so a subclass that does not override this consumes the
     * symbol.
     */
    public int peekSymbol() {
        return readSymbol();
    }

    public int readChars(char[] outbuf, int offset, int count) {
        return 0;
    }
}
