/*
 * Static helper around String.format placeholders; it cannot be instantiated.
 */
package com.cyderia.notifier.util;

public class CommonUtils {

    private CommonUtils() {
    }

    public static String format(String message, Object... args) {
        return String.format(message, args);
    }
}
