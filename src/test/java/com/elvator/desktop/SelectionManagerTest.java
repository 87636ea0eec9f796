/*
 * Covers SelectionManager's separate selections for the DESKTOP and APPLIST scopes, keyed by
 * keyOf: apps by package and component, other items by object identity. Select-all is a flag
 * separate from the list of selected items, and clearIfSelectAll drops it unless markDirty has set
 * a one-time exemption shared by both scopes. The label and summary texts are built from the item
 * name and the selected count.
 */
package com.elvator.desktop;

import com.elvator.desktop.bean.LaunchItem;

import org.junit.Test;

import java.util.ArrayList;

import static com.elvator.desktop.SelectionManager.SelectionScope.APPLIST;
import static com.elvator.desktop.SelectionManager.SelectionScope.DESKTOP;
import static org.junit.Assert.*;

public class SelectionManagerTest extends LauncherTestBase {
    final SelectionManager sel = SelectionManager.getInstance();
    final DesktopLaunchManager mgr = DesktopLaunchManager.getInstance();

    @Test
    public void keysSelectAppsByComponentAndOtherItemsByIdentity() {
        // A class name starting with "." is prefixed with the package: "p" and ".A" give "p/p.A".
        assertEquals("app:p/p.A", SelectionManager.keyOf(new LaunchItem("a", "p", ".A")));
        assertEquals("", SelectionManager.keyOf(null));
        // Items without an activity class get identity keys, so two equal-looking shortcuts never
        // share one.
        assertNotEquals(SelectionManager.keyOf(new LaunchItem("s", "p", null, "{}")),
                SelectionManager.keyOf(new LaunchItem("s", "p", null, "{}")));
        assertTrue(SelectionManager.keyOf(new LaunchItem("x", null, null)).startsWith("id:"));

        LaunchItem browser = mgr.findAppItem("com.elvator.browser", "com.elvator.browser.BrowserActivity");
        sel.selectAll(DESKTOP);
        assertTrue(sel.toggleSelection(DESKTOP, new LaunchItem("b", "com.elvator.browser", ".BrowserActivity")));
        // Selecting by a new object with the same component stores the layout's own browser
        // instance, not the argument.
        assertSame(browser, sel.getSelectedItems(DESKTOP).get(0));
        assertTrue(sel.isSelected(DESKTOP, browser));
        assertFalse(sel.isSelected(APPLIST, browser));
        // Toggle returns the new state; deselecting the only item leaves no selection, and the
        // select-all flag set above is gone as well.
        assertFalse(sel.toggleSelection(DESKTOP, browser));
        assertFalse(sel.hasSelection(DESKTOP));

        // Folders, the app manager icon and the default shortcuts are not selectable.
        assertFalse(sel.toggleSelection(DESKTOP, new LaunchItem("f", new ArrayList<LaunchItem>())));
        assertFalse(sel.toggleSelection(DESKTOP, new LaunchItem("m", "com.elvator.desktop", ".AppList")));
        assertFalse(sel.toggleSelection(DESKTOP, mgr.getSubLaunchItems().get(0)));
        assertEquals(0, sel.getSelectedCount(DESKTOP));
    }

    @Test
    public void selectAllIsAFlagThatADirtyMarkSparesOnce() {
        sel.selectAll(APPLIST);
        sel.toggleSelection(APPLIST, new LaunchItem("a", "p", ".A"));
        // Select-all after a toggle empties the item list: the flag stands for everything, and the
        // count is 0.
        sel.selectAll(APPLIST);
        assertTrue(sel.isSelectAll(APPLIST));
        assertEquals(0, sel.getSelectedCount(APPLIST));
        assertFalse(sel.isSelectAll(DESKTOP));
        assertFalse(sel.clearIfSelectAll(DESKTOP));

        sel.markDirty();
        assertFalse(sel.clearIfSelectAll(APPLIST));
        assertTrue(sel.isSelectAll(APPLIST));
        sel.markDirty(); // one flag for both scopes
        assertFalse(sel.clearIfSelectAll(DESKTOP));
        // The single dirty mark was used up by the DESKTOP call above, even though DESKTOP had no
        // select-all, so this call clears APPLIST.
        assertTrue(sel.clearIfSelectAll(APPLIST));
        assertFalse(sel.isSelectAll(APPLIST));
    }

    @Test
    public void summariesAndWhatTheSelectionHolds() {
        LaunchItem wx = new LaunchItem("微信", "com.tencent.mm", ".Ui");
        sel.selectAll(APPLIST);
        assertEquals("微信未选中", sel.getItemLabel(APPLIST, wx));
        // The system settings item counts as special, not as an app.
        sel.toggleSelection(APPLIST, mgr.findAppItem("com.elvator.phoneapp", "com.elvator.settings.SystemSettingActivity"));
        assertFalse(sel.hasSelectedApp(APPLIST));
        assertTrue(sel.hasSpecialSelected(APPLIST));
        sel.toggleSelection(APPLIST, wx);
        assertEquals("微信已选中", sel.getItemLabel(APPLIST, wx));
        // The count of 2 includes the settings item selected earlier.
        assertEquals("已选中微信，共2项已选中", sel.getSelectionSummary(APPLIST, wx, true));
        assertTrue(sel.hasSelectedApp(APPLIST));

        sel.clearSelection(APPLIST);
        sel.toggleSelection(APPLIST, wx);
        assertFalse(sel.hasSpecialSelected(APPLIST));
        // Passing false gives the unselected wording while the count still reflects wx being
        // selected.
        assertEquals("未选中微信，共1项已选中", sel.getSelectionSummary(APPLIST, wx, false));
    }
}
