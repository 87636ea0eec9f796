/*
 * Stand-in for the shortcut-setting library shared with the phoneapp, an outside library that no
 * registry serves. A shortcut setting is kept as a JSON ShortcutMessage under the key of its slot.
 */
package shared.lib.shortcut;

import shared.lib.shortcut.model.ShortcutType;

public class ShortcutHelper {

    /** This version of the library stores shortcut settings as JSON messages. */
    public boolean useJsonStorage() {
        return true;
    }

    /** The preference key under which the setting of the given shortcut slot is saved. */
    public String getKey(ShortcutType type) {
        return "new_" + type.name();
    }
}
