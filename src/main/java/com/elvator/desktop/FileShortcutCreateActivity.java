/*
 * Lets the user choose a desktop page for a file shortcut. A LaunchItem is built from the "path"
 * extra. The list shows every suitable page plus a final "blank desktop" entry whose command id
 * equals the page count. Picking an existing page opens the SubDesktop preview for placement. The
 * blank entry asks for confirmation and then places the item on a new page at that index. When the
 * preview returns RESULT_OK, onActivityResult finishes this activity.
 */
package com.elvator.desktop;

import android.content.Intent;
import android.os.Bundle;

import com.elvator.common.CmdItem;
import com.elvator.common.ListItem;
import com.elvator.common.PreferenceHelper;
import com.elvator.desktop.bean.LaunchItem;
import com.elvator.lockscreen.SubDesktop;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.io.File;
import java.util.List;

public class FileShortcutCreateActivity extends CommonListActivity {

    private LaunchItem launchItem;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The "path" extra is required; without it new File(null) throws NullPointerException.
        String path = getIntent().getStringExtra("path");
        File file = new File(path);
        launchItem = new LaunchItem(file);

        enter(new CommonListFragment(this) {

            // Hides a full page when the item is a folder not already on it. It also hides a page
            // whose only item is this one, since a page holding only the item itself is not a
            // useful target.
            private boolean isVisibleTarget(int index, LaunchItem launchItem) {
                List<LaunchItem> pageItems = DesktopLaunchManager.getInstance().getPageItems(index);
                if (launchItem.isFolder() && DesktopLaunchManager.getInstance().isPageFull(index)) {
                    if (!pageItems.contains(launchItem)) {
                        return false;
                    }
                }
                if (pageItems.size() == 1 && pageItems.contains(launchItem)) {
                    return false;
                }
                return true;
            }

            @Override
            public void fillListView(List<ListItem> listItems) {
                int pageCount = DesktopLaunchManager.getInstance().getPageCount();
                for (int i = 0; i < pageCount; ++i) {
                    if (isVisibleTarget(i, FileShortcutCreateActivity.this.launchItem)) {
                        listItems.add(new CmdItem(i, DesktopLaunchManager.getInstance().getPageName(i)));
                    }
                }
                // The blank entry's id is one past the last page index; with three pages the ids
                // are 0 to 2 and then 3.
                listItems.add(new CmdItem(pageCount, "空白桌面"));
            }

            @Override
            public String getPromptText() {
                return "桌面选择界面";
            }

            @Override
            public void onCmdItemClicked(final CmdItem cmdItem) {
                int pageCount = DesktopLaunchManager.getInstance().getPageCount();
                final int cmdStrId = cmdItem.cmdStrId;
                // The page count is read again at click time, so an id equal to it means the
                // blank-desktop entry.
                if (cmdStrId == pageCount) {
                    ConfirmDialog.open(mActivity,
                            "是否增加一个空白桌面，并添加图标到此桌面？",
                            confirmed -> {
                                if (confirmed) {
                                    DesktopLaunchManager.getInstance().placeItemOnPage(FileShortcutCreateActivity.this.launchItem, cmdStrId);
                                    PreferenceHelper.getInstance().prompt("发送成功");
                                    DesktopLaunchManager.getInstance().notifyLaunchChanged(mActivity);
                                    FileShortcutCreateActivity.this.finish();
                                }
                            });
                } else {
                    // Existing pages go through the preview screen; its RESULT_OK result ends this
                    // activity via onActivityResult.
                    SubDesktop.startPreview(mActivity, cmdStrId, FileShortcutCreateActivity.this.launchItem, true, false, 1);
                }
            }
        });
    }
}
