/*
 * Covers how the desktop layout in DesktopLaunchManager responds to other apps:
 * LaunchItemProvider's update() call, package added and removed broadcasts, and the theme
 * broadcast. Apps are installed into Robolectric's package manager with a launcher activity, and
 * checks reload the saved layout through saved(), so they see what was written rather than only
 * the layout in memory. Some tests start Desktop so that broadcasts reach a running desktop;
 * others call onPackageChanged() directly.
 */
package com.elvator.desktop;

import android.content.*;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.Settings;

import com.elvator.common.ListTouchFormActivity;
import com.elvator.desktop.bean.LaunchItem;
import com.elvator.lockscreen.Desktop;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.*;

import static com.elvator.desktop.AppInstallUninstallReceiver.onPackageChanged;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 15 and 16: LaunchItemProvider's update(); package and theme broadcasts. */
public class AppItemChangesTest extends LauncherTestBase {

    private static final String NOTES = "com.example.notes";
    /**
     * The shared singleton; changes made in one step are seen by the next.
     */
    private final DesktopLaunchManager manager = DesktopLaunchManager.getInstance();

    /** Installs pkg with the launcher activity pkg.Main. */
    private void install(String pkg, String label, int versionCode) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        pm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        // addActivityIfNotPresent returns the ActivityInfo, whose label becomes the app's name on
        // the desktop.
        pm.addActivityIfNotPresent(main).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    private static Intent change(String action, String pkg) {
        // Package broadcasts carry the package name in a package: URI.
        return new Intent(action, Uri.parse("package:" + pkg));
    }

    private LaunchItem saved(String pkg, String cls) {
        // Reloads from storage first, so null means the item is gone from the saved layout.
        manager.loadLaunchData(app);
        return manager.findAppItem(pkg, cls);
    }

    /** update() as other apps call it: mode 0 query, 1 add, 2 remove. */
    private int update(int mode, String pkg, String cls) {
        Uri uri = Uri.parse("content://com.elvator.desktop.launchitemprovider");
        // Registers the provider under the URI's authority so the resolver call below reaches it.
        Robolectric.setupContentProvider(LaunchItemProvider.class, uri.getAuthority());
        ContentValues values = new ContentValues();
        values.put("mode", mode);
        // The label is always 笔记, the name checked after an add.
        values.put("label", "笔记");
        values.put("packageName", pkg);
        values.put("className", cls);
        // The provider's count: 1 when the item is found, added or removed, 0 otherwise, as the
        // tests below expect.
        return app.getContentResolver().update(uri, values, null, null);
    }

    @Test
    public void providerQueriesAddsAndRemovesAppItem() {
        String pkg = NOTES, cls = NOTES + ".Main";
        // A query before the add finds nothing; after the add the same query answers 1.
        assertEquals(0, update(0, pkg, cls));
        assertEquals(1, update(1, pkg, cls));
        assertEquals("笔记", saved(pkg, cls).getName());
        assertEquals(1, update(0, pkg, cls));
        assertEquals(1, update(2, pkg, cls));
        assertNull(saved(pkg, cls));
    }

    @Test
    public void providerAnswersZeroWhenNothingChanges() {
        // Already there, not there, an app the desktop never takes.
        assertEquals(0, update(1, "com.elvator.music", "com.elvator.music.MusicList"));
        assertEquals(0, update(2, NOTES, "a"));
        assertEquals(0, update(1, "com.elvator.phoneapp", "p"));
        // The refused add leaves nothing in the saved layout either.
        assertNull(saved("com.elvator.phoneapp", "p"));
        // An app inside a folder (实用工具) is found and removed.
        assertEquals(1, update(2, "com.elvator.stock", "com.elvator.stock.DMStock"));
        assertNull(saved("com.elvator.stock", "com.elvator.stock.DMStock"));
    }

