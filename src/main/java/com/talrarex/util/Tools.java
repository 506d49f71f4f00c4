package com.talrarex.util;

/**
 * Small helpers.
 */
public final class Tools {

    private Tools() {
    }

    public static boolean isNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
