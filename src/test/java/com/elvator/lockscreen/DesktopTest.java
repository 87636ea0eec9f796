/*
 * Tests the Desktop home activity through Robolectric. Covered areas: building, saving and
 * reloading the layout in launchDB.json; spoken feedback while browsing with keys and touch; what
 * a click starts for each kind of item; dropping icons whose target is gone; and folder sounds.
 * startDesktop brings the activity to where a user meets it, with start-up work done, focus given
 * and the start-up intent queue drained. The shadow LauncherApps records shortcut starts in a
 * static field. The shared DesktopLaunchManager is read and changed directly between steps.
 */
package com.elvator.lockscreen;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.UserHandle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;

import com.alibaba.fastjson.JSON;
import com.elvator.common.PreferenceHelper;
import com.elvator.desktop.DesktopApplication;
import com.elvator.desktop.AppList;
import com.elvator.desktop.DesktopLaunchManager;
import com.elvator.desktop.LauncherTestBase;
import com.elvator.desktop.R;
import com.elvator.desktop.bean.LaunchData;
import com.elvator.desktop.bean.LaunchItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLauncherApps;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = DesktopTest.RecordingLauncherApps.class)
public class DesktopTest extends LauncherTestBase {
    /**
     * Shortcut info as the items store it: a launch intent carrying shortcut_id ride, plus user
     * handle 0. A start through LauncherApps is recorded as "com.x.taxi/ride/0".
     */
    private static final String RIDE = "{\"intent.launch\":\"#Intent;S.shortcut_id=ride;end\",\"userHandle\":0}";
    private final DesktopLaunchManager mgr = DesktopLaunchManager.getInstance();

    /** Records shortcut starts (unsupported in Robolectric). */
    @Implements(LauncherApps.class)
    public static class RecordingLauncherApps extends ShadowLauncherApps {
        /**
         * Static, so its value outlives the test that set it.
         */
        static String started;

        @Implementation
        protected void startShortcut(String pkg, String id, Rect bounds, Bundle opts, UserHandle user) {
            // Recorded as package/shortcut id/user id.
            started = pkg + "/" + id + "/" + user.getIdentifier();
        }
    }

    /**
     * Waits 2 seconds for delayed start-up tasks, then gives focus and runs what focus posts.
     * Every activity started so far is drained so later checks see only their own.
     */
    private ActivityController<Desktop> startDesktop() {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ActivityController<Desktop> c = Robolectric.buildActivity(Desktop.class, home).setup();
        idle(2000);
        c.windowFocusChanged(true);
        idle(0);
        while (shadowOf(c.get()).getNextStartedActivity() != null) ; // home-role request
        return c;
    }

