/*
 * Abstract callbacks that AsyncTaskDialog.open drives in order; a null result from doInBackground
 * reaches onFail as -1.
 */
package com.elvator.support.app;

/**
 * Work run by AsyncTaskDialog: doInBackground off the UI thread, then onSuccess (code 200) or
 * onFail(code) on the UI thread. Those return true to close the dialog.
 */
public abstract class DefaultAsyncTask {

    /**
     * @return 200 on success, any other code on failure
     */
    public abstract Integer doInBackground(AsyncTaskDialog dialog);

    public abstract boolean onSuccess();

    public abstract boolean onFail(int code);
}
