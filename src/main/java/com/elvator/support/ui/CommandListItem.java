/*
 * A CmdItem subclass that adds no behaviour, built from a string id and text.
 */
package com.elvator.support.ui;

import com.elvator.common.CmdItem;

/**
 * A command row of a CommonListActivity page.
 */
public class CommandListItem extends CmdItem {

    public CommandListItem(int cmdStrId, String cmdStr) {
        super(cmdStrId, cmdStr);
    }
}
