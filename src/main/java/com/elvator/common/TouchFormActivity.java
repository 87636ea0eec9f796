/*
 * Every key or touch reaching a subclass sets the static CommonListView.keyboardMode before the
 * event is dispatched, so views handling it already see the new mode; the flag is shared by all
 * screens, so the last input on any of them decides it.
 */
package com.elvator.common;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.elvator.common.view.CommonListView;

/**
 * Base of the app's screens. Subclasses set mEnterString (what the screen is called) and
 * mContextHelpString (how to use it). Keys switch the app to keyboard mode, touches back to
 * touch mode (CommonListView.keyboardMode), so spoken hints name the right control.
 */
public class TouchFormActivity extends Activity {
    protected Context mContext;
    protected String mEnterString;
    protected String mContextHelpString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses can read mContext only after calling super.onCreate; before that it is null.
        mContext = this;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        CommonListView.keyboardMode = true;
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        CommonListView.keyboardMode = false;
        return super.dispatchTouchEvent(ev);
    }
}
