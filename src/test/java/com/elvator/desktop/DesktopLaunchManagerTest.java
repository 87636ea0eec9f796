/*
 * Exercises the DesktopLaunchManager singleton against the default layout that LauncherTestBase
 * reloads before every test: pages and dock items, moves and folders under a page capacity,
 * removal by item or by package, one-time migrations keyed on installed package versions,
 * preferences or an old data file, and the push icon. Each test changes the singleton directly and
 * reads it back through getPageItems, so index assertions depend on the default order (page 0
 * begins 设置, 应用市场, 文件管理, 音乐, 读书). Many tests also read launchDB.json in the app's files directory
 * to prove that a change was saved.
 */
package com.elvator.desktop;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;

import com.elvator.common.PreferenceHelper;
import com.elvator.desktop.bean.LaunchItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The layout rules the desktop jobs rest on. */
public class DesktopLaunchManagerTest extends LauncherTestBase {

    private final DesktopLaunchManager m = DesktopLaunchManager.getInstance();

    @Test
    public void defaultLayoutIsSavedAndLoadedBack() throws Exception {
        // Default shape: two pages, ten items on page 0, a four-item folder at page 1 index 6, and
        // four dock items with the phone call activity first.
        assertEquals(2, m.getPageCount());
        assertEquals(10, m.getPageItems(0).size());
        assertEquals(Arrays.asList("实用工具", "办公生活", "休闲娱乐"), names(1).subList(4, 7));
        assertEquals(4, m.getPageItems(1).get(6).getLaunchItems().size());
        assertEquals(4, m.getSubLaunchItems().size());
        assertEquals("com.elvator.phonepackage.PhoneCallActivity", m.getSubLaunchItems().get(0).getActivityClassName());
        assertTrue(json().contains("休闲娱乐"));

        // Removing "设置" from index 0, then saving and loading, shows the round trip: "应用市场" is now
        // first.
        m.removeItem(m.getPageItems(0).get(0));
        m.saveLaunchData(app);
        m.loadLaunchData(app);
        assertEquals("应用市场", m.getPageItems(0).get(0).getName());

        // An unreadable file gives the default layout again, written over it.
        Files.write(new File(app.getFilesDir(), "launchDB.json").toPath(), "not json".getBytes());
        // Garbage in the file makes loading fall back to the default, so "设置" is back at index 0
        // and the file again holds the default folder name.
        m.loadLaunchData(app);
        assertEquals("设置", m.getPageItems(0).get(0).getName());
        assertTrue(json().contains("休闲娱乐"));
    }

    @Test
    public void moveItemsToPageKeepsCapacityAndPosition() {
        // Position 4 with the moved item at index 2: it goes in at 3, before the old index-4 item.
        assertTrue(m.moveItemsToPage(Arrays.asList(m.getPageItems(0).get(2)), 0, 4));
        // Traced: 文件管理 leaves index 2, 音乐 and 读书 shift to 2 and 3, and 文件管理 goes in at 3, ahead of
        // 读书.
        assertEquals(Arrays.asList("设置", "应用市场", "音乐", "文件管理", "读书"), names(0).subList(0, 5));

        List<LaunchItem> page1 = m.getPageItems(1);
        List<LaunchItem> two = Arrays.asList(page1.get(0), page1.get(1));
        List<String> before0 = names(0);
        List<String> before1 = names(1);
        // Page 0 holds 10, so two new items need 12 and a limit of 11 refuses them.
        m.setPageCapacity(11);
        assertFalse(m.moveItemsToPage(two, 0));
        m.setPageCapacity(1);
        // With a limit of 1, two items cannot share one new page, so the move fails and no page is
        // created.
        assertFalse(m.moveItemsToPage(two, 2));
        assertEquals(2, m.getPageCount());
        // A refused move is all-or-nothing: both pages are unchanged.
        assertEquals(before0, names(0));
        assertEquals(before1, names(1));

        // An item already on the page takes no room: 10 - 1 + 2 fits 11.
        m.setPageCapacity(11);
        assertTrue(m.moveItemsToPage(Arrays.asList(m.getPageItems(0).get(0), page1.get(0)), 0));
        assertEquals(11, m.getPageItems(0).size());
        // Moved items go to the end of the page, including the one that was already there, so 设置
        // moves from index 0 to index 9.
        assertEquals(Arrays.asList("设置", "日历"), names(0).subList(9, 11));
    }

