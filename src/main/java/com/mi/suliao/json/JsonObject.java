package com.mi.suliao.json;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Members are kept in insertion order, and toJsonString writes them in that order. A key put
 * twice keeps its first place and takes the new value.
 */
public class JsonObject extends JsonValue {
	private LinkedHashMap<String, JsonValue> map = new LinkedHashMap<String, JsonValue>();

	public void put(String key, String value) {
		this.map.put(key, value == null ? new JsonNull() : new JsonValue(value));
	}

	public void put(String key, boolean value) {
		this.map.put(key, new JsonValue(Boolean.valueOf(value)));
	}

	public boolean containsKey(String key) {
		return this.map.containsKey(key);
	}

	/** The text of a string member, or the text form of any other value; null when absent. */
	public String getString(String key) {
		JsonValue v = this.map.get(key);
		if (v == null || v instanceof JsonNull) {
			return null;
		}
		return v.getValue() != null ? String.valueOf(v.getValue()) : v.toJsonString();
	}

	/** A boolean member, or a string "true"; false otherwise. */
	public boolean getBool(String key) {
		JsonValue v = this.map.get(key);
		return v != null && Boolean.parseBoolean(String.valueOf(v.getValue()));
	}

	/** A number member, or a string holding a number; 0 otherwise. */
	public long getNum(String key) {
		JsonValue v = this.map.get(key);
		if (v == null) {
			return 0;
		}
		Object o = v.getValue();
		if (o instanceof Number) {
			return ((Number) o).longValue();
		}
		try {
			return Long.parseLong(String.valueOf(o));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public String toJsonString() {
		StringBuffer sb = new StringBuffer();
		sb.append('{');
		for (Map.Entry<String, JsonValue> e : this.map.entrySet()) {
			sb.append(quote(e.getKey())).append(':').append(e.getValue().toJsonString()).append(',');
		}
		// Drops the comma after the last member; an empty object keeps its '{'.
		if (sb.length() > 1) {
			sb.deleteCharAt(sb.length() - 1);
		}
		sb.append('}');
		return sb.toString();
	}

	/**
	 * Takes the whole text with its braces. Null gives null. Members split at top-level commas,
	 * each at its first colon outside quotes; values go to parseValue.
	 */
	public static JsonObject parseObject(String s) {
		if (s == null) {
			return null;
		}
		JsonObject ret = new JsonObject();
		s = s.trim();
		int start = s.startsWith("{") ? 1 : 0;
		int end = s.endsWith("}") ? s.length() - 1 : s.length();
		int depth = 0;
		boolean quote = false;
		int colon = -1;
		int sIdx = start;
		for (int i = start; i <= end; i++) {
			char ch = i < end ? s.charAt(i) : ',';
			if (quote) {
				if (ch == '\\') {
					i++;
				} else if (ch == '"') {
					quote = false;
				}
			} else if (ch == '"') {
				quote = true;
			} else if (ch == '{' || ch == '[') {
				depth++;
			} else if (ch == '}' || ch == ']') {
				depth--;
			} else if (ch == ':' && depth == 0 && colon < 0) {
				colon = i;
			} else if (ch == ',' && depth == 0) {
				if (colon > 0) {
					String key = s.substring(sIdx, colon).trim();
					if (key.startsWith("\"")) {
						key = unquote(key);
					}
					ret.map.put(key, parseValue(s.substring(colon + 1, i)));
				}
				sIdx = i + 1;
				colon = -1;
			}
		}
		return ret;
	}

	public String toString() {
		return String.valueOf(this.map);
	}
}
