/*
 * Stand-in for the runtime-permission library's request, an outside library that no registry
 * serves. It asks Android for the runtime permissions that are not granted yet.
 */
package lib.permission.request;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class PermissionRequest {

    public static class Builder {
        private final Activity activity;
        private String[] permissions = new String[0];

        Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder permissions(String[] permissions) {
            this.permissions = permissions;
            return this;
        }

        /**
         * Asks Android for the permissions not granted yet, then reports to the callback. No
         * activity forwards onRequestPermissionsResult to this library, so the result is reported
         * right after asking (at once when everything is granted already).
         */
        public void request(int requestCode, PermissionCallback callback) {
            List<String> missing = new ArrayList<String>();
            for (String permission : permissions) {
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
            if (!missing.isEmpty()) {
                activity.requestPermissions(missing.toArray(new String[missing.size()]), requestCode);
            }
            callback.onResult(new PermissionResult());
        }
    }
}
