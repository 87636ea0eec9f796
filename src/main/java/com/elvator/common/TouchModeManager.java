/*
 * An eagerly created singleton with no state of its own: every answer is read from
 * PreferenceHelper at call time, so that helper's init must have run first, and changed
 * preferences take effect at once.
 */
package com.elvator.common;

/**
 * Touch settings kept in the app's preferences: the touch mode ("TouchMode", 0 by default),
 * whether the previous / next gestures are on ("PreviousGestureEnabled", "NextGestureEnabled",
 * on by default) and whether the list theme is locked ("ThemeLocked", off by default).
 */
public class TouchModeManager {
    private static final TouchModeManager instance = new TouchModeManager();

    private TouchModeManager() {
    }

    public static TouchModeManager getInstance() {
        return instance;
    }

    public int getTouchMode() {
        return PreferenceHelper.getInstance().getInt("TouchMode", 0);
    }

    public boolean isPreviousGestureEnabled(int gesture) {
        return PreferenceHelper.getInstance().getBoolean("PreviousGestureEnabled", true);
    }

    public boolean isNextGestureEnabled(int gesture) {
        return PreferenceHelper.getInstance().getBoolean("NextGestureEnabled", true);
    }

    /**
     * Static, unlike the other reads, so it can be called without getInstance.
     */
    public static boolean isThemeLocked() {
        return PreferenceHelper.getInstance().getBoolean("ThemeLocked", false);
    }
}
