package io.valralor.android.dev.utils;

public class Strings {

    /**
     * Null-safe equality: two nulls are equal, a null and a string are not.
     */
    public static boolean compare(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
