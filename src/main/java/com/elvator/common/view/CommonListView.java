/*
 * Gives every list in the app one shared static keyboardMode flag, which subclasses set from their
 * key and touch handlers.
 */
package com.elvator.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The app's list view. keyboardMode is true while the user works with keys rather than touch.
 */
public class CommonListView extends ListView {
    public static boolean keyboardMode = false;

    public CommonListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
