/*
 * Keeps the app name, tag and activity passed to its constructor in final fields; onResume and
 * onRequestOk have empty bodies, so calling them any number of times, in any order, changes
 * nothing.
 */
package com.elvator.common;

import android.app.Activity;

/**
 * Per-app helper of a screen: its app name, a tag and the activity. The activity reports its
 * resume and the OK answer to the helper's request (request code 1000); the helper has nothing
 * to do for either yet.
 */
public class AppHelper {
    private final String name;
    private final String tag;
    private final Activity activity;

    public AppHelper(String name, String tag, Activity activity) {
        this.name = name;
        this.tag = tag;
        this.activity = activity;
    }

    public void onResume() {
    }

    public void onRequestOk() {
    }
}
