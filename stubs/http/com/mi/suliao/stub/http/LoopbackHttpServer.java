// Replacement of the HTTP servers that the app names (file storage, log and feedback uploads,
// stats collectors, account web API), for runs and tests: one small HTTP/1.1 server on
// 127.0.0.1 at a port it picks, started by the first start(). It makes itself the JVM's HTTP and
// HTTPS proxy (http(s).proxyHost/proxyPort), so the URLs in the code stay as they are; HTTPS goes
// through CONNECT to this server's own certificate (loopback-https.p12 on the class path, for all
// the code's host names), which HttpsURLConnection trusts from then on.
// What it serves, by host and path:
//   /ucenter/... and /pass/sms/quota: the account web API (AccountApi);
//   GET /ucenter/checkVersion?versionCode=N: the update server: the release set by setRelease() when
//             its version code is above N, else {"versionCode":N} (no newer version);
//   GET/HEAD  a stored file (put(), a PUT, or a multipart upload; with the storage's thumbnail
//             suffix @base@tag=imgScale&w=N, the stored image scaled down to that width), else 404;
//   PUT       stores the body at its URL (object storage);
//   POST      multipart/form-data: stores the file and answers {"url":...} ({"errorCode":200,
//             "iconUrl":...} for uploadIcon); any other body is kept (posts()) and answered
//             {"result":"1"} (feedback, log and stats reports).
package com.mi.suliao.stub.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public final class LoopbackHttpServer {
    private static final String TAG = "LoopbackHttpServer";
    private static final char[] KEYSTORE_PASSWORD = "loopback".toCharArray();

    private static final class Stored {
        final byte[] data;
        final String type;

        Stored(byte[] data, String type) {
            this.data = data;
            this.type = type;
        }
    }

    /** "host/path" to the file stored there. */
    private static final Map<String, Stored> sFiles = new ConcurrentHashMap<String, Stored>();
    /** "host/path" to the bodies posted there, oldest first. */
    private static final Map<String, List<byte[]>> sPosts = new ConcurrentHashMap<String, List<byte[]>>();
    private static final AtomicLong sLastUpload = new AtomicLong();
    /** The newest release the update server offers, as the app reads it; null while none is set. */
    private static volatile JSONObject sRelease;
    private static ServerSocket sServer;
    private static SSLContext sSsl;
    private static ExecutorService sPool;

    private LoopbackHttpServer() {
    }

    /**
     * Starts the server and makes it the JVM's proxy, once; a later call makes it the proxy again
     * (each Robolectric sandbox has its own copy of this class, the proxy is the JVM's).
     */
    public static synchronized void start() {
        if (sServer != null) {
            useAsProxy();
            return;
        }
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            InputStream in = LoopbackHttpServer.class.getResourceAsStream("/loopback-https.p12");
            if (in == null) {
                throw new IOException("loopback-https.p12 is not on the class path");
            }
            try {
                keyStore.load(in, KEYSTORE_PASSWORD);
            } finally {
                in.close();
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, KEYSTORE_PASSWORD);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

            ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            sSsl = ssl;
            sServer = server;
            useAsProxy();
            sPool = Executors.newCachedThreadPool(runnable -> {
                Thread t = new Thread(runnable, TAG);
                t.setDaemon(true);
                return t;
            });
            sPool.execute(LoopbackHttpServer::acceptLoop);
            Log.i(TAG, "listening on 127.0.0.1:" + server.getLocalPort());
        } catch (IOException | java.security.GeneralSecurityException e) {
            throw new IllegalStateException("loopback HTTP server could not start", e);
        }
    }

    private static void useAsProxy() {
        String port = String.valueOf(sServer.getLocalPort());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
        HttpsURLConnection.setDefaultSSLSocketFactory(sSsl.getSocketFactory());
    }

    /** Stores data at url ("http://host/path"): a GET of url serves it back. */
    public static void put(String url, byte[] data, String contentType) {
        URI uri = URI.create(url);
        sFiles.put(uri.getHost() + uri.getRawPath(), new Stored(data, contentType));
    }

    /** Sets the newest release the update server offers (versionCode 0 or below: none). */
    public static void setRelease(int versionCode, String versionName, String url, String description, boolean force) {
        try {
            sRelease = versionCode <= 0 ? null : new JSONObject().put("versionCode", versionCode).put("versionName", versionName)
                    .put("url", url).put("description", description).put("force", force);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The bodies posted to url ("http(s)://host/path"), oldest first. */
    public static List<byte[]> posts(String url) {
        URI uri = URI.create(url);
        List<byte[]> posts = sPosts.get(uri.getHost() + uri.getRawPath());
        if (posts == null) {
            return new ArrayList<byte[]>();
        }
        synchronized (posts) {
            return new ArrayList<byte[]>(posts);
        }
    }

    private static void acceptLoop() {
        while (true) {
            final Socket socket;
            try {
                socket = sServer.accept();
            } catch (IOException e) {
                Log.w(TAG, "accept failed", e);
                return;
            }
            sPool.execute(() -> serve(socket));
        }
    }

    /** Answers the requests of one connection, through a CONNECT tunnel if it starts with one. */
    private static void serve(Socket socket) {
        try {
            Socket conn = socket;
            String tunnelHost = null;
            while (true) {
                InputStream in = conn.getInputStream();
                String requestLine = readLine(in);
                if (requestLine == null || requestLine.isEmpty()) {
                    break;
                }
                String[] parts = requestLine.split(" ");
                Map<String, String> headers = readHeaders(in);
                if ("CONNECT".equals(parts[0])) {
                    tunnelHost = parts[1].substring(0, parts[1].lastIndexOf(':'));
                    conn.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    conn.getOutputStream().flush();
                    SSLSocket tls = (SSLSocket) sSsl.getSocketFactory().createSocket(conn, tunnelHost, conn.getPort(), true);
                    tls.setUseClientMode(false);
                    conn = tls;
                    continue;
                }
                byte[] body = readBody(in, headers);
                String host;
                String path;
                if (parts[1].startsWith("/")) {
                    host = tunnelHost != null ? tunnelHost : headers.get("host");
                    path = parts[1];
                } else {
                    // absolute form, as sent to a proxy: scheme://host[:port]/path?query
                    String rest = parts[1].substring(parts[1].indexOf("://") + 3);
                    int slash = rest.indexOf('/');
                    host = slash < 0 ? rest : rest.substring(0, slash);
                    path = slash < 0 ? "/" : rest.substring(slash);
                }
                if (host != null && host.indexOf(':') >= 0) {
                    host = host.substring(0, host.indexOf(':'));
                }
                String query = "";
                int q = path.indexOf('?');
                if (q >= 0) {
                    query = path.substring(q + 1);
                    path = path.substring(0, q);
                }
                answer(conn.getOutputStream(), parts[0], host, path, query, headers, body);
                if ("close".equalsIgnoreCase(headers.get("connection"))) {
                    break;
                }
            }
            conn.close();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "connection failed", e);
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    private static void answer(OutputStream out, String method, String host, String path, String query,
            Map<String, String> headers, byte[] body) throws IOException {
        String key = host + path;
        Log.d(TAG, method + " " + key);
        if ("GET".equals(method) && "/ucenter/checkVersion".equals(path)) {
            int asked = Integer.parseInt(query.substring(query.indexOf("versionCode=") + 12).split("&")[0]);
            JSONObject release = sRelease;
            String json = release != null && release.optInt("versionCode") > asked ? release.toString() : "{\"versionCode\":" + asked + "}";
            respond(out, 200, "application/json", json.getBytes(StandardCharsets.UTF_8), false);
            return;
        }
        String account = "GET".equals(method) || "POST".equals(method) ? AccountApi.answer(path, query, body) : null;
        if (account != null) {
            respond(out, 200, "application/json", account.getBytes(StandardCharsets.UTF_8), false);
            return;
        }
        switch (method) {
            case "GET":
            case "HEAD": {
                Stored file = sFiles.get(key);
                if (file == null && key.contains("@base@tag=imgScale&w=")) {
                    file = thumbnail(sFiles.get(key.substring(0, key.indexOf("@base@"))),
                            Integer.parseInt(key.substring(key.lastIndexOf('=') + 1)));
                }
                if (file == null) {
                    respond(out, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), false);
                } else {
                    respond(out, 200, file.type, file.data, "HEAD".equals(method));
                }
                break;
            }
            case "PUT":
                sFiles.put(key, new Stored(body, headers.containsKey("content-type") ? headers.get("content-type") : "application/octet-stream"));
                respond(out, 200, "text/plain", new byte[0], false);
                break;
            case "POST": {
                String type = headers.containsKey("content-type") ? headers.get("content-type") : "";
                String json;
                if (type.startsWith("multipart/form-data")) {
                    String url = storeUpload(host, type, body);
                    if (url == null) {
                        respond(out, 400, "text/plain", "no file".getBytes(StandardCharsets.UTF_8), false);
                        break;
                    }
                    json = path.endsWith("/uploadIcon") ? "{\"errorCode\":200,\"iconUrl\":\"" + url + "\"}"
                            : "{\"url\":\"" + url + "\"}";
                } else {
                    List<byte[]> posts = sPosts.computeIfAbsent(key, k -> new ArrayList<byte[]>());
                    synchronized (posts) {
                        posts.add(body);
                    }
                    json = "{\"result\":\"1\"}";
                }
                respond(out, 200, "application/json", json.getBytes(StandardCharsets.UTF_8), false);
                break;
            }
            default:
                respond(out, 405, "text/plain", new byte[0], false);
        }
    }

    /** The stored image scaled down to the width (as it is when not wider), or null. */
    private static Stored thumbnail(Stored image, int width) {
        Bitmap bmp = image == null ? null : BitmapFactory.decodeByteArray(image.data, 0, image.data.length);
        if (bmp == null || bmp.getWidth() <= width) {
            return image;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bmp, width, Math.max(1, bmp.getHeight() * width / bmp.getWidth()), true);
        boolean png = "image/png".equals(image.type);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        scaled.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        return new Stored(out.toByteArray(), png ? image.type : "image/jpeg");
    }

    /** Stores the first file of a multipart/form-data body; returns its URL, or null without a file. */
    private static String storeUpload(String host, String contentType, byte[] body) {
        int b = contentType.indexOf("boundary=");
        if (b < 0) {
            return null;
        }
        String boundary = contentType.substring(b + "boundary=".length()).replace("\"", "").trim();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int start = text.indexOf(delimiter);
        while (start >= 0) {
            int headersEnd = text.indexOf("\r\n\r\n", start);
            int next = text.indexOf("\r\n" + delimiter, headersEnd < 0 ? start : headersEnd);
            if (headersEnd < 0 || next < 0) {
                return null;
            }
            String partHeaders = text.substring(start, headersEnd);
            int f = partHeaders.indexOf("filename=\"");
            if (f >= 0) {
                String name = partHeaders.substring(f + 10, partHeaders.indexOf('"', f + 10));
                name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
                String partType = "application/octet-stream";
                int t = partHeaders.toLowerCase(Locale.US).indexOf("content-type:");
                if (t >= 0) {
                    int end = partHeaders.indexOf("\r\n", t);
                    partType = partHeaders.substring(t + 13, end < 0 ? partHeaders.length() : end).trim();
                }
                byte[] data = new byte[next - headersEnd - 4];
                System.arraycopy(body, headersEnd + 4, data, 0, data.length);
                String url = "http://" + host + "/files/" + sLastUpload.incrementAndGet() + "/" + name;
                put(url, data, partType);
                return url;
            }
            start = next + 2;
        }
        return null;
    }

    private static void respond(OutputStream out, int status, String type, byte[] data, boolean headOnly) throws IOException {
        String head = "HTTP/1.1 " + status + " " + (status == 200 ? "OK" : "Error") + "\r\n"
                + "Content-Type: " + type + "\r\n"
                + "Content-Length: " + data.length + "\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        if (!headOnly) {
            out.write(data);
        }
        out.flush();
    }

    /** A line without its CR LF, or null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return c == -1 && line.size() == 0 ? null : line.toString("ISO-8859-1");
    }

    /** Header names in lower case. */
    private static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> headers = new LinkedHashMap<String, String>();
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
            }
        }
        return headers;
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            int size;
            while ((size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0) {
                copy(in, body, size);
                readLine(in);
            }
            readHeaders(in);
        } else if (headers.containsKey("content-length")) {
            copy(in, body, Integer.parseInt(headers.get("content-length")));
        }
        return body.toByteArray();
    }

    private static void copy(InputStream in, ByteArrayOutputStream out, int length) throws IOException {
        byte[] buffer = new byte[8192];
        while (length > 0) {
            int n = in.read(buffer, 0, Math.min(buffer.length, length));
            if (n < 0) {
                throw new IOException("body ends early");
            }
            out.write(buffer, 0, n);
            length -= n;
        }
    }
}
