/*
 * Stand-in for the sign-in service (DAuth), an outside library that no registry serves. It signs
 * in locally: the account is a token kept in this app's preferences.
 */
package com.elvator.support.auth;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.elvator.common.CommonUtils;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.DefaultAsyncTask;

import java.util.UUID;

public class DAuth {

    private static final String PREFS = "dauth";
    private static final String KEY_TOKEN = "token";

    private static DAuth instance;

    public static synchronized DAuth getInstance() {
        if (instance == null) {
            instance = new DAuth();
        }
        return instance;
    }

    /** True once this device has signed in. */
    public static boolean isLogin() {
        return getInstance().getAuthToken() != null;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The token of the signed-in account, or null when not signed in. */
    public String getAuthToken() {
        return prefs(CommonUtils.appContext).getString(KEY_TOKEN, null);
    }

    /**
     * Signs in locally for the given package, then runs the task: runAfter in the background, then
     * postTask with its code.
     */
    public void loginCloud(final Activity activity, String packageName, final IDAuthTask task) {
        String token = getAuthToken();
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs(activity).edit().putString(KEY_TOKEN, token).commit();
        }
        final String authToken = token;
        AsyncTaskDialog.open(activity, "云帆账户", "正在登录", new DefaultAsyncTask() {
            @Override
            public Integer doInBackground(AsyncTaskDialog dialog) {
                return task.runAfter(activity, dialog, authToken);
            }

            @Override
            public boolean onSuccess() {
                task.postTask(activity, 200, authToken);
                return true;
            }

            @Override
            public boolean onFail(int code) {
                task.postTask(activity, code, authToken);
                return true;
            }
        });
    }
}
