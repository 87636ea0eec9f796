/*
 * Reads installed version codes through the PackageManager and forwards the phoneapp's effect
 * codes to PreferenceHelper, which plays them only while a speech service is bound.
 */
package com.elvator.common;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Version codes of installed packages, and the phoneapp's own sound effects.
 */
public class AppVersionHelper {

    /** Effects of newer phoneapps (version code 6751 and up). */
    public enum Effect {
        EFFECT_FOLDER_OPEN(101),
        EFFECT_FOLDER_CLOSE(102);

        /** Code of the effect in ISpeakService.playEffect. */
        final int code;

        Effect(int code) {
            this.code = code;
        }
    }

    /**
     * The installed version code of pkg, or -1 when it is not installed.
     */
    @SuppressWarnings("deprecation")
    public static int getVersionCode(Context context, String pkg) {
        // Returning -1 for a missing package makes any version threshold check come out false.
        try {
            return context.getPackageManager().getPackageInfo(pkg, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    public static void playEffect(Effect effect) {
        // Volume and pitch are always 1 and the flag is always false.
        PreferenceHelper.getInstance().playEffect(effect.code, 1f, 1f, false);
    }
}
