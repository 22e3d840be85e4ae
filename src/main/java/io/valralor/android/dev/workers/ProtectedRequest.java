/*
 * Volley request used for backend calls. It adds the stored user token as a header when one
 * exists, sends optional form parameters, and decodes every response body as an
 * EntityJsonRpcResponse. Volley calls getHeaders, getParams and parseNetworkResponse on its worker
 * threads, and deliverResponse on the main thread.
 */
package io.valralor.android.dev.workers;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import io.valralor.android.dev.App;
import io.valralor.android.dev.user.UserAuth;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * A backend request that carries the user's token, when there is one, and parses the JSON-RPC
 * answer into an EntityJsonRpcResponse.
 */
public class ProtectedRequest<T> extends Request<T> {

    private final Map<String, String> headers;
    private final Map<String, String> postParams;
    private final Response.Listener<T> listener;

    public ProtectedRequest(String url, int method, Map<String, String> headers, Map<String, String> postParams,
                            Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.headers = headers;
        this.postParams = postParams;
        this.listener = listener;
    }

    @Override
    public Map<String, String> getHeaders() {
        // A fresh map is built on each call, so the token is read at send time and the caller's
        // map is never modified.
        Map<String, String> allHeaders = new HashMap<>();
        if (headers != null) {
            allHeaders.putAll(headers);
        }
        String token = UserAuth.getToken(App.getContext());
        if (!token.equals("")) {
            // This is added after the caller's headers, so it replaces any caller-supplied value
            // under the same name.
            allHeaders.put("token", token);
        }
        return allHeaders;
    }

    @Override
    protected Map<String, String> getParams() {
        // Volley encodes these as the body for POST and PUT; null sends no body.
        return postParams;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header and defaults to UTF-8 when none is
            // given.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            // This unchecked cast holds only when T is EntityJsonRpcResponse. Any other T fails
            // only when the listener uses the value.
            T parsed = (T) new Gson().fromJson(json, EntityJsonRpcResponse.class);
            return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }
}
