/*
 * Opens the desktop icon sync page, logging the user in first if needed. onCreate calls
 * checkLoginThenSync. When the user is logged in, openSyncPage enters a SyncFragment for
 * SyncType.ICON at once; otherwise the DAuth cloud login runs, and the page opens only when
 * postTask gets code 200. The fragment's recover and backup handlers forward to
 * DesktopSync.restore and DesktopSync.backup.
 */
package com.elvator.descktop.sync;

import android.content.Context;
import android.os.Bundle;

import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.auth.DAuth;
import com.elvator.support.auth.IDAuthTask;
import com.elvator.support.auth.sync.IOnBackupHandler;
import com.elvator.support.auth.sync.IOnRecoverHandler;
import com.elvator.support.auth.sync.SyncFile;
import com.elvator.support.auth.sync.SyncFragment;
import com.elvator.support.auth.sync.SyncType;
import com.elvator.support.ui.CommonListActivity;

/**
 * 打开桌面同步数据页的Activity
 *
 */
public class SyncDataActivity extends CommonListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.checkLoginThenSync();
    }

    private void checkLoginThenSync() {
        // When the user is not logged in, a prompt is shown and opening the sync page waits for
        // the login callback.
        if (!DAuth.isLogin()) {
            this.setPrompt("桌面图标云同步界面！");
            DAuth.getInstance().loginCloud(this, this.getPackageName(), new IDAuthTask() {
                @Override
                public int runAfter(Context ctx, AsyncTaskDialog dialog, String token) {
                    // runAfter does no extra work after login and returns 200.
                    return 200;
                }

                @Override
                public void postTask(Context ctx, int code, String token) {
                    if(code == 200){
                        SyncDataActivity.openSyncPage(SyncDataActivity.this);
                    } else {
                        // Any code other than 200 only speaks a hint, and no sync fragment is
                        // entered.
                        Fusion.syncTTS("您需要登陆一个云帆账户,之后才能进行同步桌面图标");
                    }
                }
            });
        } else {
            SyncDataActivity.openSyncPage(this);
        }
    }

    /**
     * The method is static and takes the activity so both the login callback and the logged-in
     * branch can call it; each handler reads the token from DAuth when it runs, not when the
     * fragment is built.
     */
    private static void openSyncPage(final CommonListActivity activity) {
        activity.enter(new SyncFragment(activity, SyncType.ICON, new IOnRecoverHandler() {
            @Override
            public void run(final SyncFile restoreFile) {
                // The id of the chosen SyncFile selects which backup DesktopSync.restore
                // downloads.
                DesktopSync.restore(activity, DAuth.getInstance().getAuthToken(),
                        restoreFile.getId());
            }
        }, new IOnBackupHandler() {
            @Override
            public void run(SyncType syncType) {
                DesktopSync.backup(activity, DAuth.getInstance().getAuthToken());
            }
        }));
    }

}
