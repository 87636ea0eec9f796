/*
 * Stand-in for the runtime-permission library's entry point, an outside library that no registry
 * serves.
 */
package lib.permission.request;

import android.app.Activity;

public class Permissions {

    /** Starts a permission request made by the given activity. */
    public static PermissionRequest.Builder with(Activity activity) {
        return new PermissionRequest.Builder(activity);
    }
}
