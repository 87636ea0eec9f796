/*
 * Contract for a screen hosting multi-selection: it reports whether selection is enabled and its
 * scope, and confirms deletion or cancels the selection.
 */
package com.elvator.desktop.view;

import com.elvator.desktop.SelectionManager;

public interface MultiSelectHost {

    boolean isMultiSelectEnabled();

    SelectionManager.SelectionScope getHostMode();

    void confirmDelete();

    void cancelSelection();
}
