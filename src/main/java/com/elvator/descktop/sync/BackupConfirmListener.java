/*
 * Answers the data-usage prompt that BackupTask shows on network type 0: only a confirm uploads
 * the task's zip through Sync.upload, and a cancel sends nothing.
 */
package com.elvator.descktop.sync;

import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.auth.sync.Sync;
import com.elvator.support.auth.sync.SyncType;

class BackupConfirmListener implements FullScreenDialog.onResultListener {
    final BackupTask task;

    BackupConfirmListener(BackupTask task) {
        this.task = task;
    }

    @Override
    public void onResult(boolean confirm) {
        if (confirm) {
            Sync.upload(this.task.activity, this.task.authToken, SyncType.ICON, this.task.zipFile);
        }
    }
}
