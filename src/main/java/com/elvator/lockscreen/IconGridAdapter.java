/*
 * Binds launch items to grid cells that show an icon, a title, an optional selection checkbox and
 * a highlight for one chosen position. Callers replace the content with setItems or
 * setItemsWithout, which copy into the adapter's own list and refresh the grid; getView reuses
 * cells through a ViewHolder stored as the view tag. The checkbox shows only when the adapter is
 * checkable, limitTextSize is on, select mode is active for the set scope, and the item is
 * selectable; its checked state is read from SelectionManager on every bind. When limitTextSize is
 * on, titles are capped at 14 dp, or 12 dp on displays 640 px wide or narrower.
 */
package com.elvator.lockscreen;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvator.common.ListTouchFormActivity;
import com.elvator.desktop.R;
import com.elvator.desktop.SelectionManager;
import com.elvator.desktop.IconUtil;
import com.elvator.desktop.bean.LaunchItem;

import java.util.ArrayList;
import java.util.List;

public class IconGridAdapter extends BaseAdapter {

    /**
     * The adapter keeps its own list, so later changes to a caller's list are not seen until the
     * next set call.
     */
    private final List<LaunchItem> items = new ArrayList<LaunchItem>();
    private final Activity activity;
    private final boolean limitTextSize;
    private final LayoutInflater inflater;
    /**
     * The cap is in dp and only ever shrinks titles; the constructor lowers it for narrow
     * displays.
     */
    private int textSize = 14;//dp
    private Integer textColor = null;

    public IconGridAdapter(Activity activity, boolean limitTextSize) {
        super();
        this.activity = activity;
        this.limitTextSize = limitTextSize;
        inflater = activity.getLayoutInflater();
        Display display = activity.getWindowManager().getDefaultDisplay();
        if (display.getWidth() <= 640) textSize = 12;
    }

    /**
     * -1 means no cell is highlighted.
     */
    private int selectedPosition = -1;

    /**
     * Scope used for select-mode and per-item checks; DESKTOP until setListType changes it.
     */
    private SelectionManager.SelectionScope listType = SelectionManager.SelectionScope.DESKTOP;
    private boolean checkable = true;

    public void setItems(List<LaunchItem> newItems) {
        items.clear();
        items.addAll(newItems);
        this.notifyDataSetChanged();
    }

    /** 排除 excluded 一项 */
    public void setItemsWithout(List<LaunchItem> newItems, LaunchItem excluded) {
        items.clear();
        items.addAll(newItems);
        // remove drops only the first element equal to excluded; if there is none, the list stays
        // unchanged.
        items.remove(excluded);
        this.notifyDataSetChanged();
    }

    public void setListType(SelectionManager.SelectionScope selectionScope) {
        // A null scope falls back to DESKTOP, so getView always has a scope to query.
        this.listType = selectionScope == null ? SelectionManager.SelectionScope.DESKTOP : selectionScope;
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    public void selectPosition(int pos) {
        setSelectedPosition(pos, true);
    }

    /**
     * Passing notify as false stores the position without redrawing, so the highlight appears on
     * the next refresh.
     */
    public void setSelectedPosition(int pos, boolean notify) {
        this.selectedPosition = pos;
        if (notify) this.notifyDataSetChanged();
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final LaunchItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // Ids are just positions, so they change whenever the list changes.
        return position;
    }

    static class ViewHolder {
        TextView title;
        ImageView icon;
        CheckBox checkBox;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new cell is inflated only when none can be reused; otherwise the views are taken from
        // the stored holder.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.gridview_icon, parent, false);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.icon_text);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon_image);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.icon_checkbox);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        LaunchItem item = getItem(position);
        holder.icon.setImageDrawable(item.getDrawable(activity));
        if (limitTextSize) {
            // The current size is turned into dp and replaced only if it is larger. For example,
            // 16 dp on a 600 px wide display becomes 12 dp, while 10 dp stays as it is.
            float px = holder.title.getTextSize();
            int dp = IconUtil.pxToDp(activity, px);
            if (dp > textSize) {
                holder.title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            }
        }
        holder.title.setText(item.getName());
        // A null color leaves the layout's own color; once setTheme sets one, it applies to every
        // cell bound afterward.
        if (textColor != null) holder.title.setTextColor(textColor);

        SelectionManager selectionManager = SelectionManager.getInstance();
        // limitTextSize doubles as a condition here, so an adapter built without it never shows
        // checkboxes.
        boolean canCheck = checkable && selectionManager.isSelectAll(listType) && limitTextSize;
        if (!canCheck || !SelectionManager.isSelectable(item)) canCheck = false;
        boolean checked = canCheck && selectionManager.isSelected(listType, item);
        // The layout may lack the checkbox, so its id can resolve to null.
        if (holder.checkBox != null) {
            if (canCheck) {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.checkBox.setChecked(checked);
                // The default box is hidden behind a transparent drawable, and the background
                // image shows the checked or unchecked state.
                holder.checkBox.setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));
                holder.checkBox.setBackgroundResource(
                        checked ? R.drawable.ic_checkbox_checked : R.drawable.ic_checkbox_unchecked);
            }
            else {
                holder.checkBox.setVisibility(View.GONE);
                // A reused cell is unchecked so it does not carry a state from its previous item.
                holder.checkBox.setChecked(false);
            }
        }

        if (selectedPosition == position) {
            // Every other cell is set transparent, so a reused cell loses a highlight from a
            // previous position.
            convertView.setBackgroundResource(R.drawable.customshape);
        }
        else {
            convertView.setBackgroundColor(Color.TRANSPARENT);
        }
        return convertView;
    }

    public void setTheme(Context context, int theme) {
        // Only the two known themes set a color; any other value leaves textColor as it was.
        // Nothing is redrawn, so the color shows up as cells are next bound.
        if (theme == ListTouchFormActivity.LISTTOUCHFORMTHEME_1) {
            this.textColor = context.getResources().getColor(R.color.common_list_item_title_color_normal);
        }
        else if (theme == ListTouchFormActivity.LISTTOUCHFORMTHEME_2) {
            this.textColor = context.getResources().getColor(R.color.common_list_item_title_color_normal_2);
        }
    }
}