    @Test
    public void createFolderWithPlacesFolderAtAnchor() {
        // With no folder yet the name ends in 1; once "文件夹 1" exists the next suggestion is "文件夹
        // 2".
        assertEquals("文件夹 1", m.newFolderName());
        List<LaunchItem> page = m.getPageItems(0);
        LaunchItem anchor = page.get(5);
        LaunchItem folder = m.createFolderWith(m.newFolderName(),
                Arrays.asList(page.get(1), page.get(3), anchor), anchor);
        assertEquals(3, folder.getLaunchItems().size());
        // The anchor was at index 5; the two picked items before it (indices 1 and 3) are removed
        // first, so the folder takes index 5 - 2 = 3.
        assertSame(folder, m.getPageItems(0).get(3));
        assertEquals(Arrays.asList("设置", "文件管理", "读书", "文件夹 1", "语音助手"), names(0).subList(0, 5));
        assertEquals("文件夹 2", m.newFolderName());
    }

    @Test
    public void removeItemCollapsesFoldersAndPages() {
        List<LaunchItem> page0 = m.getPageItems(0);
        LaunchItem music = page0.get(3);
        // Builds a folder from 音乐 and 读书 at index 3, where 音乐 stood.
        m.createFolder("f", Arrays.asList(music, page0.get(4)));
        assertTrue(m.getPageItems(0).get(3).isFolder());
        // The same app (another object) inside a folder: the one child left replaces the folder.
        assertTrue(m.removeItem(new LaunchItem("读书", "com.elvator.book", ".BookList")));
        // The same object, not a copy, goes back into the folder's slot.
        assertSame(music, m.getPageItems(0).get(3));

        LaunchItem only = new LaunchItem("x", "com.x", ".A");
        // A folder with one child, appended to page 1; removing that child removes the folder
        // itself.
        m.getPageItems(1).add(new LaunchItem("g", new ArrayList<>(Arrays.asList(only))));
        assertTrue(m.removeItem(only));
        assertFalse(names(1).contains("g"));

        LaunchItem calendar = m.getPageItems(1).get(0);
        LaunchItem live = m.getPageItems(1).get(1);
        // Each move to a page index one past the last creates that page, giving pages 2 and 3 with
        // one item each.
        m.moveItemsToPage(Arrays.asList(calendar), 2);
        m.moveItemsToPage(Arrays.asList(live), 3);
        m.setCurrentPage(3);
        assertTrue(m.removeItem(calendar));
        // Page 2 became empty and was dropped, so the current page moves from 3 to 2 and live now
        // sits on page 2.
        assertEquals(3, m.getPageCount());
        assertEquals(2, m.getCurrentPage());
        assertSame(live, m.getPageItems(2).get(0));
    }

