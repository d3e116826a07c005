/*
 * Reads JSON text by moving a position through one string, where next returns 0 past the end.
 * nextValue skips whitespace and branches on the first character. Quotes go to nextString, and '['
 * is stepped back over and handed to JsonArray, which reads from this same tokener. Any other run
 * up to a delimiter becomes a boolean, null, number or bare string.
 */
package unnamed;

/**
 * Reads JSON text one value at a time for JsonArray: strings, numbers, true, false, null and
 * nested arrays.
 */
public class JsonTokener {
	private final String text;
	private int pos;

	public JsonTokener(String text) {
		this.text = text;
	}

	/** Steps back over the character last read. */
	public void back() {
		if (pos > 0) {
			pos--;
		}
	}

	private char next() {
		return pos < text.length() ? text.charAt(pos++) : 0;
	}

	/** Skips whitespace and returns the next character, or 0 at the end. */
	public char nextClean() {
		char c;
		do {
			c = next();
		} while (c != 0 && c <= ' ');
		return c;
	}

	public Object nextValue() throws WrappedException {
		char c = nextClean();
		if (c == '"' || c == '\'') {
			return nextString(c);
		}
		if (c == '[') {
			back();
			return new JsonArray(this);
		}
		// The first character was already consumed, so the token starts one position back.
		int start = pos - 1;
		while (c >= ' ' && ",:]}/\\\"[{;=#".indexOf(c) < 0) {
			c = next();
		}
		// Unreads the delimiter so that the caller, such as JsonArray, sees the comma or bracket.
		back();
		String s = text.substring(start, pos).trim();
		if (s.length() == 0) {
			throw syntaxError("Missing value");
		}
		if (s.equals("true")) {
			return Boolean.TRUE;
		}
		if (s.equals("false")) {
			return Boolean.FALSE;
		}
		if (s.equals("null")) {
			return null;
		}
		try {
			if (s.indexOf('.') < 0 && s.indexOf('e') < 0 && s.indexOf('E') < 0) {
				long l = Long.parseLong(s);
				// "42" gives Integer 42; "3000000000" does not fit an int and stays a Long.
				return l == (int) l ? (Object) Integer.valueOf((int) l) : (Object) Long.valueOf(l);
			}
			return Double.valueOf(s);
		} catch (NumberFormatException e) {
			// Unquoted text that is not a number, such as abc, comes back as a String.
			return s;
		}
	}

	private String nextString(char quote) throws WrappedException {
		StringBuffer sb = new StringBuffer();
		while (true) {
			char c = next();
			if (c == 0 || c == '\n' || c == '\r') {
				throw syntaxError("Unterminated string");
			}
			if (c == quote) {
				return sb.toString();
			}
			if (c == '\\') {
				c = next();
				// Other escaped characters, such as a quote, backslash or slash, are kept as they
				// are.
				switch (c) {
				case 'b':
					c = '\b';
					break;
				case 't':
					c = '\t';
					break;
				case 'n':
					c = '\n';
					break;
				case 'f':
					c = '\f';
					break;
				case 'r':
					c = '\r';
					break;
				case 'u':
					if (pos + 4 > text.length()) {
						throw syntaxError("Illegal escape.");
					}
					c = (char) Integer.parseInt(text.substring(pos, pos + 4), 16);
					pos += 4;
					break;
				}
			}
			sb.append(c);
		}
	}

	public WrappedException syntaxError(String message) {
		return new WrappedException(message + " at character " + pos);
	}
}
