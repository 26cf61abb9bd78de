/*
 * Converts between string maps and JSON-style text. hashMapToJson renders each entry as a
 * single-quoted key and value pair inside braces. JsonObject2HashMap and JsonArray2HashMap walk a
 * parsed JSON tree recursively and hand every scalar member of an object to contactJsonToHashMap.
 * That method keeps only the members whose name and value both parse as long, and writes them into
 * the caller's map.
 */
package com.mi.suliao.business.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 储存数据的转换类
 * 
 *
 */
public class StorageClassCast {

    /**
     * Returns null for a null or empty map. Otherwise a map of 1 to 2, for example, yields
     * {'1':'2'}, with keys and values taken from toString.
     */
    public static String hashMapToJson(HashMap iconIdMap) {
        if (iconIdMap == null || iconIdMap.size() == 0) {
            return null;
        }
        String jsonStr = "{";
        Iterator iterator = iconIdMap.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();

            jsonStr += "'" + entry.getKey().toString() + "':";

            jsonStr += "'" + entry.getValue().toString() + "',";

        }
        // Each entry appends a trailing comma, so the last one is cut off here before the closing
        // brace is added.
        if (jsonStr.lastIndexOf(",") <= 0) {
            return null;
        } else {
            jsonStr = jsonStr.substring(0, jsonStr.lastIndexOf(","));
        }
        jsonStr += "}";
        return jsonStr;
    }

    public static void JsonObject2HashMap(JSONObject jsonObj, HashMap<Long, Long> contactMap) {
        if (jsonObj == null) {
            return;
        }

        // Nested objects and arrays recurse into the same map. A JSONException on one key is
        // printed and the loop goes on with the next key.
        for (Iterator iterator = jsonObj.keys(); iterator.hasNext();) {
            try {
                Object nextName = iterator.next();
                if (jsonObj.get((String) nextName) instanceof JSONObject) {
                    JsonObject2HashMap(((JSONObject) (jsonObj.get((String) nextName))), contactMap);
                } else if (jsonObj.get((String) nextName) instanceof JSONArray) {
                    JsonArray2HashMap(((JSONArray) (jsonObj.get((String) nextName))), contactMap);
                } else {
                    contactJsonToHashMap((String) nextName, String.valueOf(jsonObj.get((String) nextName)), contactMap);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static void JsonArray2HashMap(JSONArray jsonArray, HashMap<Long, Long> contactMap) {
        if (jsonArray == null) {
            return;
        }
        // Only nested objects and arrays are followed; scalar array elements are skipped because
        // they have no name to serve as a key.
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                if (jsonArray.get(i) instanceof JSONObject) {
                    JsonObject2HashMap(((JSONObject) (jsonArray.get(i))), contactMap);
                } else if (jsonArray.get(i) instanceof JSONArray) {
                    JsonArray2HashMap(((JSONArray) (jsonArray.get(i))), contactMap);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * For example, name "42" with value "7" puts 42 to 7. A non-numeric name or value throws
     * inside the try, and the pair is dropped silently. A key already in the map is overwritten.
     */
    public static void contactJsonToHashMap(String key, String value, HashMap<Long, Long> contactMap) {
        long contactId = 0;
        long phoneNumber = 0;
        try {
            contactId = Long.parseLong(key);
            phoneNumber = Long.parseLong(value);
            contactMap.put(contactId, phoneNumber);
        } catch (Exception e) {
        }
    }

}