    @Test
    public void removeItemsByPackage() {
        LaunchItem wechat = new LaunchItem("微信", "com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        LaunchItem music = m.getPageItems(0).get(3);
        m.createFolder("f", Arrays.asList(wechat, music));
        // com.tencent.mm items now sit in a folder on page 0, in dock slot 1, alone in folder g on
        // page 1, and alone on a new page 2 that is current.
        m.replaceSubItem(1, wechat);
        m.getPageItems(1).add(new LaunchItem("g", new ArrayList<>(Arrays.asList(
                new LaunchItem("微信3", "com.tencent.mm", ".C")))));
        m.getPageItems(1).add(new LaunchItem("市场", "com.elvator.market", ".AppMarket"));
        m.moveItemsToPage(Arrays.asList(new LaunchItem("微信2", "com.tencent.mm", ".B")), 2);
        m.setCurrentPage(2);

        // Maker apps stay.
        m.removeItemsByPackage(app, "com.elvator.music");
        m.removeItemsByPackage(app, "cn.dmrjkj.ss");
        // Neither call touched anything: the four-item folder on page 1 and the folder on page 0
        // are intact.
        assertEquals(4, m.getPageItems(1).get(6).getLaunchItems().size());
        assertTrue(m.getPageItems(0).get(3).isFolder());

        m.removeItemsByPackage(app, "com.tencent.mm");
        // After the package goes, the page 0 folder collapses to music, g vanishes, page 2 is
        // dropped with the current page back to 0, and dock slot 1 returns to the SMS activity.
        assertSame(music, m.getPageItems(0).get(3));
        assertFalse(names(1).contains("g"));
        assertEquals(2, m.getPageCount());
        assertEquals(0, m.getCurrentPage());
        assertEquals("com.elvator.phonepackage.SmsActivity", m.getSubLaunchItems().get(1).getActivityClassName());

        // The market is protected from the maker rule, so its icon goes.
        m.removeItemsByPackage(app, "com.elvator.market");
        // Shows that the market icon added on page 1 is removed by package.
        assertFalse(names(1).contains("市场"));
    }

    @Test
    public void toolboxAndPhoneappMigrations() throws Exception {
        // With nothing installed, neither migration has anything to do, so both return false.
        assertFalse(m.fixToolboxShortcuts(app, true));
        install("com.elvator.phoneapp", 7066);
        // Phoneapp version 7066 does not trigger the voice and clock update; 7067 below does.
        assertFalse(m.updateVoiceAndClockPackages(app, true));

        install("com.elvator.phoneapp", 7067);
        install("com.elvator.toolbox", 1);
        m.loadLaunchData(app); // a start from the saved file applies both and saves
        LaunchItem files = m.findAppItem("com.elvator.toolbox", "com.elvator.filemanager.FileManagerActivity");
        // The file manager item is now under the toolbox package and renamed.
        assertEquals("文件管理器", files.getName());
        assertNotNull(m.findAppItem("com.elvator.book", "com.elvator.book.BookList")); // not a full toolbox
        assertNotNull(m.findAppItem("com.elvator.phoneapp", "com.elvator.dmvoice.MainActivity"));
        assertNotNull(m.findAppItem("com.elvator.phoneapp", "com.elvator.clock.ClockActivity"));
        assertTrue(json().contains("文件管理器"));
        // Already applied, so a second run reports no change.
        assertFalse(m.fixToolboxShortcuts(app, true));
    }

    @Test
    public void migrateToolboxItemsRunsOnce() {
        // Four items that migrateToolboxItems restores; each round first removes them from the
        // layout.
        String[][] items = {{"com.elvator.toolbox", "com.elvator.toolbox.MainActivity"},
                {"com.elvator.toolbox", "com.elvator.financial.MainActivity"},
                {"com.elvator.toolbox", "com.elvator.texttoaudio.MainActivity"},
                {"com.elvator.phoneapp", "com.elvator.remoteassistance.MainActivity"}};
        for (int round = 0; round < 2; round++) {
            for (String[] item : items) {
                assertTrue(m.removeItem(m.findAppItem(item[0], item[1])));
            }
            m.migrateToolboxItems(app);
            for (String[] item : items) {
                // Only the first round puts them back; after that the preference below records
                // that the step has run.
                assertEquals(round == 0, m.findAppItem(item[0], item[1]) != null);
            }
        }
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("checkToolboxItem1", true));
    }

