/*
 * Stand-in for the cloud-sync client's backup handler, an outside library that no registry serves.
 * SyncFragment calls it when the user chooses to back up now.
 */
package com.elvator.support.auth.sync;

public interface IOnBackupHandler {
    void run(SyncType syncType);
}
