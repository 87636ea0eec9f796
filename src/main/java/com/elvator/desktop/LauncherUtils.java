/*
 * Static helpers around the home launcher: finding another installed home activity and starting
 * it, reading an app's label, and prompting for a folder name. findLauncherActivity is shared by
 * hasLauncherActivity and launchHome, so both agree on which home app is meant. The remaining
 * methods test the device model, manufacturer and a marker file to decide on device-specific
 * behaviour and whether to show the guide.
 */
package com.elvator.desktop;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.text.TextUtils;

import com.elvator.common.CommonUtils;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;

import java.io.File;
import java.util.List;

public class LauncherUtils {
    public static String getAppLabel(Context context, String pkg) {
        // Any failure, such as an uninstalled package, is logged and leaves the label as "", so
        // callers always get a non-null string.
        String label = "";
        try {
            label = context.getPackageManager().getApplicationLabel(context.getPackageManager().getApplicationInfo(pkg, 0)).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return label;
    }

    public static ResolveInfo findLauncherActivity(Context mContext) {
        PackageManager pm = mContext.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // Lists the activities that handle the home intent; the first that is not this app, the
        // Settings app or com.bbk.SuperPowerSave is returned, and null when the list is empty or
        // holds only those.
        List<ResolveInfo> apps = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (int i = 0; i < apps.size(); i++) {
            ResolveInfo info = apps.get(i);
            String pkgName = info.activityInfo.packageName;
            if (!TextUtils.equals(pkgName, mContext.getPackageName())
                    && !TextUtils.equals(pkgName, "com.android.settings")
                    && !TextUtils.equals(pkgName, "com.bbk.SuperPowerSave")
            ) {
                return info;
            }
        }
        return null;
    }

    public static boolean hasLauncherActivity(Context mContext) {
        ResolveInfo ri = findLauncherActivity(mContext);
        return ri != null;
    }

    public static void showFolderNameInput(Activity mContext, String title, InputDialog.IInputHandler handler) {
        // The validator accepts a single line of 1 to 6 characters: "" is rejected as empty and a
        // 7-character name as too long; returning null means the input is valid.
        InputDialog.openInput(mContext, "请输入文件夹名", null, title, 1, new Validator() {
            @Override
            public boolean isMultiLine() {
                return false;
            }

            @Override
            public String isValid(String s) {
                if (Fusion.isEmpty(s)) {
                    return "输入内容不能为空";
                } else if (s.length() > 6) {
                    return "输入内容超过6个字符";
                }
                return null;
            }

            @Override
            public int getMaxLength() {
                // The length cap is applied in isValid rather than through this value.
                return -1;
            }

            @Override
            public String getLimitString() {
                return "输入不能为空，最多输入6个字符！";
            }
        }, handler);
    }

    public static boolean isSpecialDevice() {

        try {
            if (TextUtils.equals("DMZX-AL30", Build.MODEL) && TextUtils.equals("elvator", Build.MANUFACTURER)) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // && binds tighter than ||, so model "H9" matches for any manufacturer. All comparisons
        // are case-sensitive, so "elvator" and "ElvaTor" are separate checks.
        return Build.MODEL.equals("MIWANG M2s") && Build.MANUFACTURER.equals("ElvaTor") || Build.MODEL.equals("H9");
    }

    public static boolean shouldShowGuide() {
        // True where CommonUtils.isFunSystem is false; where it is true, only once the marker file
        // /data/funsys.notfirstrun exists.
        return !CommonUtils.isFunSystem() || new File("/data/funsys.notfirstrun").exists();
    }

    //尝试启动启动器
    public static void launchHome(Context mContext) {
        ResolveInfo launcher = findLauncherActivity(mContext);
        // Does nothing when findLauncherActivity finds no other home app.
        if (launcher != null) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setComponent(new ComponentName(launcher.activityInfo.applicationInfo.packageName, launcher.activityInfo.name));
            // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            mContext.startActivity(intent);
        }
    }
}
