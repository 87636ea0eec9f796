/*
 * Drives the cloud backup screens under Robolectric by clicking list rows, pressing dialog
 * buttons, and checking the spoken text and the files under the app's files directory.
 * backupThenRestore runs one flow against two SyncDataActivity classes: it backs up, changes the
 * desktop layout, restores, and then tries a zip without launchDB.json. Uploaded backups are
 * counted as the files in cloud/icon under the files directory. Background work is awaited by
 * polling with waitFor().
 */
package com.elvator.descktop.sync;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.elvator.desktop.DesktopLaunchManager;
import com.elvator.desktop.LauncherTestBase;
import com.elvator.desktop.R;
import com.elvator.support.Zip;
import com.elvator.support.auth.sync.SyncFragment;
import com.elvator.support.ui.CommonListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 17 and 18 (cloud backup and restore, current and legacy) and BackupTask's checks. */
public class SyncDataActivityTest extends LauncherTestBase {

    @Test
    public void backupAndRestore() throws Exception {
        backupThenRestore(SyncDataActivity.class);
    }

    @Test
    public void legacyBackupAndRestore() throws Exception {
        backupThenRestore(com.elvator.descktop.syncv1.SyncDataActivity.class);
    }

    private void backupThenRestore(Class<? extends CommonListActivity> cls) throws Exception {
        // Wi-Fi is set first so the backup does not stop to ask about traffic, as it does for
        // TYPE_MOBILE in backupChecksNetwork().
        network(ConnectivityManager.TYPE_WIFI);
        CommonListActivity activity = Robolectric.buildActivity(cls).setup().get();
        assertTrue(speech.heard("桌面图标云同步界面！"));
        // Sign-in finishes in the background, so the test polls until the SyncFragment page is on
        // top.
        waitFor(() -> activity.getCurrentFragment() instanceof SyncFragment); // signed in
        assertTrue(speech.heard("云同步界面,还没有备份"));
        File db = new File(app.getFilesDir(), "launchDB.json");
        // A text snapshot of the layout file at backup time, compared after the restore.
        String saved = new String(Files.readAllBytes(db.toPath()));

        click(activity, 0); // 立即备份
        waitFor(() -> speech.heard("备份成功"));
        assertEquals(1, cloud().length);
        // Row 0 stays the backup command; row 1 is the new backup, which is clicked below to
        // restore.
        assertEquals(2, activity.getListItems().size()); // the page now lists the backup

        DesktopLaunchManager manager = DesktopLaunchManager.getInstance();
        String first = manager.getPageItems(0).get(0).getName();
        // Removing the first item of page 0 and moving to page 1 gives the restore a change to
        // undo both in the file and in the shown page.
        manager.removeItem(manager.getPageItems(0).get(0));
        manager.saveLaunchData(app);
        manager.setCurrentPage(1);
        assertNotEquals(saved, new String(Files.readAllBytes(db.toPath())));

        click(activity, 1); // the stored backup
        // Checked straight after click(), with no polling, unlike the backup.
        assertTrue(speech.heard("恢复成功"));
        assertEquals(saved, new String(Files.readAllBytes(db.toPath())));
        assertEquals(first, manager.getPageItems(0).get(0).getName());
        // The restore also resets the shown page to 0, not just the saved layout.
        assertEquals(0, manager.getCurrentPage());

        // An older version's backup, without launchDB.json, changes nothing.
        File other = new File(app.getFilesDir(), "other.txt");
        // A one-byte file gives the zip content that is not launchDB.json.
        Files.write(other.toPath(), new byte[1]);
        // refreshModel() below reads the list again so the page includes this zip; the test
        // expects it at row 1.
        Zip.zipFiles(new File[] {other}, new File(app.getFilesDir(), "cloud/icon/2_0_desktop.zip"));
        manager.removeItem(manager.getPageItems(0).get(0));
        manager.saveLaunchData(app);
        // A new snapshot after one more removal, so an unchanged file shows the legacy backup was
        // not applied.
        saved = new String(Files.readAllBytes(db.toPath()));
        activity.getCurrentFragment().refreshModel();
        // Cleared so that the assertFalse below cannot match the 恢复成功 spoken by the earlier
        // restore.
        speech.texts.clear();
        click(activity, 1);
        assertTrue(speech.heard("旧版数据不支持恢复"));
        assertFalse(speech.heard("恢复成功"));
        assertEquals(saved, new String(Files.readAllBytes(db.toPath())));
    }

