/*
 * Stand-in for the shortcut-setting library's shortcut slots, an outside library that no registry
 * serves. The slots are the number keys; a slot's key is "new_" + its name (see ShortcutHelper).
 */
package shared.lib.shortcut.model;

public enum ShortcutType {
    KEY_0,
    KEY_1,
    KEY_2,
    KEY_3,
    KEY_4,
    KEY_5,
    KEY_6,
    KEY_7,
    KEY_8,
    KEY_9
}
