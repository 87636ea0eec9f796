/*
 * Checks AppBlackList's notification and toast block lists against the raw strings stored in
 * PreferenceHelper, read through saved(). A package is installed with Robolectric's package
 * manager so the default entry can be seen. A second AppBlackList built afterwards shows what was
 * actually persisted.
 */
package com.elvator.desktop;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.elvator.common.PreferenceHelper;

import org.junit.Test;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class AppBlackListTest extends LauncherTestBase {

    private String saved(String key) {
        return PreferenceHelper.getInstance().getString(key, null);
    }

    /**
     * Two JSON maps package -> label in preferences, written whole on each toggle and read back; unsaved, an
     * installed Huawei phone manager is blocked by default; empty names do nothing.
     */
    @Test
    public void togglesPersistAsJsonMaps() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.huawei.systemmanager";
        info.applicationInfo = new ApplicationInfo();
        // Installed before the AppBlackList is built so the default entry is present.
        shadowOf(app.getPackageManager()).installPackage(info);
        AppBlackList list = new AppBlackList(app);
        assertTrue(list.isNotificationBlocked("com.huawei.systemmanager"));
        list.toggleNotificationBlock(app, "");
        list.toggleToastBlock(app, null);
        assertFalse(list.isNotificationBlocked("") || list.isToastBlocked(null));
        // Empty and null names leave both keys unwritten, so nothing has been saved yet despite
        // the default entry.
        assertNull(saved("app_notification_black_list"));
        assertNull(saved("app_toast_black_list"));

        // Toggling the default entry removes it, so the saved map holds only the package added
        // next.
        list.toggleNotificationBlock(app, "com.huawei.systemmanager");
        list.toggleNotificationBlock(app, "com.elvator.desktop");
        // Each value is the package's label; the uninstalled package below is saved with an empty
        // label.
        assertEquals("{\"com.elvator.desktop\":\"星光桌面\"}", saved("app_notification_black_list"));
        list.toggleToastBlock(app, "com.example.gone");
        assertEquals("{\"com.example.gone\":\"\"}", saved("app_toast_black_list"));
        // A fresh instance reads the saved maps, so the unsaved default entry does not come back
        // even though its package is still installed.
        list = new AppBlackList(app);
        assertTrue(list.isNotificationBlocked("com.elvator.desktop") && list.isToastBlocked("com.example.gone"));
        assertFalse(list.isNotificationBlocked("com.huawei.systemmanager") || list.isToastBlocked("com.elvator.desktop"));
        list.toggleToastBlock(app, "com.example.gone");
        // Toggling the last entry off writes an empty map rather than removing the key.
        assertEquals("{}", saved("app_toast_black_list"));
    }
}
