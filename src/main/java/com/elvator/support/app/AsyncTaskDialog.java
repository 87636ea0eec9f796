/*
 * open is the only way to build one, and it starts the dialog and the task together. The worker
 * thread and the UI callback share only the dialog and the final result code.
 */
package com.elvator.support.app;

import android.app.Activity;
import android.widget.ProgressBar;

import com.elvator.common.PreferenceHelper;

/**
 * A progress screen (title, spoken text, spinner) while a DefaultAsyncTask runs on its own
 * thread; the task's onSuccess or onFail then runs on the UI thread and decides whether the
 * screen closes.
 */
public class AsyncTaskDialog extends FullScreenDialog {

    private AsyncTaskDialog(Activity activity, String title, String text) {
        super(activity);
        // Not cancelable, so back does not close the screen; only onSuccess or onFail returning
        // true closes it.
        setCancelable(false);
        addText(title);
        addText(text);
        addView(new ProgressBar(activity));
    }

    public static void open(final Activity activity, String title, String text, final DefaultAsyncTask task) {
        final AsyncTaskDialog dialog = new AsyncTaskDialog(activity, title, text);
        dialog.show();
        PreferenceHelper.getInstance().speak(text);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Integer result = task.doInBackground(dialog);
                // A null result becomes -1, so it reaches onFail(-1) instead of being unboxed.
                final int code = result != null ? result : -1;
                // The outcome is posted to the UI thread because the task's callbacks and dismiss
                // work with views.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        boolean close = code == 200 ? task.onSuccess() : task.onFail(code);
                        if (close) {
                            dialog.dismiss();
                        }
                    }
                });
            }
        }).start();
    }
}
