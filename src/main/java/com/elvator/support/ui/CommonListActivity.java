/*
 * Keeps a stack of pages in levels and a single row list, listItems, that every page empties and
 * refills. Row clicks and the gesture registered with id 4 are passed to the page on top, so pages
 * never handle the list view themselves. Until the first enter() call, getCurrentFragment() is
 * null and both listeners ignore input. Each page change refills the rows and then binds the list
 * view to them again.
 */
package com.elvator.support.ui;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.elvator.common.ListItem;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.PreferenceHelper;
import com.elvator.common.gesture.GestureEvents;
import com.elvator.common.gesture.GestureHandler;
import com.elvator.common.view.CommonGestureListView;
import com.elvator.desktop.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A list screen made of pages (CommonListFragment). enter() opens a page on top of the current
 * one and speaks its prompt; back() (also the back key and a left swipe) returns to the page
 * below, and from the first page closes the screen. mCurrentLevel is the number of open pages.
 */
public class CommonListActivity extends ListTouchFormActivity {

    /**
     * One open page.
     */
    public static class Level {
        private final CommonListFragment page;

        Level(CommonListFragment page) {
            this.page = page;
        }

        public CommonListFragment getCurrentPage() {
            return page;
        }
    }

    protected CommonGestureListView mListView;
    protected BaseAdapter mListAdapter;
    /**
     * Set from levels.size() after each enter() and back(); it is 0 before the first page is
     * opened.
     */
    protected int mCurrentLevel = 0;

    /**
     * The one row list shared by every page: pages clear and refill it in place, and the list view
     * is bound to it again on each page change.
     */
    private final List<ListItem> listItems = new ArrayList<ListItem>();
    /**
     * Stack of open pages; the last element is the page on screen.
     */
    private final List<Level> levels = new ArrayList<Level>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list);
        mListView = (CommonGestureListView) findViewById(R.id.list);
        // Binds the still-empty list so that mListAdapter exists before any page calls
        // refreshModel().
        mListView.setItemsData(listItems);
        mListAdapter = (BaseAdapter) mListView.getAdapter();
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CommonListFragment fragment = getCurrentFragment();
                if (fragment != null) {
                    fragment.onItemClick(parent, view, position, id);
                }
            }
        });
        // Only the top page's onRightFling() is called; the event and gesture objects are not
        // inspected.
        mListView.setGestureListener(4, new GestureHandler.GestureListener() {
            @Override
            public void onTouchActionPerformed(MotionEvent e, GestureEvents.Gesture g) {
                CommonListFragment fragment = getCurrentFragment();
                if (fragment != null) {
                    fragment.onRightFling();
                }
            }
        });
    }

    /**
     * Opens the page: speaks its prompt and shows its rows.
     */
    public void enter(CommonListFragment fragment) {
        // Pushes the page before speaking and filling, so getCurrentFragment() already returns it
        // while its rows are built and clicked.
        levels.add(new Level(fragment));
        mCurrentLevel = levels.size();
        PreferenceHelper.getInstance().speak(fragment.getPromptText());
        showPage(fragment);
    }

    /**
     * Returns to the page below (speaking its prompt and showing its rows anew), or closes the
     * screen when no page is below.
     */
    public void back() {
        // With one page or none open there is nothing below, so the activity finishes and the
        // stack is left unchanged.
        if (levels.size() <= 1) {
            finish();
            return;
        }
        // Pops the top page; the page below is the same object as before and refills its rows in
        // showPage().
        levels.remove(levels.size() - 1);
        mCurrentLevel = levels.size();
        CommonListFragment fragment = getCurrentFragment();
        PreferenceHelper.getInstance().speak(fragment.getPromptText());
        showPage(fragment);
    }

    private void showPage(CommonListFragment fragment) {
        // The page refills listItems before the list is bound again, so the new adapter sees the
        // new rows.
        fragment.doSomethingWithItemList();
        // A new adapter starts the page at its top with no row focused.
        mListView.setItemsData(listItems);
        mListAdapter = (BaseAdapter) mListView.getAdapter();
    }

    /**
     * Pops a page instead of closing the screen, unless only one page is open.
     */
    @Override
    public void onBackPressed() {
        back();
    }

    /**
     * Null before the first enter(); the click and gesture listeners check for that.
     */
    public CommonListFragment getCurrentFragment() {
        Level level = getCurrentLevel();
        return level == null ? null : level.getCurrentPage();
    }

    public Level getCurrentLevel() {
        return levels.isEmpty() ? null : levels.get(levels.size() - 1);
    }

    /**
     * The rows of the current page.
     */
    public List<ListItem> getListItems() {
        // Returns the field itself, so pages change the rows in place.
        return listItems;
    }

    /**
     * Speaks the screen's prompt.
     */
    public void setPrompt(String text) {
        // Only speaks; the pages and rows are left as they are.
        PreferenceHelper.getInstance().speak(text);
    }
}
