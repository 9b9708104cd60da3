/*
 * Accepts an event category and action, then discards both.
 */
package com.selletor.utils;

public class Analytics {

    public static void trackEvent(String category, String action) {
        // Intentionally does nothing.
    }
}
