/*
 * Stand-in for the shortcut-setting library's message, an outside library that no registry serves.
 * The message says which slot runs which function with which data, e.g. CALL_SOMEONE with
 * "simId#number#name", and is saved as JSON.
 */
package shared.lib.shortcut.model;

import com.alibaba.fastjson.serializer.SerializeFilter;
import com.alibaba.fastjson.serializer.SimplePropertyPreFilter;

public class ShortcutMessage {

    /** Writes only the message's own fields: type, function and data. */
    public static final SerializeFilter serializeFilter =
            new SimplePropertyPreFilter(ShortcutMessage.class, "type", "function", "data");

    private final ShortcutType type;
    private final FunctionType function;
    private String data;

    public ShortcutMessage(ShortcutType type, FunctionType function) {
        this.type = type;
        this.function = function;
    }

    public ShortcutType getType() {
        return type;
    }

    public FunctionType getFunction() {
        return function;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
