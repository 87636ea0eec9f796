/*
 * Prepares and sends a desktop icon backup in two stages. doInBackground checks the network, then
 * zips the launch data file into zipFile, returning 200, -1 on an IOException or -3 without a
 * connection. onFail maps a code to a spoken message. onSuccess rejects zips over 3 MB, then
 * uploads through Sync.upload right away or after the data-usage confirm in
 * LegacyBackupConfirmListener, which reads this task's package-private fields.
 */
package com.elvator.descktop.syncv1;

import android.app.Activity;

import com.elvator.support.Fusion;
import com.elvator.support.Zip;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.DefaultAsyncTask;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.auth.sync.Sync;
import com.elvator.support.auth.sync.SyncType;
import com.elvator.support.text.Formatter;

import java.io.File;
import java.io.IOException;

final class LegacyBackupTask extends DefaultAsyncTask {
    final String authToken;
    final Activity activity;
    final File launchDbFile;
    final File zipFile;

    LegacyBackupTask(Activity activity, File launchDbFile, File zipFile, String authToken) {
        this.activity = activity;
        this.launchDbFile = launchDbFile;
        this.zipFile = zipFile;
        this.authToken = authToken;
    }

    @Override
    public Integer doInBackground(AsyncTaskDialog dlg) {
        // With a negative network type the zip is never written and -3 is returned.
        int networkType = Fusion.getNetworkType(this.activity);
        if (networkType >= 0) {
            try {
                File[] files = new File[]{this.launchDbFile};
                Zip.zipFiles(files, this.zipFile);
                return 200;
            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            }
        } else {
            return -3;
        }
    }

    @Override
    public boolean onFail(int code) {
        String ttsStr;
        // Codes other than -2 and -3, such as -1 from a failed zip, fall to the database-access
        // message.
        if (code == -2) {
            ttsStr = "没有需要同步的数据";
        } else if (code == -3) {
            ttsStr = "当前没有可用的网络连接";
        } else {
            ttsStr = "备份失败,无法访问数据库";
        }
        Fusion.syncForceTTS(ttsStr);
        return true;
    }

    @Override
    public boolean onSuccess() {
        // 备份文件上限为3MB
        if (this.zipFile.length() > 3145728L) {
            // 3145728 bytes is 3 × 1024 × 1024; for a larger zip the dialog's listener speaks a
            // cancel message whatever the user chooses, and no upload follows.
            ConfirmDialog.open(this.activity, "无法备份超过3兆的记事数据", new FullScreenDialog.onResultListener() {
                @Override
                public void onResult(boolean confirm) {
                    Fusion.syncTTS("取消备份,无法备份超过3兆的记事数据");
                }
            });
            return true;
        }
        // The network type is checked again after zipping: negative shows a toast, 0 asks the user
        // to accept the data cost with the zip size in the prompt, and any positive type uploads
        // directly.
        int type = Fusion.getNetworkType(this.activity);
        if (type > -1) {
            if (type == 0) {
                // The upload only happens if LegacyBackupConfirmListener receives a confirm.
                ConfirmDialog.open(this.activity, "本次同步备份大概需要" + Formatter.formatSize(this.zipFile.length()) + "的流量,确定开始同步吗?",
                        new LegacyBackupConfirmListener(this));
            } else {
                Sync.upload(this.activity, this.authToken, SyncType.ICON, this.zipFile);
            }
        } else {
            Fusion.toast(this.activity, "您当前似乎没有可用的网络,请打开数据网络后再试");
        }
        return true;
    }
}
