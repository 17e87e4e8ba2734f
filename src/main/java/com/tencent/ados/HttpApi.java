/*
 * Sends GET and POST requests to paths under a fixed prefix through
 * HttpClientConfigs.SHORT_TIMEOUT and wraps the outcome in a Response. Params collects query or
 * form fields. Body adds an optional JSON payload that takes precedence over those fields. Entries
 * with null values are dropped when a request is built. Both request methods go through execute,
 * which turns HTTP failures and thrown exceptions into an error string instead of propagating
 * them.
 */
package com.tencent.ados;

import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpApi {

    /**
     * Joined to each path with no separator, so either the prefix ends with a slash or the paths
     * start with one.
     */
    protected String prefix;

    public HttpApi(String prefix) {
        this.prefix = prefix;
    }

    public static class Params {
        /**
         * A HashMap keeps one value per key, so adding a key twice keeps the last value. Null
         * values are stored here but skipped when sent.
         */
        public Map<String, Object> params = new HashMap<>();

        public Params add(String key, Object value) {
            params.put(key, value);
            return this;
        }
    }

    public static class Body extends Params {
        private JSONObject json;

        public Body json(JSONObject json) {
            this.json = json;
            return this;
        }
    }

    public static class Response {
        private final int code;
        private final String body;
        private final String error;

        Response(int code, String body, String error) {
            this.code = code;
            this.body = body;
            this.error = error;
        }

        public boolean isSuccess() {
            // Only 2xx counts as success, so the -1 code used for exceptions is never a success.
            return code >= 200 && code < 300;
        }

        public String getString() {
            return body;
        }

        public JSONObject getJson() throws JSONException {
            // Throws JSONException when the body text is not a JSON object.
            return new JSONObject(body);
        }

        public String getError() {
            return error;
        }
    }

    public Response get(String path, Params params) {
        // HttpUrl.get runs outside execute's try block, so a malformed prefix plus path throws
        // IllegalArgumentException to the caller.
        HttpUrl.Builder url = HttpUrl.get(prefix + path).newBuilder();
        for (Map.Entry<String, Object> entry : params.params.entrySet()) {
            if (entry.getValue() != null) {
                url.addQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        return execute(new Request.Builder().url(url.build()).build());
    }

    /**
     * Posts the JSON the body was given, or else its params as a form.
     */
    public Response post(String path, Body body) {
        RequestBody requestBody;
        if (body.json != null) {
            requestBody = RequestBody.create(MediaType.get("application/json; charset=utf-8"), body.json.toString());
        } else {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, Object> entry : body.params.entrySet()) {
                if (entry.getValue() != null) {
                    form.add(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
            requestBody = form.build();
        }
        return execute(new Request.Builder().url(prefix + path).post(requestBody).build());
    }

    private Response execute(Request request) {
        try (okhttp3.Response response = HttpClientConfigs.SHORT_TIMEOUT.execute(request)) {
            // The body is read in full here because try-with-resources closes the response as soon
            // as this block ends.
            String text = response.body() == null ? null : response.body().string();
            return new Response(response.code(), text, response.isSuccessful() ? null : "HTTP " + response.code());
        } catch (Throwable e) {
            // Code -1 marks a request that never produced an HTTP status, for example a connection
            // failure or a timeout.
            return new Response(-1, null, e.toString());
        }
    }
}
