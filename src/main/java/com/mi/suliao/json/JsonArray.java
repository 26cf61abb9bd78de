/*
 * Holds an ordered list of JSON values, writes it out as JSON array text, and splits a
 * comma-separated string into values. parseArray scans the input once, tracking quotes and brace
 * and bracket depth so that only top-level commas end an element. It passes each slice to
 * parseValue and appends the result with add.
 */
package com.mi.suliao.json;

import java.util.Enumeration;
import java.util.Vector;

public final class JsonArray extends JsonValue {
	/**
	 * Vector keeps insertion order, and toJsonString writes the elements in that order.
	 */
	private Vector<JsonValue> vec = new Vector<JsonValue>();

	public void add(JsonValue obj) {
		this.vec.addElement(obj);
	}

	public String toJsonString() {
		StringBuffer sb = new StringBuffer();
		sb.append('[');
		if (this.vec.size() > 0) {
			Enumeration<JsonValue> e = this.vec.elements();
			while (e.hasMoreElements()) {
				JsonValue obj = e.nextElement();
				sb.append(obj.toJsonString()).append(',');
			}
			// Drops the trailing comma left after the last element; this is skipped when the array
			// is empty, so an empty array yields "[]".
			sb.deleteCharAt(sb.length() - 1);
		}
		sb.append(']');
		return sb.toString();
	}

	public static JsonArray parseArray(String s) {
		if (s == null) {
			return null;
		} else {
			JsonArray ret = new JsonArray();
			if (s.equals("")) {
				return ret;
			} else {
				int eIdx, sIdx = -1;
				int len = s.length();
				while (true) {
					// skip whitespace and control characters before the next element
					if (++sIdx >= len || s.charAt(sIdx) >= '!') {
						// Scanning from sIdx, an element ends at the first comma outside quotes
						// with both depths zero, or at the end of s; a backslash skips the next
						// character. For the input 1, {"a":2} this yields "1", then skips the
						// space and yields {"a":2}.
						eIdx = sIdx - 1;
						int braceDepth = 0;
						int bracketDepth = 0;
						char ch;
						boolean quote = false;
						while (++eIdx < len) {
							ch = s.charAt(eIdx);
							if (ch == '{' && !quote) {
								braceDepth++;
							} else if (ch == '}' && !quote) {
								braceDepth--;
							} else if (ch == '[' && !quote) {
								bracketDepth++;
							} else if (ch == ']' && !quote) {
								bracketDepth--;
							} else if (ch == '\"') {
								if (!quote) {
									quote = true;
								} else {
									quote = false;
								}
							} else if (ch == '\\') {
								eIdx++;
							} else if (ch == ',' && !quote && braceDepth == 0 && bracketDepth == 0) {
								break;
							}
						}
						// eIdx passes len only on the pass after the last element, when sIdx
						// already sits at the end of s, which ends the loop.
						if (eIdx > len) {
							break;
						} else {
							String str = s.substring(sIdx, eIdx);
							ret.add(parseValue(str));
							sIdx = eIdx;
						}
					}
				}
			}
			return ret;
		}
	}

	/**
	 * Uses the Vector's own formatting, not JSON.
	 */
	public String toString() {
		return String.valueOf(this.vec);
	}
}
