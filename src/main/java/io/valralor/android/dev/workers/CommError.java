/*
 * Maps backend JSON-RPC error codes and Volley failures to localized messages. It uses the
 * application context from App, so callers need no Context of their own.
 */
package io.valralor.android.dev.workers;

import android.content.Context;

import com.android.volley.NetworkError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import io.valralor.android.dev.App;
import io.valralor.android.svet.R;

/**
 * Turns backend error codes and network failures into messages for the user.
 */
public class CommError {

    public static final int ISSUE_NOT_FOUND = 404;
    public static final int ISSUE_NOT_PAID = 402;

    public static String errorCodeToString(int code) {
        Context context = App.getContext();
        // Codes 404 and 402 get their own messages. Any other code, such as 500, is formatted into
        // the generic server error string.
        switch (code) {
            case ISSUE_NOT_FOUND:
                return context.getString(R.string.error_issue_not_found);
            case ISSUE_NOT_PAID:
                return context.getString(R.string.error_issue_not_paid);
            default:
                return context.getString(R.string.error_server, code);
        }
    }

    public static String volleyErrorToString(VolleyError error) {
        Context context = App.getContext();
        // TimeoutError is checked first. The NetworkError check also catches Volley's
        // NoConnectionError, which is a subclass of it.
        if (error instanceof TimeoutError) {
            return context.getString(R.string.error_timeout);
        }
        if (error instanceof NetworkError) {
            return context.getString(R.string.error_network);
        }
        // Errors that carry no HTTP response, such as a parse error, are reported with status 0.
        int status = error.networkResponse != null ? error.networkResponse.statusCode : 0;
        return context.getString(R.string.error_server, status);
    }
}