    /**
     * Uses current uptime with a 50 ms press and no idle afterwards, so checks read results
     * produced synchronously by the key handling.
     */
    private static void key(Desktop d, int code) {
        long t = SystemClock.uptimeMillis();
        d.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0));
        d.dispatchKeyEvent(new KeyEvent(t, t + 50, KeyEvent.ACTION_UP, code, 0));
    }

    private String last() {
        return speech.texts.get(speech.texts.size() - 1);
    }

    /**
     * Names in the grid's order; the grid shows the current page followed by the sub items, as 11
     * + 4 below shows.
     */
    private static List<String> icons(Desktop d) {
        Adapter a = ((GridView) d.findViewById(R.id.app_grid)).getAdapter();
        List<LaunchItem> items = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) items.add((LaunchItem) a.getItem(i));
        return names(items);
    }

    private String readDb() throws Exception {
        // launchDB.json lives in the app's private files directory and is read as UTF-8.
        return new String(Files.readAllBytes(app.getFileStreamPath("launchDB.json").toPath()), "UTF-8");
    }

    /**
     * Finds views in the newest dialog whose text contains label; performClick must report that it
     * handled the click.
     */
    private static void click(String label) {
        ArrayList<View> found = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        assertTrue(found.get(found.size() - 1).performClick()); // the button follows the text
    }

    /**
     * Installs pkg with the given version, so version checks see it.
     */
    private void install(String pkg, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.setLongVersionCode(versionCode);
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Job 1: the first HOME start builds and saves the default layout. */
    @Test
    public void homeStartBuildsSavesAndReloadsTheLayout() throws Exception {
        assertTrue(app.deleteFile("launchDB.json")); // written by the base's reset
        ActivityController<Desktop> c = startDesktop();
        assertTrue(speech.heard("星光桌面"));
        LaunchData data = JSON.parseObject(readDb(), LaunchData.class);
        // The default layout has two pages: page 1 holds seven icons and the sub row holds four.
        assertEquals(2, data.getPageCount());
        assertEquals(Arrays.asList("日历", "生活服务", "商城", "时钟", "实用工具", "办公生活", "休闲娱乐"),
                names(data.getLaunchItems(1)));
        assertEquals(Arrays.asList("拨号", "短信", "通话记录", "联系人"), names(data.getSubLaunchItems()));
        // start-up tasks: audio editor (once) and push icon
        List<LaunchItem> page0 = data.getLaunchItems(0);
        // Start-up tasks append two icons to page 0: the audio editor second to last and the
        // message icon last.
        assertEquals("音频编辑", page0.get(page0.size() - 2).getName());
        assertEquals("示例消息", page0.get(page0.size() - 1).getName());
        // Page 0 holds 12 icons, and the grid shows them first, in the same order.
        assertEquals(icons(c.get()).subList(0, 12), names(page0));

        // a later start keeps the user's layout: first icon renamed, audio editor dropped
        c.pause().stop().destroy();
        page0.get(0).setName("我的设置");
        // Index 10 is the audio editor (size 12 minus 2), removed as a user would.
        page0.remove(10);
        Files.write(app.getFileStreamPath("launchDB.json").toPath(), JSON.toJSONString(data).getBytes("UTF-8"));
        // The restart shows the edited file: the renamed first icon, 11 page icons plus 4 sub
        // items. The audio editor is not added back, because that start-up task ran once.
        List<String> shown = icons(startDesktop().get());
        assertEquals("我的设置", shown.get(0));
        assertEquals(11 + 4, shown.size());
        assertNull(mgr.findAppItem("com.elvator.dmaudioeditor", "com.elvator.dmaudioeditor.MainActivity"));
    }

    private static List<String> names(List<LaunchItem> items) {
        List<String> names = new ArrayList<>();
        for (LaunchItem item : items) names.add(item.getName());
        return names;
    }

    /** A focus tip is cut when the desktop pauses, unless later speech replaced it. */
    @Test
    public void focusTipIsCutOnPauseUnlessReplaced() {
        // Tip level 1 makes focus speech carry more after the icon name; pausing then makes the
        // short "[p50]" line the last one spoken.
        PreferenceHelper.getInstance().putInt("ReportOperateTipLevel", 1);
        ActivityController<Desktop> c = startDesktop();
        key(c.get(), KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(last().startsWith("设置[p500]"));
        c.pause();
        assertEquals("[p50]", last());
        c.resume();
        key(c.get(), KeyEvent.KEYCODE_DPAD_DOWN);
        // Speech after the focus line replaces it, so pausing leaves that speech as the last line.
        PreferenceHelper.getInstance().speak("其他");
        idle(0);
        c.pause();
        assertEquals("其他", last());
    }

    /** Job 2: DPAD and swipes move focus and turn pages, wrapping. */
    @Test
    public void keysAndSwipesBrowseTheDesktop() {
        Desktop d = startDesktop().get();
        // The first DOWN focuses the first icon; UP from it wraps to the last sub item.
        key(d, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("设置", last());
        key(d, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("应用市场", last());
        key(d, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("设置", last());
        key(d, KeyEvent.KEYCODE_DPAD_UP); // wraps to the last sub item
        assertEquals("联系人", last());
        // LEFT from page 0 wraps to the last page, announced with its icon count, 7.
        key(d, KeyEvent.KEYCODE_DPAD_LEFT); // wraps to the last page
        assertEquals("桌面1，共7个图标", last());
        assertEquals("日历", icons(d).get(0));
        key(d, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("主桌面，共12个图标", last());

        View grid = d.findViewById(R.id.app_layout); // a right swipe across it
        int w = grid.getWidth(), y = grid.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 3; i++)
            d.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, i == 0 ? 0 : i == 1 ? 2 : 1, w * (1 + i) / 4f, y, 0));
        assertEquals("桌面1，共7个图标", last());

        // A touch focuses the icon under the finger, also when the grid is not at the screen's top.
        grid.setPadding(0, 100, 0, 0);
        // Lets the grid lay out again with the new padding before screen positions are read.
        idle(100);
        View icon = ((GridView) d.findViewById(R.id.app_grid)).getChildAt(5);
        int[] at = new int[2];
        icon.getLocationOnScreen(at);
        // A DOWN at the center of child 5's screen position makes that icon's name the start of
        // the last spoken line.
        d.dispatchTouchEvent(MotionEvent.obtain(t, t, 0, at[0] + icon.getWidth() / 2f, at[1] + icon.getHeight() / 2f, 0));
        assertTrue(last().startsWith(icons(d).get(5)));
    }

    /** Job 3: OK on the focused icon starts its app. */
    @Test
    public void okOnAnIconStartsItsApp() {
        Desktop d = startDesktop().get();
        key(d, KeyEvent.KEYCODE_DPAD_DOWN);
        key(d, KeyEvent.KEYCODE_DPAD_CENTER);
        Intent started = shadowOf(d).getNextStartedActivity();
        assertEquals(new ComponentName("com.elvator.phoneapp", "com.elvator.settings.SystemSettingActivity"),
                started.getComponent());
        // All three flags, and no others, are set on the start.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                | Intent.FLAG_ACTIVITY_CLEAR_TASK, started.getFlags());
        // the app-manager icon opens this app's own AppList
        d.onItemClick(DesktopLaunchManager.getInstance().findAppItem("com.elvator.desktop", "com.elvator.desktop.AppList"));
        assertEquals(new ComponentName(d, AppList.class), shadowOf(d).getNextStartedActivity().getComponent());
    }

    /** Redirects, native home, shortcuts, file shortcuts. */
    @Test
    public void launchRedirectsNativeHomeAndFileShortcuts() throws Exception {
        Desktop d = startDesktop().get();
        ShadowActivity shadow = shadowOf(d);
        LaunchItem msg = new LaunchItem("通知中心", "com.elvator.desktop", "com.elvator.push.PushMsgActivity");
        d.onItemClick(msg); // no phoneapp: too old
        assertTrue(last().startsWith("请安装新版"));
        assertNull(shadow.getNextStartedActivity());
        // With phoneapp at 5560 installed, the message item is redirected into phoneapp's
        // notification center.
        install("com.elvator.phoneapp", 5560);
        d.onItemClick(msg);
        assertEquals(new ComponentName("com.elvator.phoneapp",
                "com.elvator.phoneapp.notificationcenter.NotificationCenterActivity"),
                shadow.getNextStartedActivity().getComponent());

        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // Once the toolbox Launcher exists, a tool item is started through it. The item's own
        // class is passed as the taskAffinity extra, and CLEAR_TASK is set.
        pm.addActivityIfNotPresent(new ComponentName("com.elvator.toolbox", "com.elvator.toolbox.Launcher"));
        d.onItemClick(new LaunchItem("文字转语音", "com.elvator.toolbox", "com.elvator.texttoaudio.MainActivity"));
        Intent tool = shadow.getNextStartedActivity();
        assertEquals(new ComponentName("com.elvator.toolbox", "com.elvator.toolbox.Launcher"), tool.getComponent());
        assertEquals("com.elvator.texttoaudio.MainActivity", tool.getStringExtra("taskAffinity"));
        assertTrue((tool.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        ComponentName other = new ComponentName("com.other.home", "com.other.home.Home");
        pm.addActivityIfNotPresent(other);
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_MAIN);
        homeFilter.addCategory(Intent.CATEGORY_HOME);
        homeFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registers another HOME activity; the native_home item announces itself and starts that
        // one, not this desktop.
        pm.addIntentFilterForActivity(other, homeFilter);
        d.onItemClick(new LaunchItem("原生桌面", "com.elvator.desktop", "native_home"));
        assertEquals("进入系统原生桌面", last());
        assertEquals(other, shadow.getNextStartedActivity().getComponent());

        // A shortcut item with no icon data starts through LauncherApps, which the shadow records.
        d.onItemClick(new LaunchItem("打车", "com.x.taxi", null, RIDE));
        assertEquals("com.x.taxi/ride/0", RecordingLauncherApps.started);

        File file = new File(app.getFilesDir(), "a.txt");
        assertTrue(file.createNewFile());
        // A file goes to the toolbox as an open-shortcut-file action with its path; a directory
        // uses the open-dir action.
        d.onItemClick(new LaunchItem(file));
        Intent open = shadow.getNextStartedActivity();
        assertEquals("com.elvator.filemanager.action.openshortcutfile", open.getAction());
        assertEquals("com.elvator.toolbox", open.getPackage());
        assertEquals(file.getAbsolutePath(), open.getStringExtra("path"));
        d.onItemClick(new LaunchItem(app.getFilesDir()));
        open = shadow.getNextStartedActivity();
        assertEquals("com.elvator.filemanager.action.opendir", open.getAction());
        assertEquals(new File(app.getFilesDir(), "11").getAbsolutePath(), open.getStringExtra("path"));

    }

    /** A file shortcut whose target is gone: removal takes it from the grid and from launchDB.json. */
    @Test
    public void missingFileShortcutIsRemovedFromGridAndFile() throws Exception {
        Desktop d = startDesktop().get();
        LaunchItem missing = new LaunchItem(new File(app.getFilesDir(), "gone.txt"));
        // Adding straight to the current page's list needs the notify so the grid redraws; the
        // grid count is read only after that.
        mgr.getCurrentPageItems().add(missing);
        mgr.notifyLaunchChanged(d);
        idle(0);
        int shown = icons(d).size();
        d.onItemClick(missing);
        assertEquals("目标文件或目录不存在，是否移除图标。", last());
        // Confirming removal drops the item from the manager, from launchDB.json and from the
        // grid, which shrinks by one.
        click("移除");
        idle(0);
        assertEquals("移除成功", last());
        assertFalse(mgr.hasItem(missing));
        assertFalse(readDb().contains("gone.txt"));
        assertEquals(shown - 1, icons(d).size());
    }

    /** Failed launches drop the icon, but a missing maker app is offered. */
    @Test
    public void failedLaunchRemovesTheIconButAMakerAppIsOffered() throws Exception {
        Desktop d = startDesktop().get();
        LaunchItem shortcut = new LaunchItem("打车", "com.x.taxi", null, RIDE);
        mgr.addItemAnywhere(shortcut);
        // Changing Build.MANUFACTURER and installing the desktopshell package sends the shortcut
        // start through that package, as an activity for result with request code 2.
        ReflectionHelpers.setStaticField(android.os.Build.class, "MANUFACTURER", "HUAWEI");
        install("com.elvator.desktopshell", 1);
        d.onItemClick(shortcut);
        ShadowActivity.IntentForResult shell = shadowOf(d).getNextStartedActivityForResult();
        assertEquals("com.elvator.pm.action.startshortcut", shell.intent.getAction());
        assertEquals(RIDE, shell.intent.getStringExtra("shortcutInfo"));
        assertEquals(2, shell.requestCode);
        // A cancelled result counts as a dead shortcut: the icon is removed and the file
        // rewritten.
        shadowOf(d).receiveResult(shell.intent, Desktop.RESULT_CANCELED, null);
        assertEquals("快捷方式已失效，我们将删除此图标，请重新添加！", last());
        assertFalse(mgr.hasItem(shortcut));
        assertFalse(readDb().contains("打车"));

        // With activity checking on, the maker's browser cannot resolve, so the install offer is
        // spoken and the icon stays.
        shadowOf(app).checkActivities(true);
        LaunchItem browser = mgr.findAppItem("com.elvator.browser", "com.elvator.browser.BrowserActivity");
        d.onItemClick(browser);
        assertTrue(last().startsWith("您尚未安装浏览器"));
        assertTrue(mgr.hasItem(browser));

        LaunchItem other = new LaunchItem("某应用", "com.some.app", ".Main");
        mgr.addItemAnywhere(other);
        d.onItemClick(other);
        // A missing app outside the maker's packages loses its icon, both in memory and in the
        // file.
        assertEquals("应用程序已卸载或已更新，我们将删除此图标，请从应用管理中进行添加！", last());
        assertFalse(mgr.hasItem(other));
        assertFalse(readDb().contains("com.some.app"));
    }

    /** Job 20: folder tones, or the phoneapp's effects from version 6751. */
    @Test
    public void folderSoundsAreToneOrPhoneappEffect() {
        // Reads the shadow of the application's static SoundPool, which records which sound
        // resources were played.
        ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getStaticField(DesktopApplication.class, "soundPool"));
        pool.clearPlayed();
        // Page 1's index 4 is the folder 实用工具 in the default layout.
        LaunchItem folder = mgr.getPageItems(1).get(4);
        ActivityController<SubDesktop> c = openFolder(folder);
        assertTrue(pool.wasResourcePlayed(R.raw.folderopen));
        c.get().onBackPressed();
        assertTrue(pool.wasResourcePlayed(R.raw.folderclose1));

        pool.clearPlayed();
        // From phoneapp 6751 the folder sounds go to the speech service as effects. The recorder
        // keeps types above 100, so opening and closing the folder gives 101 and 102, and
        // SoundPool plays neither tone.
        install("com.elvator.phoneapp", 6751);
        final List<Integer> effects = new ArrayList<>();
        PreferenceHelper.getInstance().setSpeakService(new Speech() {
            @Override
            public void playEffect(int type, float volume, float pitch, boolean flag) {
                if (type > 100) effects.add(type);
            }
        }, app, null);
        openFolder(folder).get().onBackPressed();
        assertEquals(Arrays.asList(101, 102), effects);
        assertFalse(pool.wasResourcePlayed(R.raw.folderopen) || pool.wasResourcePlayed(R.raw.folderclose1));
    }

    private ActivityController<SubDesktop> openFolder(LaunchItem folder) {
        // SubDesktop in FOLDER mode shows the manager's selected item, so the folder must be
        // selected before it is built.
        mgr.setSelectedItem(folder);
        Intent intent = new Intent(app, SubDesktop.class).putExtra("startmode", "FOLDER");
        return Robolectric.buildActivity(SubDesktop.class, intent).setup();
    }
}
