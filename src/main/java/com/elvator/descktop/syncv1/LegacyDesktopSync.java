/*
 * Backs up and restores the desktop icon layout stored as launchDB.json in the app's files
 * directory. backup needs that file to exist and runs LegacyBackupTask under an AsyncTaskDialog to
 * zip it into desktop.zip and upload it. restore has Sync download a chosen backup, unzips it into
 * the desktopsync sync directory and copies its launchDB.json over the live file with copyFile.
 * DesktopLaunchManager then reloads the layout, resets to page 0 and notifies the change.
 */
package com.elvator.descktop.syncv1;

import android.app.Activity;
import android.text.TextUtils;

import com.elvator.desktop.DesktopLaunchManager;
import com.elvator.support.Fusion;
import com.elvator.support.Zip;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.auth.sync.Sync;
import com.elvator.support.auth.sync.SyncType;
import com.elvator.support.auth.sync.SyncUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class LegacyDesktopSync {

	/**
	 * 备份当前桌面图标的数据配置到云端
	 * @param activity
	 * @param authToken
	 */
	public static void backup(final Activity activity, final String authToken) {
		// Without launchDB.json there is no saved layout, so the user is told and no task starts.
		final File srcFile = new File(activity.getFilesDir(), "launchDB.json");
		if(!srcFile.exists()){
			Fusion.syncForceTTS("暂时还没有可备份的数据！");
			return;
		}
		// desktop.zip in the files directory is the target the task zips into.
		final File zipFile = new File(activity.getFilesDir(), "desktop.zip");
		AsyncTaskDialog.open(activity, "云帆桌面", "准备同步到云端的数据",
				new LegacyBackupTask(activity, srcFile, zipFile, authToken));
	}
	
	/**
	 * 从备份中恢复桌面图标的数据配置
	 * @param activity
	 * @param authToken
	 * @param backupId 备份的id
	 */
	public static void restore(final Activity activity, final String authToken, final int backupId) {
		final File parentDir = SyncUtil.syncDir(activity, "desktopsync");
		final File descFile = new File(activity.getFilesDir(), "launchDB.json");
		Sync.restore(activity, authToken, SyncType.ICON, backupId, new Sync.IRestoreHandler() {
			@Override
			public boolean onDownload(File dataFile) {
				try {
					// Extraction happens before the listing, and only the first entry named
					// launchDB.json is used.
					Zip.upZipFile(dataFile, parentDir.getAbsolutePath());
					File[] files = parentDir.listFiles();
					for (File file : files) {
						if(TextUtils.equals(file.getName(), "launchDB.json")){
							copyFile(file.getAbsolutePath(), descFile.getAbsolutePath());
							// Reloading must follow the copy, and the notify follows the reload,
							// so observers get the restored data shown from page 0.
							DesktopLaunchManager.getInstance().loadLaunchData(activity);
							DesktopLaunchManager.getInstance().setCurrentPage(0);
							DesktopLaunchManager.getInstance().notifyLaunchChanged(activity);
							// false is returned only on a successful restore; the two failure
							// paths below return true.
							return false;
						}
					}
					// A backup without launchDB.json is announced as an old format and nothing is
					// copied.
					Fusion.syncForceTTS("旧版数据不支持恢复");
					return true;
				} catch (Exception e) {
					e.printStackTrace();
					Fusion.syncForceTTS("恢复数据失败,请您稍后再试");
				}
				return true;
			}
		});
	}

	/**
	 * FileOutputStream truncates the destination, so the copy fully replaces it. Exceptions are
	 * printed and passed to the caller, which reports the restore as failed.
	 */
	public static void copyFile(String srcFilePath, String dscFilePath) throws IOException {
		// The null starts let the finally block skip a channel that was never opened, for example
		// the destination when its path cannot be opened.
		FileChannel srcFileChannel = null;
		FileChannel dscFileChannel = null;
		try {
			srcFileChannel = new FileInputStream(srcFilePath).getChannel();
			dscFileChannel = new FileOutputStream(dscFilePath).getChannel();
			dscFileChannel.transferFrom(srcFileChannel, 0, srcFileChannel.size());
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if(srcFileChannel != null){
					srcFileChannel.close();
				}
				if(dscFileChannel != null){
					dscFileChannel.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
