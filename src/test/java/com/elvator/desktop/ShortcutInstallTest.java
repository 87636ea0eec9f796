/*
 * Drives the three routes by which a shortcut reaches the desktop: the INSTALL_SHORTCUT broadcast
 * handled by InstallShortcutReceiver, AddItemActivity with a platform pin request, and
 * FileShortcutCreateActivity picking a page for a file path. Each route adds a LaunchItem, saves
 * the layout and speaks a confirmation that names the page. savedLast reloads from disk, so each
 * assertion proves the item was saved, not just held in memory. Capping the page capacity at page
 * 0's current size forces a new item onto page 1.
 */
package com.elvator.desktop;

import android.app.Activity;
import android.content.*;
import android.content.pm.*;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.view.*;
import android.widget.*;

import com.alibaba.fastjson.JSON;
import com.elvator.common.CmdItem;
import com.elvator.desktop.bean.*;
import com.elvator.lockscreen.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 13 and 14: INSTALL_SHORTCUT, AddItemActivity's pin request and FileShortcutCreateActivity. */
public class ShortcutInstallTest extends LauncherTestBase {

    private final DesktopLaunchManager manager = DesktopLaunchManager.getInstance();
    private final ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.Main");
    /**
     * A small bitmap used as the shortcut icon in both the broadcast and the pin request.
     */
    private final Bitmap icon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);

    /** The system's side of a pin request. */
    static class PinRequest extends IPinItemRequest.Stub {
        ShortcutInfo info;
        /**
         * Set by accept, so a test can tell whether AddItemActivity confirmed the pin.
         */
        boolean accepted;

        public boolean isValid() { return true; }
        public boolean accept(Bundle options) { return accepted = true; }
        public ShortcutInfo getShortcutInfo() { return info; }
        public android.appwidget.AppWidgetProviderInfo getAppWidgetProviderInfo() { return null; }
        public Bundle getExtras() { return null; }
    }

    private LaunchItem savedLast(int pageIndex) {
        manager.loadLaunchData(app);
        List<LaunchItem> page = manager.getPageItems(pageIndex);
        // The last item of the page, which is where new shortcuts are appended.
        return page.get(page.size() - 1);
    }

    private static Intent install(Intent target, String name) {
        return new Intent("com.android.launcher.action.INSTALL_SHORTCUT")
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, target).putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
    }

    @Test
    public void broadcastAddsShortcutToFirstPageWithRoom() {
        // Page 0 becomes exactly full, so the shortcut goes to the end of page 1, spoken as 桌面1.
        manager.setPageCapacity(manager.getPageItemCount(0));
        Intent target = new Intent().setComponent(notes);
        // The broadcast reaches the receiver only once this permission is granted.
        shadowOf(app).grantPermissions("com.android.launcher.permission.INSTALL_SHORTCUT");
        app.sendBroadcast(install(target, "新笔记").putExtra(Intent.EXTRA_SHORTCUT_ICON, icon));
        idle(0);

        assertTrue(speech.heard("新笔记快捷方式成功添加至桌面1"));
        LaunchItem item = savedLast(1);
        assertEquals("新笔记", item.getName());
        // For a broadcast the item stores the target intent's URI string, and the icon is stored
        // as base64.
        assertEquals(target.toUri(0), item.getShortcutInfo());
        assertFalse(item.getIconBase64().isEmpty());
    }

    @Test
    public void broadcastRules() {
        InstallShortcutReceiver receiver = new InstallShortcutReceiver();
        // Registers the target activity with the label 记事, used when a broadcast has no name.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(notes).nonLocalizedLabel = "记事";
        // Ignored: no target package, the phoneapp's shortcuts. No name: the activity's label.
        receiver.onReceive(app, install(new Intent(), "x"));
        receiver.onReceive(app, install(new Intent().setPackage("com.elvator.phoneapp"), "x"));
        receiver.onReceive(app, install(new Intent().setComponent(notes), null));
        assertEquals("记事", savedLast(0).getName());
        // Only the third broadcast spoke; the first two were dropped silently.
        assertEquals(1, speech.texts.size());
        // No name and only a package: no activity to name it, added with an empty label.
        receiver.onReceive(app, install(new Intent().setPackage(notes.getPackageName()), null));
        assertEquals("", savedLast(0).getName());
        assertEquals(notes.getPackageName(), savedLast(0).getPackageName());
    }

    /** AddItemActivity with a real PinItemRequest. */
    private PinRequest pin(String action) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = notes.getPackageName();
        // Installed so createPackageContext can succeed for the ShortcutInfo builder.
        shadowOf(app.getPackageManager()).installPackage(info);
        PinRequest request = new PinRequest();
        request.info = new ShortcutInfo.Builder(app.createPackageContext(info.packageName, 0), "compose")
                .setShortLabel("写笔记").setIntent(new Intent(Intent.ACTION_EDIT)).setActivity(notes)
                .setIcon(Icon.createWithBitmap(icon)).build();
        Intent intent = new Intent(action).putExtra(LauncherApps.EXTRA_PIN_ITEM_REQUEST,
                new LauncherApps.PinItemRequest(request, LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT));
        // The activity handles the request in onCreate and finishes at once.
        assertTrue(Robolectric.buildActivity(AddItemActivity.class, intent).create().get().isFinishing());
        return request;
    }

    @Test
    public void pinRequestAddsShortcutAcceptsAndStartsDesktopThenApp() throws Exception {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = shadowOf(app.getPackageManager()).addActivityIfNotPresent(notes);
        // Lets the launcher intent for the notes package resolve, so the app can be started after
        // the pin.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(notes.getPackageName()), info);
        manager.setPageCapacity(manager.getPageItemCount(0));
        assertTrue(pin(LauncherApps.ACTION_CONFIRM_PIN_SHORTCUT).accepted);

        assertTrue(speech.heard("写笔记快捷方式成功添加至桌面1"));
        // A pinned shortcut stores JSON; its intent.launch entry is an intent URI carrying
        // shortcut_id and the target component.
        Intent launch = Intent.parseUri(JSON.parseObject(savedLast(1).getShortcutInfo()).getString("intent.launch"), 0);
        assertEquals("compose", launch.getStringExtra("shortcut_id"));
        assertEquals(notes, launch.getComponent());
        // The desktop is started at once; the app starts only after the posted delay runs.
        assertEquals(Desktop.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        idle(1000);
        assertEquals(notes, shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void desktopShellPinAction() throws Exception {
        // Added and not accepted here: the desktop shell is asked to confirm.
        assertFalse(pin("com.elvator.desktopshell.action.PIN_SHORTCUT").accepted);
        idle(1000);
        // The confirmation goes to the desktop shell package, and the shortcut is still saved, on
        // page 0 since the capacity was not limited.
        assertEquals("com.elvator.desktopshell", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertEquals("写笔记", savedLast(0).getName());
    }

    private FileShortcutCreateActivity openFileShortcut() {
        // The item name comes from the last path segment, song.mp3.
        Intent intent = new Intent(app, FileShortcutCreateActivity.class).putExtra("path", "/sdcard/song.mp3");
        return Robolectric.buildActivity(FileShortcutCreateActivity.class, intent).setup().get();
    }

    private static void click(Activity activity, int row) {
        ((ListView) activity.findViewById(R.id.list)).performItemClick(null, row, row);
    }

    @Test
    public void fileShortcutOnNewPageAfterConfirm() {
        int pages = manager.getPageCount();
        FileShortcutCreateActivity activity = openFileShortcut();
        assertTrue(speech.heard("桌面选择界面"));
        // One row per existing page plus a final 空白桌面 row for a new page.
        assertEquals(pages + 1, activity.getListItems().size());
        assertEquals("空白桌面", ((CmdItem) activity.getListItems().get(pages)).cmdStr);

        click(activity, pages);
        assertTrue(speech.heard("是否增加一个空白桌面，并添加图标到此桌面？"));
        // The dialog's second child is the confirm button.
        ViewGroup dialog = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("确定", ((Button) dialog.getChildAt(1)).getText());
        dialog.getChildAt(1).performClick();
        assertTrue(speech.heard("发送成功"));
        assertTrue(activity.isFinishing());
        // The new blank page's index equals the old page count.
        LaunchItem item = savedLast(pages);
        assertEquals(LauncheType.FileShortcut, item.getType());
        assertEquals("song.mp3", item.getName());
        assertEquals("/sdcard/song.mp3", item.getShortcutInfo());
    }

    @Test
    public void fileShortcutPreviewPlacement() {
        FileShortcutCreateActivity activity = openFileShortcut();
        click(activity, 1);
        Intent preview = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Picking page row 1 opens the preview for a result, with mainpage set to 1.
        assertEquals(1, preview.getIntExtra("mainpage", -1));

        // Right in the preview places the file at the end of page 1; the result closes the chooser.
        SubDesktop subDesktop = Robolectric.buildActivity(SubDesktop.class, preview).setup().get();
        subDesktop.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // Lets the posted placement and speech run.
        idle(600);
        assertTrue(speech.heard("发送成功"));
        assertEquals("song.mp3", savedLast(1).getName());
        assertEquals(Activity.RESULT_OK, shadowOf(subDesktop).getResultCode());
        // Returning RESULT_OK to the chooser makes it finish.
        shadowOf(activity).receiveResult(preview, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
    }
}
