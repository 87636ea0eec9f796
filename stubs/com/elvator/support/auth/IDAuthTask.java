/*
 * Stand-in for the sign-in service's task, an outside library that no registry serves. It runs
 * after a sign-in: runAfter in the background, then postTask with runAfter's code.
 */
package com.elvator.support.auth;

import android.content.Context;

import com.elvator.support.app.AsyncTaskDialog;

public interface IDAuthTask {

    /** Runs in the background after signing in; 200 means success. */
    int runAfter(Context context, AsyncTaskDialog dialog, String token);

    /** Runs on the UI thread with the code runAfter returned. */
    void postTask(Context context, int code, String token);
}
