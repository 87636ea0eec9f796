/*
 * Tracks which launcher items the user has selected, separately for the desktop and the app list,
 * through one shared singleton. Each scope has a select-all flag and an insertion-ordered map from
 * keyOf keys to items; toggleSelection adds or removes entries and the query methods read that
 * map. Selecting all sets the flag and empties the map, so counts and item lists report nothing
 * until entries are toggled again. A dirty flag shared by both scopes lets markDirty cancel the
 * next clearIfSelectAll.
 */
package com.elvator.desktop;

import android.text.TextUtils;

import com.elvator.desktop.bean.LaunchItem;
import com.elvator.desktop.bean.LauncheType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 应用选择管理器
 */
public class SelectionManager {

    /**
     * Picks which SelectionState a call uses: APPLIST maps to appListSelection and every other
     * value, including null, to desktopSelection.
     */
    public enum SelectionScope {
        DESKTOP,
        APPLIST
    }

    private static final SelectionManager INSTANCE = new SelectionManager();

    /**
     * Narrower than isSelectable: only app items for which isPhoneApp, isNativeHome, isToolBoxApp
     * and isDeprecatedByToolBox are all false count; hasSelectedApp relies on it.
     */
    public static boolean isSelectableApp(LaunchItem item) {
        return item != null && item.isApp() && !item.isPhoneApp()
                && !item.isNativeHome()
                && !item.isToolBoxApp()
                && !item.isDeprecatedByToolBox();
    }

    private static class SelectionState {
        boolean selectAll;
        /**
         * Keyed by keyOf, so the same app toggled through two LaunchItem objects maps to one
         * entry; LinkedHashMap keeps getSelectedItems in selection order.
         */
        final LinkedHashMap<String, LaunchItem> selectedItems = new LinkedHashMap<>();
    }

    private final SelectionState desktopSelection = new SelectionState();
    private final SelectionState appListSelection = new SelectionState();

    /**
     * Shared by both scopes; set by markDirty and consumed by the next clearIfSelectAll, whatever
     * scope that call names.
     */
    private boolean dirty;

    private SelectionManager() {
    }

    public static SelectionManager getInstance() {
        return INSTANCE;
    }

    /**
     * Gate for toggleSelection: folders, non-editable items and items DesktopLaunchManager reports
     * as sub-items can't be selected.
     */
    public static boolean isSelectable(LaunchItem item) {
        if (item == null) {
            return false;
        }
        if (item.isFolder()) {
            return false;
        }
        if (!item.isEditable()) {
            return false;
        }
        return !DesktopLaunchManager.getInstance().isSubItem(item);
    }

    /**
     * 生成选择项的 Key
     */
    public static String keyOf(LaunchItem item) {
        if (item == null) {
            return "";
        }

        LauncheType type = item.getType();
        // Shortcuts are told apart by object identity, so two shortcut objects with equal shortcut
        // info get different keys, while one object always gets the same key.
        if (type == LauncheType.ShorCut || type == LauncheType.FileShortcut) {
            // 加入 System.identityHashCode 确保同名快捷方式能被区分
            return "sc:" + item.getShortcutInfo() + ":" + System.identityHashCode(item);
        }

        String pkg = item.getPackageName();
        String activity = item.getActivityClassName();
        if (TextUtils.isEmpty(pkg)) {
            return "id:" + System.identityHashCode(item);
        }
        // Apps are keyed by package and activity, e.g. package "com.a" with no activity gives
        // "app:com.a/", shared by every LaunchItem for that app.
        return "app:" + pkg + "/" + (activity != null ? activity : "");
    }

    // 若桌面管理器中已有同一应用的项，则使用该项
    private LaunchItem resolveItem(LaunchItem item) {
        // Only app items are swapped for DesktopLaunchManager's instance, so selected lists hold
        // the desktop's object when it has one; otherwise the given item is kept.
        if (item.isApp()) {
            LaunchItem desktopItem = DesktopLaunchManager.getInstance().findAppItem(item.getPackageName(), item.getActivityClassName());
            if (desktopItem != null) {
                return desktopItem;
            }
        }
        return item;
    }

    private SelectionState selectionFor(SelectionScope scope) {
        return scope == SelectionScope.APPLIST ? appListSelection : desktopSelection;
    }

    public String getItemLabel(SelectionScope scope, LaunchItem item) {
        if (item == null) {
            return "";
        }
        String selectedSuffix = isSelected(scope, item) ? "已选中" : "未选中";
        return item.getName() + selectedSuffix;
    }

    public String getSelectionSummary(SelectionScope scope, LaunchItem item, boolean selected) {
        // For a selected item named "A" with 3 entries in the map this yields "已选中A，共3项已选中"; the
        // count ignores the select-all flag.
        return (selected ? "已选中" : "未选中") + item.getName() + "，共" + getSelectedCount(scope) + "项已选中";
    }

    public void selectAll(SelectionScope scope) {
        SelectionState state = selectionFor(scope);
        state.selectAll = true;
        state.selectedItems.clear();
    }

    public void clearSelection(SelectionScope scope) {
        SelectionState state = selectionFor(scope);
        state.selectAll = false;
        state.selectedItems.clear();
    }

    /**
     * Counts only entries in the map; while select-all is on and nothing has been toggled since,
     * this is 0.
     */
    public int getSelectedCount(SelectionScope scope) {
        return selectionFor(scope).selectedItems.size();
    }

    public List<LaunchItem> getSelectedItems(SelectionScope scope) {
        // Returns a new list, so callers can iterate while the selection changes.
        return new ArrayList<>(selectionFor(scope).selectedItems.values());
    }

    // 处于全选状态时清除选择；若已标记则只清除标记
    public boolean clearIfSelectAll(SelectionScope scope) {
        // A pending markDirty absorbs exactly one call: the flag is cleared and select-all is left
        // as it is.
        if (dirty) {
            dirty = false;
            return false;
        }
        if (isSelectAll(scope)) {
            clearSelection(scope);
            return true;
        }
        return false;
    }

    // 判断所选项中是否有应用
    public boolean hasSelectedApp(SelectionScope scope) {
        for (LaunchItem item : getSelectedItems(scope)) {
            if (isSelectableApp(item)) {
                return true;
            }
        }
        return false;
    }

    // 判断所选项中是否至少有一项处于桌面
    public boolean hasSpecialSelected(SelectionScope scope) {
        for (LaunchItem item : getSelectedItems(scope)) {
            if (DesktopLaunchManager.getInstance().hasItem(item)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasSelection(SelectionScope scope) {
        return !selectionFor(scope).selectedItems.isEmpty();
    }

    public boolean isSelectAll(SelectionScope scope) {
        return selectionFor(scope).selectAll;
    }

    public boolean isSelected(SelectionScope scope, LaunchItem item) {
        if (item == null) {
            return false;
        }
        return selectionFor(scope).selectedItems.containsKey(keyOf(item));
    }

    public void markDirty() {
        dirty = true;
    }

    /**
     * Returns the new state: true when the item was added, false when it was removed or is not
     * selectable. Toggling leaves the select-all flag untouched.
     */
    public boolean toggleSelection(SelectionScope scope, LaunchItem item) {
        if (item == null || !isSelectable(item)) {
            return false;
        }
        SelectionState state = selectionFor(scope);
        String key = keyOf(item);
        // Lookup is by key, so passing a different object for an already-selected app removes that
        // app.
        if (state.selectedItems.containsKey(key)) {
            state.selectedItems.remove(key);
            return false;
        }
        state.selectedItems.put(key, resolveItem(item));
        return true;
    }
}
