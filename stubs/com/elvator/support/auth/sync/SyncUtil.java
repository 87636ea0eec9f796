/*
 * Stand-in for the cloud-sync client's helpers, an outside library that no registry serves.
 */
package com.elvator.support.auth.sync;

import android.content.Context;

import java.io.File;

public class SyncUtil {

    /** A working folder of the given name for sync data, created when missing. */
    public static File syncDir(Context context, String name) {
        File dir = new File(new File(context.getFilesDir(), "sync"), name);
        dir.mkdirs();
        return dir;
    }
}
