package com.mi.suliao.json;

/**
 * One JSON value. This class holds a string, number or boolean itself; JsonObject, JsonArray and
 * JsonNull extend it for the rest.
 */
public class JsonValue {
	private final Object value;

	protected JsonValue() {
		this.value = null;
	}

	JsonValue(Object value) {
		this.value = value;
	}

	/** The held String, Long, Double or Boolean; null for the subclasses. */
	Object getValue() {
		return this.value;
	}

	public String toJsonString() {
		if (this.value instanceof String) {
			return quote((String) this.value);
		}
		return String.valueOf(this.value);
	}

	public String toString() {
		return String.valueOf(this.value);
	}

	/**
	 * Parses one value from its text: an object, an array, a quoted string, true, false, null or a
	 * number. Surrounding whitespace is ignored; other text is kept as a string.
	 */
	public static JsonValue parseValue(String s) {
		s = s.trim();
		if (s.startsWith("{")) {
			return JsonObject.parseObject(s);
		} else if (s.startsWith("[")) {
			int end = s.lastIndexOf(']');
			return JsonArray.parseArray(s.substring(1, end > 0 ? end : s.length()).trim());
		} else if (s.startsWith("\"")) {
			return new JsonValue(unquote(s));
		} else if (s.equals("true") || s.equals("false")) {
			return new JsonValue(Boolean.valueOf(s));
		} else if (s.equals("null")) {
			return new JsonNull();
		}
		try {
			if (s.indexOf('.') >= 0 || s.indexOf('e') >= 0 || s.indexOf('E') >= 0) {
				return new JsonValue(Double.valueOf(s));
			}
			return new JsonValue(Long.valueOf(s));
		} catch (NumberFormatException e) {
			return new JsonValue(s);
		}
	}

	static String quote(String s) {
		StringBuilder sb = new StringBuilder(s.length() + 2);
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
			case '"':
				sb.append("\\\"");
				break;
			case '\\':
				sb.append("\\\\");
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
				if (ch < ' ') {
					sb.append(String.format("\\u%04x", (int) ch));
				} else {
					sb.append(ch);
				}
			}
		}
		return sb.append('"').toString();
	}

	/** Takes a quoted string with its quotes and gives its text, escapes resolved. */
	static String unquote(String s) {
		int end = s.endsWith("\"") && s.length() > 1 ? s.length() - 1 : s.length();
		StringBuilder sb = new StringBuilder(end);
		for (int i = 1; i < end; i++) {
			char ch = s.charAt(i);
			if (ch == '\\' && i + 1 < end) {
				char next = s.charAt(++i);
				switch (next) {
				case 'n':
					sb.append('\n');
					break;
				case 'r':
					sb.append('\r');
					break;
				case 't':
					sb.append('\t');
					break;
				case 'b':
					sb.append('\b');
					break;
				case 'f':
					sb.append('\f');
					break;
				case 'u':
					if (i + 4 < end) {
						sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
						i += 4;
					}
					break;
				default:
					sb.append(next);
				}
			} else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}
}
