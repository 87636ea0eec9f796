/*
 * Keeps desktop entries in step with installs and removals. onPackageChanged takes the package
 * name from the intent data and ignores this app's own package. For events that are not part of a
 * replacement it adds launcher entries or removes the package's items, then notifies
 * DesktopLaunchManager. Two specific packages also trigger a refresh of the voice/clock packages
 * or the toolbox shortcuts on any event, including updates. onReceive itself handles only the
 * theme-changed action and copies the list theme into system settings.
 */
package com.elvator.desktop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.text.TextUtils;

import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.AppVersionHelper;
import com.elvator.common.PreferenceHelper;
import com.elvator.common.FeatureChecker;

import java.util.List;

public class AppInstallUninstallReceiver extends BroadcastReceiver {

    public static void onPackageChanged(Context context, Intent intent) {
        String action = intent.getAction();
        String dataString = intent.getDataString();
        if (TextUtils.isEmpty(dataString)) {
            return;
        }

        String pkgName = null;
        // Data such as "package:com.example.app" splits into ["package", "com.example.app"], and
        // texts[1] is the name. Data with no colon leaves pkgName null and the method returns.
        String[] texts = dataString.split(":");
        if ((texts != null) && (texts.length >= 2)) {
            pkgName = texts[1];
        }

        if (pkgName == null || TextUtils.equals(pkgName, "com.elvator.desktop")) {
            return;
        }

        // An update delivers REMOVED and ADDED with EXTRA_REPLACING set to true. Skipping them
        // keeps existing desktop items in place instead of deleting and re-adding them. Because of
        // this, no change notification is sent for updates.
        boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
        if (!replacing) {
            if (Intent.ACTION_PACKAGE_ADDED.equals(action) || TextUtils.equals(action, "com.elvator.action.PACKAGE_ADDED")) {
                addPackageShortcuts(context, pkgName);
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action) || TextUtils.equals(action, "com.elvator.action.PACKAGE_REMOVED")) {
                removePackageShortcuts(context, pkgName);
            }
            DesktopLaunchManager.getInstance().notifyLaunchChanged(context);
        }

        if (TextUtils.equals(pkgName, "com.elvator.phoneapp")) {
            DesktopLaunchManager.getInstance().updateVoiceAndClockPackages(context, true);
        }

        if (TextUtils.equals(pkgName, "com.elvator.toolbox")) {
            DesktopLaunchManager.getInstance().fixToolboxShortcuts(context, true);
        }
    }

    /**
     * Adds one app item per launcher activity of the package. It skips everything when
     * shouldShowGuide is false, and skips one package on special devices when FeatureChecker is
     * enabled. It also skips two packages once the phone app's version code reaches the threshold.
     * addAppItem returns -1 when nothing was placed, and no prompt is spoken then.
     */
    private static void addPackageShortcuts(Context context, String packageName) {
        if (!LauncherUtils.shouldShowGuide()) {
            return;
        }

        if (TextUtils.equals(packageName, "com.elvator.remotecontroller") && LauncherUtils.isSpecialDevice()) {
            if (FeatureChecker.isEnabled(context)) return;
        }

        if (TextUtils.equals(packageName, "com.elvator.dmvoice") || TextUtils.equals(packageName, "com.elvator.clock")) {
            if (AppVersionHelper.getVersionCode(context, "com.elvator.phoneapp") >= 7067) {
                return;
            }
        }

        final PackageManager pkgMgr = context.getPackageManager();
        Intent mainAct = new Intent(Intent.ACTION_MAIN);
        mainAct.setPackage(packageName);
        mainAct.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> pkgAppsList = pkgMgr.queryIntentActivities(mainAct, 0);

        for (ResolveInfo info : pkgAppsList) {
            // Keeps only activities that belong to the package itself; each one becomes its own
            // desktop item under its own label.
            if (info.activityInfo.packageName.equals(packageName)) {
                String className = info.activityInfo.name;
                String label = info.loadLabel(pkgMgr).toString();
                int index = DesktopLaunchManager.getInstance().addAppItem(label, packageName, className);
                if (index != -1) {
                    PreferenceHelper.getInstance().prompt(label + "快捷方式成功添加到" + DesktopLaunchManager.getInstance().getPageName(index));
                }
            }
        }
    }

    private static void removePackageShortcuts(Context context, String packageName) {
        DesktopLaunchManager.getInstance().removeItemsByPackage(context, packageName);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Package broadcasts arriving here are not handled. Throwable is caught so that a failure
        // to read the theme or write system settings never escapes the receiver.
        if (TextUtils.equals("com.elvator.action.notifythemechanged", intent.getAction())) {
            try {
                int theme = ListTouchFormActivity.getListTheme(context);
                Settings.System.putInt(context.getContentResolver(), "ListTouchFormSet", theme);
            } catch (Throwable ignore) {
            }
        }
    }
}
