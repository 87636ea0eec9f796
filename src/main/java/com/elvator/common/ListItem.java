/*
 * Subclasses supply the value; the adapter shows it through String.valueOf, so a null value
 * appears as "null", and getSpeakString builds the focus speech from the same two parts.
 */
package com.elvator.common;

import android.graphics.drawable.Drawable;

/**
 * One row of a CommonGestureListView: a title (the text of getItem()), an optional icon and
 * description, and the text spoken when the row gets focus.
 */
public abstract class ListItem {

    /**
     * The row's value; its text is shown as the title.
     */
    protected abstract Object getItem();

    protected String getDescription() {
        return null;
    }

    protected Drawable getIcon() {
        return null;
    }

    /**
     * The title, followed by the description when there is one.
     */
    protected String getSpeakString() {
        // For example, a title Alarm with description 7:00 is spoken as "Alarm,7:00".
        String description = getDescription();
        String title = String.valueOf(getItem());
        return description == null ? title : title + "," + description;
    }
}
