/*
 * Stand-in for the cloud-sync client's helpers, an outside library that no registry serves.
 */
package com.elvator.support.auth.sync;

import android.content.Context;

import java.io.File;

public class SyncUtil {

    /** An empty working folder of the given name for sync data: what an earlier call left there is removed. */
    public static File syncDir(Context context, String name) {
        File dir = new File(new File(context.getFilesDir(), "sync"), name);
        delete(dir);
        dir.mkdirs();
        return dir;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) delete(child);
        }
        file.delete();
    }
}
