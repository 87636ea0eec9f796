/*
 * Covers SubDesktop in its folder, folder-edit and preview modes. It opens folders from the
 * desktop and drives keys inside them, removes empty folders and children that cannot start, and
 * places a moved icon either by swiping on a page preview or by choosing a target icon. The
 * startmode extra picks the mode, and the folder or moved item is passed as DesktopLaunchManager's
 * selected item, so each start comes after setSelectedItem or after a screen that sets it.
 * Outcomes are read from the next started intent (toPage, focusIndex) and from the saved launch
 * data after a reload.
 */
package com.elvator.lockscreen;

import android.content.Intent;
import android.widget.GridView;

import com.elvator.desktop.R;
import com.elvator.desktop.bean.LaunchItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static android.view.KeyEvent.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SubDesktopTest extends ScreenHelper {
    private final Intent folderIntent = new Intent().putExtra("startmode", "FOLDER");

    private SubDesktop start(Intent intent) {
        return Robolectric.buildActivity(SubDesktop.class, intent).setup().get();
    }

    /**
     * Selects the icon named moved on page from, then opens a preview of the given page.
     */
    private SubDesktop preview(String moved, int from, int page) {
        dm.setSelectedItem(item(from, moved));
        return start(new Intent().putExtra("startmode", "PREVIEW").putExtra("mainpage", page));
    }

    private List<String> names(List<LaunchItem> items) {
        List<String> names = new ArrayList<>();
        for (LaunchItem item : items) names.add(item.getName());
        return names;
    }

    /** Job 4: tap a folder: its items, open sound; a child starts; back closes; an empty folder goes. */
    @Test
    public void folderOpensLaunchesChildAndClosesOnBack() {
        Desktop desktop = desktop();
        install("com.elvator.phoneapp", null, "phoneapp", 6751); // plays the folder effects
        LaunchItem folder = item(1, "实用工具");
        desktop.onItemClick(folder);
        Intent intent = next();
        assertEquals("FOLDER", intent.getStringExtra("startmode"));
        SubDesktop sub = start(intent);
        // Opening the folder plays exactly one effect, id 101.
        assertEquals(asList(101), effects);
        // The grid shows every child of the folder.
        assertEquals(folder.getLaunchItems().size(), ((GridView) sub.findViewById(R.id.app_grid)).getAdapter().getCount());
        // DPAD_DOWN focuses a child and speaks its name; CENTER then launches the focused child.
        key(sub, KEYCODE_DPAD_DOWN);
        assertTrue(speech.heard("人民币识别"));
        key(sub, KEYCODE_DPAD_CENTER);
        assertEquals("com.elvator.rmbread/.MainActivity", next().getComponent().flattenToShortString());
        key(sub, KEYCODE_BACK);
        // Closing plays effect 102 as the last effect.
        assertEquals(102, (int) effects.get(effects.size() - 1));
        assertTrue(sub.isFinishing());
    }

    /** An empty folder is not opened: it goes from the grid and from launchDB.json. */
    @Test
    public void emptyFolderIsRemovedSavedAndRedrawn() {
        Desktop desktop = desktop();
        // An empty folder is put straight into page 0 and published with notifyLaunchChanged;
        // idle(0) runs the posted redraw so the grid count is current.
        LaunchItem empty = new LaunchItem("空", new ArrayList<LaunchItem>());
        dm.getPageItems(0).add(empty);
        dm.notifyLaunchChanged(app);
        idle(0);
        GridView grid = desktop.findViewById(R.id.app_grid);
        int shown = grid.getAdapter().getCount();
        desktop.onItemClick(empty);
        idle(0);
        assertTrue(speech.heard("文件夹为空，自动删除！"));
        // Tapping it starts nothing: the folder is removed instead of opened.
        assertNull(next());
        assertEquals(shown - 1, grid.getAdapter().getCount());
        dm.loadLaunchData(app);
        assertNull(item(0, "空"));
    }

    /** Return to a folder speaks it, or closes it with one item left; a child that cannot start is removed. */
    @Test
    public void folderResumeAndBrokenChild() {
        // The folder is taken from page 1 as it is, without starting the desktop.
        LaunchItem folder = item(1, "办公生活");
        List<LaunchItem> children = folder.getLaunchItems();
        children.add(new LaunchItem("坏", "com.example.gone", ".Main"));
        dm.setSelectedItem(folder);
        ActivityController<SubDesktop> controller = Robolectric.buildActivity(SubDesktop.class, folderIntent).setup();
        // A pause and resume run the return path, which speaks the folder name.
        controller.pause().resume();
        assertTrue(speech.heard("办公生活文件夹界面"));
        // With strict checks, launching the uninstalled child fails; it is removed from the folder
        // list and the folder closes.
        shadowOf(app).checkActivities(true);
        LaunchItem broken = children.get(children.size() - 1);
        controller.get().onItemClick(broken);
        assertFalse(children.contains(broken));
        assertTrue(controller.get().isFinishing());
        // The removal message is spoken after a delay, which idle(600) lets pass.
        idle(600);
        assertTrue(speech.heard("应用程序已卸载或已更新，我们将删除此图标"));

        controller = Robolectric.buildActivity(SubDesktop.class, folderIntent).setup();
        // Only one child remains, so returning to the folder closes it.
        children.subList(1, children.size()).clear();
        controller.pause().resume();
        assertTrue(controller.get().isFinishing());
    }

    /** Job 7: "移动图标": page chooser; blank page after confirm; a right swipe in a page preview places it. */
    @Test
    public void moveIconToBlankPageAndByPreview() {
        EditActivity edit = edit(item(0, "音乐"), new Intent());
        row("移动图标");
        // The page chooser lists the existing pages and a blank page.
        assertEquals(asList("主桌面", "桌面1", "空白桌面"), rows(menu));
        row("空白桌面");
        answer(null, "确定");
        assertTrue(speech.heard("移动成功") && edit.isFinishing());
        dm.loadLaunchData(app);
        // After the confirm, the icon sits alone on the new page 2.
        assertEquals(asList("音乐"), names(dm.getPageItems(2)));

        // Choosing an existing page opens a preview of it; DPAD_RIGHT there places the icon at the
        // end of that page and goes back home with toPage and focusIndex.
        edit(item(0, "读书"), new Intent());
        row("移动图标");
        row("桌面1");
        // Clearing earlier speech means the success check can only match this move.
        speech.texts.clear();
        key(start(next()), KEYCODE_DPAD_RIGHT);
        Intent home = next();
        assertEquals(1, home.getIntExtra("toPage", -1));
        idle(600);
        assertTrue(speech.heard("移动成功"));
        dm.loadLaunchData(app);
        List<String> page = names(dm.getPageItems(1));
        // The icon lands last on the page, and focusIndex points at that same index.
        assertEquals(page.size() - 1, page.indexOf("读书"));
        assertEquals(page.size() - 1, home.getIntExtra("focusIndex", -1));
        assertNull(item(0, "读书"));
    }

    /** A move that empties its own page: the icon lands on the chosen page, which the desktop shows. */
    @Test
    public void moveFromAPageItEmptiesLandsOnTheChosenPage() {
        // Moving an item to index getPageCount() appends a new page for it.
        for (String name : asList("音乐", "读书")) dm.moveItemsToPage(asList(item(0, name)), dm.getPageCount());
        for (String name : asList("商城", "时钟", "日历")) dm.moveItemsToPage(asList(item(1, name)), dm.getPageCount());
        // pages 2 to 6: 音乐, 读书, 商城, 时钟, 日历
        key(preview("音乐", 2, 3), KEYCODE_DPAD_RIGHT);
        // Taking the only icon off page 2 removes that page, so the chosen page 3 becomes 2.
        assertEquals(2, next().getIntExtra("toPage", -1));
        // The same happens here: page 3 empties, so target page 5 becomes 4.
        preview("商城", 3, 5).onItemClick(item(5, "日历"));
        row(dialog(), "之前");
        assertEquals(4, next().getIntExtra("toPage", -1));
        // The folder holding both icons is made on page 4, which becomes 3 once the emptied page 3
        // goes.
        preview("时钟", 3, 4).onItemClick(item(4, "日历"));
        row(dialog(), "创建时钟和日历的文件夹");
        answer("钟历", "确定");
        assertEquals(3, next().getIntExtra("toPage", -1));

        dm.loadLaunchData(app);
        // Five one-icon pages became two: 读书 with 音乐, and 商城 with the new folder.
        assertEquals(4, dm.getPageCount());
        assertEquals(asList("读书", "音乐"), names(dm.getPageItems(2)));
        assertEquals(asList("商城", "钟历"), names(dm.getPageItems(3)));
        assertEquals(asList("时钟", "日历"), names(item(3, "钟历").getLaunchItems()));
    }

    /** Preview, target icon: after, before, new folder (name typed), add to folder; saved. A full page. */
    @Test
    public void previewTargetPlacesBeforeAfterAndInFolders() {
        preview("商城", 1, 1).onItemClick(item(1, "时钟"));
        // On a plain app target the choices are before, after, and a new folder of the two.
        assertEquals(asList("将商城放在时钟之前", "将商城放在时钟之后", "创建商城和时钟的文件夹"), rows(dialog()));
        row(dialog(), "之后");
        preview("时钟", 1, 1).onItemClick(item(1, "日历"));
        row(dialog(), "之前");
        preview("音乐", 0, 1).onItemClick(item(1, "日历"));
        row(dialog(), "创建音乐和日历的文件夹");
        // The name prompt offers a default name for the new folder.
        assertTrue(speech.heard("请输入文件夹名，文件夹 1"));
        answer("影音", "确定");
        // The success message is spoken after a delay, so idle(600) comes before the check.
        idle(600);
        assertTrue(speech.heard("文件夹创建成功！"));
        preview("读书", 0, 1).onItemClick(item(1, "实用工具"));
        // When the target is a folder, the choice is to add the icon to it.
        row(dialog(), "将读书添加至实用工具文件夹");

        dm.loadLaunchData(app);
        assertEquals(asList("时钟", "影音", "生活服务", "商城", "实用工具"), names(dm.getPageItems(1)).subList(0, 5));
        assertEquals(asList("音乐", "日历"), names(item(1, "影音").getLaunchItems()));
        assertTrue(names(item(1, "实用工具").getLaunchItems()).contains("读书"));
        assertNull(item(0, "读书"));

        dm.setPageCapacity(dm.getPageItemCount(1)); // full: only the folder, no swipe
        SubDesktop full = preview("文件管理", 0, 1);
        full.onItemClick(item(1, "时钟"));
        // With page 1 full, only the folder choice is left.
        assertEquals(asList("创建文件管理和时钟的文件夹"), rows(dialog()));
        key(full, KEYCODE_DPAD_RIGHT);
        idle(600);
        // The swipe is refused aloud; the preview stays open and the icon stays on page 0.
        assertTrue(speech.heard("桌面空位不足。"));
        assertFalse(full.isFinishing());
        assertNotNull(item(0, "文件管理"));
    }

    /** Job 8: long press a child in a folder, "编辑文件夹", then place it after another child. */
    @Test
    public void folderEditReordersTheFolder() {
        LaunchItem folder = item(1, "实用工具");
        dm.setSelectedItem(folder);
        // A long press on a child opens the edit menu for the folder, using the intent the folder
        // screen started.
        start(folderIntent).onItemLongClick(folder.getLaunchItems().get(0));
        edit(folder, next());
        row("编辑文件夹");
        Intent intent = next();
        assertEquals("FOLDER_EDIT", intent.getStringExtra("startmode"));
        SubDesktop sub = start(intent);
        // The long-pressed child is the one moved; the keys focus a target child, and CENTER
        // offers the before or after choice.
        key(sub, KEYCODE_DPAD_DOWN);
        key(sub, KEYCODE_DPAD_DOWN);
        key(sub, KEYCODE_DPAD_CENTER);
        assertEquals(asList("将人民币识别放在股票之前", "将人民币识别放在股票之后"), rows(dialog()));
        row(dialog(), "之后");
        // focusIndex 2 is the moved child's new position.
        assertEquals(2, next().getIntExtra("focusIndex", -1));
        dm.loadLaunchData(app);
        assertEquals(asList("出行导航", "股票", "人民币识别"), names(item(1, "实用工具").getLaunchItems()).subList(0, 3));
    }
}
