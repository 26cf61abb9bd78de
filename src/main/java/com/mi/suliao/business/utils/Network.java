/*
 * Checks the device's connection through ConnectivityManager and runs HTTP requests on
 * HttpURLConnection. Every request starts in open(), which sets the timeouts; the posts then write
 * their body, and readBody checks the status and reads the answer as UTF-8 text. copy moves the
 * bytes of answers, uploads and downloads in 8 KB chunks. Each request disconnects its connection
 * in a finally block; the class keeps no state besides the two timeouts.
 */
package com.mi.suliao.business.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.mi.suliao.log.VoipLog;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Plain HTTP requests and the device's connection state. The requests return the body of a 200
 * answer as text, null for any other status, and throw IOException when the exchange fails.
 */
public class Network {

    /**
     * Milliseconds, applied by open() to every connection: a connect that stalls fails with an
     * IOException after 15 s, and a read that stalls fails after 30 s.
     */
    static final int CONNECT_TIMEOUT = 15000;
    static final int READ_TIMEOUT = 30000;

    public static boolean hasNetwork(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isWIFIConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * A null context, a missing connectivity service or no active network all give null, which
     * hasNetwork and isWIFIConnected treat as offline.
     */
    private static NetworkInfo getActiveNetworkInfo(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * Only creates and configures the connection; nothing is sent until the output stream or the
     * response code is asked for.
     */
    static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        return conn;
    }

    public static String doHttpGet(Context context, String url) throws IOException {
        HttpURLConnection conn = open(url);
        try {
            return readBody(conn);
        } finally {
            conn.disconnect();
        }
    }

    /** Posts the pairs as an application/x-www-form-urlencoded body in UTF-8. */
    public static String doHttpPost(Context context, String url, List<NameValuePair> params)
            throws IOException {
        HttpURLConnection conn = open(url);
        try {
            // setDoOutput and the method must be set before getOutputStream, because that call
            // commits the request line and headers.
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            try {
                // After URL encoding the form text is plain ASCII, so its UTF-8 bytes match its
                // characters one to one.
                out.write(encodeForm(params).getBytes("UTF-8"));
            } finally {
                out.close();
            }
            return readBody(conn);
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Posts file as the multipart/form-data field fieldName and returns the answer as doHttpPost
     * does.
     */
    static String uploadFile(String url, File file, String fieldName) throws IOException {
        // The boundary is "----" followed by the clock in milliseconds, and the Content-Type
        // header must carry the same value.
        String boundary = "----" + System.currentTimeMillis();
        HttpURLConnection conn = open(url);
        try {
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            OutputStream out = conn.getOutputStream();
            try {
                // The part header is the boundary line, the field and file name, the content type,
                // and then an empty line (CRLF CRLF) before the raw file bytes.
                out.write(("--" + boundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\""
                        + file.getName() + "\"\r\n"
                        + "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                InputStream in = new FileInputStream(file);
                try {
                    copy(in, out);
                } finally {
                    in.close();
                }
                // The CRLF ends the file part, and the trailing "--" after the boundary marks the
                // last part.
                out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
            } finally {
                // Closing out ends the request body before readBody asks for the status.
                out.close();
            }
            return readBody(conn);
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Writes the body of url to out and closes out. False when the status is not 200 or the
     * transfer fails; the failure is logged.
     */
    public static boolean downloadFile(String url, OutputStream out) {
        HttpURLConnection conn = null;
        try {
            conn = open(url);
            // A non-200 status returns false without logging, and the finally block still closes
            // out.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            InputStream in = conn.getInputStream();
            try {
                copy(in, out);
            } finally {
                in.close();
            }
            return true;
        } catch (IOException e) {
            VoipLog.e(e);
            return false;
        } finally {
            // out is closed on every path, including the early return and failures, so the caller
            // must not write to it afterwards.
            try {
                out.close();
            } catch (IOException e) {
                VoipLog.e(e);
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Example: the pairs ("a", "1 2") and ("b", null) give "a=1+2&b=", because URLEncoder writes a
     * space as '+'. A null or empty list gives "".
     */
    static String encodeForm(List<NameValuePair> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (NameValuePair pair : params) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=');
                if (pair.getValue() != null) {
                    sb.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
                }
            }
        }
        return sb.toString();
    }

    static String readBody(HttpURLConnection conn) throws IOException {
        // getResponseCode sends the request if it has not been sent yet and waits for the status
        // line. The log names only the host, not the path or the query.
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            VoipLog.w("HTTP " + conn.getResponseCode() + " from " + conn.getURL().getHost());
            return null;
        }
        InputStream in = conn.getInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            // The whole body is held in memory before it is decoded.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Reads until end of stream (-1) and closes neither stream, so each caller closes both.
     */
    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
