// Stand-in for the Xiaomi account SDK's HTTP helper: real requests through HttpURLConnection
// (answered on this machine by the loopback HTTP replacement, stubs/http, which it starts).
// Parameters go as a form body, cookies in a Cookie header; a 401 raises
// AuthenticationFailureException, a 403 AccessDeniedException, any other status but 200 an
// IOException. MapContent holds an answer read as a JSON object (by the app's HttpUtils).
package com.xiaomi.accountsdk.request;

import com.mi.suliao.stub.http.LoopbackHttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class SimpleRequest {
    private static final int TIMEOUT = 30000;

    public static class StringContent {
        private final String mBody;

        public StringContent(String body) {
            mBody = body;
        }

        public String getBody() {
            return mBody;
        }
    }

    public static class MapContent {
        private final Map<String, Object> mBody;

        public MapContent(Map<String, Object> body) {
            mBody = body;
        }

        /** A value of the answer: String, Integer, Long, Double, Boolean, a List or a Map; null when absent. */
        public Object getFromBody(String key) {
            return mBody.get(key);
        }
    }

    public static StringContent postAsString(String url, Map<String, String> params, Map<String, String> cookies, boolean readBody)
            throws IOException, AccessDeniedException, AuthenticationFailureException {
        LoopbackHttpServer.start();
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod("POST");
            if (cookies != null && !cookies.isEmpty()) {
                StringBuilder cookie = new StringBuilder();
                for (Map.Entry<String, String> e : cookies.entrySet()) {
                    if (cookie.length() > 0) {
                        cookie.append("; ");
                    }
                    cookie.append(e.getKey()).append('=').append(e.getValue());
                }
                conn.setRequestProperty("Cookie", cookie.toString());
            }
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            try {
                out.write(encode(params).getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
            int status = conn.getResponseCode();
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new AuthenticationFailureException("HTTP 401 from " + url);
            } else if (status == HttpURLConnection.HTTP_FORBIDDEN) {
                throw new AccessDeniedException("HTTP 403 from " + url);
            } else if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            if (!readBody) {
                return new StringContent(null);
            }
            InputStream in = conn.getInputStream();
            try {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    body.write(buffer, 0, n);
                }
                return new StringContent(body.toString("UTF-8"));
            } finally {
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }

    private static String encode(Map<String, String> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=');
                if (e.getValue() != null) {
                    sb.append(URLEncoder.encode(e.getValue(), "UTF-8"));
                }
            }
        }
        return sb.toString();
    }
}
