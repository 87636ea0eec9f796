/*
 * Stand-in for the shortcut-setting library's function names, an outside library that no registry
 * serves.
 */
package shared.lib.shortcut.model;

public enum FunctionType {
    CALL_SOMEONE
}
