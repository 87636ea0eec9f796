/*
 * Stand-in for the runtime-permission library's result, an outside library that no registry
 * serves. The callers read nothing from it: it only marks that the request was answered.
 */
package lib.permission.request;

public class PermissionResult {
}
