/*
 * A CmdItem subclass that adds no behaviour; the second constructor also passes a description
 * string up to CmdItem.
 */
package com.elvator.support.ui;

import com.elvator.common.CmdItem;

/**
 * A command row naming an entry (a contact: name and number, or the number alone).
 */
public class CommandBrandListItem extends CmdItem {

    public CommandBrandListItem(int cmdStrId, String cmdStr) {
        super(cmdStrId, cmdStr);
    }

    public CommandBrandListItem(int cmdStrId, String cmdStr, String cmdDes) {
        super(cmdStrId, cmdStr, cmdDes);
    }
}
