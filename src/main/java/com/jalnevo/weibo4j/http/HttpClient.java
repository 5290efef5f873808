/*
 * Sends Weibo API requests with HttpURLConnection and turns each answer into a JSONObject. get
 * puts the UTF-8 form-encoded parameters in the query string, and post sends them as a form body.
 * Both go through request, which adds the OAuth2 header, reads the answer and always disconnects.
 * A non-200 status or an answer carrying error_code becomes a WeiboException, and so does an I/O
 * or JSON parse failure.
 */
package com.jalnevo.weibo4j.http;

import android.util.Log;

import com.jalnevo.weibo4j.model.WeiboException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Weibo API calls over HTTP: form parameters in, a JSON object out. Weibo's error answers become
 * a WeiboException.
 */
public class HttpClient {
    /**
     * Used for both the connect and the read timeout, so a call can wait up to 30 s at each stage.
     */
    private static final int TIMEOUT = 30000; // milliseconds.

    /**
     * @param accessToken sent as "Authorization: OAuth2 token" when not null.
     */
    public JSONObject get(String url, Map<String, String> params, String accessToken) throws WeiboException {
        String query = encodeParameters(params);
        // An empty map gives an empty query, so the URL gets no trailing '?'. For example, {uid:
        // 42} gives url?uid=42.
        return request("GET", query.isEmpty() ? url : url + "?" + query, null, accessToken);
    }

    public JSONObject post(String url, Map<String, String> params, String accessToken) throws WeiboException {
        return request("POST", url, encodeParameters(params), accessToken);
    }

    private JSONObject request(String method, String url, String body, String accessToken) throws WeiboException {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // The header is left out for a null token, as in the access-token exchange, which
            // passes its credentials as form parameters.
            if (accessToken != null) {
                conn.setRequestProperty("Authorization", "OAuth2 " + accessToken);
            }
            // Only post passes a body. It is written, and its stream closed, before
            // getResponseCode sends the request.
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes("UTF-8"));
                }
            }
            int status = conn.getResponseCode();
            // For status 400 and up, the answer is read from the error stream, where Weibo's error
            // JSON arrives. A null stream counts as an empty answer.
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            String text = in == null ? "" : readString(in);
            // An empty answer parses as {}, so the status check below still runs. Text that is not
            // JSON throws JSONException, which is caught below.
            JSONObject json = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            // Only 200 counts as success, so a 201 fails too, and so does a 200 whose JSON has
            // error_code. The message is the answer's error field, or for example "HTTP 500" when
            // there is none.
            if (status != HttpURLConnection.HTTP_OK || json.has("error_code")) {
                Log.e("HttpClient", method + " " + url + " answered " + status + ": " + text);
                throw new WeiboException(json.optString("error", "HTTP " + status));
            }
            return json;
        } catch (IOException | JSONException e) {
            throw new WeiboException("failed " + method + " " + url, e);
        } finally {
            // Runs after success and after every failure.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static String encodeParameters(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        try {
            // Pairs are joined in the map's iteration order, which is insertion order for the
            // LinkedHashMap the callers pass.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this is not normally reached.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    private static String readString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // Reads until read returns -1 at end of stream, then closes the stream and decodes the
        // bytes as UTF-8.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
