/*
 * Opens the desktop icon sync page after making sure the user is logged in. If the user is already
 * logged in, onCreate enters a SyncFragment for SyncType.ICON directly through openSyncPage.
 * Otherwise it starts the DAuth cloud login, and the callback opens the page only when the code is
 * 200 and otherwise speaks a login hint. The fragment's handlers call LegacyDesktopSync.restore
 * with the chosen backup's id and LegacyDesktopSync.backup.
 */
package com.elvator.descktop.syncv1;

import android.content.Context;
import android.os.Bundle;

import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.auth.IDAuthTask;
import com.elvator.support.auth.DAuth;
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

    /**
     * Same flow as the sync package, through the same DAuth and sync classes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When not logged in, the prompt text is set first, and the sync page waits for the login
        // result.
        if (!DAuth.isLogin()) {
            this.setPrompt("桌面图标云同步界面！");
            DAuth.getInstance().loginCloud(this, this.getPackageName(), new IDAuthTask() {
                @Override
                public int runAfter(Context ctx, AsyncTaskDialog dialog, String token) {
                    // Nothing extra runs after login; 200 is returned as the task result.
                    return 200;
                }

                @Override
                public void postTask(Context ctx, int code, String token) {
                    if(code == 200){
                        SyncDataActivity.openSyncPage(SyncDataActivity.this);
                    } else {
                        // For any code other than 200 the user only hears that a login is
                        // required; the page gets no sync fragment.
                        Fusion.syncTTS("您需要登陆一个云帆账户,之后才能进行同步桌面图标");
                    }
                }
            });
        } else {
            SyncDataActivity.openSyncPage(this);
        }
    }

    /**
     * The token is read from DAuth each time the user backs up or restores, not when the page
     * is built.
     */
    private static void openSyncPage(final CommonListActivity activity) {
        activity.enter(new SyncFragment(activity, SyncType.ICON, new IOnRecoverHandler() {
            @Override
            public void run(final SyncFile restoreFile) {
                // restoreFile.getId() picks which cloud backup LegacyDesktopSync.restore
                // downloads.
                LegacyDesktopSync.restore(activity, DAuth.getInstance().getAuthToken(),
                        restoreFile.getId());
            }
        }, new IOnBackupHandler() {
            @Override
            public void run(SyncType syncType) {
                LegacyDesktopSync.backup(activity, DAuth.getInstance().getAuthToken());
            }
        }));
    }

}
