/*
 * Drives EditActivity, the long-press edit menu, under Robolectric and checks what each menu row
 * does: the spoken feedback, the intents it starts, the answers to its dialogs and what
 * DesktopLaunchManager saves. Each test picks or installs a LaunchItem and opens the menu through
 * ScreenHelper.edit, which makes that item the manager's selected item before the activity is
 * built. It then taps rows by their text and answers the latest dialog. Saved changes are
 * confirmed by calling dm.loadLaunchData, so a change kept only in memory fails. Settings are read
 * back through the PreferenceHelper singleton the activity writes to.
 */
package com.elvator.lockscreen;

import android.app.Activity;
import android.content.Intent;

import com.elvator.common.CmdItem;
import com.elvator.common.PreferenceHelper;
import com.elvator.desktop.SelectionManager;
import com.elvator.desktop.SelectionManager.SelectionScope;
import com.elvator.desktop.bean.LaunchItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class EditActivityTest extends ScreenHelper {
    /**
     * The same singleton the activity writes to, so reads here see its settings at once, with no
     * reload.
     */
    private final PreferenceHelper prefs = PreferenceHelper.getInstance();

    /** Job 5: long press an icon: the menu lists what the app allows; delete after confirm. */
    @Test
    public void longPressListsCommandsAndDeletesAfterConfirm() {
        install("com.elvator.music", "com.elvator.music.MusicList", "音乐", 1);
        Desktop desktop = desktop();
        // A long press on the desktop sets the selected item and starts the edit screen; next()
        // takes that started intent, so the menu is built with exactly the extras the desktop
        // sends.
        desktop.onItemLongClick(item(0, "音乐"));
        EditActivity edit = edit(dm.getSelectedItem(), next());
        assertTrue(speech.heard("图标编辑界面"));
        // Only the first six rows and the row at index 9 are pinned; index 9 is the
        // default-shortcut row numbered 4.
        assertEquals(asList("卸载", "应用详情", "分享应用", "移动图标", "批量操作", "删除图标"), rows(menu).subList(0, 6));
        assertEquals("设置为默认快捷方式4", rows(menu).get(9));
        row("删除图标");
        assertTrue(speech.heard("确定要删除音乐图标吗？"));
        // A null text leaves the input untouched; only the named button of the latest dialog is
        // tapped.
        answer(null, "确定");
        assertTrue(speech.heard("删除成功") && edit.isFinishing());
        // Reloading from storage proves the icon was deleted from the saved data and not only from
        // memory.
        dm.loadLaunchData(app);
        assertNull(item(0, "音乐"));
    }

    /** App details, share APK and uninstall; back from uninstall closes once the app is gone. */
    @Test
    public void appCommandsStartTheirIntents() {
        install("com.elvator.music", "com.elvator.music.MusicList", "音乐", 1);
        // A bare Intent has no menu-type extra, so the ordinary desktop icon menu is built.
        EditActivity edit = edit(item(0, "音乐"), new Intent());
        row("应用详情");
        // toUri(0) puts the package URI and the action into one string, so one assertion checks
        // both.
        assertEquals("package:com.elvator.music#Intent;action=android.settings.APPLICATION_DETAILS_SETTINGS;end", next().toUri(0));
        row("分享应用");
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared file is the sourceDir that install() set to /data/app/<pkg>/base.apk, exposed
        // under the file provider's "root" path.
        assertEquals("content://com.elvator.desktop.fileprovider/root/data/app/com.elvator.music/base.apk",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        // Without the read grant the receiving app could not open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        row("卸载");
        // Uninstall is started for a result, so the activity reacts when that activity returns.
        IntentForResult uninstall = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals("package:com.elvator.music#Intent;action=android.intent.action.UNINSTALL_PACKAGE;end", uninstall.intent.toUri(0));
        // The package is still installed, so even RESULT_OK leaves the menu open.
        shadowOf(edit).receiveResult(uninstall.intent, Activity.RESULT_OK, null);
        assertFalse(edit.isFinishing());
        shadowOf(app.getPackageManager()).deletePackage("com.elvator.music");
        // Once the package is deleted, even a cancel result closes the menu: the outcome follows
        // whether the package is still there, not the result code.
        shadowOf(edit).receiveResult(uninstall.intent, Activity.RESULT_CANCELED, null);
        assertTrue(edit.isFinishing());
    }

    /** Launch (app-list menu) starts the app; a failed launch is spoken. */
    @Test
    public void appListMenuLaunches() {
        // The isAppListMenu extra switches to the app-list menu, which has a launch row; the
        // package is not installed here.
        edit(new LaunchItem("聊天", "com.example.chat", ".Main"), new Intent().putExtra("isAppListMenu", true));
        row("启动");
        assertEquals("com.example.chat/.Main", next().getComponent().flattenToShortString());
        // Strict activity checks make starting an unresolvable component throw, so the second
        // launch fails and the failure is spoken.
        shadowOf(app).checkActivities(true);
        row("启动");
        assertTrue(speech.heard("启动失败！"));
    }

    /** Folder and shortcut-slot menus; a fixed icon or a switched-off long press opens none. */
    @Test
    public void menuFollowsTheItem() {
        edit(item(1, "实用工具"), new Intent());
        // A folder gets only folder commands and no app commands.
        assertEquals(asList("重命名", "移动文件夹", "批量操作"), rows(menu));
        // A shortcut-slot item from getSubLaunchItems offers only move and batch.
        edit(dm.getSubLaunchItems().get(0), new Intent());
        assertEquals(asList("移动图标", "批量操作"), rows(menu));

        // A plain host activity calls the static entry point in the same way other screens do.
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The fixed management icon starts no edit screen at all.
        EditActivity.start(activity, item(0, "应用管理"));
        assertNull(next());
        // With LongPressToDeleteIcon off, even an ordinary app icon opens no menu.
        prefs.putBoolean("LongPressToDeleteIcon", false);
        EditActivity.start(activity, item(0, "音乐"));
        assertNull(next());
    }

    /** Folder rename through the name input: a too long name is refused aloud, a valid one saved. */
    @Test
    public void renameFolder() {
        EditActivity edit = edit(item(1, "实用工具"), new Intent());
        row("重命名");
        // The prompt reads out the current name and the six-character limit.
        assertTrue(speech.heard("请输入文件夹名，实用工具，输入不能为空，最多输入6个字符！"));
        // Seven characters are one over the limit; the refusal is spoken and the dialog stays open
        // for another answer.
        answer("一二三四五六七", "确定");
        assertTrue(speech.heard("输入内容超过6个字符"));
        answer("工具", "确定");
        assertTrue(speech.heard("重命名成功") && edit.isFinishing());
        dm.loadLaunchData(app);
        // The renamed folder keeps its slot, index 4 on page 1.
        assertEquals(4, dm.getPageItems(1).indexOf(item(1, "工具")));
    }

    /** Delete is kept on cancel; default shortcut 2 replaces that slot after confirm, saved. */
    @Test
    public void deleteCancelAndDefaultShortcut() {
        EditActivity edit = edit(item(0, "音乐"), new Intent());
        row("删除图标");
        // Cancel leaves the menu open and the icon in place.
        answer(null, "取消");
        assertFalse(edit.isFinishing());
        assertNotNull(item(0, "音乐"));
        row("设置为默认快捷方式2");
        // The confirmation names the icon now in slot 2 that will be replaced.
        assertTrue(speech.heard("确定将 音乐 设置为默认快捷方式2，原有的 短信 图标将被替换！"));
        answer(null, "确定");
        assertTrue(speech.heard("设置成功") && edit.isFinishing());
        dm.loadLaunchData(app);
        // Slot 2 is index 1, because getSubLaunchItems is zero-based.
        assertEquals("音乐", dm.getSubLaunchItems().get(1).getName());
        assertTrue(dm.isSubItemsChanged());
    }

    /** Batch mode selects on the desktop and says how to go on. */
    @Test
    public void batchModeSelectsItsScope() {
        edit(item(0, "音乐"), new Intent());
        row("批量操作");
        // Choosing batch mode from a desktop icon marks the whole desktop scope as selected.
        assertTrue(SelectionManager.getInstance().isSelectAll(SelectionScope.DESKTOP));
        assertTrue(speech.heard("切换到多选模式，右滑可打开批量操作，双指左右滑切换桌面"));
    }

    /** Job 6: notification and toast block toggle and persist; QQ report toggles; WeChat mode from its list. */
    @Test
    public void reportSettingsToggleAndPersist() {
        install("com.example.chat", "com.example.chat.Main", "聊天", 1);
        edit(new LaunchItem("聊天", "com.example.chat", ".Main"), new Intent());
        row("屏蔽来自聊天的通知播报");
        answer(null, "确定");
        row("屏蔽来自聊天的气泡播报");
        answer(null, "确定");
        assertTrue(speech.heard("已屏蔽来自聊天的通知播报") && speech.heard("已屏蔽来自聊天的气泡播报"));
        // Each block list is a JSON object from package name to label, kept under its own
        // preference key.
        assertEquals("{\"com.example.chat\":\"聊天\"}", prefs.getString("app_notification_black_list", null));
        assertEquals("{\"com.example.chat\":\"聊天\"}", prefs.getString("app_toast_black_list", null));

        edit(new LaunchItem("QQ", "com.tencent.mobileqq", ".Splash"), new Intent());
        row("关闭qq新消息播报");
        // The default of 1 passed to getInt means the check passes only if a 0 was actually
        // written.
        assertEquals(0, prefs.getInt("QQNotificationReport", 1));
        // The row now uses the opposite wording, so the menu is rebuilt after the toggle.
        assertTrue(speech.heard("已关闭qq新消息播报") && rows(menu).contains("打开qq新消息播报"));

        EditActivity edit = edit(new LaunchItem("微信", "com.tencent.mm", ".Launcher"), new Intent());
        row("微信新消息播报");
        // The mode row replaces the menu rows with a list of three modes.
        assertEquals(asList("播报联系人和消息内容", "仅播报联系人", "关闭"), rows(menu));
        row("仅播报联系人");
        // The second mode is stored as 1, its zero-based position in that list.
        assertEquals(1, prefs.getInt("MMNotificationReportV1", 0));
        assertTrue(speech.heard("设置成功"));
        // The row is found by its text and not by a fixed index; its description shows the chosen
        // mode.
        assertEquals("仅播报联系人", ((CmdItem) edit.getListItems().get(rows(menu).indexOf("微信新消息播报"))).cmdDes);
    }

    /** Reporting off: a blocked app is unblocked at once and the switch offered; cancel changes nothing. */
    @Test
    public void reportSwitchOffUnblocksAndOffersTheSetting() {
        // The block list is filled in advance so the menu offers the unblock row.
        prefs.putString("app_notification_black_list", "{\"com.example.chat\":\"聊天\"}");
        edit(new LaunchItem("聊天", "com.example.chat", ".Main"), new Intent());
        // Unblocking needs no confirmation: the list empties at once and the row goes back to the
        // block wording.
        row("解除屏蔽来自聊天的通知播报");
        assertEquals("{}", prefs.getString("app_notification_black_list", null));
        assertTrue(rows(menu).contains("屏蔽来自聊天的通知播报"));
        // The dialog that follows offers the report setting; confirming it lists report modes in
        // the menu, and "content only" turns the app label off.
        answer(null, "确定");
        row("仅播报内容");
        assertTrue(prefs.getBoolean("AllowReportNotificationInfo", false));
        assertFalse(prefs.getBoolean("AllowReportNotificationAppLabel", true));

        row("屏蔽来自聊天的通知播报");
        // Cancelling the block confirmation writes nothing, so the list stays empty.
        answer(null, "取消");
        assertEquals("{}", prefs.getString("app_notification_black_list", null));
    }
}
