/*
 * A ListItem whose title and spoken text come from cmdStr and cmdDes; its public fields can be
 * changed after construction and show on the adapter's next bind.
 */
package com.elvator.common;

/**
 * A command row: cmdStrId tells the commands apart, cmdStr is the title and cmdDes the optional
 * description.
 */
public class CmdItem extends ListItem {
    public int cmdStrId;
    public String cmdStr;
    public String cmdDes;

    public CmdItem(int cmdStrId, String cmdStr) {
        // With no description the row hides its description line and speaks the title alone.
        this(cmdStrId, cmdStr, null);
    }

    public CmdItem(int cmdStrId, String cmdStr, String cmdDes) {
        this.cmdStrId = cmdStrId;
        this.cmdStr = cmdStr;
        this.cmdDes = cmdDes;
    }

    @Override
    protected Object getItem() {
        return cmdStr;
    }

    @Override
    protected String getDescription() {
        return cmdDes;
    }
}
