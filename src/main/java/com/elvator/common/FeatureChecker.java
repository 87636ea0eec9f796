/*
 * Answers feature questions by asking the PackageManager whether the toolbox package is enabled,
 * whether given toolbox activities resolve, and which phoneapp version is installed. Nothing is
 * cached, so each call reflects the current install state.
 */
package com.elvator.common;

import android.content.Context;
import android.content.Intent;

/**
 * What the installed toolbox (com.elvator.toolbox) and phoneapp (com.elvator.phoneapp) offer.
 */
public class FeatureChecker {
    private static final String TOOLBOX = "com.elvator.toolbox";

    /** The tools a full toolbox holds beyond the five basic ones (see fixToolboxShortcuts). */
    private static final String[] FULL_TOOLBOX_ACTIVITIES = {
            "com.elvator.book.BookList", "com.elvator.music.MusicList", "com.elvator.news.News",
            "com.elvator.stock.DMStock", "com.elvator.game.LoginActivity"
    };

    /** The toolbox is installed and enabled, so it serves the tools it replaced. */
    public static boolean isEnabled(Context context) {
        return CommonUtils.isPackageAvailable(context, TOOLBOX);
    }

    /** The installed toolbox holds every tool, not only the five basic ones. */
    public static boolean isFullToolbox(Context context) {
        // Every one of the five activities must resolve; a single missing one means a basic
        // toolbox.
        for (String activity : FULL_TOOLBOX_ACTIVITIES) {
            if (!hasActivity(context, TOOLBOX, activity)) {
                return false;
            }
        }
        return true;
    }

    /** The new model of the phoneapp and toolbox: phoneapp version code 4349 or above. */
    public static boolean isNewVersion(Context context) {
        // A missing phoneapp yields -1 and so counts as the old version.
        return AppVersionHelper.getVersionCode(context, "com.elvator.phoneapp") >= 4349;
    }

    /** The toolbox has its own launcher screen (com.elvator.toolbox.Launcher) enabled. */
    public static boolean isToolBoxLauncherEnabled(Context context) {
        return hasActivity(context, TOOLBOX, "com.elvator.toolbox.Launcher");
    }

    private static boolean hasActivity(Context context, String pkg, String activity) {
        // An explicit component intent resolves only if that exact activity exists in the package,
        // so null means the toolbox lacks it or is absent.
        Intent intent = new Intent();
        intent.setClassName(pkg, activity);
        return context.getPackageManager().resolveActivity(intent, 0) != null;
    }
}
