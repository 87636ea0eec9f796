/*
 * A list row for an installed app, showing its label, icon and version text. When SelectionManager
 * has select-all mode on for the APPLIST scope, the icon gets a checkbox overlay and the spoken
 * text gains a selected or unselected word. The home entry, this package with class "native_home",
 * has no description. getSpeakString rewrites version digits as Chinese numerals and dots as the
 * spoken word for "point".
 */
package com.elvator.desktop;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;

import com.elvator.common.CommonUtils;
import com.elvator.common.ListItem;
import com.elvator.desktop.bean.LaunchItem;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppListItem extends ListItem {

    /**
     * Each category carries the display label shown for it.
     */
    public enum AppCategory {
        DIANMIN("晨光应用"),
        COMMON("通用应用"),
        SYSTEM("系统应用");

        public final String label;

        AppCategory(String label) {
            this.label = label;
        }
    }

    String label;
    Drawable icon;
    String packageName;
    String className;
    /**
     * Built once in the constructor as the version prefix plus versionName, so a null versionName
     * reads as "null".
     */
    String description;

    public AppListItem(String label, Drawable icon, String packageName, String className, String versionName) {
        this.label = label;
        this.icon = icon;
        this.packageName = packageName;
        this.className = className;
        description = "版本:" + versionName;
    }

    /**
     * Stacks the checkbox drawable over the top-right corner of the app icon. A 96x96 icon gives w
     * = max(32, 18) = 32 with insets of 64 left and 64 bottom, so the box covers a 32x32 corner. A
     * 48x48 icon gives w = 18 with insets of 30. A missing size falls back to 96. The plain icon
     * is returned when there is no app context or anything throws.
     */
    private Drawable getCheckedIcon(boolean checked) {
        try {
            Context context = CommonUtils.appContext;
            if (context == null) {
                return icon;
            }

            Drawable checkIcon = context.getResources().getDrawable(checked ? R.drawable.ic_checkbox_checked : R.drawable.ic_checkbox_unchecked);
            LayerDrawable ret = new LayerDrawable(new Drawable[]{icon, checkIcon});
            int appW = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : 96;
            int appH = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : 96;
            int w = Math.max(appW / 3, 18);
            ret.setLayerInset(1, appW - w, 0, 0, appH - w);
            return ret;
        } catch (Exception ignore) {
            return icon;
        }
    }

    public String getClassName() {
        return className;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isHomeItem() {
        return TextUtils.equals(packageName, "com.elvator.desktop") && TextUtils.equals(className, "native_home");
    }

    /**
     * Builds a fresh LaunchItem from the label, package and class on every call; getIcon and
     * getSpeakString use it as the key for selection lookups.
     */
    public LaunchItem toLaunchItem() {
        return new LaunchItem(label, packageName, className);
    }

    @Override
    protected String getDescription() {
        if (isHomeItem()) {
            return null;
        }
        return description;
    }

    @Override
    protected Drawable getIcon() {
        SelectionManager selectionManager = SelectionManager.getInstance();
        // The overlay appears only in select-all mode, only with a non-null icon, and only for
        // items SelectionManager reports as selectable.
        if (selectionManager.isSelectAll(SelectionManager.SelectionScope.APPLIST) && icon != null) {
            LaunchItem item = toLaunchItem();
            if (SelectionManager.isSelectable(item)) {
                return getCheckedIcon(selectionManager.isSelected(SelectionManager.SelectionScope.APPLIST, item));
            }
        }
        return icon;
    }

    @Override
    protected String getItem() {
        return label;
    }

    @Override
    protected String getSpeakString() {
        SelectionManager selectionManager = SelectionManager.getInstance();
        String s = "";

        if (selectionManager.isSelectAll(SelectionManager.SelectionScope.APPLIST)) {
            LaunchItem launchItem = toLaunchItem();
            if (selectionManager.isSelected(SelectionManager.SelectionScope.APPLIST, launchItem)) {
                s = "已选中";
            } else {
                s = "未选中";
            }
        }

        // The home item must return here, because its description is null and matching on it below
        // would throw.
        if (isHomeItem()) {
            return label + s;
        }
        // Each pass replaces the first remaining digit with the character at that digit's index in
        // the numeral string. All earlier digits are already gone, so the replacement lands at
        // pos. For example, "版本:1.10" becomes "版本:一.一零" and then, after the dot replacement,
        // "版本:一点一零". Digits are read one at a time, so the character at index 10 is never used.
        Pattern p = Pattern.compile("[0-9]");
        String text = getDescription();
        Matcher matcher = p.matcher(text);
        while (matcher.find()) {
            int pos = matcher.start();
            text = matcher.replaceFirst(
                    String.valueOf("零一二三四五六七八九十".charAt(Integer.valueOf(
                            text.substring(pos, pos + 1)))));
            matcher = p.matcher(text);
            matcher.region(pos, text.length());
        }
        return label + s + "," + text.replace('.', '点');
    }
}
