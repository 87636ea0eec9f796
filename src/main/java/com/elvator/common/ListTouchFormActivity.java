/*
 * Reads the list theme from system settings on each call; LISTTOUCHFORMTHEME is a mutable static,
 * so changing it changes the answer for every caller on a device with no stored value.
 */
package com.elvator.common;

import android.content.Context;
import android.provider.Settings;

/**
 * Base of the list screens, with the list themes. The theme chosen on the device is stored in
 * Settings.System "ListTouchFormSet"; LISTTOUCHFORMTHEME is the theme used when none is stored.
 */
public class ListTouchFormActivity extends TouchFormActivity {
    public static final int LISTTOUCHFORMTHEME_1 = 1;
    public static final int LISTTOUCHFORMTHEME_2 = 2;
    public static int LISTTOUCHFORMTHEME = LISTTOUCHFORMTHEME_1;

    public static int getListTheme(Context context) {
        return Settings.System.getInt(context.getContentResolver(), "ListTouchFormSet", LISTTOUCHFORMTHEME);
    }
}