    @Test
    public void runningDesktopAddsAndRemovesInstalledApp() {
        Robolectric.buildActivity(Desktop.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
        // Gives the desktop time to finish starting before any broadcast is sent.
        idle(2000);
        install(NOTES, "笔记", 1);
        app.sendBroadcast(change(Intent.ACTION_PACKAGE_ADDED, NOTES));
        // idle(0) lets the broadcast be handled before the checks.
        idle(0);
        assertTrue(speech.heard("笔记快捷方式成功添加到"));
        assertEquals("笔记", saved(NOTES, NOTES + ".Main").getName());

        app.sendBroadcast(change(Intent.ACTION_PACKAGE_REMOVED, NOTES));
        idle(0);
        assertNull(saved(NOTES, NOTES + ".Main"));
    }

    @Test
    public void removedAppLeavesFoldersPagesAndSlots() {
        // Puts notes into a folder with camera on page 0, alone on a new last page, and in sub
        // slot 0, so one removal reaches all three places.
        manager.getPageItems(0).add(new LaunchItem("常用", new ArrayList<>(Arrays.asList(
                new LaunchItem("笔记", NOTES, "a"), new LaunchItem("相机", "com.example.camera", "c")))));
        int pages = manager.getPageCount();
        manager.placeItemOnPage(new LaunchItem("编辑", NOTES, "b"), pages);
        manager.replaceSubItem(0, new LaunchItem("笔记", NOTES, "a"));

        // An update (replacing) keeps everything.
        onPackageChanged(app, change(Intent.ACTION_PACKAGE_REMOVED, NOTES).putExtra(Intent.EXTRA_REPLACING, true));
        assertEquals(pages + 1, manager.getPageCount());

        onPackageChanged(app, change(Intent.ACTION_PACKAGE_REMOVED, NOTES));
        assertNull(saved(NOTES, "a"));
        // The page that held only the notes item is removed.
        assertEquals(pages, manager.getPageCount());
        List<LaunchItem> page0 = manager.getPageItems(0);
        // The folder with one app left is replaced by that app at the end of page 0.
        assertEquals("相机", page0.get(page0.size() - 1).getName());
        // Sub slot 0 shows the 拨号 item again once notes has left it.
        assertEquals("拨号", manager.getSubLaunchItems().get(0).getName());

        // The maker's own apps stay.
        onPackageChanged(app, change("com.elvator.action.PACKAGE_REMOVED", "com.elvator.music"));
        assertNotNull(saved("com.elvator.music", "com.elvator.music.MusicList"));
    }

    /** An app alone on a page before the shown one is removed: the desktop stays on its page. */
    @Test
    public void removingAnEarlierPageKeepsTheShownPage() {
        Robolectric.buildActivity(Desktop.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
        idle(2000);
        LaunchItem camera = new LaunchItem("相机", "com.example.camera", "c");
        // Notes sits alone on page 2 and camera alone on page 3, with page 3 on screen.
        manager.placeItemOnPage(new LaunchItem("笔记", NOTES, "a"), 2);
        manager.placeItemOnPage(camera, 3);
        manager.setCurrentPage(3);
        app.sendBroadcast(change(Intent.ACTION_PACKAGE_REMOVED, NOTES));
        idle(0);
        // Page 2 disappears, so the shown index drops by one and still points at the camera page.
        assertEquals(2, manager.getCurrentPage());
        assertEquals(Arrays.asList(camera), manager.getCurrentPageItems());
    }

    @Test
    public void phoneappTakesOverVoice() {
        // From phoneapp 7067 on, the voice app's activities are not added and its icon moves.
        install("com.elvator.phoneapp", "助手", 7067);
        install("com.elvator.dmvoice", "语音", 1);
        onPackageChanged(app, change(Intent.ACTION_PACKAGE_ADDED, "com.elvator.dmvoice"));
        onPackageChanged(app, change(Intent.ACTION_PACKAGE_ADDED, "com.elvator.phoneapp"));
        // Neither addition speaks an announcement.
        assertTrue(speech.texts.isEmpty());
        // The voice activity is now saved under the phoneapp package.
        assertNotNull(saved("com.elvator.phoneapp", "com.elvator.dmvoice.MainActivity"));
    }

    @Test
    public void themeBroadcastWritesListTheme() throws Exception {
        // A static field, so the finally block puts back 1 for the tests that follow.
        ListTouchFormActivity.LISTTOUCHFORMTHEME = 2;
        try {
            app.sendBroadcast(new Intent("com.elvator.action.notifythemechanged"));
            idle(0);
            // The receiver copies the static theme into system settings under ListTouchFormSet.
            assertEquals(2, Settings.System.getInt(app.getContentResolver(), "ListTouchFormSet"));
        } finally {
            ListTouchFormActivity.LISTTOUCHFORMTHEME = 1;
        }
    }
}
