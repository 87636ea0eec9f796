/*
 * Zips the desktop launch data file and then uploads it as a SyncType.ICON backup. doInBackground
 * checks the network and writes the zip, returning 200 on success, -1 on an IOException and -3
 * with no connection. onFail turns a failure code into a spoken message. onSuccess checks the zip
 * size and the network type, then uploads at once or asks first through BackupConfirmListener,
 * which reads this task's fields.
 */
package com.elvator.descktop.sync;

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

final class BackupTask extends DefaultAsyncTask {
    final String authToken;
    final Activity activity;
    final File launchDbFile;
    final File zipFile;

    BackupTask(Activity activity, File launchDbFile, File zipFile, String authToken) {
        this.activity = activity;
        this.launchDbFile = launchDbFile;
        this.zipFile = zipFile;
        this.authToken = authToken;
    }

    @Override
    public Integer doInBackground(AsyncTaskDialog dlg) {
        // The network is checked before zipping, so with no connection (a negative type) no zip is
        // written and -3 is returned.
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
        // Any code other than -2 or -3, including -1 from a failed zip, gets the database-access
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
            // 3145728 is 3 × 1024 × 1024 bytes; a zip of 3145729 bytes stops here, and this
            // listener only speaks a cancel message whichever button is pressed, so nothing is
            // uploaded.
            ConfirmDialog.open(this.activity, "无法备份超过3兆的记事数据", new FullScreenDialog.onResultListener() {
                @Override
                public void onResult(boolean confirm) {
                    Fusion.syncTTS("取消备份,无法备份超过3兆的记事数据");
                }
            });
            return true;
        }
        // The network type is read again after zipping: a negative value means no connection, 0
        // asks the user to accept the data cost first, and any positive type uploads at once.
        int type = Fusion.getNetworkType(this.activity);
        if (type > -1) {
            if (type == 0) {
                // The prompt shows the zip length through Formatter.formatSize, and the upload
                // waits for BackupConfirmListener to receive a confirm.
                ConfirmDialog.open(this.activity, "本次同步备份大概需要" + Formatter.formatSize(this.zipFile.length()) + "的流量,确定开始同步吗?",
                        new BackupConfirmListener(this));
            } else {
                Sync.upload(this.activity, this.authToken, SyncType.ICON, this.zipFile);
            }
        } else {
            Fusion.toast(this.activity, "您当前似乎没有可用的网络,请打开数据网络后再试");
        }
        return true;
    }
}
