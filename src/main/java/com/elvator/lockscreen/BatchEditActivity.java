/*
 * Presents a spoken list menu of batch actions for the icons currently selected in either the
 * desktop or the app-list scope, as held by the SelectionManager singleton. onCreate picks the
 * scope from the extra that start writes, and leaves at once unless select mode is on and
 * something is selected. It then fills a command list whose entries depend on what is selected.
 * Each command either confirms and then acts on DesktopLaunchManager, or pushes a second list for
 * choosing a target desktop page, where the extra last entry stands for a new blank page. On
 * success the code notifies launch changes, clears that scope's selection and finishes;
 * onActivityResult does the same when a preview started with request code 1 returns RESULT_OK.
 */
package com.elvator.lockscreen;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.elvator.common.CmdItem;
import com.elvator.common.ListItem;
import com.elvator.common.PreferenceHelper;
import com.elvator.desktop.AddItemActivity;
import com.elvator.desktop.LauncherUtils;
import com.elvator.desktop.R;
import com.elvator.desktop.SelectionManager;
import com.elvator.desktop.DesktopLaunchManager;
import com.elvator.desktop.bean.LaunchItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 桌面或应用列表多选后的批量操作：卸载、创建文件夹、添加到桌面、移动、删除。
 */
public class BatchEditActivity extends CommonListActivity {
    private SelectionManager selectionManager;
    private SelectionManager.SelectionScope listType;
    /**
     * Besides choosing the scope, this flag changes which commands are offered, which items count
     * as deletable, whether a move jumps to the page, and the separator used when names are read
     * out.
     */
    private boolean fromAppList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extra is written by start; when it is missing, the desktop scope is used.
        fromAppList = getIntent().getBooleanExtra("from_applist", false);
        listType = fromAppList ? SelectionManager.SelectionScope.APPLIST : SelectionManager.SelectionScope.DESKTOP;
        selectionManager = SelectionManager.getInstance();

        // Without select mode or without any selection there is nothing to act on, so the activity
        // closes before showing any list.
        if (!selectionManager.isSelectAll(listType) || !selectionManager.hasSelection(listType)) {
            finish();
            return;
        }

