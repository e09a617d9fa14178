/*
 * Sends form-encoded POST requests to an address held in a string resource and turns the JSON
 * answer into a JSONCallback. The caller chooses the class expected for the data field. Any
 * failure comes back as an unsuccessful callback with a message instead of an exception: a non-200
 * status, a connection or timeout error, JSON that does not parse, or data of another type.
 */
package com.drarovik.netschool.util;

import android.content.Context;
import android.content.res.Resources;

import com.drarovik.netschool.model.JSONCallback;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 接口调用;
 */
public class APIUtils {

    /** Answers of the form {"success":..., "msg":..., "data":...}, data of the given type. */
    public static class CallbackJSON<T> {
        private final Class<T> type;

        public CallbackJSON(Context context, Class<T> type) {
            this.type = type;
        }

        /** POSTs the parameters to the address in string urlStringId; a failure says why. */
        public JSONCallback<T> sendPOSTRequest(Resources resources, int urlStringId, Map<String, Object> parameters) {
            try {
                StringBuilder body = new StringBuilder();
                for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                    // A separator goes only between pairs, and a null value becomes an empty
                    // value, so {lessonId=L1, pos=null} gives "lessonId=L1&pos=" in the map's
                    // iteration order.
                    if (body.length() > 0) body.append('&');
                    body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                            .append(entry.getValue() == null ? "" : URLEncoder.encode(entry.getValue().toString(), "UTF-8"));
                }
                HttpURLConnection conn = (HttpURLConnection) new URL(resources.getString(urlStringId)).openConnection();
                // Both the connect and read limits are 10 seconds; a timeout throws and ends in
                // the catch below.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.toString().getBytes("UTF-8"));
                }
                // The response body is not read in this case; the message carries the status code,
                // for example "HTTP 500".
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return new JSONCallback<>(false, "服务器错误: HTTP " + conn.getResponseCode(), null);
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                try (InputStream in = conn.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    // read returns -1 at the end of the stream, which stops the loop.
                    for (int n; (n = in.read(buffer)) > 0; ) answer.write(buffer, 0, n);
                }
                JSONObject json = new JSONObject(answer.toString("UTF-8"));
                // A missing success field gives false and a missing msg gives an empty string. If
                // data is not an instance of type, the cast throws a ClassCastException, which
                // becomes a failure; with String.class, for example, "data":"L1,5,false" passes
                // through unchanged.
                return new JSONCallback<>(json.optBoolean("success"), json.optString("msg"),
                        json.isNull("data") ? null : type.cast(json.get("data")));
            } catch (Exception e) {
                // The message includes the exception's class and text, so the caller can tell a
                // timeout from bad JSON.
                return new JSONCallback<>(false, "网络异常: " + e, null);
            }
        }
    }
}