    @Test
    public void backupChecksNetwork() throws Exception {
        CommonListActivity activity = signedInPage();
        // A negative type clears the active network, so no connection is available at all.
        network(-1);
        click(activity, 0);
        waitFor(() -> speech.heard("当前没有可用的网络连接"));
        assertEquals(0, cloud().length);

        // Mobile data: the expected traffic is asked for first; cancel uploads nothing.
        network(ConnectivityManager.TYPE_MOBILE);
        click(activity, 0);
        waitFor(() -> speech.heard("的流量,确定开始同步吗?"));
        // Cancelling must leave cloud/icon empty; the next click asks again.
        answer("取消");
        assertEquals(0, cloud().length);
        // Cleared so the second waitFor() cannot pass on the first prompt's speech.
        speech.texts.clear();
        click(activity, 0);
        waitFor(() -> speech.heard("的流量,确定开始同步吗?"));
        answer("确定");
        assertTrue(speech.heard("备份成功"));
        assertEquals(1, cloud().length);
    }

    @Test
    public void backupChecksFileAndSize() throws Exception {
        CommonListActivity activity = signedInPage();
        network(ConnectivityManager.TYPE_WIFI);
        File db = new File(app.getFilesDir(), "launchDB.json");
        // Without the layout file there is nothing to back up; the message is checked at once,
        // without waitFor().
        assertTrue(db.delete());
        click(activity, 0);
        assertTrue(speech.heard("暂时还没有可备份的数据！"));

        // 3200 * 1024 = 3,276,800 bytes; the fixed seed gives the same content on every run.
        byte[] big = new byte[3200 * 1024]; // does not shrink when zipped
        new Random(1).nextBytes(big);
        Files.write(db.toPath(), big);
        click(activity, 0);
        waitFor(() -> speech.heard("无法备份超过3兆的记事数据"));
        // Pressing 确定 on the size warning still ends in a cancelled backup, as the next line
        // checks.
        answer("确定");
        assertTrue(speech.heard("取消备份,无法备份超过3兆的记事数据"));
        assertEquals(0, cloud().length);
    }

    private CommonListActivity signedInPage() {
        // A stored token opens the screen already signed in, so the SyncFragment is checked right
        // after setup() with no waiting.
        app.getSharedPreferences("dauth", Context.MODE_PRIVATE).edit().putString("token", "t").commit();
        CommonListActivity activity = Robolectric.buildActivity(SyncDataActivity.class).setup().get();
        assertTrue(activity.getCurrentFragment() instanceof SyncFragment);
        return activity;
    }

    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Any negative type means no active network; otherwise a connected network of that type
        // becomes the active one.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private File[] cloud() {
        File[] files = new File(app.getFilesDir(), "cloud/icon").listFiles();
        // listFiles() returns null while the folder does not exist, which is counted as zero
        // backups.
        return files == null ? new File[0] : files;
    }

    private static void click(CommonListActivity activity, int row) {
        ((ListView) activity.findViewById(R.id.list)).performItemClick(null, row, row);
        idle(100);
    }

    /** Presses the button of that label in the dialog on top. */
    private static void answer(String label) {
        // The latest dialog Robolectric recorded; it must still be open.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(press(dialog.getWindow().getDecorView(), label));
        idle(100);
        // Pressing a button must also close the dialog.
        assertFalse(dialog.isShowing());
    }

    /**
     * Walks the view tree depth first and clicks the first Button whose text equals label; returns
     * false when none matches.
     */
    private static boolean press(View view, String label) {
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (press(((ViewGroup) view).getChildAt(i), label)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Lets the background task finish and its result run on the main thread (at most 5 s). */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 250 rounds of 20 ms give the 5 s limit; the real sleep lets the background thread work,
        // and idle(20) lets its posted result run.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(20);
        }
        // Fails if the condition is still false after the last round.
        assertTrue(done.getAsBoolean());
    }
}
