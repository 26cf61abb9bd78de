/*
 * Sends account-service requests and turns their JSON answers into plain maps. Both doV4Get forms
 * end in the string one, which puts the JSON text into the URL; doV2Post writes a form body first.
 * All three hand the connection to readMap, which checks the status, drops the prefix and parses
 * the object, and toMap and toValue turn it into HashMaps, ArrayLists and plain values. The
 * getters read fields from that body, falling back to a default when a field is absent, null or of
 * the wrong kind; each connection is disconnected when its request ends, also on failure.
 */
package com.mi.suliao.business.utils;

import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.CipherException;
import com.xiaomi.accountsdk.request.InvalidResponseException;
import com.xiaomi.accountsdk.request.SimpleRequest;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Requests to the account service, whose answers are JSON objects (optionally after the prefix
 * "&&&START&&&"), read into a SimpleRequest.MapContent. A v4 request is a GET whose parameters
 * travel as one JSON object in the query parameter "p"; a v2 request posts them as a form. A 401
 * answer raises AuthenticationFailureException, a 403 AccessDeniedException, another status but
 * 200 an IOException, an answer that is not a JSON object InvalidResponseException.
 */
public class HttpUtils {

    /**
     * Stripped only when the body starts with it.
     */
    private static final String JSON_PREFIX = "&&&START&&&";

    /** Progress of an attachment download, as HttpDownloader reports it. */
    public interface OnDownloadProgress extends HttpDownloader.OnDownloadProgress {
    }

    public static SimpleRequest.MapContent doV4Get(String url, List<NameValuePair> params)
            throws IOException, CipherException, AccessDeniedException,
            InvalidResponseException, AuthenticationFailureException {
        JSONObject json = new JSONObject();
        try {
            // Pairs with a null value are left out of the object, so the server sees them as
            // absent.
            for (NameValuePair pair : params) {
                if (pair.getValue() != null) {
                    json.put(pair.getName(), pair.getValue());
                }
            }
        } catch (JSONException e) {
            // A JSONException from put reaches the caller as an IOException.
            throw new IOException(e);
        }
        return doV4Get(url, json.toString());
    }

    /** jsonParams: the parameters as the text of a JSON object. */
    public static SimpleRequest.MapContent doV4Get(String url, String jsonParams)
            throws IOException, CipherException, AccessDeniedException,
            InvalidResponseException, AuthenticationFailureException {
        // The JSON text is percent-encoded as UTF-8, so {"a":1} travels as p=%7B%22a%22%3A1%7D.
        HttpURLConnection conn = Network.open(url + "?p=" + URLEncoder.encode(jsonParams, "UTF-8"));
        try {
            return readMap(conn);
        } finally {
            conn.disconnect();
        }
    }

    public static SimpleRequest.MapContent doV2Post(String url, List<NameValuePair> params)
            throws IOException, AccessDeniedException, AuthenticationFailureException {
        HttpURLConnection conn = Network.open(url);
        try {
            // Output, method and headers must be set before getOutputStream connects.
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            try {
                out.write(Network.encodeForm(params).getBytes("UTF-8"));
            } finally {
                out.close();
            }
            return readMap(conn);
        } catch (InvalidResponseException e) {
            // An answer that is not a JSON object reaches the caller of a v2 post as an
            // IOException with the same message.
            throw new IOException(e.getMessage());
        } finally {
            conn.disconnect();
        }
    }

    /** Posts file as the multipart field fieldName; the answer's text, null unless status 200. */
    public static String uploadFile(String url, File file, String fieldName) throws IOException {
        return Network.uploadFile(url, file, fieldName);
    }

    public static String getString(SimpleRequest.MapContent content, String key, String def) {
        Object value = content.getFromBody(key);
        // Any non-null value is turned into text: the number 42 gives "42".
        return value == null ? def : String.valueOf(value);
    }

    public static int getInteger(SimpleRequest.MapContent content, String key, int def) {
        Object value = content.getFromBody(key);
        // Numbers convert directly (3.9 gives 3); text is trimmed and parsed (" 12 " gives 12);
        // unparsable text or a missing key gives def.
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return value == null ? def : Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static long getLong(SimpleRequest.MapContent content, String key, long def) {
        Object value = content.getFromBody(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return value == null ? def : Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static List<?> getArrayList(SimpleRequest.MapContent content, String key, List<?> def) {
        Object value = content.getFromBody(key);
        // JSON arrays arrive as Lists from toValue; any other value gives def.
        return value instanceof List ? (List<?>) value : def;
    }

    private static SimpleRequest.MapContent readMap(HttpURLConnection conn)
            throws IOException, AccessDeniedException, InvalidResponseException,
            AuthenticationFailureException {
        // The status is checked before the body is read, so error answers never reach the JSON
        // parser.
        int status = conn.getResponseCode();
        if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
            throw new AuthenticationFailureException("HTTP 401 from " + conn.getURL().getHost());
        } else if (status == HttpURLConnection.HTTP_FORBIDDEN) {
            throw new AccessDeniedException("HTTP 403 from " + conn.getURL().getHost());
        } else if (status != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + status + " from " + conn.getURL().getHost());
        }
        String body = Network.readBody(conn);
        if (body != null && body.startsWith(JSON_PREFIX)) {
            body = body.substring(JSON_PREFIX.length());
        }
        try {
            // A missing body is parsed as empty text, which fails, as does a JSON array; both end
            // as InvalidResponseException.
            return new SimpleRequest.MapContent(toMap(new JSONObject(body == null ? "" : body)));
        } catch (JSONException e) {
            throw new InvalidResponseException("not a JSON object: " + body);
        }
    }

    private static Map<String, Object> toMap(JSONObject json) throws JSONException {
        // A HashMap, so the order of the JSON keys is not kept.
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toValue(json.get(key)));
        }
        return map;
    }

    /**
     * Objects and arrays convert recursively; JSONObject.NULL becomes null, so the getters treat a
     * JSON null as missing and give their default.
     */
    private static Object toValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.get(i)));
            }
            return list;
        } else if (value == JSONObject.NULL) {
            return null;
        }
        return value;
    }
}
