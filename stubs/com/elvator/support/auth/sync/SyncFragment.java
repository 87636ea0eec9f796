/*
 * Stand-in for the cloud-sync client's sync page, an outside library that no registry serves. The
 * list offers "back up now" and one entry per stored backup, newest first.
 */
package com.elvator.support.auth.sync;

import com.elvator.common.CmdItem;
import com.elvator.common.ListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class SyncFragment extends CommonListFragment {

    private static final int CMD_BACKUP = 0;

    private final SyncType syncType;
    private final IOnRecoverHandler onRecover;
    private final IOnBackupHandler onBackup;

    public SyncFragment(CommonListActivity activity, SyncType syncType, IOnRecoverHandler onRecover,
            IOnBackupHandler onBackup) {
        super(activity);
        this.syncType = syncType;
        this.onRecover = onRecover;
        this.onBackup = onBackup;
    }

    @Override
    public void fillListView(List<ListItem> items) {
        items.add(new CmdItem(CMD_BACKUP, "立即备份", "把当前数据备份到云端"));
        items.addAll(Sync.list(mActivity, syncType));
    }

    @Override
    public String getPromptText() {
        int count = Sync.list(mActivity, syncType).size();
        return count == 0 ? "云同步界面,还没有备份" : "云同步界面,共" + count + "个备份";
    }

    @Override
    public void onCmdItemClicked(CmdItem item) {
        if (item.cmdStrId == CMD_BACKUP) {
            onBackup.run(syncType);
        }
    }

    @Override
    public void onDataItemClicked(ListItem item) {
        onRecover.run((SyncFile) item);
    }
}
