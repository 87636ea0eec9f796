/*
 * A ContentProvider used purely as a command channel: only update does work, and the other
 * operations are stubs that return 0 or null. update reads mode, label, packageName and className.
 * Mode 0 asks whether the app item exists, 1 adds it and 2 removes it. It returns 1 for success
 * and 0 otherwise, and it notifies DesktopLaunchManager only after a real add or remove.
 */
package com.elvator.desktop;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elvator.desktop.bean.LaunchItem;

public class LaunchItemProvider extends ContentProvider {

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues contentValues) {
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        return null;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues contentValues, @Nullable String selection, @Nullable String[] selectionArgs) {
        // Precondition: contentValues must be non-null and contain "mode". A missing mode gives a
        // null Integer, and unboxing it throws NullPointerException.
        int mode = contentValues.getAsInteger("mode");
        String label = contentValues.getAsString("label");
        String packageName = contentValues.getAsString("packageName");
        String className = contentValues.getAsString("className");
        // The lookup is done once and shared by all modes: mode 0 checks it, mode 1 refuses
        // duplicates and mode 2 needs it.
        LaunchItem item = DesktopLaunchManager.getInstance().findAppItem(packageName, className);
        switch (mode) {
            case 0: // 查询
                return item != null ? 1 : 0;
            case 1: // 增加
                if (item != null) {
                    return 0;
                }
                // addAppItem returns -1 when the item could not be placed, which this method
                // reports as 0 without notifying.
                if (DesktopLaunchManager.getInstance().addAppItem(label, packageName, className) == -1) {
                    return 0;
                }
                break;
            case 2: // 删除
                if (item != null) {
                    DesktopLaunchManager.getInstance().removeItem(item);
                } else {
                    return 0;
                }
                break;
            default:
                return 0;
        }
        // Reached only after a successful add or remove; a query returns earlier and triggers no
        // change notification.
        DesktopLaunchManager.getInstance().notifyLaunchChanged(getContext());
        return 1;
    }
}
