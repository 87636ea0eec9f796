/*
 * Drives multi-select editing of desktop icons through Robolectric. This covers the desktop's
 * multi-select mode, the BatchEditActivity menu and its confirm dialogs, and the state left in the
 * shared DesktopLaunchManager and SelectionManager singletons. The static helpers press keys, read
 * list rows by their spoken text, click a row by label prefix and answer the newest dialog. Each
 * helper then idles the main looper, so posted and delayed work has finished before the next step.
 * After a change, the tests call mgr.loadLaunchData(app) and read the result again, so they see
 * the reloaded layout and not only in-memory edits.
 */
package com.elvator.lockscreen;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.elvator.common.ListItemAdapter;
import com.elvator.desktop.DesktopLaunchManager;
import com.elvator.desktop.LauncherTestBase;
import com.elvator.desktop.R;
import com.elvator.desktop.SelectionManager;
import com.elvator.desktop.bean.LaunchItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.elvator.desktop.SelectionManager.SelectionScope.DESKTOP;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class BatchEditActivityTest extends LauncherTestBase {
    /**
     * The same instances the activities use, so tests read and change their state directly.
     */
    final DesktopLaunchManager mgr = DesktopLaunchManager.getInstance();
    final SelectionManager sel = SelectionManager.getInstance();

    /**
     * Sends down at time 0 and up at held ms; the tests pass 2000 for a long press and 50 for a
     * short one, then let the results run for 10 ms.
     */
    static void key(Activity a, int code, long held) {
        a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0));
        a.dispatchKeyEvent(new KeyEvent(0, held, KeyEvent.ACTION_UP, code, 0));
        idle(10);
    }

    /** The row labels (spoken texts) of a list screen. */
    public static List<String> rows(Activity a) {
        // Uses each row's spoken string, which may be longer than the visible label; click
        // therefore matches by prefix.
        ListItemAdapter ad = (ListItemAdapter) ((ListView) a.findViewById(R.id.list)).getAdapter();
        List<String> r = new ArrayList<>();
        for (int i = 0; i < ad.getCount(); i++) r.add(ad.getSpeakString(i));
        return r;
    }

    public static void click(Activity a, String label) {
        List<String> r = rows(a);
        for (int i = 0; i < r.size(); i++) {
            if (r.get(i).startsWith(label)) {
                ((ListView) a.findViewById(R.id.list)).performItemClick(null, i, i);
                // 600 ms lets the click's posted and delayed work finish, including dialogs
                // opening and speech.
                idle(600);
                return;
            }
        }
        // Reached only when no row starts with label; the message lists the rows that were there.
        fail(label + " not in " + r);
    }

    /** Types input (when not null) into the latest dialog and presses its button. */
    public static void answer(String input, String button) {
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // find with null returns the first EditText found depth-first; if the dialog has none,
        // this line throws NullPointerException.
        if (input != null) ((EditText) find(root, null)).setText(input);
        find(root, button).performClick();
        idle(600);
    }

    static View find(View v, String text) {
        // A null text means "first EditText"; otherwise it means a Button whose text equals text
        // exactly. Children are searched depth-first and the first hit wins.
        if (text == null ? v instanceof EditText : v instanceof Button && text.equals(((Button) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    /**
     * The first icon on any page, from page 0 upward, whose package equals pkg; throws
     * AssertionError naming pkg when none exists.
     */
    LaunchItem app(String pkg) {
        for (int p = 0; p < mgr.getPageCount(); p++)
            for (LaunchItem i : mgr.getPageItems(p)) if (pkg.equals(i.getPackageName())) return i;
        throw new AssertionError(pkg);
    }

    /** Selects package names' desktop icons or given items (none: keeps the selection), opens the menu. */
    BatchEditActivity batch(Object... items) {
        if (items.length > 0) sel.selectAll(DESKTOP);
        // A String is resolved to its desktop icon through app; anything else must be a LaunchItem
        // or the cast fails.
        for (Object o : items) sel.toggleSelection(DESKTOP, o instanceof String ? app((String) o) : (LaunchItem) o);
        // Built without an intent; the activity reads the selection from the shared
        // SelectionManager.
        return Robolectric.buildActivity(BatchEditActivity.class).setup().get();
    }

    @Test
    public void batchModeSelectsIconsAndFoldsThemIntoAFolderOnANewPage() {
        ActivityController<Desktop> home = Robolectric.buildActivity(Desktop.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
        idle(2000);
        home.windowFocusChanged(true);
        Desktop desktop = home.get();
        // The first DOWN focuses the first icon; holding OK for 2000 ms starts EditActivity, and
        // the desktop is paused as it would be when covered.
        key(desktop, KeyEvent.KEYCODE_DPAD_DOWN, 50);
        key(desktop, KeyEvent.KEYCODE_DPAD_CENTER, 2000);
        home.pause();
        EditActivity edit = Robolectric.buildActivity(EditActivity.class,
                shadowOf(desktop).getNextStartedActivity()).setup().get();
        click(edit, "批量操作");
        assertTrue(speech.heard("切换到多选模式"));
        home.resume();
        // Back on the desktop in multi-select mode, OK toggles the focused icon. DOWN then
        // announces the next icon as not selected, and OK selects it, making 2.
        key(desktop, KeyEvent.KEYCODE_DPAD_CENTER, 50);
        key(desktop, KeyEvent.KEYCODE_DPAD_DOWN, 50);
        assertTrue(speech.heard("应用市场未选中"));
        key(desktop, KeyEvent.KEYCODE_DPAD_CENTER, 50);
        assertTrue(speech.heard("已选中应用市场，共2项已选中"));
        // DEL on the desktop opens the batch menu for the current selection.
        key(desktop, KeyEvent.KEYCODE_DEL, 50);
        Intent started = shadowOf(desktop).getNextStartedActivity();
        assertEquals(BatchEditActivity.class.getName(), started.getComponent().getClassName());

        BatchEditActivity be = Robolectric.buildActivity(BatchEditActivity.class, started).setup().get();
        assertEquals(Arrays.asList("新建文件夹", "移动图标", "删除图标"), rows(be));
        click(be, "新建文件夹");
        // A null input keeps the dialog's default folder name.
        answer(null, "确定");
        assertTrue(speech.heard("文件夹创建成功，请选择文件夹位置"));
        // Page count before the move; the new blank page gets this index, so the folder is read
        // from page pages after reload.
        int pages = mgr.getPageCount();
        click(be, "空白桌面");
        answer(null, "确定");
        assertTrue(speech.heard("移动成功"));
        assertTrue(be.isFinishing());
        mgr.loadLaunchData(app);
        LaunchItem folder = mgr.getPageItems(pages).get(0);
        assertEquals("文件夹 1", folder.getName());
        assertEquals(2, folder.getLaunchItems().size());
        // A finished move also clears the selection.
        assertEquals(0, sel.getSelectedCount(DESKTOP));
    }

    @Test
    public void opensOnlyInBatchModeWithASelection() {
        // Outside multi-select mode the menu closes at once; the second call shows that entering
        // the mode without picking an icon also closes it.
        assertTrue(batch().isFinishing());
        sel.selectAll(DESKTOP);
        assertTrue(batch().isFinishing());
    }

    @Test
    public void deleteAsksFirstAndUninstallOpensOneDialogPerPackage() {
        BatchEditActivity be = batch("com.elvator.browser", "com.elvator.calendar");
        assertEquals(Arrays.asList("卸载", "新建文件夹", "移动图标", "删除图标"), rows(be));
        click(be, "删除图标");
        assertTrue(speech.heard("确定要删除浏览器，日历图标吗？"));
        // Cancel leaves the icons in place; the same menu entry is then confirmed.
        answer(null, "取消");
        assertTrue(mgr.hasItem(app("com.elvator.browser")));
        click(be, "删除图标");
        answer(null, "确定");
        assertTrue(speech.heard("删除成功"));
        assertTrue(be.isFinishing());
        mgr.loadLaunchData(app);
        assertNull(mgr.findAppItem("com.elvator.browser", ".BrowserActivity"));

        // Only these three are installed; phoneapp is not.
        for (String p : new String[]{"com.elvator.music", "com.elvator.dmshop", "com.elvator.lockscreen"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = p;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        // Two items share the dmshop package. The uninstall prompt names only dmshop and
        // lockscreen, and exactly one uninstall dialog opens for each.
        be = batch("com.elvator.music", "com.elvator.dmshop", "com.elvator.lockscreen", "com.elvator.phoneapp",
                new LaunchItem("商城2", "com.elvator.dmshop", ".Other"));
        click(be, "卸载");
        assertTrue(speech.heard("确定要卸载商城，锁屏吗？"));
        answer(null, "确定");
        assertTrue(speech.heard("即将弹出2个卸载确认界面，请依次确认"));
        // Most recent first: the first item's dialog is on top.
        for (String p : new String[]{"com.elvator.dmshop", "com.elvator.lockscreen"}) {
            Intent i = shadowOf(be).getNextStartedActivity();
            assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, i.getAction());
            assertEquals("package:" + p, i.getDataString());
        }
        // Only two uninstall intents were started, one per named package.
        assertNull(shadowOf(be).getNextStartedActivity());
        assertTrue(speech.heard("已打开卸载确认，共2个"));
        assertFalse(sel.hasSelection(DESKTOP));
    }

    @Test
    public void moveGoesToANewPageWithinCapacityOrThroughThePagePreview() {
        // A capacity of 1 cannot hold two icons, so moving both to a new page is refused and the
        // menu closes.
        mgr.setPageCapacity(1);
        BatchEditActivity be = batch("com.elvator.browser", "com.elvator.calendar");
        click(be, "移动图标");
        assertEquals(Arrays.asList("主桌面", "桌面1", "空白桌面"), rows(be));
        click(be, "空白桌面");
        assertTrue(speech.heard("选择的图标数量超过一页最大数量，请重新选择"));
        assertTrue(be.isFinishing());

        mgr.setPageCapacity(-1);
        // The refused move left both icons selected, so batch() with no items opens the menu for
        // them again.
        be = batch();
        click(be, "移动图标");
        click(be, "空白桌面");
        answer(null, "确定");
        assertTrue(speech.heard("移动成功"));
        // Pages 0 and 1 exist, so the new blank page is index 2 and the desktop is told to show
        // it.
        assertEquals(2, shadowOf(be).getNextStartedActivity().getIntExtra("toPage", -1));
        mgr.loadLaunchData(app);
        assertEquals(Arrays.asList(app("com.elvator.browser"), app("com.elvator.calendar")), mgr.getPageItems(2));

        be = batch("com.elvator.browser");
        click(be, "移动图标");
        // Choosing an existing page opens a SubDesktop preview flagged as a batch move instead of
        // moving at once.
        click(be, "主桌面");
        Intent preview = shadowOf(be).getNextStartedActivity();
        assertTrue(preview.getBooleanExtra("is_batch", false));
        SubDesktop sub = Robolectric.buildActivity(SubDesktop.class, preview).setup().get();
        // In the preview, RIGHT completes the move and closes the preview.
        key(sub, KeyEvent.KEYCODE_DPAD_RIGHT, 50);
        assertTrue(speech.heard("移动成功"));
        assertTrue(sub.isFinishing());
        // The preview's result is handed back to the menu by hand, which closes it.
        shadowOf(be).receiveResult(preview, Activity.RESULT_OK, null);
        assertTrue(be.isFinishing());
        mgr.loadLaunchData(app);
        assertEquals(0, mgr.findPageOf(app("com.elvator.browser")));

        // The preview of a page that holds only the moved icon shows none: a down key does nothing.
        be = batch("com.elvator.calendar");
        click(be, "移动图标");
        click(be, "桌面2");
        sub = Robolectric.buildActivity(SubDesktop.class, shadowOf(be).getNextStartedActivity()).setup().get();
        // The preview is empty, so DOWN focuses nothing; RIGHT still ends the move and closes the
        // preview.
        key(sub, KeyEvent.KEYCODE_DPAD_DOWN, 50);
        key(sub, KeyEvent.KEYCODE_DPAD_RIGHT, 50);
        assertTrue(sub.isFinishing());
    }
}
