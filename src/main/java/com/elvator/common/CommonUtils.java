/*
 * Static helpers answer device questions from Build fields, the PackageManager, Settings.Secure
 * and a system file. The two static contexts are filled in by the application and the desktop, and
 * isKnownDevice reads whichever is set, so it returns false until one of them is.
 */
package com.elvator.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;

import java.io.File;
import java.util.Locale;

/**
 * Device, package and platform checks shared by the app.
 */
public class CommonUtils {
    /** The desktop activity, set by Desktop. */
    public static Context context;
    /** The application, set by AutomationApplication. */
    public static Context appContext;

    private static int screenWidth;
    private static int screenHeight;

    public static void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    /** MANUFACTURER_MODEL_DEVICE, e.g. "alps_TM1_ratech72_wet_rlk_lca". */
    public static String getDeviceModel() {
        return Build.MANUFACTURER + "_" + Build.MODEL + "_" + Build.DEVICE;
    }

    /**
     * MANUFACTURER_MODEL_PRODUCT, the form of DeviceChecker's list (e.g.
     * "ElvaTor_MIWANG M2s_full_k62v1_64_bsp", where the last part is the product name).
     */
    public static String getDeviceFingerprint() {
        // Same as getDeviceModel except that the last part is Build.PRODUCT rather than
        // Build.DEVICE, so the two strings can differ on the same phone.
        return Build.MANUFACTURER + "_" + Build.MODEL + "_" + Build.PRODUCT;
    }

    public static boolean isAppInstalled(Context context, String pkg) {
        // Flags 0 is enough to test existence; NameNotFoundException is the only sign of absence,
        // and a disabled package still counts as installed.
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isPackageInstalled(Context context, String pkg) {
        return isAppInstalled(context, pkg);
    }

    /** Installed and enabled. */
    public static boolean isPackageAvailable(Context context, String pkg) {
        // The enabled flag of ApplicationInfo makes a package that is installed but disabled
        // return false, unlike isAppInstalled.
        try {
            return context.getPackageManager().getApplicationInfo(pkg, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Qualcomm (Code Aurora) platform. */
    public static boolean isCafPlatform() {
        return Build.HARDWARE.toLowerCase(Locale.US).contains("qcom")
                || Build.BOARD.toLowerCase(Locale.US).startsWith("msm");
    }

    /** MediaTek platform. */
    public static boolean isMtkPlatform() {
        return Build.HARDWARE.toLowerCase(Locale.US).startsWith("mt")
                || Build.BOARD.toLowerCase(Locale.US).startsWith("mt");
    }

    /** A "fun system" ROM, marked by its system image. */
    public static boolean isFunSystem() {
        return new File("/system/etc/funsys").exists();
    }

    /** A keypad phone (12-key keyboard), handled like the devices on DeviceChecker's lists. */
    public static boolean isKnownDevice() {
        // The application context is preferred because it lives for the whole process; the desktop
        // context is only a fallback, and with neither set the answer is false.
        Context ctx = appContext != null ? appContext : context;
        return ctx != null
                && ctx.getResources().getConfiguration().keyboard == Configuration.KEYBOARD_12KEY;
    }

    /** The phoneapp's voice (accessibility) service is switched on. */
    public static boolean isVoiceServiceRunning(Context context) {
        // The setting is a colon-separated list of package/service component names, or null when
        // none is enabled; matching the package with its slash accepts any service of the
        // phoneapp.
        String services = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        return services != null && services.contains("com.elvator.phoneapp/");
    }

    /** Tells accessibility services that the focus inside the activity moved. */
    public static void notifyFocusChanged(Activity activity) {
        activity.getWindow().getDecorView().sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }

    /** A home press while the desktop shows goes back to the first page. */
    public static boolean shouldReloadFirstPage() {
        return true;
    }
}
