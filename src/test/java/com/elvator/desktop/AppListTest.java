/*
 * Exercises the AppList app manager: category lists, the list or grid display setting, restoring
 * the default shortcuts, search, and multi-select that feeds BatchEditActivity. Before each test
 * three apps are installed with one launcher activity each. Rows are read and clicked through
 * helpers shared with BatchEditActivityTest. Keys are sent as a down and an up event separated by
 * a hold time, which is how long presses are made. Selections are kept by SelectionManager under
 * the APPLIST scope and must be cleared after a batch action.
 */
package com.elvator.desktop;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.graphics.drawable.LayerDrawable;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.elvator.desktop.bean.LaunchItem;
import com.elvator.lockscreen.BatchEditActivity;
import com.elvator.lockscreen.EditActivity;
import com.elvator.lockscreen.SubDesktop;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Arrays;
import java.util.List;

import static com.elvator.desktop.SelectionManager.SelectionScope.APPLIST;
import static com.elvator.lockscreen.BatchEditActivityTest.answer;
import static com.elvator.lockscreen.BatchEditActivityTest.click;
import static com.elvator.lockscreen.BatchEditActivityTest.rows;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class AppListTest extends LauncherTestBase {
    final DesktopLaunchManager mgr = DesktopLaunchManager.getInstance();
    /**
     * Singleton selection store; the APPLIST scope is checked after batch actions.
     */
    final SelectionManager sel = SelectionManager.getInstance();

    /** Installs an app with one launcher activity, version 8.0.1. */
    void install(String pkg, String cls, String label, int flags) {
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        // The flags decide the category: with FLAG_SYSTEM the app is listed under 系统应用.
        ai.flags = flags;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        // The version is spoken in the row text as 八点零点一.
        pi.versionName = "8.0.1";
        pi.applicationInfo = ai;
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(pi);
        ActivityInfo act = new ActivityInfo();
        act.name = cls;
        act.packageName = pkg;
        act.applicationInfo = ai;
        act.nonLocalizedLabel = label;
        // This ActivityInfo carries the label that becomes the app's row name.
        pm.addOrUpdateActivity(act);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(new ComponentName(pkg, cls), filter);
    }

    @Before
    public void installApps() {
        install("com.tencent.mm", "com.tencent.mm.ui.LauncherUI", "微信", 0);
        install("com.eg.android.AlipayGphone", "com.eg.android.AlipayGphone.AlipayLogin", "支付宝", 0);
        install("com.elvator.music", "com.elvator.music.MusicList", "音乐", 0);
    }

    static AppList start() {
        return Robolectric.buildActivity(AppList.class).setup().get();
    }

    /**
     * The up event's time is held ms after the down, and idle(held) runs in between, so a large
     * held value, such as 1300 or 2000 below, makes a long press.
     */
    static void key(Activity a, int code, long held) {
        a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0));
        idle(held);
        a.dispatchKeyEvent(new KeyEvent(0, held, KeyEvent.ACTION_UP, code, 0));
        idle(10);
    }

    static List<String> names(Adapter grid) {
        String[] n = new String[grid.getCount()];
        // Every grid item is taken to be a LaunchItem.
        for (int i = 0; i < n.length; i++) n[i] = ((LaunchItem) grid.getItem(i)).getName();
        return Arrays.asList(n);
    }

    @Test
    public void appManagerListsCategoriesTogglesGridAndRestoresShortcuts() {
        AppList list = start();
        assertTrue(speech.heard("应用管理界面"));
        click(list, "系统应用");
        // Before the calculator is installed the system list is empty and only speaks a message.
        assertTrue(speech.heard("没有找到任何系统应用"));
        install("com.android.calculator2", "com.android.calculator2.Calculator", "计算器", ApplicationInfo.FLAG_SYSTEM);
        click(list, "系统应用");
        // Row text is the label followed by the spoken version.
        assertEquals(Arrays.asList("计算器,版本:八点零点一"), rows(list));
        list.onBackPressed();
        click(list, "晨光应用");
        assertTrue(rows(list).contains("音乐,版本:八点零点一"));
        // The desktop app itself is listed in the same category as com.elvator.music.
        assertTrue(rows(list).contains("星光桌面,版本:一点零"));
        list.onBackPressed();
        click(list, "通用应用");
        assertTrue(speech.heard("通用应用列表界面"));
        // Only the two apps from installApps() outside com.elvator are listed here.
        assertEquals(2, rows(list).size());
        click(list, "微信");
        Intent edit = shadowOf(list).getNextStartedActivity();
        // Clicking an app starts EditActivity with isAppListMenu set, and its menu then offers
        // adding the icon to the desktop.
        assertTrue(edit.getBooleanExtra("isAppListMenu", false));
        assertTrue(rows(Robolectric.buildActivity(EditActivity.class, edit).setup().get()).contains("添加图标到桌面"));

        list.onBackPressed();
        click(list, "应用显示方式");
        // The display mode is persisted: a newly started AppList shows 网格 in that row.
        assertTrue(speech.heard("切换为网格"));
        list = start();
        assertTrue(rows(list).contains("应用显示方式,网格"));
        click(list, "通用应用");
        // In grid mode a category opens SubDesktop instead of a row list.
        SubDesktop grid = Robolectric.buildActivity(SubDesktop.class, shadowOf(list).getNextStartedActivity()).setup().get();
        assertEquals(2, names(((GridView) grid.findViewById(R.id.app_grid)).getAdapter()).size());

        assertFalse(rows(list).contains("恢复默认快捷方式"));
        // Putting a page 0 item into sub slot 0 changes the sub items, so the restore row appears
        // after the restart.
        mgr.replaceSubItem(0, mgr.getPageItems(0).get(2));
        mgr.saveLaunchData(app);
        list = start();
        click(list, "恢复默认快捷方式");
        answer(null, "确定");
        assertTrue(speech.heard("恢复成功！"));
        mgr.loadLaunchData(app);
        // After the restore the sub items match the defaults, and slot 0 is the phone call
        // activity again.
        assertFalse(mgr.isSubItemsChanged());
        assertTrue(mgr.getSubLaunchItems().get(0).getActivityClassName().endsWith(".PhoneCallActivity"));
    }

    @Test
    public void searchStripsInputAndMatchesLabelPinyinOrInitials() {
        AppList list = start();
        // Pairs of input and either the expected first result or the spoken message: spaces and
        // punctuation are dropped, letter case is ignored, pinyin or initials match, and input
        // left empty after stripping is refused with a message.
        String[][] cases = {{"支 付!", "支付宝"}, {"WeiXin", "微信"}, {"zfb", "支付宝"}, {"!?", "关键字不能为空！"},
                {"qq", "搜索不到相关应用！"}, {"wx1", "搜索不到相关应用！"}};
        for (String[] c : cases) {
            speech.texts.clear();
            click(list, "搜索应用");
            assertTrue(speech.heard("请输入搜索关键字"));
            answer(c[0], "确定");
            // A match opens a results page, recognised by its spoken title; otherwise c[1] is the
            // message that must be spoken.
            if (speech.heard("搜索结果列表界面")) {
                // Every match here gives exactly one row.
                assertEquals(c[0], 1, rows(list).size());
                assertTrue(c[0], rows(list).get(0).startsWith(c[1]));
                list.onBackPressed();
            } else {
                assertTrue(c[0], speech.heard(c[1]));
            }
        }
    }

    @Test
    public void longOkSelectsAppsAndBatchAddsThemToANewPage() {
        ActivityController<AppList> controller = Robolectric.buildActivity(AppList.class).setup();
        AppList list = controller.get();
        click(list, "通用应用");
        // Holding OK for 1300 ms switches the list to multi-select.
        key(list, KeyEvent.KEYCODE_DPAD_CENTER, 1300);
        assertTrue(speech.heard("切换到多选模式，右滑可打开批量操作"));
        click(list, "微信");
        click(list, "支付宝");
        assertTrue(speech.heard("已选中支付宝，共2项已选中"));
        assertTrue(rows(list).get(0).contains("已选中"));
        // DEL with a selection starts BatchEditActivity with from_applist set.
        key(list, KeyEvent.KEYCODE_DEL, 50);
        Intent started = shadowOf(list).getNextStartedActivity();
        assertTrue(started.getBooleanExtra("from_applist", false));
        // Paused while BatchEditActivity is in front and resumed at the end so the rows are drawn
        // again.
        controller.pause();

        BatchEditActivity be = Robolectric.buildActivity(BatchEditActivity.class, started).setup().get();
        // Opened from the app list, the batch menu has exactly these four commands.
        assertEquals(Arrays.asList("卸载", "新建文件夹", "添加到桌面", "移动图标"), rows(be));
        int pages = mgr.getPageCount();
        click(be, "添加到桌面");
        // Choosing 空白桌面 asks whether to add an empty page and fill it with the selection.
        click(be, "空白桌面");
        assertTrue(speech.heard("是否增加一个空白桌面，并添加应用图标到此桌面？"));
        answer(null, "确定");
        assertTrue(speech.heard("添加成功"));
        assertTrue(be.isFinishing());
        mgr.loadLaunchData(app);
        // The new page sits at the index of the old page count and holds the two selected apps.
        assertEquals(2, mgr.getPageItems(pages).size());
        // Finishing the batch action clears the APPLIST selection.
        assertFalse(sel.hasSelection(APPLIST));
        controller.resume(); // back in the list: the rows are redrawn without selection boxes
        idle(100);
        ViewGroup row = (ViewGroup) ((ListView) list.findViewById(R.id.list)).getChildAt(0);
        assertFalse(((ImageView) row.getChildAt(0)).getDrawable() instanceof LayerDrawable);
    }

    @Test
    public void gridLongPressSelectsAndBatchDeletesOnlyDesktopIcons() {
        // false for app_list_type selects the grid, so the category opens SubDesktop.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("app_list_type", false).commit();
        // Gives only the first app an icon on the desktop, so it is the one deletion can reach.
        mgr.addAppItem("微信", "com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        AppList list = start();
        click(list, "通用应用");
        SubDesktop grid = Robolectric.buildActivity(SubDesktop.class, shadowOf(list).getNextStartedActivity()).setup().get();
        key(grid, KeyEvent.KEYCODE_DPAD_DOWN, 50);
        // A 2000 ms hold selects everything in the APPLIST scope.
        key(grid, KeyEvent.KEYCODE_DPAD_CENTER, 2000);
        assertTrue(sel.isSelectAll(APPLIST));
        // Each round presses OK to toggle an item and then moves down.
        for (int i = 0; i < 2; i++) {
            key(grid, KeyEvent.KEYCODE_DPAD_CENTER, 50);
            key(grid, KeyEvent.KEYCODE_DPAD_DOWN, 50);
        }
        assertTrue(speech.heard("共2项已选中"));
        key(grid, KeyEvent.KEYCODE_DEL, 50);
        BatchEditActivity be = Robolectric.buildActivity(BatchEditActivity.class,
                shadowOf(grid).getNextStartedActivity()).setup().get();
        click(be, "卸载");
        // Uninstall asks about both selected apps and is then cancelled.
        assertTrue(speech.heard("确定要卸载微信、支付宝吗？"));
        answer(null, "取消");
        click(be, "删除图标");
        // Icon deletion names only 微信, the one selected app with a desktop icon.
        assertTrue(speech.heard("确定要删除微信图标吗？"));
        answer(null, "确定");
        mgr.loadLaunchData(app);
        // The desktop item is gone from the saved layout.
        assertNull(mgr.findAppItem("com.tencent.mm", "com.tencent.mm.ui.LauncherUI"));
    }
}
