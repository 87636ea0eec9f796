/*
 * Builds a full-screen dialog with the question text and two buttons, and speaks the question once
 * it is shown. Every path to an answer goes through answer, which closes the dialog before the
 * listener runs.
 */
package com.elvator.support.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import com.elvator.common.PreferenceHelper;

/**
 * Asks a yes/no question: the text is shown and spoken; OK reports true, cancel and back report
 * false, once.
 */
public class ConfirmDialog extends FullScreenDialog {
    private final onResultListener listener;
    /**
     * Makes the listener hear exactly one result, however many of the OK, cancel and back paths
     * fire.
     */
    private boolean answered = false;

    private ConfirmDialog(Activity activity, String text, String okText, onResultListener listener) {
        super(activity);
        this.listener = listener;
        addText(text);
        addButton(okText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(true);
            }
        });
        addButton("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(false);
            }
        });
        // Back cancels the dialog, which counts as no.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                answer(false);
            }
        });
    }

    private void answer(boolean confirm) {
        if (answered) {
            return;
        }
        answered = true;
        // Dismissed before the listener runs, so the listener can open another dialog without this
        // one still showing.
        dismiss();
        listener.onResult(confirm);
    }

    public static void open(Activity activity, String text, onResultListener listener) {
        // Uses the default OK label; the cancel button always has its fixed label.
        open(activity, text, "确定", listener);
    }

    public static void open(Activity activity, String text, String okText, onResultListener listener) {
        new ConfirmDialog(activity, text, okText, listener).show();
        PreferenceHelper.getInstance().speak(text);
    }
}
