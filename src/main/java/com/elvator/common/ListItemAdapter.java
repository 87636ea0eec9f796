/*
 * Each row view is built in code once and then reused: getView either creates a Row holder, which
 * tags its own layout, or takes the holder back from a recycled view, then rebinds icon, title and
 * description from the ListItem at that position.
 */
package com.elvator.common;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Shows a list of ListItem rows (icon, title, description) for CommonGestureListView. It lives in
 * this package because the ListItem accessors are protected. The list is held, not copied, so a
 * caller that changes it only has to call notifyDataSetChanged().
 */
public class ListItemAdapter extends BaseAdapter {
    /** Background of the focused (activated) row. */
    private static final int FOCUS_COLOR = 0x663399FF;

    private final Context context;
    private final List<ListItem> items;

    public ListItemAdapter(Context context, List<ListItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ListItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change when the list is reordered and are not stable.
        return position;
    }

    public String getSpeakString(int position) {
        return items.get(position).getSpeakString();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Row row;
        if (convertView == null) {
            row = new Row(context);
            convertView = row.layout;
        } else {
            // The tag was set by the Row constructor, so any convertView handed back here is a Row
            // layout.
            row = (Row) convertView.getTag();
        }
        ListItem item = items.get(position);
        Drawable icon = item.getIcon();
        // Every part is set on each bind because a recycled row still shows the previous item;
        // GONE removes an absent icon or description from the layout instead of leaving a gap.
        row.icon.setImageDrawable(icon);
        row.icon.setVisibility(icon == null ? View.GONE : View.VISIBLE);
        row.title.setText(String.valueOf(item.getItem()));
        String description = item.getDescription();
        row.description.setText(description);
        row.description.setVisibility(description == null ? View.GONE : View.VISIBLE);
        return convertView;
    }

    private static final class Row {
        final LinearLayout layout;
        final ImageView icon;
        final TextView title;
        final TextView description;

        Row(Context context) {
            // dp converts through the display density and truncates: at density 2, 12 dp is 24 px
            // and the 48 dp icon is 96 px.
            int pad = dp(context, 12);
            layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setGravity(Gravity.CENTER_VERTICAL);
            layout.setPadding(pad, pad, pad, pad);
            StateListDrawable background = new StateListDrawable();
            // A StateListDrawable uses the first state set that matches, so the activated state
            // must come first; the empty set matches any state and gives a transparent background
            // otherwise.
            background.addState(new int[] {android.R.attr.state_activated}, new ColorDrawable(FOCUS_COLOR));
            background.addState(new int[0], new ColorDrawable(0));
            layout.setBackground(background);

            icon = new ImageView(context);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(context, 48), dp(context, 48));
            iconParams.rightMargin = pad;
            layout.addView(icon, iconParams);

            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            title = new TextView(context);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            description = new TextView(context);
            description.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            texts.addView(title);
            texts.addView(description);
            // Width 0 with weight 1 lets the text column take whatever width the icon and padding
            // leave.
            layout.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            layout.setTag(this);
        }

        private static int dp(Context context, int dp) {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                    context.getResources().getDisplayMetrics());
        }
    }
}
