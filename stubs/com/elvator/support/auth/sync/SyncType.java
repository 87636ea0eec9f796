/*
 * Stand-in for the cloud-sync client's data kinds, an outside library that no registry serves.
 */
package com.elvator.support.auth.sync;

public enum SyncType {
    /** The desktop icon layout. */
    ICON
}
