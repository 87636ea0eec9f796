/*
 * Shows one app category as a list page inside AppList and reloads its entries through
 * AppList.loadAppItems on each fill. In multi-select a click toggles the entry in the shared
 * APPLIST selection; otherwise a click opens EditActivity for that activity. A right fling goes
 * through AppList's batch-edit checks.
 */
package com.elvator.desktop;

import com.elvator.common.ListItem;
import com.elvator.common.PreferenceHelper;
import com.elvator.desktop.AppListItem.AppCategory;
import com.elvator.desktop.SelectionManager.SelectionScope;
import com.elvator.desktop.bean.LaunchItem;
import com.elvator.lockscreen.EditActivity;
import com.elvator.support.ui.CommonListActivity;

import java.util.List;

class CategoryListFragment extends AppList.AppListFragment {
    final AppList appList;
    final String title;
    final AppCategory category;

    CategoryListFragment(AppList appList, CommonListActivity activity, String title, final AppCategory category) {
        // AppListFragment is an inner class of AppList, so its constructor needs an enclosing
        // AppList instance, which the qualified appList.super call supplies.
        appList.super(activity);
        this.appList = appList;
        this.title = title;
        this.category = category;
    }

    @Override
    public void fillListView(List<ListItem> listItems) {
        // Entries are read from the package manager again on every fill, so a refresh picks up
        // installs and removals.
        listItems.addAll(appList.loadAppItems(category));
    }

    @Override
    public String getPromptText() {
        return title + "列表界面";
    }

    @Override
    public void onDataItemClicked(ListItem listItem) {
        // Uses the same toggle-or-edit handling as the search results page in AppList, including
        // the spoken refusal for entries that cannot be selected.
        AppListItem appItem = (AppListItem)listItem;
        SelectionManager selectionManager = SelectionManager.getInstance();
        if (selectionManager.isSelectAll(SelectionManager.SelectionScope.APPLIST)) {
            LaunchItem launchItem = DesktopLaunchManager.getInstance().resolveItemRef(appItem);
            if (SelectionManager.isSelectable(launchItem)) {
                if (selectionManager.toggleSelection(SelectionScope.APPLIST, launchItem)) {
                    PreferenceHelper.getInstance().speak(selectionManager.getSelectionSummary(SelectionManager.SelectionScope.APPLIST, launchItem, true));
                    refreshModel();
                } else {
                    PreferenceHelper.getInstance().speak(selectionManager.getSelectionSummary(SelectionManager.SelectionScope.APPLIST, launchItem, false));
                    refreshModel();
                }
            } else {
                PreferenceHelper.getInstance().speak("不支持该操作");
            }
        } else {
            EditActivity.startForAppLaunch(mActivity, appItem.getItem(), appItem.getPackageName(), appItem.getClassName(), 1);
        }
    }

    @Override
    public void onRightFling() {
        startBatchEdit();
    }
}
