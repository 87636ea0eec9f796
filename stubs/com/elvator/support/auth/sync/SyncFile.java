/*
 * Stand-in for the cloud-sync client's stored backup, an outside library that no registry serves.
 * A backup is a file in the folder that stands in for the cloud store, named <id>_<time>_<name>;
 * in the sync page it shows as its time and size.
 */
package com.elvator.support.auth.sync;

import com.elvator.common.ListItem;
import com.elvator.support.text.Formatter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SyncFile extends ListItem {

    final File file;
    private final int id;
    private final long time;

    /** Reads the id and time from the stored file's name. */
    SyncFile(File file) {
        this.file = file;
        String[] parts = file.getName().split("_", 3);
        this.id = Integer.parseInt(parts[0]);
        this.time = Long.parseLong(parts[1]);
    }

    public int getId() {
        return id;
    }

    @Override
    protected String getItem() {
        return "备份 " + new SimpleDateFormat("yyyy年M月d日 HH:mm").format(new Date(time));
    }

    @Override
    protected String getDescription() {
        return "大小" + Formatter.formatSize(file.length());
    }
}
