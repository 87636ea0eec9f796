/*
 * Locks orientation to portrait right after the platform onCreate, so every subclass that calls
 * super.onCreate gets portrait without doing it itself.
 */
package com.elvator.common;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

/**
 * An activity kept in portrait orientation.
 */
public class PortraitActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