        // The anonymous fragment stores each command's string resource id as its cmdStrId, which
        // onCmdItemClicked switches on.
        enter(new CommonListFragment(this) {
            @Override
            public String getPromptText() {
                return "批量操作界面";
            }

            @Override
            public void fillListView(List<ListItem> items) {
                // Uninstall is offered only when at least one selected entry is an app.
                if (selectionManager.hasSelectedApp(listType)) {
                    items.add(new CmdItem(R.string.uninstall, BatchEditActivity.this.getString(R.string.uninstall)));
                }

                if (fromAppList) {
                    // Building a folder needs at least two selected items, so a single selection
                    // never sees this command.
                    if (selectionManager.getSelectedCount(listType) > 1) {
                        items.add(new CmdItem(R.string.create_folder, BatchEditActivity.this.getString(R.string.create_folder)));
                    }
                    items.add(new CmdItem(R.string.add_to_desktop, BatchEditActivity.this.getString(R.string.add_to_desktop)));
                    items.add(new CmdItem(R.string.enter_edit_model, BatchEditActivity.this.getString(R.string.enter_edit_model)));
                    // From the app list, delete appears only when hasSpecialSelected is true, and
                    // deleteItems later keeps only items already on the desktop.
                    if (selectionManager.hasSpecialSelected(listType)) {
                        items.add(new CmdItem(R.string.delete_quick, BatchEditActivity.this.getString(R.string.delete_quick)));
                    }
                } else {
                    if (selectionManager.getSelectedCount(listType) > 1) {
                        items.add(new CmdItem(R.string.create_folder, BatchEditActivity.this.getString(R.string.create_folder)));
                    }
                    items.add(new CmdItem(R.string.enter_edit_model, BatchEditActivity.this.getString(R.string.enter_edit_model)));
                    items.add(new CmdItem(R.string.delete_quick, BatchEditActivity.this.getString(R.string.delete_quick)));
                }
            }

            @Override
            public void onCmdItemClicked(CmdItem item) {
                // Both add to desktop and edit mode lead to the same page picker; only the
                // removeFromSource flag differs (false to add, true to move), and it changes the
                // prompts and the spoken result.
                switch (item.cmdStrId) {
                    case R.string.add_to_desktop:
                        showDesktopPicker(false);
                        break;
                    case R.string.create_folder:
                        createFolder();
                        break;
                    case R.string.enter_edit_model:
                        showDesktopPicker(true);
                        break;
                    case R.string.delete_quick:
                        deleteItems();
                        break;
                    case R.string.uninstall:
                        uninstallSelected();
                        break;
                }
            }
        });
    }

    /**
     * Entry point for callers; fromAppList picks the selection scope the new activity reads in
     * onCreate.
     */
    public static void start(Activity activity, boolean fromAppList) {
        Intent intent = new Intent(activity, BatchEditActivity.class);
        intent.putExtra("from_applist", fromAppList);
        activity.startActivity(intent);
    }

    private void createFolder() {
        // The dialog is prefilled with DesktopLaunchManager's next folder name. The selection is
        // cleared before the page picker opens, so pickDesktopForItem works only with the new
        // folder item.
        LauncherUtils.showFolderNameInput(this,
                DesktopLaunchManager.getInstance().newFolderName(), new InputDialog.IInputHandler() {
                    @Override
                    public void onInput(String folderName) {
                        List<LaunchItem> items = selectionManager.getSelectedItems(listType);
                        LaunchItem folderItem = DesktopLaunchManager.getInstance().createFolder(folderName, items);
                        DesktopLaunchManager.getInstance().notifyLaunchChanged(BatchEditActivity.this);
                        selectionManager.clearSelection(listType);
                        PreferenceHelper.getInstance().speakPrompt("文件夹创建成功，请选择文件夹位置");
                        pickDesktopForItem(folderItem);
                    }
                });
    }

    private void deleteItems() {
        // Null entries are dropped. From the app list, only items the desktop already holds are
        // kept, since apps not placed there have no icon to delete.
        final List<LaunchItem> items = new ArrayList<LaunchItem>();
        for (LaunchItem item : selectionManager.getSelectedItems(listType)) {
            if (item != null && (!fromAppList || DesktopLaunchManager.getInstance().hasItem(item))) {
                items.add(item);
            }
        }
        // When nothing qualifies, this is only spoken and the activity stays open.
        if (items.isEmpty()) {
            Fusion.syncTTS("没有可删除的桌面图标");
            return;
        }
        String separator = fromAppList ? "、" : "，";
        ConfirmDialog.open(this, "确定要删除" + joinNames(items, separator) + "图标吗？", new FullScreenDialog.onResultListener() {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    // Each item is removed from the launch data and also passed to unpinShortcut;
                    // listeners are notified once after the loop.
                    for (LaunchItem item : items) {
                        DesktopLaunchManager.getInstance().removeItem(item);
                        AddItemActivity.unpinShortcut(BatchEditActivity.this, item);
                    }
                    DesktopLaunchManager.getInstance().notifyLaunchChanged(BatchEditActivity.this);
                    PreferenceHelper.getInstance().speak("删除成功");
                    selectionManager.clearSelection(listType);
                    finish();
                }
            }

        });
    }

    /**
     * Each app entry is swapped for the launch manager's own item with the same package and
     * activity class when one exists; any other entry, or an app with no match, is kept unchanged.
     * For example, an app-list entry whose app already sits on a page resolves to that page's
     * item, so a later move acts on it.
     */
    private List<LaunchItem> resolveItems(List<LaunchItem> selected) {
        List<LaunchItem> result = new ArrayList<LaunchItem>();
        for (LaunchItem item : selected) {
            if (item.isApp()) {
                LaunchItem appItem = DesktopLaunchManager.getInstance().findAppItem(item.getPackageName(),
                        item.getActivityClassName());
                if (appItem != null) {
                    item = appItem;
                }
            }
            result.add(item);
        }
        return result;
    }

    private void showDesktopPicker(final boolean removeFromSource) {
        // Each command id is a page index. Pages 0 to count-1 are listed by name, and one more
        // entry whose id equals the page count stands for a new blank page.
        enter(new CommonListFragment(this) {
            @Override
            public String getPromptText() {
                return "桌面选择界面";
            }

            @Override
            public void fillListView(List<ListItem> items) {
                int pages = DesktopLaunchManager.getInstance().getPageCount();
                for (int i = 0; i < pages; i++) {
                    items.add(new CmdItem(i, DesktopLaunchManager.getInstance().getPageName(i)));
                }
                items.add(new CmdItem(pages, "空白桌面"));
            }

            @Override
            public void onCmdItemClicked(CmdItem item) {
                int pages = DesktopLaunchManager.getInstance().getPageCount();
                final int pageIndex = item.cmdStrId;
                final List<LaunchItem> list = resolveItems(selectionManager.getSelectedItems(listType));
                // An index equal to the current page count means the blank-page entry was chosen.
                if (pageIndex == pages) {
                    int capacity = DesktopLaunchManager.getInstance().getPageCapacity();
                    int uniqueCount = countUnique(list);
                    // A capacity of zero or less skips this check. For example, with a capacity of
                    // 20 and 21 distinct items, the limit is spoken and the activity finishes
                    // without moving anything. Duplicates counted by countUnique do not use up
                    // room.
                    if (capacity > 0 && uniqueCount > capacity) {
                        PreferenceHelper.getInstance().speak("选择的图标数量超过一页最大数量，请重新选择");
                        BatchEditActivity.this.finish();
                        return;
                    }
                    ConfirmDialog.open(mActivity, removeFromSource ? "是否增加一个空白桌面，并移动应用图标到此桌面？" : "是否增加一个空白桌面，并添加应用图标到此桌面？", new FullScreenDialog.onResultListener() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                // The current page's items are captured before the move and passed
                                // to jumpToItemPage along with the first moved item.
                                List<LaunchItem> beforeItems = DesktopLaunchManager.getInstance()
                                        .getCurrentPageItems();
                                // A false result speaks that there is no free space and leaves the
                                // activity open with the selection intact.
                                boolean ok = DesktopLaunchManager.getInstance().moveItemsToPage(list, pageIndex);
                                PreferenceHelper.getInstance().speak(ok ? (removeFromSource ? "移动成功" : "添加成功") : "桌面空位不足。");
                                if (ok) {
                                    DesktopLaunchManager.getInstance().notifyLaunchChanged(mActivity);
                                    selectionManager.clearSelection(listType);
                                    if (!fromAppList) {
                                        Desktop.jumpToItemPage(mActivity, beforeItems, list.get(0));
                                    }
                                    BatchEditActivity.this.finish();
                                }
                            }
                        }

                    });
                } else {
                    // For an existing page, the candidates and the first one as selected item are
                    // handed to DesktopLaunchManager. The batch preview is then started with
                    // request code 1, which onActivityResult matches.
                    DesktopLaunchManager.getInstance().setCandidateItems(list);
                    DesktopLaunchManager.getInstance().setSelectedItem(list.get(0));
                    SubDesktop.startBatchPreview(mActivity, pageIndex, false, fromAppList, 1);
                }
            }

        });
    }

    /** 为单个图标选择目标桌面。 */
    private void pickDesktopForItem(final LaunchItem item) {
        // Unlike showDesktopPicker, this list leaves out pages the single item cannot usefully go
        // to.
        enter(new CommonListFragment(this) {
            @Override
            public String getPromptText() {
                return "桌面选择界面";
            }

            @Override
            public void fillListView(List<ListItem> items) {
                int pages = DesktopLaunchManager.getInstance().getPageCount();
                for (int i = 0; i < pages; i++) {
                    List<LaunchItem> pageItems = DesktopLaunchManager.getInstance().getPageItems(i);
                    // A full page is skipped unless it already contains the item.
                    if (DesktopLaunchManager.getInstance().isPageFull(i) && !pageItems.contains(item)) {
                        continue;
                    }
                    // A page holding only this item is skipped too.
                    if (pageItems.size() == 1 && pageItems.contains(item)) {
                        continue;
                    }
                    items.add(new CmdItem(i, DesktopLaunchManager.getInstance().getPageName(i)));
                }
                items.add(new CmdItem(pages, "空白桌面"));
            }

            @Override
            public void onCmdItemClicked(CmdItem cmd) {
                int pages = DesktopLaunchManager.getInstance().getPageCount();
                final int pageIndex = cmd.cmdStrId;
                // A blank page gets the item through placeItemOnPage with no capacity check. The
                // selection is not cleared here because createFolder already cleared it.
                if (pageIndex == pages) {
                    ConfirmDialog.open(mActivity, "是否增加一个空白桌面，并移动应用图标到此桌面？", new FullScreenDialog.onResultListener() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                DesktopLaunchManager.getInstance().placeItemOnPage(item, pageIndex);
                                PreferenceHelper.getInstance().speak("移动成功");
                                DesktopLaunchManager.getInstance().notifyLaunchChanged(mActivity);
                                BatchEditActivity.this.finish();
                            }
                        }
                    });
                } else {
                    // An existing page opens a single-item preview with request code 1, so a
                    // RESULT_OK return closes this activity.
                    SubDesktop.startPreview(mActivity, pageIndex, item, true, true, 1);
                }
            }
        });
    }

    private void uninstallSelected() {
        // Only selectable apps with a package name are kept, one per package, so a name is not
        // read or uninstalled twice.
        final List<LaunchItem> uninstallItems = filterUninstallable(selectionManager.getSelectedItems(listType));
        if (uninstallItems.isEmpty()) {
            Fusion.syncTTS("没有可卸载的应用");
            return;
        }
        final String separator = fromAppList ? "、" : "，";
        // Canceling leaves the selection and the activity as they are.
        ConfirmDialog.open(this, "确定要卸载" + joinNames(uninstallItems, separator) + "吗？", new FullScreenDialog.onResultListener() {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    PreferenceHelper.getInstance().speakPrompt("即将弹出" + uninstallItems.size() + "个卸载确认界面，请依次确认");
                    uninstallItems(uninstallItems);
                }
            }
        });
    }

    private void uninstallItems(List<LaunchItem> uninstallItems) {
        int success = 0;
        // Uninstall screens are started from the last item to the first. Entries with no package,
        // or that isValid rejects, are skipped without counting.
        for (int i = uninstallItems.size() - 1; i >= 0; i--) {
            LaunchItem item = uninstallItems.get(i);
            if (item == null || TextUtils.isEmpty(item.getPackageName()) || !item.isValid(this)) {
                continue;
            }
            try {
                Uri packageUri = Uri.parse("package:" + item.getPackageName());
                Intent uninstallIntent;
                // API 17 and newer use ACTION_UNINSTALL_PACKAGE with a package URI; older versions
                // fall back to ACTION_VIEW on the same package scheme.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri);
                } else {
                    uninstallIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.fromParts("package", item.getPackageName(), null));
                }
                startActivity(uninstallIntent);
                // Only screens that started without throwing are counted; a failure is logged and
                // the loop goes on with the next item.
                success++;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The selection is cleared and the activity finishes even when no screen could be opened.
        selectionManager.clearSelection(listType);
        PreferenceHelper.getInstance()
                .speak(success == 0 ? "没有可弹出的卸载界面" : "已打开卸载确认，共" + success + "个");
        finish();
    }

    /**
     * Separators go only between names. For example, ["A","B"] with "、" gives "A、B", and an empty
     * list gives "".
     */
    private String joinNames(List<LaunchItem> items, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(items.get(i).getName());
        }
        return sb.toString();
    }

    private List<LaunchItem> filterUninstallable(List<LaunchItem> items) {
        // A LinkedHashSet records the packages already taken, so the first item for each package
        // wins and selection order is kept. For example, two entries for one package yield one
        // item.
        Set<String> packages = new LinkedHashSet<String>();
        List<LaunchItem> result = new ArrayList<LaunchItem>();
        for (LaunchItem item : items) {
            if (!SelectionManager.isSelectableApp(item) || TextUtils.isEmpty(item.getPackageName())) {
                continue;
            }
            if (packages.add(item.getPackageName())) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Counts distinct non-null items by the identity rules of containsItem, comparing each item
     * against those already kept.
     */
    private static int countUnique(List<LaunchItem> items) {
        if (items == null || items.isEmpty()) {
            return 0;
        }
        List<LaunchItem> unique = new ArrayList<LaunchItem>();
        for (LaunchItem item : items) {
            if (item != null && !containsItem(unique, item)) {
                unique.add(item);
            }
        }
        return unique.size();
    }

    /**
     * Two entries match when they are the same instance, or when both are apps with equal package
     * and activity class names.
     */
    private static boolean containsItem(List<LaunchItem> items, LaunchItem item) {
        if (item == null || items == null) {
            return false;
        }
        for (LaunchItem existing : items) {
            if (existing == item) {
                return true;
            }
            if (item.isApp() && existing != null && existing.isApp()
                    && TextUtils.equals(item.getPackageName(), existing.getPackageName())
                    && TextUtils.equals(item.getActivityClassName(), existing.getActivityClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the code passed to both SubDesktop previews; only a RESULT_OK return
        // counts as done.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            selectionManager.clearSelection(listType);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // In select mode, back is left to the base list activity; otherwise the activity simply
        // finishes.
        if (selectionManager.isSelectAll(listType)) {
            super.onBackPressed();
        } else {
            finish();
        }
    }

}
