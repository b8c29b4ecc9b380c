/*
 * Sends a GET or a POST over HttpURLConnection and turns the result into text: the UTF-8 body on a
 * 2xx reply, and "" on any other status or any I/O failure. get builds the query and post passes
 * its body on, and both go through request, where a non-null body is what chooses POST.
 */
package com.hireal.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Plain HTTP calls that return the body as text: "" when the call fails, never null.
 */
public class HttpUtil {
    private static final int TIMEOUT = 10000;

    /** GETs the URL, with params (already encoded, "a=1&b=2") as its query when not empty. */
    public static String get(String url, String params) {
        String full = params == null || params.isEmpty() ? url : url + "?" + params;
        return request(full, null);
    }

    /** POSTs the body as UTF-8 text. */
    public static String post(String url, String body) {
        return request(url, body);
    }

    private static String request(String url, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // The body is declared as JSON whatever text the caller passes.
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Integer division groups statuses by hundreds: 204 gives 2 and is read, while 304 or
            // 404 give 3 or 4 and return "" unread.
            if (connection.getResponseCode() / 100 != 2) {
                return "";
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                FileUtils.copy(in, text);
                return text.toString("UTF-8");
            }
        } catch (IOException e) {
            // A malformed URL lands here too, as MalformedURLException is an IOException; callers
            // can't tell it from a bad status.
            Util.logI("HttpUtil", url + " failed: " + e);
            return "";
        } finally {
            if (connection != null) {
                // Runs on every path, the early "" return included.
                connection.disconnect();
            }
        }
    }
}
