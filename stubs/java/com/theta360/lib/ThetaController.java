/*
 * Stand-in for the camera maker's SDK (not to be used): a client of the camera's HTTP API at
 * the camera address (R.string.theta_ip_address), with only the calls the app makes: GET
 * /osc/info and camera.closeSession through POST /osc/commands/execute.
 */
package com.theta360.lib;

import android.content.Context;

import com.jalnevo.R;
import com.theta360.lib.http.entity.InfoResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class ThetaController {

    private static final int TIMEOUT = 5000;

    private static ThetaController instance;

    private final String baseUrl;

    private ThetaController(String address) {
        baseUrl = "http://" + address;
    }

    public static synchronized ThetaController getInstance(Context context) {
        if (instance == null) {
            instance = new ThetaController(context.getString(R.string.theta_ip_address));
        }
        return instance;
    }

    public InfoResponseBody getInfo() throws ThetaException, ThetaIOException {
        JSONObject body = request("GET", "/osc/info", null);
        return new InfoResponseBody(body.optString("manufacturer", null), body.optString("model", null));
    }

    public void closeSession() throws ThetaException, ThetaIOException {
        request("POST", "/osc/commands/execute", "{\"name\":\"camera.closeSession\",\"parameters\":{}}");
    }

    private JSONObject request(String method, String path, String json) throws ThetaException, ThetaIOException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            if (json != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(json.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            JSONObject error = body.optJSONObject("error");
            if (status >= 400 || error != null) {
                throw new ThetaException(error != null ? error.optString("message") : "HTTP " + status);
            }
            return body;
        } catch (IOException e) {
            throw new ThetaIOException(e);
        } catch (JSONException e) {
            throw new ThetaException("malformed answer: " + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
