package com.elvator.descktop.syncv1;

import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.auth.syncv1.Sync;
import com.elvator.support.auth.syncv1.SyncType;

/**
 * Handles the data-usage prompt. Only a confirm uploads the prepared zip through the syncv1 Sync
 * class; a cancel leaves it unsent.
 */
class LegacyBackupConfirmListener implements FullScreenDialog.onResultListener {
    final LegacyBackupTask task;

    LegacyBackupConfirmListener(LegacyBackupTask ctsk) {
        this.task = ctsk;
    }

    @Override
    public void onResult(boolean confirm) {
        if (confirm) {
            Sync.upload(this.task.activity, this.task.authToken, SyncType.ICON, this.task.zipFile);
        }
    }
}
