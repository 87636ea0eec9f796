/*
 * Builds the desktop screen in code: a SubLaunchView that fills the height, with a row of page
 * dots under it. The pages and the current page live in the DesktopLaunchManager singleton. Each
 * load or turn reads the page's items from it, joins the sub launch items, hands the list to the
 * grid and redraws the dots. The grid reports item actions back through LaunchItemActionListener,
 * which this view turns into page turns. Item clicks go to the activity given in bindItems, so
 * bindItems should run before the page loaders.
 */
package com.elvator.desktop.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.elvator.common.PreferenceHelper;
import com.elvator.common.TouchModeManager;
import com.elvator.desktop.DesktopLaunchManager;
import com.elvator.desktop.DeviceChecker;
import com.elvator.desktop.R;
import com.elvator.desktop.SelectionManager;
import com.elvator.desktop.SelectionManager.SelectionScope;
import com.elvator.desktop.bean.LaunchItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The desktop grid: a SubLaunchView showing the current page's items followed by the four sub
 * launch items, and below it a row of dots marking the current page. Swiping right (or DPAD_RIGHT)
 * turns to the next page, swiping left (or DPAD_LEFT) to the previous one; both wrap and speak
 * the page name and its icon count.
 */
public class MainLaunchView extends LinearLayout implements LaunchItemActionListener {
	private static final int DOT_COLOR_CURRENT = 0xFF3399FF;
	private static final int DOT_COLOR_OTHER = 0xFF888888;

	private final SubLaunchView launchView;
	private final LinearLayout dotsView;
	private LaunchItemClickListener clickListener;

