/*
 * Keeps two per-package block lists, one for notifications and one for toasts, each a map from
 * package name to app label restored from PreferenceHelper as JSON at construction. Lookups only
 * test whether the package is a key; the labels are kept alongside for display. Each toggle flips
 * membership in memory and then rewrites the whole map to its preference key, so the stored JSON
 * matches the in-memory map after every toggle.
 */
package com.elvator.desktop;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.elvator.common.CommonUtils;
import com.elvator.common.PreferenceHelper;

import java.util.HashMap;
import java.util.Map;

public class AppBlackList {
    private Map<String, String> notificationBlackList;
    private Map<String, String> toastBlackList;

    public AppBlackList(Context context) {
        //默认把华为自身的一些信息屏蔽掉
        String notificationMap = PreferenceHelper.getInstance().getString("app_notification_black_list", null);
        String toastMap = PreferenceHelper.getInstance().getString("app_toast_black_list", "{}");
        // An absent or empty stored notification list yields the default map built here; that
        // default is written to preferences only after the first toggleNotificationBlock call.
        if (TextUtils.isEmpty(notificationMap)) {
            notificationBlackList = new HashMap<>();
            if (CommonUtils.isAppInstalled(context, "com.huawei.systemmanager")) {
                notificationBlackList.put("com.huawei.systemmanager", "手机管家");
            }
        } else {
            notificationBlackList = JSON.parseObject(notificationMap, Map.class);
        }
        // The toast list falls back to "{}", so with nothing stored it parses to an empty map and
        // gets no seeded entry.
        toastBlackList = JSON.parseObject(toastMap, Map.class);
    }

    /**
     * Null or empty package names are never reported as blocked, and the toggle methods ignore
     * them too.
     */
    public boolean isNotificationBlocked(String pkg) {
        if (TextUtils.isEmpty(pkg)) {
            return false;
        }
        return notificationBlackList.containsKey(pkg);
    }

    public boolean isToastBlocked(String pkg) {
        if (TextUtils.isEmpty(pkg)) {
            return false;
        }
        return toastBlackList.containsKey(pkg);
    }

    public void toggleNotificationBlock(Context context, String pkg) {
        if (TextUtils.isEmpty(pkg)) {
            return;
        }
        if (isNotificationBlocked(pkg)) {
            notificationBlackList.remove(pkg);
        } else {
            // getAppLabel returns "" when the label can't be read, so the package is still
            // blocked, just stored with an empty label.
            String title = LauncherUtils.getAppLabel(context, pkg);
            notificationBlackList.put(pkg, title);
        }
        PreferenceHelper.getInstance().putString("app_notification_black_list", JSON.toJSONString(notificationBlackList));
    }

    public void toggleToastBlock(Context context, String pkg) {
        if (TextUtils.isEmpty(pkg)) {
            return;
        }
        if (isToastBlocked(pkg)) {
            toastBlackList.remove(pkg);
        } else {
            String title = LauncherUtils.getAppLabel(context, pkg);
            toastBlackList.put(pkg, title);
        }
        PreferenceHelper.getInstance().putString("app_toast_black_list", JSON.toJSONString(toastBlackList));
    }
}
