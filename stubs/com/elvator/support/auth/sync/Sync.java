/*
 * Stand-in for the cloud-sync client, an outside library that no registry serves. A folder on this
 * device (files/cloud/<type>) stands in for the cloud store: upload copies the file in under a new
 * id and the upload time, restore copies a stored file back out and hands it to the caller.
 */
package com.elvator.support.auth.sync;

import android.app.Activity;
import android.content.Context;

import com.elvator.common.PreferenceHelper;
import com.elvator.support.ui.CommonListActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Sync {

    /** Receives a downloaded backup. */
    public interface IRestoreHandler {
        /**
         * Restores from the downloaded file. Returns true when the handler has told the user the
         * outcome itself, false to let Sync announce the restore as done.
         */
        boolean onDownload(File dataFile);
    }

    private static File storeDir(Context context, SyncType type) {
        File dir = new File(new File(context.getFilesDir(), "cloud"), type.name().toLowerCase());
        dir.mkdirs();
        return dir;
    }

    /** The stored backups of the given kind, newest first. */
    static List<SyncFile> list(Context context, SyncType type) {
        List<SyncFile> files = new ArrayList<SyncFile>();
        File[] stored = storeDir(context, type).listFiles();
        if (stored != null) {
            for (File file : stored) {
                files.add(new SyncFile(file));
            }
        }
        Collections.sort(files, new Comparator<SyncFile>() {
            @Override
            public int compare(SyncFile a, SyncFile b) {
                return b.getId() - a.getId();
            }
        });
        return files;
    }

    /**
     * Stores a copy of the file as a new backup and says whether it worked. The sync page, when it
     * is showing, is refilled so that the new backup appears.
     */
    public static void upload(Activity activity, String authToken, SyncType type, File file) {
        List<SyncFile> stored = list(activity, type);
        int id = stored.isEmpty() ? 1 : stored.get(0).getId() + 1;
        File target = new File(storeDir(activity, type),
                id + "_" + System.currentTimeMillis() + "_" + file.getName());
        try {
            Files.copy(file.toPath(), target.toPath());
            PreferenceHelper.getInstance().speak("备份成功");
        } catch (IOException e) {
            e.printStackTrace();
            target.delete();
            PreferenceHelper.getInstance().speak("备份失败,请您稍后再试");
        }
        if (activity instanceof CommonListActivity
                && ((CommonListActivity) activity).getCurrentFragment() instanceof SyncFragment) {
            ((CommonListActivity) activity).getCurrentFragment().refreshModel();
        }
    }

    /**
     * Copies the backup with the given id out of the store and hands the copy to the handler; the
     * copy is deleted afterwards.
     */
    public static void restore(Activity activity, String authToken, SyncType type, int backupId,
            IRestoreHandler handler) {
        SyncFile backup = null;
        for (SyncFile file : list(activity, type)) {
            if (file.getId() == backupId) {
                backup = file;
            }
        }
        if (backup == null) {
            PreferenceHelper.getInstance().speak("没有找到这个备份");
            return;
        }
        File download = new File(activity.getCacheDir(), backup.file.getName());
        try {
            Files.copy(backup.file.toPath(), download.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            e.printStackTrace();
            PreferenceHelper.getInstance().speak("恢复数据失败,请您稍后再试");
            return;
        }
        if (!handler.onDownload(download)) {
            PreferenceHelper.getInstance().speak("恢复成功");
        }
        download.delete();
    }
}
