package io.valralor.android.dev.user;

import android.content.Context;

public class UserAuth {

    private static final String PREFERENCES = "user";
    private static final String KEY_TOKEN = "token";

    /**
     * The stored token, or "" when nobody is logged in.
     */
    public static String getToken(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY_TOKEN, "");
    }
}
