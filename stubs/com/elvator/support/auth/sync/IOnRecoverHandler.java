/*
 * Stand-in for the cloud-sync client's restore handler, an outside library that no registry
 * serves. SyncFragment calls it with the stored backup the user chose.
 */
package com.elvator.support.auth.sync;

public interface IOnRecoverHandler {
    void run(SyncFile restoreFile);
}
