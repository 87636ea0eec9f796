/*
 * Base for the app's dialogs: the constructor sets a full-screen theme without a title bar and a
 * vertical LinearLayout as the content. Subclasses fill it with addText, addView and addButton, in
 * display order, and use mActivity to create their own views.
 */
package com.elvator.support.app;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvator.common.PreferenceHelper;

/**
 * A dialog that fills the screen: a column of texts, fields and buttons. Buttons speak their
 * label when they get the focus (keypad use), after what the dialog says on opening.
 */
public class FullScreenDialog extends Dialog {

    /**
     * The user's answer: true for OK, false for cancel or back.
     */
    public interface onResultListener {
        void onResult(boolean confirm);
    }

    protected final Activity mActivity;
    private final LinearLayout content;

    protected FullScreenDialog(Activity activity) {
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        mActivity = activity;
        content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        // The padding is in raw pixels, not dp, so its visual size changes with screen density.
        content.setPadding(32, 32, 32, 32);
        setContentView(content);
    }

    protected TextView addText(String text) {
        TextView view = new TextView(mActivity);
        view.setText(text);
        // setTextSize with one argument uses scaled pixels, so 20 follows the user's font size
        // setting.
        view.setTextSize(20);
        content.addView(view);
        return view;
    }

    protected void addView(View view) {
        content.addView(view);
    }

    protected Button addButton(final String label, View.OnClickListener listener) {
        Button button = new Button(mActivity);
        button.setText(label);
        button.setOnClickListener(listener);
        button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only gaining the focus speaks; losing it is silent, so moving between two
                // buttons speaks only the new one.
                if (hasFocus) {
                    PreferenceHelper.getInstance().speakAsync(label);
                }
            }
        });
        content.addView(button);
        // Returned so that subclasses can change the button further.
        return button;
    }
}
