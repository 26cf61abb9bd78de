/*
 * Represents the JSON null literal; both renderings produce the text null.
 */
package com.mi.suliao.json;

public class JsonNull extends JsonValue {
	public String toJsonString() {
		return "null";
	}

	public String toString() {
		return String.valueOf("null");
	}
}
