/*
 * Every page works on the activity's shared row list: doSomethingWithItemList() empties and
 * refills it, and onItemClick() reads the clicked row back from it by position. Positions
 * therefore match the order in which fillListView() added the rows. refreshModel() redraws through
 * the activity's existing adapter.
 */
package com.elvator.support.ui;

import android.view.View;
import android.widget.AdapterView;

import com.elvator.common.CmdItem;
import com.elvator.common.ListItem;

import java.util.List;

/**
 * One page of a CommonListActivity: fills the activity's list, names the page (spoken when it
 * is entered) and handles clicks on its rows. A CmdItem row goes to onCmdItemClicked, any other
 * row to onDataItemClicked.
 */
public abstract class CommonListFragment implements AdapterView.OnItemClickListener {
    /**
     * The owning activity; its row list is read on every fill and click, and its adapter on
     * refreshModel().
     */
    public final CommonListActivity mActivity;

    public CommonListFragment(CommonListActivity activity) {
        mActivity = activity;
    }

    /**
     * Adds the page's rows to the given (empty) list.
     */
    public abstract void fillListView(List<ListItem> items);

    public abstract String getPromptText();

    public void onCmdItemClicked(CmdItem item) {
    }

    public void onDataItemClicked(ListItem item) {
    }

    /**
     * A right swipe on the page.
     */
    public void onRightFling() {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Looks the row up by position in the shared list, which holds the rows this page last
        // filled.
        ListItem item = mActivity.getListItems().get(position);
        // CmdItem subclasses such as CommandListItem and CommandBrandListItem take this branch
        // too.
        if (item instanceof CmdItem) {
            onCmdItemClicked((CmdItem) item);
        } else {
            onDataItemClicked(item);
        }
    }

    /**
     * Fills the activity's list anew; the caller redraws it.
     */
    public void doSomethingWithItemList() {
        List<ListItem> items = mActivity.getListItems();
        // Cleared first so fillListView() always starts from an empty list, even on a second fill.
        items.clear();
        fillListView(items);
    }

    /**
     * Fills the activity's list anew and redraws it.
     */
    public void refreshModel() {
        doSomethingWithItemList();
        // Keeps the current adapter, unlike showPage(), so the list is redrawn in place.
        mActivity.mListAdapter.notifyDataSetChanged();
    }
}