    @Test
    public void desktopDataFileIsMigratedOnce() throws Exception {
        // Old format as written here: six lists, each an int count followed by (package, class or
        // action, name) triples: three, four empty ones, then one.
        File data = new File(app.getFilesDir(), "desktop.data");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(data))) {
            out.writeInt(3);
            out.writeUTF("com.tencent.mm");
            out.writeUTF("com.tencent.mm.ui.LauncherUI");
            out.writeUTF("微信");
            out.writeUTF("com.elvator.music"); // a maker app: read whole, not added
            out.writeUTF("com.elvator.music.MusicList");
            out.writeUTF("音乐");
            out.writeUTF("com.x");
            out.writeUTF("com.android.launcher.action.INSTALL_SHORTCUT");
            out.writeUTF("快捷方式");
            for (int i = 0; i < 4; i++) {
                out.writeInt(0);
            }
            out.writeInt(1);
            out.writeUTF("com.tencent.mobileqq");
            out.writeUTF("com.tencent.mobileqq.activity.SplashActivity");
            out.writeUTF("QQ");
        }
        // Deleting the JSON file forces the load to take the migration path.
        assertTrue(new File(app.getFilesDir(), "launchDB.json").delete());
        m.loadLaunchData(app);
        // Deleting the old file keeps the migration from running again.
        assertFalse(data.exists());
        // The two plain app entries are appended after 工具箱, which ends the default page 0.
        assertEquals(Arrays.asList("工具箱", "微信", "QQ"), names(0).subList(9, 12));
        assertTrue(json().contains("com.tencent.mobileqq"));
    }

    @Test
    public void phonePackageItemsAreAddedOnceOnTheirModel() {
        // Robolectric Build values for the model that gets the phonepackage items.
        ShadowBuild.setManufacturer("ElvaTor");
        ShadowBuild.setModel("MIWANG M2s");
        ShadowBuild.setDevice("zx20");
        m.loadLaunchData(app);
        // On this model a phonepackage item leads page 0.
        assertEquals("com.elvator.phonepackage.PhoneCallActivity", m.getPageItems(0).get(0).getActivityClassName());
        assertTrue(m.removeItem(m.getPageItems(0).get(0)));
        m.saveLaunchData(app);
        m.loadLaunchData(app); // the removed icon stays away, and the other three are not doubled
        // The 10 default items plus four phonepackage items, minus the removed one, give 13.
        assertEquals(13, m.getPageItems(0).size());
    }

    @Test
    public void updatePushIcon() throws Exception {
        m.updatePushIcon(app);
        LaunchItem push = m.findAppItem("com.elvator.desktop", "com.elvator.push.PushMsgActivity");
        // The push icon is appended at page 0 index 10, after the ten defaults.
        assertSame(push, m.getPageItems(0).get(10));
        assertEquals("示例消息", push.getName());
        assertTrue(json().contains("PushMsgActivity"));

        install("com.elvator.phoneapp", 5560);
        // With phoneapp 5560 installed the same item is renamed in place.
        m.updatePushIcon(app);
        assertEquals("通知中心", push.getName());

        PreferenceHelper.getInstance().putBoolean("DisplayPushIcon", false);
        m.updatePushIcon(app);
        // Turning the preference off removes the icon from the layout and from the saved file.
        assertNull(m.findAppItem("com.elvator.desktop", "com.elvator.push.PushMsgActivity"));
        assertFalse(json().contains("PushMsgActivity"));
    }

    @Test
    public void turnPageWraps() {
        // With two pages, going back from page 0 gives 1, and going forward from 1 gives 0.
        assertEquals(1, m.turnPage(false));
        assertEquals(0, m.turnPage(true));
    }

    /**
     * Names of a page's items in order, for list comparisons.
     */
    private List<String> names(int page) {
        List<String> names = new ArrayList<>();
        for (LaunchItem item : m.getPageItems(page)) {
            names.add(item.getName());
        }
        return names;
    }

    private String json() throws Exception {
        // Decoded as UTF-8 so the Chinese names can be found with contains.
        return new String(Files.readAllBytes(new File(app.getFilesDir(), "launchDB.json").toPath()), "UTF-8");
    }

    /**
     * Registers the package with Robolectric's package manager so version checks in the code under
     * test can see it.
     */
    private void install(String pkg, int version) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
    }
}