	public MainLaunchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);

		launchView = new SubLaunchView(context, null);
		// Height 0 with weight 1 makes the grid take whatever height the dots row leaves.
		addView(launchView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

		dotsView = new LinearLayout(context);
		dotsView.setOrientation(HORIZONTAL);
		dotsView.setGravity(Gravity.CENTER);
		addView(dotsView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * The activity receives item clicks and long presses when it is a LaunchItemClickListener.
	 */
	public void bindItems(Activity activity, List<LaunchItem> pageItems, List<LaunchItem> subItems) {
		// Stored because loadPageAt, loadFirstPage and turnPage pass it again on every reload; it
		// is null when the activity does not implement the interface.
		clickListener = activity instanceof LaunchItemClickListener ? (LaunchItemClickListener) activity : null;
		launchView.setLongPressable(true);
		launchView.applyTheme();
		launchView.setItems(clickListener, this, joinItems(pageItems, subItems));
		updateDots();
	}

	public void updateItems(List<LaunchItem> pageItems, List<LaunchItem> subItems) {
		// Swaps the items without passing the listeners again.
		launchView.updateItems(joinItems(pageItems, subItems));
		updateDots();
	}

	public void setMultiSelectHost(MultiSelectHost host) {
		launchView.setMultiSelectHost(host);
	}

	/**
	 * Columns times the rows that fit in the grid's height, or -1 while the grid is not laid out
	 * yet (no height or no cell to measure).
	 */
	public int getMaxVisibleItemCount() {
		GridView grid = (GridView) launchView.findViewById(R.id.app_grid);
		if (grid.getHeight() <= 0 || grid.getChildCount() == 0 || grid.getNumColumns() <= 0) return -1;
		// One row takes a cell's height plus the vertical spacing.
		int rowHeight = grid.getChildAt(0).getHeight() + grid.getVerticalSpacing();
		if (rowHeight <= 0) return -1;
		// The spacing is added once because n rows have only n-1 gaps. A 1000 px grid with 20 px
		// padding top and bottom, 10 px spacing and 240 px cells gives 970 / 250 = 3 rows, and 4
		// columns make 12 items.
		int height = grid.getHeight() - grid.getPaddingTop() - grid.getPaddingBottom() + grid.getVerticalSpacing();
		// At least one row is counted, even when a cell is taller than the grid.
		return grid.getNumColumns() * Math.max(1, height / rowHeight);
	}

	public void refreshAdapters() {
		launchView.refreshItems();
	}

	public void exitMultiSelect() {
		// Clears the desktop selection, then speaks and redraws so the cells lose their marks.
		SelectionManager.getInstance().clearSelection(SelectionScope.DESKTOP);
		PreferenceHelper.getInstance().speak("退出多选模式");
		launchView.refreshItems();
	}

	/**
	 * Toggles desktop multi-select and says so, with the hint how to open the batch operations.
	 */
	public void announceMultiSelect() {
		SelectionManager sm = SelectionManager.getInstance();
		// A call while everything is selected leaves multi-select, so repeated calls toggle it.
		if (sm.isSelectAll(SelectionScope.DESKTOP)) {
			exitMultiSelect();
			return;
		}
		sm.selectAll(SelectionScope.DESKTOP);
		String hint;
		// The spoken hint names the key or gesture that opens the batch operations, which differs
		// on blocked devices and by touch mode.
		if (DeviceChecker.isBlockedDevice()) {
			hint = "切换到多选模式，按删除键可打开批量操作，按返回键退出多选";
		} else if (TouchModeManager.getInstance().getTouchMode() != 0) {
			hint = "切换到多选模式，下滑可打开批量操作";
		} else {
			hint = "切换到多选模式，右滑可打开批量操作";
		}
		PreferenceHelper.getInstance().speak(hint);
		launchView.refreshItems();
	}

	public void clearTipState() {
		launchView.clearTip();
	}

	/**
	 * Shows the given page (ignored when out of range) with the item at focusIndex highlighted;
	 * -1 highlights nothing.
	 */
	public void loadPageAt(int page, int focusIndex) {
		DesktopLaunchManager mgr = DesktopLaunchManager.getInstance();
		// The manager holds the page and the items are read back from it, so an ignored page
		// number shows the page that was already current.
		mgr.setCurrentPage(page);
		launchView.setItemsAndFocus(clickListener, this,
				joinItems(mgr.getCurrentPageItems(), mgr.getSubLaunchItems()), focusIndex);
		updateDots();
	}

	public void loadFirstPage() {
		DesktopLaunchManager mgr = DesktopLaunchManager.getInstance();
		// Resets to page 0 through setItems, which takes no focus index.
		mgr.setCurrentPage(0);
		launchView.setItems(clickListener, this, joinItems(mgr.getCurrentPageItems(), mgr.getSubLaunchItems()));
		updateDots();
	}

	/**
	 * DPAD_LEFT turns to the previous page; every other key goes to the grid, which maps
	 * DPAD_RIGHT to the next page.
	 */
	public void handleKeyDown(int keyCode, KeyEvent event) {
		// DPAD_LEFT is handled here, so the grid never sees it.
		if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			turnPage(false);
		} else {
			launchView.dispatchKeyDown(keyCode, event);
		}
	}

	public void handleKeyUp(int keyCode, KeyEvent event) {
		// The matching key up of DPAD_LEFT is dropped too, so the grid never gets a key up without
		// its down.
		if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT) {
			launchView.dispatchKeyUp(keyCode, event);
		}
	}

	/**
	 * The grid's primary action turns to the next page, and its secondary action turns to the
	 * previous one.
	 */
	@Override
	public void onItemPrimaryAction(LaunchItem launchItem) {
		turnPage(true);
	}

	@Override
	public void onItemSecondaryAction(LaunchItem launchItem) {
		turnPage(false);
	}

	/**
	 * Turns the page (wrapping at both ends), shows it and speaks e.g. "桌面1，共5个图标", the count
	 * being the page's own icons.
	 */
	private void turnPage(boolean toNext) {
		DesktopLaunchManager mgr = DesktopLaunchManager.getInstance();
		// The manager wraps the page and returns the new index, which picks the spoken page name
		// and icon count.
		int page = mgr.turnPage(toNext);
		launchView.setItems(clickListener, this, joinItems(mgr.getCurrentPageItems(), mgr.getSubLaunchItems()));
		updateDots();
		PreferenceHelper.getInstance().speak(mgr.getPageName(page) + "，共" + mgr.getPageItemCount(page) + "个图标");
	}

	/**
	 * The page's items, then the sub launch items, except on blocked devices whose page already
	 * holds them.
	 */
	private static List<LaunchItem> joinItems(List<LaunchItem> pageItems, List<LaunchItem> subItems) {
		// Copied so that adding the sub items never changes the manager's list.
		List<LaunchItem> items = new ArrayList<LaunchItem>(pageItems);
		if (!DeviceChecker.isBlockedDevice()) {
			items.addAll(subItems);
		}
		return items;
	}

	/**
	 * One dot per page; the current page's dot is highlighted.
	 */
	private void updateDots() {
		DesktopLaunchManager mgr = DesktopLaunchManager.getInstance();
		// A dot's side is 8 dp in pixels, with half of it as a margin on every side: at density
		// 2.0, 16 px dots with 8 px margins sit 16 px apart.
		int size = (int) (8 * getResources().getDisplayMetrics().density);
		// All dots are rebuilt on each call, so their number follows pages that are added or
		// removed.
		dotsView.removeAllViews();
		for (int i = 0; i < mgr.getPageCount(); i++) {
			View dot = new View(getContext());
			dot.setBackgroundColor(i == mgr.getCurrentPage() ? DOT_COLOR_CURRENT : DOT_COLOR_OTHER);
			LayoutParams lp = new LayoutParams(size, size);
			lp.setMargins(size / 2, size / 2, size / 2, size / 2);
			dotsView.addView(dot, lp);
		}
	}
}
