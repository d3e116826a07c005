package unnamed;

/**
 * Turns the values that a JsonArray holds back into JSON text.
 */
public class JsonWriter {
	/**
	 * null becomes null, numbers, booleans and nested arrays their own text, anything else a
	 * quoted string with quotes, backslashes and control characters escaped.
	 */
	public static String valueToString(Object value) throws WrappedException {
		if (value == null) {
			return "null";
		}
		if (value instanceof Number || value instanceof Boolean || value instanceof JsonArray) {
			return value.toString();
		}
		String s = value.toString();
		StringBuffer sb = new StringBuffer(s.length() + 2);
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"':
			case '\\':
				sb.append('\\').append(c);
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			default:
				if (c < ' ') {
					String hex = Integer.toHexString(c);
					sb.append("\\u0000", 0, 6 - hex.length()).append(hex);
				} else {
					sb.append(c);
				}
			}
		}
		return sb.append('"').toString();
	}
}
