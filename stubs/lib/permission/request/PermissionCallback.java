/*
 * Stand-in for the runtime-permission library's callback, an outside library that no registry
 * serves.
 */
package lib.permission.request;

public interface PermissionCallback {
    void onResult(PermissionResult result);
}
