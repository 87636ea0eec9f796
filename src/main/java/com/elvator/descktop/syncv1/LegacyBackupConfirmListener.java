package com.elvator.descktop.syncv1;

import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.auth.sync.Sync;
import com.elvator.support.auth.sync.SyncType;

/**
 * Handles the data-usage prompt. Only a confirm uploads the prepared zip through the Sync
 * class; a cancel leaves it unsent.
 */
class LegacyBackupConfirmListener implements FullScreenDialog.onResultListener {
    final LegacyBackupTask task;

    LegacyBackupConfirmListener(LegacyBackupTask task) {
        this.task = task;
    }

    @Override
    public void onResult(boolean confirm) {
        if (confirm) {
            Sync.upload(this.task.activity, this.task.authToken, SyncType.ICON, this.task.zipFile);
        }
    }
}
