/*
 * Stand-in for the analytics agent's page tracker, an outside library that no registry serves.
 * It records nothing.
 */
package lib.stats.agent;

import android.content.Context;

public class PageTracker {

    public static void onPageResume(Context context) {
    }

    public static void onPagePause(Context context) {
    }
}
