/*
 * Turns a byte count into a short size string with one decimal, using Locale.US so the decimal
 * separator is always a point.
 */
package com.elvator.support.text;

import java.util.Locale;

/**
 * Text forms of values for display and speech.
 */
public class Formatter {

    /**
     * A size in bytes as B, KB, MB or GB with one decimal, e.g. 512 -> "512B", 1536 -> "1.5KB".
     */
    public static String formatSize(long size) {
        if (size < 1024) {
            return size + "B";
        }
        String[] units = {"KB", "MB", "GB"};
        double value = size / 1024.0;
        int unit = 0;
        // Stops at GB: 3 * 1024^4 bytes leaves value at 3072 with unit 2 and prints "3072.0GB".
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f%s", value, units[unit]);
    }
}
