/*
 * Shows a full-screen list dialog whose title, items and click handling come from a ListCallback,
 * with a history stack of callbacks so the dialog can move between pages and step back. onCreate
 * fills the list from the first callback and keeps the list view's adapter; navigateTo swaps in
 * another callback, refills the shared items list and refreshes that adapter. Back, from the
 * system key or the gesture registered with code 3, pops the history and re-renders the previous
 * page, or closes the dialog at the first page. Page titles and the back action are spoken through
 * PreferenceHelper.
 */
package com.elvator.desktop;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.elvator.common.CmdItem;
import com.elvator.common.ListItem;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.PreferenceHelper;
import com.elvator.common.gesture.GestureEvents;
import com.elvator.common.gesture.GestureHandler;
import com.elvator.common.view.CommonGestureListView;

import java.util.ArrayList;
import java.util.List;

public class ItemListDialog extends Dialog implements AdapterView.OnItemClickListener {

    /**
     * Describes one page: getTitle is spoken on entry, fillItems appends the page's items to the
     * list it receives, and the three hooks do nothing unless overridden.
     */
    public static abstract class ListCallback {
        public abstract String getTitle();

        public abstract void fillItems(List<ListItem> items);

        public void onItemSelected(ItemListDialog dlg, ListItem item) {
        }

        public void onSubItemClick(ItemListDialog dlg, CmdItem ci) {
        }

        public void onGesture() {}
    }


    private BaseAdapter adapter;
    /**
     * One list shared by every page; it is cleared and refilled in place, so the adapter built
     * over it in onCreate keeps showing the current page.
     */
    private final List<ListItem> items = new ArrayList<ListItem>();
    /**
     * The first entry is always the constructor's callback, and the last is the page on screen.
     */
    private final List<ListCallback> history = new ArrayList<>();
    private ListCallback currentCallback;

    public ItemListDialog(Context mContext, ListCallback callback) {
        super(mContext, android.R.style.Theme_NoTitleBar_Fullscreen);
        currentCallback = callback;
        history.add(callback);
    }

    public static void open(Activity activity, String title, ListCallback callback) {
        PreferenceHelper.getInstance().speak(title);
        new ItemListDialog(activity, callback).show();
    }

    /**
     * Must run after onCreate, because adapter is assigned there. A callback already in history is
     * not pushed again: the pages after it are dropped, so back leads to the page before it.
     */
    public void navigateTo(ListCallback callback) {
        currentCallback = callback;
        if (!history.contains(callback)) {
            history.add(currentCallback);
        } else {
            history.subList(history.indexOf(callback) + 1, history.size()).clear();
        }
        PreferenceHelper.getInstance().speak(currentCallback.getTitle());
        items.clear();
        currentCallback.fillItems(items);
        // A page with no items is not shown: back runs instead, which removes this page from
        // history and re-renders the one before, or dismisses the dialog if it was the only page.
        if (items.isEmpty()) {
            onBackPressed();
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {
        // At the root page back closes the dialog; otherwise the top page is removed and the new
        // top is re-entered through navigateTo, which finds it already in history and so does not
        // push it twice.
        if (history.size() <= 1) {
            PreferenceHelper.getInstance().speakAsync("返回");
            dismiss();
        } else {
            history.remove(history.size() - 1);
            ListCallback callback = history.get(history.size() - 1);
            PreferenceHelper.getInstance().speak("返回，" + callback.getTitle());
            navigateTo(callback);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list);
        final Context mContext = getContext();
        CommonGestureListView lv = (CommonGestureListView) findViewById(R.id.list);
        int defValue = ListTouchFormActivity.LISTTOUCHFORMTHEME_1;
        // The list theme comes from the system setting "ListTouchFormSet", defaulting to theme 1;
        // any value other than themes 1 and 2 leaves the list view's own background and divider.
        int listTheme = Settings.System.getInt(mContext.getContentResolver(), "ListTouchFormSet", defValue);
        if (listTheme == ListTouchFormActivity.LISTTOUCHFORMTHEME_1) {
            lv.setBackgroundResource(R.color.common_list_bg);
            lv.setDivider(mContext.getResources().getDrawable(R.color.common_list_divider));
            lv.setDividerHeight(1);
        } else if (listTheme == ListTouchFormActivity.LISTTOUCHFORMTHEME_2) {
            lv.setBackgroundResource(R.color.common_list_bg_2);
            lv.setDivider(mContext.getResources().getDrawable(R.color.common_list_divider_2));
            lv.setDividerHeight(1);
        }

        // The gesture registered with code 4 goes to the current page's onGesture hook;
        // currentCallback is read when the gesture fires, so it follows navigation.
        lv.setGestureListener(4, new GestureHandler.GestureListener() {

            @Override
            public void onTouchActionPerformed(MotionEvent e, GestureEvents.Gesture type) {
                currentCallback.onGesture();
            }
        });

        lv.setGestureListener(3, new GestureHandler.GestureListener() {

            @Override
            public void onTouchActionPerformed(MotionEvent e, GestureEvents.Gesture type) {
                onBackPressed();
            }
        });
        // Must run before setItemsData so the first page's items are in the list the view's
        // adapter is built over; that adapter is then kept for navigateTo.
        currentCallback.fillItems(items);
        lv.setExtendsTouchFormActivity(false);
        lv.setItemsData(items);
        adapter = (BaseAdapter) lv.getAdapter();
        lv.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // CmdItem entries go to onSubItemClick and all other items to onItemSelected, both
        // receiving this dialog so the page can navigate or dismiss.
        ListItem item = items.get(position);
        if (item instanceof CmdItem) {
            CmdItem ci = (CmdItem) item;
            currentCallback.onSubItemClick(this, ci);
        } else {
            currentCallback.onItemSelected(this, item);
        }
    }
}
