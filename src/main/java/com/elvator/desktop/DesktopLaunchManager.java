/*
 * Keeps an in-memory launcher layout and edits, persists and migrates it. The layout is a list of
 * pages, each a list of app and folder entries, plus a separate list of phone shortcut slots. A
 * single shared instance holds the layout, the current page index and an optional per-page
 * capacity. loadLaunchData must run before other calls, because most methods dereference the
 * layout without a null check. Edits usually take an entry out of wherever it sits with
 * removeItemInternal while keeping emptied pages, place it, then call compactPages to drop empty
 * pages and clamp the current page. Changes are written to a JSON file in app storage, and
 * notifyLaunchChanged also broadcasts a change notice.
 */
package com.elvator.desktop;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.elvator.common.AppVersionHelper;
import com.elvator.common.CommonUtils;
import com.elvator.common.FeatureChecker;
import com.elvator.common.PreferenceHelper;
import com.elvator.desktop.bean.LaunchData;
import com.elvator.desktop.bean.LaunchItem;
import com.elvator.desktop.bean.LauncheType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class DesktopLaunchManager {
	/**
	 * Created eagerly when the class loads, so every caller shares one layout, one current page
	 * and one capacity setting.
	 */
	private static final DesktopLaunchManager instance = new DesktopLaunchManager();
	
	public static DesktopLaunchManager getInstance() {
		return instance;
	}
	
	/**
	 * Null until loadLaunchData assigns it; page and sub-item accessors below read it directly and
	 * would throw before that.
	 */
	private LaunchData launchData;
	private List<LaunchItem> candidateItems;
	private LaunchItem selectedItem;
	
	/**
	 * Any value of zero or below disables every capacity check; the initial -1 means pages can
	 * grow without limit until setPageCapacity is called.
	 */
	private int pageCapacity = -1;
	/**
	 * Index of the page being shown; page removals shift it down or reset it to 0 so it keeps
	 * pointing at a live page.
	 */
	private int currentPage = 0;
	
	private DesktopLaunchManager() {
		
	}
	
	/**
	 * Returns the first stored app entry, in page order, whose package and activity both match,
	 * looking at top-level apps and at the children of folders. Folder children are compared
	 * without checking their type, and a miss returns null.
	 */
	public LaunchItem findAppItem(String packageName, String activity) {
		for(List<LaunchItem> page : launchData.getLaunchPages()) {
			for(LaunchItem item : page) {
				if(item.getType() == LauncheType.App) {
					if(TextUtils.equals(item.getPackageName(), packageName)
							&& TextUtils.equals(item.getActivityClassName(), activity))
						return item;
				} else if(item.getType() == LauncheType.Folder) {
					for(LaunchItem subItem : item.getLaunchItems()) {
						if(TextUtils.equals(subItem.getPackageName(), packageName)
								&& TextUtils.equals(subItem.getActivityClassName(), activity))
							return subItem;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Prefers the stored entry so callers operate on the instance that is really in the layout;
	 * otherwise a new entry is built from the list row.
	 */
	public LaunchItem resolveItemRef(AppListItem item) {
        LaunchItem found = findAppItem(item.packageName, item.className);
        if (found != null) return found;
        return item.toLaunchItem();
    }
	
	/**
	 * Only top-level folders are collected. With n names taken, the loop tries n + 4 distinct
	 * candidates, so at least one is free and the null return is not reached. Example: existing
	 * folders numbered 1 and 2 give a set of size 2, the loop tries 1 to 5, and candidate 3 is
	 * returned.
	 */
	public String newFolderName() {
		HashSet<String> nameSet = new HashSet<String>();
		for(List<LaunchItem> page : launchData.getLaunchPages()) {
			for(LaunchItem item : page) {
				if(item.getType() == LauncheType.Folder) {
					nameSet.add(item.getName());
				}
			}
		}
		
		for(int num = 1; num < nameSet.size() + 5; num++) {
			String name = "文件夹 " + num;
			if(!nameSet.contains(name))
				return name;
		}
		
		return null;
	}
	
	/**
	 * Reports the page holding the item, either directly or inside a folder on that page, so a
	 * folder's child maps to its folder's page.
	 */
	public int findPageOf(LaunchItem item) {
		if(item == null || launchData == null) return -1;
		for(int p = 0; p < getPageCount(); p++) {
			for(LaunchItem it : getPageItems(p)) {
				if(isSameItem(it, item)) return p;
				if(it.isFolder()) {
					List<LaunchItem> children = it.getLaunchItems();
					if(children != null) {
						for(LaunchItem c : children) {
							if(isSameItem(c, item)) return p;
						}
					}
				}
			}
		}
		return -1;
	}
	
	/**
	 * Folders and other non-app entries match only when they are the same object, while two app
	 * entries match whenever their package and activity agree, even as distinct objects.
	 */
	private static boolean isSameItem(LaunchItem a, LaunchItem b) {
		if(a == null || b == null) return false;
		if (a == b) return true;
		if(a.isApp() && b.isApp()) return TextUtils.equals(a.getPackageName(), b.getPackageName())
				&& TextUtils.equals(a.getActivityClassName(), b.getActivityClassName());
		return false;
	}
	
	public LaunchItem createFolder(String name, List<LaunchItem> items) {
		return createFolderWith(name, items, null);
	}
	
	/**
	 * Stored instances replace the given apps so that removal and position lookups find the real
	 * entries. The folder goes where the anchor was, or else where the earliest selected item was,
	 * and it goes at the end of some page when neither is found.
	 */
	public LaunchItem createFolderWith(String name, List<LaunchItem> items, LaunchItem anchor) {
		List<LaunchItem> normalized = new ArrayList<LaunchItem>();
		for(LaunchItem item : items) {
			LaunchItem resolved = item;
			if(item.isApp()) {
				LaunchItem lookup = findAppItem(item.getPackageName(), item.getActivityClassName());
				if(lookup != null) resolved = lookup;
			}
			normalized.add(resolved);
		}
		
		// The anchor is searched only among top-level entries, not inside folders.
		int[] pos = findItemPosition(anchor);
		if (pos == null) pos = findFirstMatch(normalized);
		int targetPage = -1;
		int targetIndex = 0;
		if (pos != null) {
			targetPage = pos[0];
			int oldIdx = pos[1];
			List<LaunchItem> page = getPageItems(targetPage);
			// Entries before the old position that are about to move into the folder shift the
			// slot left. Example: the anchor at index 5 with selected items at indices 2 and 3
			// gives removedBefore 2 and a target index of 3.
			int removedBefore = 0;
			for (int i = 0; i < oldIdx && i < page.size(); i++) {
				if (containsItem(normalized, page.get(i))) removedBefore++;
			}
			targetIndex = oldIdx - removedBefore;
		}
		for (LaunchItem item : normalized) {
			// Empty pages are kept during these removals so targetPage still names the same page;
			// compactPages at the end drops any page left empty.
			removeItemInternal(item, false);
		}
		
		LaunchItem folder = new LaunchItem(name, normalized);
		if (targetPage >= 0 && targetPage < getPageCount()) {
			List<LaunchItem> page = getPageItems(targetPage);
			// The index is clamped to the page's current size in case removals left the page
			// shorter than expected.
			int idx = Math.max(0, Math.min(targetIndex, page.size()));
			page.add(idx, folder);
		} else {
			addItemAnywhere(folder);
		}
		compactPages();
		return folder;
	}
	
	private int[] findItemPosition(LaunchItem item) {
		if (item == null) return null;
		for (int p = 0; p < getPageCount(); p++) {
			List<LaunchItem> page = getPageItems(p);
			for (int i = 0; i < page.size(); i++) {
				if (isSameItem(page.get(i), item)) return new int[]{p, i};
			}
		}
		return null;
	}
	
	/**
	 * Returns the earliest {page, index} among top-level entries contained in items, comparing by
	 * equality or by app identity, or null if none appear. Folder children are not searched.
	 */
	public int[] findFirstMatch(List<LaunchItem> items) {
		int bestPage = Integer.MAX_VALUE;
		int bestIndex = Integer.MAX_VALUE;
		boolean found = false;
		for (int p = 0; p < getPageCount(); p++) {
			List<LaunchItem> page = getPageItems(p);
			for (int i = 0; i < page.size(); i++) {
				if (containsItem(items, page.get(i))) {
					if (p < bestPage || (p == bestPage && i < bestIndex)) {
						bestPage = p;
						bestIndex = i;
						found = true;
					}
				}
			}
		}
		if (!found) return null;
		return new int[]{bestPage, bestIndex};
	}
	
	/**
	 * Tries equality first and then, for an app, any app in the list with the same package and
	 * activity. A non-app item matches only by equality.
	 */
	private boolean containsItem(List<LaunchItem> list, LaunchItem item) {
		if (list.contains(item)) return true;
		if (item.isApp()) {
			for (LaunchItem item2 : list) {
				if (item2.isApp()
						&& TextUtils.equals(item2.getPackageName(), item.getPackageName())
						&& TextUtils.equals(item2.getActivityClassName(), item.getActivityClassName()))
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Unlike containsItem, this goes through isSameItem, so a non-app entry matches only the
	 * identical object.
	 */
	private static boolean containsSameItem(List<LaunchItem> items, LaunchItem item) {
		return items != null && item != null && indexOfItem(items, item) >= 0;
	}
	
	/**
	 * Non-apps and apps that are not stored are returned unchanged.
	 */
	private LaunchItem resolveItem(LaunchItem item) {
		if(item != null && item.isApp()) {
			LaunchItem found = findAppItem(item.getPackageName(), item.getActivityClassName());
			if(found != null) return found;
		}
		return item;
	}
	
	public int getPageCount() {
		return launchData.getPageCount();
	}
	
	public int getPageItemCount(int pageIndex) {
		return getPageItems(pageIndex).size();
	}
	
	public boolean moveItemsToPage(List<LaunchItem> items, int pageIndex) {
		return moveItemsToPage(items, pageIndex, -1);
	}
	
	/**
	 * Moves items onto a page at position, or at the end when position is negative, and returns
	 * false when the page would exceed its capacity. Null entries are skipped, and duplicates are
	 * collapsed by app identity.
	 */
	public boolean moveItemsToPage(List<LaunchItem> items, int pageIndex, int position) {
		if(items == null || items.isEmpty()) return false;
		
		List<LaunchItem> resolvedItems = new ArrayList<LaunchItem>();
		for(LaunchItem item : items) {
			if(item == null) continue;
			resolvedItems.add(resolveItem(item));
		}
		if(resolvedItems.isEmpty()) return false;
		
		// An index at or past the last page starts a new page holding the items, subject to the
		// same capacity limit.
		if(pageIndex >= getPageCount()) {
			List<LaunchItem> newPage = new ArrayList<LaunchItem>();
			for(LaunchItem item : resolvedItems) {
				if(!containsSameItem(newPage, item)) newPage.add(item);
			}
			if(pageCapacity > 0 && newPage.size() > pageCapacity) return false;
			for(LaunchItem item : newPage) {
				// Taking the items out first with empty pages kept leaves the existing page
				// indices untouched until compactPages runs.
				if(hasItem(item)) removeItemInternal(item, false);
			}
			if(!newPage.isEmpty()) launchData.getLaunchPages().add(newPage);
			compactPages();
			return true;
		}
		
		List<LaunchItem> uniqueItems = new ArrayList<LaunchItem>();
		for(LaunchItem item : resolvedItems) {
			if(!containsSameItem(uniqueItems, item)) uniqueItems.add(item);
		}
		// Cannot be reached with an empty list, since at least one resolved item is always added.
		if(uniqueItems.isEmpty()) return true;
		
		List<LaunchItem> page = getPageItems(pageIndex);
		boolean hasPosition = position >= 0;
		int existingCount = 0;
		int existingBefore = 0;
		// items already on the target page do not take extra room and shift the insert position
		for(LaunchItem item : uniqueItems) {
			int index = indexOfItem(page, item);
			if(index >= 0) {
				existingCount++;
				// Counts only those already sitting before the requested slot, because removing
				// them shortens the part of the page ahead of the insertion point.
				if(hasPosition && index < position) existingBefore++;
			}
		}
		// Example: a page of 4 with capacity 5, moving [B, X] where B is already on the page: 4 -
		// 1 + 2 = 5, which fits.
		if(pageCapacity > 0 && page.size() - existingCount + uniqueItems.size() > pageCapacity) return false;
		
		for(LaunchItem item : uniqueItems) {
			if(hasItem(item)) removeItemInternal(item, false);
		}
		
		if(position < 0) {
			page.addAll(uniqueItems);
		} else {
			// Continuing the example, page [A, B, C, D] with position 3: B at index 1 gives
			// existingBefore 1; after removal the page is [A, C, D], start is 2, and the result is
			// [A, C, B, X, D].
			int start = Math.min(Math.max(position - existingBefore, 0), page.size());
			for(int i = 0; i < uniqueItems.size(); i++) {
				page.add(start + i, uniqueItems.get(i));
			}
		}
		compactPages();
		return true;
	}
	
	/**
	 * Apps are found by package and activity anywhere, including inside folders; other entries are
	 * found by list equality on a page or inside a folder.
	 */
	public boolean hasItem(LaunchItem item) {
		if(item == null || launchData == null) return false;
		if(item.isApp()) return findAppItem(item.getPackageName(), item.getActivityClassName()) != null;
		for(List<LaunchItem> page : launchData.getLaunchPages()) {
			if(page.contains(item)) return true;
			for(LaunchItem current : page) {
				if(current.isFolder() && current.getLaunchItems() != null
						&& current.getLaunchItems().contains(item))
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Moves an item to the end of a page, creating a new last page when pageIndex is past the end.
	 * On a full page it succeeds only if the item already sits there, in which case it is moved to
	 * that page's end.
	 */
	public boolean placeItemOnPage(LaunchItem item, int pageIndex) {
		if(pageIndex >= getPageCount()) {
			removeItemInternal(item, false);
			List<LaunchItem> newPage = new ArrayList<LaunchItem>();
			newPage.add(item);
			launchData.getLaunchPages().add(newPage);
			compactPages();
			return true;
		} else {
			if(pageCapacity > 0 && pageCapacity <= getPageItemCount(pageIndex)) {
				// Removing the item frees one slot, so the following append is within capacity.
				if(getPageItems(pageIndex).remove(item))
					return appendItemToPage(item, pageIndex);
				return false;
			} else {
				// The emptied page is kept until the item is placed, so pageIndex still points at
				// the chosen page.
				removeItemInternal(item, false);
				appendItemToPage(item, pageIndex);
				compactPages();
				return true;
			}
		}
	}
	
	/**
	 * Appends without removing the item from anywhere else and without compaction; callers handle
	 * both.
	 */
	public boolean appendItemToPage(LaunchItem item, int pageIndex) {
		List<LaunchItem> items = launchData.getLaunchItems(pageIndex);
		if(pageCapacity > 0 && items.size() >= pageCapacity) return false;
		items.add(item);
		return true;
	}
	
	/**
	 * position must lie within 0 to the page size; the list add throws otherwise.
	 */
	public boolean insertItemToPage(LaunchItem item, int pageIndex, int position) {
		List<LaunchItem> items = launchData.getLaunchItems(pageIndex);
		if(pageCapacity > 0 && items.size() >= pageCapacity) return false;
		items.add(position, item);
		return true;
	}
	
	/**
	 * The capacity check happens before removal, so moving an item within a page that is already
	 * full is refused. targetIndex applies to the page after the item has been taken out.
	 */
	public boolean insertItemAt(LaunchItem item, int targetPage, int targetIndex) {
		if(isPageFull(targetPage)) return false;
		removeItemInternal(item, false);
		getPageItems(targetPage).add(targetIndex, item);
		compactPages();
		return true;
	}
	
	/**
	 * Does nothing unless removal was requested and the page really is empty; the current page
	 * falls back to 0 if it was the removed page or shifts down if it came after it.
	 */
	private void removePageIfEmpty(int pageIndex, List<LaunchItem> pageItems, boolean removeEmptyPage) {
		if(!removeEmptyPage) return;
		if(pageItems == null || !pageItems.isEmpty()) return;
		
		launchData.getLaunchPages().remove(pageIndex);
		if(currentPage == pageIndex) currentPage = 0;
		else if(currentPage > pageIndex) --currentPage;
	}
	
	/**
	 * Walks backwards so removing page i does not shift the pages still to be checked. Example:
	 * with four pages, current page 3 and page 1 empty, the current page becomes 2.
	 */
	private void compactPages() {
		if(launchData == null || launchData.getLaunchPages() == null) return;
		List<List<LaunchItem>> pages = launchData.getLaunchPages();
		for(int i = pages.size() - 1; i >= 0; --i) {
			List<LaunchItem> page = pages.get(i);
			if(page == null || page.isEmpty()) {
				pages.remove(i);
				if(currentPage == i) currentPage = 0;
				else if(currentPage > i) --currentPage;
			}
		}
		// Clamps after all removals; with no pages left, the current page becomes 0.
		if(currentPage >= pages.size()) currentPage = Math.max(0, pages.size() - 1);
	}
	
	public List<LaunchItem> getCurrentPageItems() {
		return launchData.getLaunchItems(currentPage);
	}
	
	public List<LaunchItem> getPageItems(int pageIndex) {
		return launchData.getLaunchItems(pageIndex);
	}
	
	public int indexOfPage(List<LaunchItem> items) {
		if(items == null || launchData == null || launchData.getLaunchPages() == null) return -1;
		return launchData.getLaunchPages().indexOf(items);
	}
	
	public String getPageName(int pageIndex) {
		// Page 0 has a fixed name, and any other page gets a prefix followed by its index, so page
		// 2 shows the prefix with 2.
		if(pageIndex == 0) return "主桌面";
		else return "桌面" + pageIndex;
	}
	
	public void setPageCapacity(int capacity) {
		this.pageCapacity = capacity;
	}
	
	public int getPageCapacity() {
		return this.pageCapacity;
	}
	
	public int getCurrentPage() {
		return this.currentPage;
	}
	
	public boolean isPageFull(int pageIndex) {
		if(pageCapacity <= 0) return false;
		
		return getPageItemCount(pageIndex) >= pageCapacity;
	}

	/**
	 * Out-of-range indices are ignored, and the returned value is the page now current, whether or
	 * not it changed.
	 */
	public int setCurrentPage(int pageIndex) {
		if(pageIndex >= 0 && pageIndex < getPageCount())
			currentPage = pageIndex;
		
		return currentPage;
	}
	
	/**
	 * Wraps around at both ends. With three pages, next from page 2 gives 0, and previous from
	 * page 0 gives 2.
	 */
	public int turnPage(boolean toNext) {
		int newPage = toNext ? currentPage + 1 : currentPage - 1;
		if(newPage >= getPageCount()) newPage = 0;
		else if(newPage < 0) newPage = getPageCount() - 1;
		
		currentPage = newPage;
		return newPage;
	}
	
	public void setSelectedItem(LaunchItem item) {
		this.selectedItem = item;
	}
	
	public LaunchItem getSelectedItem() {
		return this.selectedItem;
	}
	
	public void setCandidateItems(List<LaunchItem> items) {
		this.candidateItems = items;
	}
	
	public List<LaunchItem> getCandidateItems() {
		return this.candidateItems;
	}
	
	public List<LaunchItem> getSubLaunchItems() {
		return launchData.getSubLaunchItems();
	}

	private boolean isProtectedPackage(String packageName) {
		return TextUtils.equals("com.elvator.market", packageName)
				|| TextUtils.equals("com.elvator.settings", packageName);
	}

	/**
	 * Strips every entry of an uninstalled package from pages and folders, then refills any phone
	 * slot that pointed at it. Packages whose names match the maker's prefix pattern are left
	 * untouched unless they are one of the two protected packages.
	 */
	public void removeItemsByPackage(Context context, String packageName) {
		if(launchData == null) return;
		
		if(packageName != null && Pattern.matches("^(com|cn)\\.(dm|elvator|dmrjkj)\\..+$", packageName)
				&& !isProtectedPackage(packageName))
			return;

		List<List<LaunchItem>> pageList = launchData.getLaunchPages();
		Iterator<List<LaunchItem>> pageIter = pageList.iterator();
		
		while(pageIter.hasNext()) {
			List<LaunchItem> page = pageIter.next();
			Iterator<LaunchItem> itemIter = page.iterator();
			while(itemIter.hasNext()) {
				LaunchItem item = itemIter.next();
				if(item.isFolder()) {
					List<LaunchItem> subItems = item.getLaunchItems();
					Iterator<LaunchItem> subIter = subItems.iterator();
					while(subIter.hasNext()) {
						LaunchItem subItem = subIter.next();
						if(TextUtils.equals(subItem.getPackageName(), packageName))
							subIter.remove();
					}
					
					// Non-empty folders skip the package check on the folder entry itself and go
					// straight to the next entry.
					if(subItems.isEmpty()) { // 文件夹下所有应用都被删除，直接删除文件夹
						itemIter.remove();
					} else if(subItems.size() == 1) { // 文件中只剩一个应用，文件夹变为应用
						// Replacing by index with set does not change the list size, so the
						// running iterator continues over the same slots.
						int index = page.indexOf(item);
						page.set(index, subItems.get(0));
					}

					continue;
				}
				
				if(TextUtils.equals(item.getPackageName(), packageName))
					itemIter.remove();
			}
			
			if(page.isEmpty()) {
				// The index is taken before the page is removed so the current-page adjustment
				// uses the page's old position.
				int index = pageList.indexOf(page);
				if(currentPage == index) currentPage = 0;
				else if(currentPage > index) --currentPage;
				pageIter.remove();
			}
		}
		
		// A slot pointing at the removed package is refilled with the default phone entry for that
		// position; createPhoneItem indexes four-entry tables, so only slots 0 to 3 can be
		// refilled.
		List<LaunchItem> subItems = getSubLaunchItems();
		for(int i = 0; i < subItems.size(); ++i) {
			if(TextUtils.equals(subItems.get(i).getPackageName(), packageName))
				subItems.set(i, createPhoneItem(context, i));
		}
	}
	
	private static int indexOfItem(List<LaunchItem> items, LaunchItem target) {
		if(items == null || target == null) return -1;
		for(int i = 0; i < items.size(); ++i) {
			if(isSameItem(items.get(i), target)) return i;
		}
		return -1;
	}

	/**
	 * Each page gets three passes: removal by equality, then a top-level app with the same
	 * identity, then inside each folder, by equality and then by app identity. It stops at the
	 * first hit, and a folder left with one child is replaced by that child, while an emptied
	 * folder is dropped.
	 */
	private boolean removeItemInternal(LaunchItem item, boolean removeEmpty) {
		for(int p = 0; p < getPageCount(); ++p) {
			List<LaunchItem> page = getPageItems(p);
			// List removal here relies on the entry's equals, so it can hit any entry type,
			// folders included.
			if(page.remove(item)) {
				removePageIfEmpty(p, page, removeEmpty);
				return true;
			}
			
			for(int i = 0; i < page.size(); ++i) {
				LaunchItem current = page.get(i);
				// Folders are skipped because isSameItem would match one only if it were the same
				// object, which the removal just above already covered.
				if(current.isFolder()) continue;
				if(!isSameItem(current, item)) continue;
				
				page.remove(i);
				removePageIfEmpty(p, page, removeEmpty);
				return true;
			}

			for(int i = 0; i < page.size(); ++i) {
				LaunchItem holder = page.get(i);
				if(holder.getType() != LauncheType.Folder) continue;
				
				List<LaunchItem> subItems = holder.getLaunchItems();
				if(subItems.remove(item)) {
					if(subItems.isEmpty()) {
						page.remove(i);
					} else if(subItems.size() == 1) {
						page.set(i, subItems.get(0));
					}
					// The method returns right after this call, so removing a page cannot disturb
					// the loop's page index.
					removePageIfEmpty(p, page, removeEmpty);
					return true;
				}
				
				for(int j = 0; j < subItems.size(); ++j) {
					LaunchItem sub = subItems.get(j);
					if(!isSameItem(sub, item)) continue;
					subItems.remove(j);
					if(subItems.isEmpty()) {
						page.remove(i);
					} else if(subItems.size() == 1) {
						page.set(i, subItems.get(0));
					}
					removePageIfEmpty(p, page, removeEmpty);
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * The public removal also drops a page that becomes empty and shifts the current page, unlike
	 * the internal moves that keep empty pages until compaction.
	 */
	public boolean removeItem(LaunchItem item) {
		return removeItemInternal(item, true);
	}

	public void replaceSubItem(int index, LaunchItem item) {
		// The JSON round trip stores a separate copy in the slot, so later edits to the passed
		// item do not reach the phone slot.
		LaunchItem copy = JSON.parseObject(JSON.toJSONString(item), LaunchItem.class);
		List<LaunchItem> subItems = getSubLaunchItems();
		subItems.set(index, copy);
		launchData.setSubLaunchItemsChanged(true);
	}
	
	public boolean isSubItem(LaunchItem item) {
		return getSubLaunchItems().contains(item);
	}
	
	public boolean isSubItemsChanged() {
		return launchData.isSubLaunchItemsChanged();
	}

	/**
	 * Rebuilds the four default phone slots in a fixed order and clears the changed flag, marking
	 * the slots as matching the defaults again.
	 */
	public void resetPhoneItems(Context context) {
		List<LaunchItem> subItems = new ArrayList<LaunchItem>();
		
		String[] titles = new String[] {
				context.getString(R.string.phonecall),
				context.getString(R.string.sms),
				context.getString(R.string.history),
				context.getString(R.string.contact)
		};
		
		String[] activities = new String[] {
				".PhoneCallActivity",
				".SmsActivity",
				".CallHistoryActivity",
				".ContactActivity"
		};
		
		int[] iconIds = new int[] {
				R.drawable.phone,
				R.drawable.sms,
				R.drawable.calllog,
				R.drawable.contacts
		};

		subItems.add(new LaunchItem("示例通讯", 
				titles[0], "com.elvator.phonepackage", 
				activities[0], iconIds[0]));
		
		subItems.add(new LaunchItem("示例通讯", 
				titles[1], "com.elvator.phonepackage", 
				activities[1], iconIds[1]));
		
		subItems.add(new LaunchItem("示例通讯", 
				titles[2], "com.elvator.phonepackage", 
				activities[2], iconIds[2]));
		
		subItems.add(new LaunchItem("示例通讯", 
				titles[3], "com.elvator.phonepackage", 
				activities[3], iconIds[3]));

		launchData.setSubLaunchItems(subItems);
		launchData.setSubLaunchItemsChanged(false);
	}
	
	/**
	 * idx picks the same position in three parallel tables, so it must be 0 to 3; it matches the
	 * order used by resetPhoneItems.
	 */
	private LaunchItem createPhoneItem(Context context, int idx) {
        String[] activities = new String[] {
				".PhoneCallActivity",
				".SmsActivity",
				".CallHistoryActivity",
				".ContactActivity"
		};

		int[] labels = new int[] {
				R.string.phonecall,
				R.string.sms,
				R.string.history,
				R.string.contact
		};

		int[] icons = new int[] {
				R.drawable.phone,
				R.drawable.sms,
				R.drawable.calllog,
				R.drawable.contacts
		};

        return new LaunchItem("示例通讯", context.getString(labels[idx]), "com.elvator.phonepackage", activities[idx], icons[idx]);
    }

	/**
	 * Rewrites desktop shortcuts that still point at the separate tool apps so they point at the
	 * toolbox package instead, but only when the toolbox is installed. Returns true whenever an
	 * entry changed, even if saveData is false, so the caller can save.
	 */
	public boolean fixToolboxShortcuts(Context context, boolean saveData) {
		if(CommonUtils.isAppInstalled(context, "com.elvator.toolbox")) {
			boolean isAllToolbox = FeatureChecker.isFullToolbox(context);
			String[] packageNames;
			String[] displayNames;
			String[] activityNames;
			
			// The three arrays are parallel and index-aligned; the full toolbox adds five entries
			// after the first five that both variants share.
			if(isAllToolbox) {
				packageNames = new String[] {
						"com.elvator.filemanager", "com.elvator.calculator", "com.elvator.notepad", "com.elvator.remotecontroller", "com.elvator.recorder",
						"com.elvator.book", "com.elvator.music", "com.elvator.news", "com.elvator.stock", "com.elvator.game"
				};
				
				displayNames = new String[] {
						"文件管理器", "计算器", "记事本", "遥控器", "录音机",
						"示例读书", "示例音乐", "示例新闻", "示例股票", "示例棋牌中心"
				};
				
				activityNames = new String[] {
						".FileManagerActivity", ".CalculatorSimple", ".Notepad", ".MainActivity", ".RecorderActivity",
						".BookList", ".MusicList", ".News", ".DMStock", ".LoginActivity" 
				};
			} else {
				packageNames = new String[] {
						"com.elvator.filemanager", "com.elvator.calculator", "com.elvator.notepad", "com.elvator.remotecontroller", "com.elvator.recorder"
				};
				
				displayNames = new String[] {
						"文件管理器", "计算器", "记事本", "遥控器", "录音机"
				};
				
				activityNames = new String[] {
						".FileManagerActivity", ".CalculatorSimple", ".Notepad", ".MainActivity", ".RecorderActivity"
				};
			}
			
			boolean isChanged = false;
			
			for(int i = 0; i < packageNames.length; ++i) {
				// The stored activity name is the package plus the suffix, e.g.
				// "com.elvator.calculator" + ".CalculatorSimple". Only the package is rewritten,
				// so the activity keeps its old full name.
				LaunchItem item = findAppItem(packageNames[i], packageNames[i] + activityNames[i]);
				if(item != null) {
					item.setAppName("示例工具箱");
					item.setName(displayNames[i]);
					item.setPackageName("com.elvator.toolbox");
					isChanged = true;
				}
			}
			
			if(isChanged) {
				if(saveData) {
					notifyLaunchChanged(context);
				}
				return true;
			}
		}
		
		return false;
	}
	
	public boolean updateVoiceAndClockPackages(Context context, boolean saveData) {
		// Below the version threshold nothing changes and false is returned; at or above it the
		// voice and clock entries are moved to the phone app package.
		if(AppVersionHelper.getVersionCode(context, "com.elvator.phoneapp") >= 7067) {
			LaunchItem voiceItem = findAppItem("com.elvator.dmvoice", "com.elvator.dmvoice.MainActivity");
			if(voiceItem != null) voiceItem.setPackageName("com.elvator.phoneapp");
			
			LaunchItem clockItem = findAppItem("com.elvator.clock", "com.elvator.clock.ClockActivity");
			if(clockItem != null) clockItem.setPackageName("com.elvator.phoneapp");
			
			if(voiceItem != null || clockItem != null) {
				// Both entries were edited in place, so saving writes the new package names.
				if(saveData) notifyLaunchChanged(context);
				return true;
			}
		}
		
		return false;
	}
	
	private LaunchItem findFolderByName(String name) {
		List<List<LaunchItem>> pages = launchData.getLaunchPages();
		for(List<LaunchItem> page : pages) {
			for(LaunchItem item : page) {
				if(item.getType() != LauncheType.Folder) continue;
				if(TextUtils.equals(item.getName(), name))
					return item;
			}
		}
		
		return null;
	}
	
	/**
	 * Runs one-time layout upgrades, each guarded by its own preference flag that defaults to
	 * true. Each flag is cleared after its block runs, even when nothing changed because the
	 * target folder was missing, so an upgrade is not retried.
	 */
	public void migrateToolboxItems(Context context) {
		SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(context);
		if(pre.getBoolean("checkToolboxItem1", true)) {
			boolean isChanged = false;
			int pageNum = addAppItem(context.getString(R.string.toolbox), "com.elvator.toolbox",
					"com.elvator.toolbox.MainActivity");
			// addAppItem returns -1 both when the entry already exists and when the package is
			// refused, so either case counts as no change.
			if(pageNum != -1) isChanged = true;
			
			if(findAppItem("com.elvator.toolbox", "com.elvator.financial.MainActivity") == null) {
				// The financial entry goes only into a folder with this exact name; if the user
				// renamed or removed the folder, the entry is not added anywhere.
				LaunchItem folder = findFolderByName("办公生活");
				if(folder != null) {
					isChanged = true;
					folder.addLaunchItem(new LaunchItem(context.getString(R.string.financial),
							"com.elvator.toolbox", "com.elvator.financial.MainActivity", R.drawable.financial));
				}
			}

			if(isChanged) notifyLaunchChanged(context);
			pre.edit().putBoolean("checkToolboxItem1", false).commit();
		}
		
		if(pre.getBoolean("checkTextToAudioItem2", true)) {
			boolean isChanged = false;
			if(findAppItem("com.elvator.toolbox", "com.elvator.texttoaudio.MainActivity") == null) {
				LaunchItem folder = findFolderByName("实用工具");
				if(folder != null) {
					isChanged = true;
					folder.addLaunchItem(new LaunchItem(context.getString(R.string.texttoaudio), "com.elvator.toolbox",
							"com.elvator.texttoaudio.MainActivity", R.drawable.texttoaudio));
				}
			}
			if(isChanged) notifyLaunchChanged(context);
			pre.edit().putBoolean("checkTextToAudioItem2", false).commit();
		}
		
		if(pre.getBoolean("checkAudioToTextItem", true)) {
			boolean isChanged = false;
			if(findAppItem("com.elvator.toolbox", "com.elvator.audiototext.MainActivity") == null) {
				LaunchItem folder = findFolderByName("实用工具");
				if(folder != null) {
					isChanged = true;
					folder.addLaunchItem(new LaunchItem(context.getString(R.string.audiototext), "com.elvator.toolbox",
							"com.elvator.audiototext.MainActivity", R.drawable.audiototext));
				}
			}
			if(isChanged) notifyLaunchChanged(context);
			pre.edit().putBoolean("checkAudioToTextItem", false).commit();
		}
		
		// Unlike the blocks above, the remote assistance entry falls back to any page with room
		// when its folder is missing, and it is added only on Android O or later.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && pre.getBoolean("checkDmrcItem1", true)) {
			boolean isChanged = false;
			if(findAppItem("com.elvator.phoneapp", "com.elvator.remoteassistance.MainActivity") == null) {
				LaunchItem folder = findFolderByName("实用工具");
				LaunchItem dmrcItem = new LaunchItem(context.getString(R.string.dmrc), "com.elvator.phoneapp",
						"com.elvator.remoteassistance.MainActivity", R.drawable.dmrc);
				if(folder != null) folder.addLaunchItem(dmrcItem);
				else addItemAnywhere(dmrcItem);
				isChanged = true;
			}
			
			if(isChanged) notifyLaunchChanged(context);
			pre.edit().putBoolean("checkDmrcItem1", false).commit();
		}
	}

	/**
	 * Loads the saved layout, applying device-specific and package upgrades. When the file is
	 * missing, unreadable or parses to null, a default layout is built instead, merged with a
	 * legacy data file and saved.
	 */
	public void loadLaunchData(Context context) {
		File configFile = new File(context.getFilesDir(), "launchDB.json");
		if(configFile.exists()) {
			StringBuilder dataBuff = new StringBuilder();
			BufferedReader br = null;
			try {
				br = new BufferedReader(new FileReader(configFile));
				String line = null;
				while((line = br.readLine()) != null) {
					// Lines are joined without separators, which suffices for a JSON document
					// written on a single line.
					dataBuff.append(line);
				}
				
				launchData = JSON.parseObject(dataBuff.toString(), LaunchData.class);
				
				if(launchData != null) {
					// On one device model the four phone entries are put at the front of page 0
					// once, if page 0 holds at most 16 items; the flag is cleared even when the
					// page was too full.
					if("ElvaTor_MIWANG M2s_zx20".equals(CommonUtils.getDeviceModel())
							&& PreferenceManager.getDefaultSharedPreferences(context).getBoolean("checkPhonepackageItems", true)){
						LaunchItem phoneItem = findAppItem("com.elvator.phonepackage", "com.elvator.phonepackage.PhoneCallActivity");
						if(phoneItem == null) {
							List<LaunchItem> mainPageItems = launchData.getLaunchItems(0);
							if(mainPageItems.size() <= 16) {
								mainPageItems.add(0, new LaunchItem("示例通讯", context.getString(
										R.string.phonecall), "com.elvator.phonepackage", 
										".PhoneCallActivity", R.drawable.phone));
								
								mainPageItems.add(1, new LaunchItem("示例通讯", context.getString(
										R.string.sms), "com.elvator.phonepackage", 
										".SmsActivity", R.drawable.sms));
								
								mainPageItems.add(2, new LaunchItem("示例通讯", context.getString(
										R.string.history), "com.elvator.phonepackage", 
										".CallHistoryActivity", R.drawable.calllog));
								
								mainPageItems.add(3, new LaunchItem("示例通讯", context.getString(
										R.string.contact), "com.elvator.phonepackage", 
										".ContactActivity", R.drawable.contacts));
								
								saveLaunchData(context);
							}
						}
						PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("checkPhonepackageItems", false).commit();
					}
					
					// Both upgrades always run; the second result is OR-ed after the call so a
					// true from the first does not skip it.
					boolean changed = updateVoiceAndClockPackages(context, false);
					
					changed = fixToolboxShortcuts(context, false) || changed;
					
					if(changed) saveLaunchData(context);
					
					// Returning here skips the default layout below; an exception or a null parse
					// falls through to it instead.
					return;
				}
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				if(br != null) {
					try {
						br.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		// On one manufacturer's devices from Android O on, the shell package is asked to clear
		// shortcuts before the default layout is built; any failure to start it is ignored.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && "HUAWEI".equals(Build.MANUFACTURER)
				&& CommonUtils.isAppInstalled(context, "com.elvator.desktopshell")) {
			try {
				Intent clearIntent = new Intent("com.elvator.desktop.action.CLEAR_SHORTCUT");
				clearIntent.setPackage("com.elvator.desktopshell");
				context.startService(clearIntent);
			} catch(Exception e) {
				
			}
		}
		
		List<LaunchItem> subItems = new ArrayList<LaunchItem>();

		subItems.add(new LaunchItem("示例通讯", 
				context.getString(R.string.phonecall), "com.elvator.phonepackage", 
				".PhoneCallActivity", R.drawable.phone));
		
		subItems.add(new LaunchItem("示例通讯", 
				context.getString(R.string.sms), "com.elvator.phonepackage", 
				".SmsActivity", R.drawable.sms));
		
		subItems.add(new LaunchItem("示例通讯", 
				context.getString(R.string.history), "com.elvator.phonepackage", 
				".CallHistoryActivity", R.drawable.calllog));
		
		subItems.add(new LaunchItem("示例通讯", 
				context.getString(R.string.contact), "com.elvator.phonepackage", 
				".ContactActivity", R.drawable.contacts));
		
		List<List<LaunchItem>> items = new ArrayList<List<LaunchItem>>();
		
		List<LaunchItem> pageItems = new ArrayList<LaunchItem>();
		// Blocked devices get the phone entries directly on page 0; on the same device model as
		// above, the one-time phone insertion flag is cleared because the default page already has
		// them.
		if(DeviceChecker.isBlockedDevice()) {
			pageItems.addAll(subItems);
			
			if("ElvaTor_MIWANG M2s_zx20".equals(CommonUtils.getDeviceModel()))
				PreferenceManager.getDefaultSharedPreferences(context).edit()
					.putBoolean("checkPhonepackageItems", false).commit();
		}
		
		pageItems.add(new LaunchItem("新版示例安卓", 
				context.getString(R.string.settings), "com.elvator.phoneapp",
				"com.elvator.settings.SystemSettingActivity", R.drawable.settings));
		pageItems.add(new LaunchItem("新版示例安卓",
				context.getString(R.string.appmarket), "com.elvator.phoneapp",
				"com.elvator.market.AppMarket", R.drawable.market));
		
		pageItems.add(new LaunchItem(context.getString(R.string.filemanager), 
				"com.elvator.filemanager", ".FileManagerActivity", R.drawable.filemanager));
		
		pageItems.add(new LaunchItem(context.getString(R.string.music), 
				"com.elvator.music", ".MusicList", R.drawable.music));
		
		pageItems.add(new LaunchItem(context.getString(R.string.reader), 
				"com.elvator.book", ".BookList", R.drawable.books));
		
		pageItems.add(new LaunchItem(context.getString(R.string.browser), 
				"com.elvator.browser", ".BrowserActivity", R.drawable.browser));
		
		pageItems.add(new LaunchItem(context.getString(R.string.dmvoice), 
				"com.elvator.dmvoice", ".MainActivity", R.drawable.voice));
		
		pageItems.add(new LaunchItem(context.getString(R.string.lockscreen),
				"com.elvator.lockscreen", ".LockScreenHiddenActivity", R.drawable.lockscreen));
		
		PackageManager pm = context.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setPackage("com.android.settings");
		// The settings entry uses the first launcher activity the settings package exposes and is
		// omitted if it exposes none.
		List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
		if(list.size() > 0) {
			String className = list.get(0).activityInfo.name;
			pageItems.add(new LaunchItem("系统设置", "com.android.settings", className));
		}

		pageItems.add(new LaunchItem(context.getString(R.string.sysapps),
				"com.elvator.desktop", ".AppList", R.drawable.appsmanager));
		
		pageItems.add(new LaunchItem(context.getString(R.string.toolbox),
				"com.elvator.toolbox", "com.elvator.toolbox.MainActivity", R.drawable.toolbox));
		
		items.add(pageItems);
		
		pageItems = new ArrayList<LaunchItem>();
		pageItems.add(new LaunchItem(context.getString(R.string.calendar),
				"com.elvator.calendar", ".view.MainActivity", R.drawable.calendar));
		pageItems.add(new LaunchItem(context.getString(R.string.dmlive),
				"com.dmrjkj.dmlive", ".module.main.MainActivity", R.drawable.life));
		pageItems.add(new LaunchItem(context.getString(R.string.shop),
				"com.elvator.dmshop", ".MainActivity", R.drawable.shop));
		pageItems.add(new LaunchItem(context.getString(R.string.timer),
				"com.elvator.clock", ".ClockActivity", R.drawable.clock));
		
		LaunchItem practicalFolder = new LaunchItem("实用工具", new ArrayList<LaunchItem>());
		practicalFolder.addLaunchItem(new LaunchItem(context.getString(R.string.rmbread),
				"com.elvator.rmbread", ".MainActivity", R.drawable.kankan));
        practicalFolder.addLaunchItem(new LaunchItem(context.getString(R.string.navigator),
				"com.dm.dmmapnavigation", ".activity.WelcomeActivity", R.drawable.chuxing));
		practicalFolder.addLaunchItem(new LaunchItem(context.getString(R.string.stockinfo),
				"com.elvator.stock", ".DMStock", R.drawable.stocks));
		practicalFolder.addLaunchItem(new LaunchItem(context.getString(R.string.calculatorSimple),
				"com.elvator.calculator", ".CalculatorSimple", R.drawable.calculator));
		practicalFolder.addLaunchItem(new LaunchItem(context.getString(R.string.augury),
				"com.dmrjkj.augury", ".module.login.LoginActivity", R.drawable.augury));
		practicalFolder.addLaunchItem(new LaunchItem(context.getString(R.string.texttoaudio),
				"com.elvator.toolbox", "com.elvator.texttoaudio.MainActivity", R.drawable.texttoaudio));
		practicalFolder.addLaunchItem(new LaunchItem(context.getString(R.string.audiototext),
				"com.elvator.toolbox", "com.elvator.audiototext.MainActivity", R.drawable.audiototext));
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			practicalFolder.addLaunchItem(new LaunchItem(context.getString(R.string.dmrc), 
					"com.elvator.phoneapp", "com.elvator.remoteassistance.MainActivity", R.drawable.dmrc));
		
		pageItems.add(practicalFolder);
		
		LaunchItem officeFolder = new LaunchItem("办公生活", new ArrayList<LaunchItem>());
		officeFolder.addLaunchItem(new LaunchItem(context.getString(R.string.accounting),
				"com.elvator.accounting", ".AccountingMainActivity", R.drawable.accounting));
		officeFolder.addLaunchItem(new LaunchItem(context.getString(R.string.note),
				"com.elvator.notepad", ".Notepad", R.drawable.notepad));
		officeFolder.addLaunchItem(new LaunchItem(context.getString(R.string.dm_news),
				"com.elvator.news", ".News", R.drawable.news));
		officeFolder.addLaunchItem(new LaunchItem(context.getString(R.string.recorder),
				"com.elvator.recorder", ".RecorderActivity", R.drawable.audiorecorder));
		officeFolder.addLaunchItem(new LaunchItem(context.getString(R.string.group),
				"com.dmrjkj.group", ".modules.login.LoadingActivity", R.drawable.dmq));
		// The radio entry's activity depends on the chipset platform, and neither platform check
		// adding it leaves the folder without a radio.
		if(CommonUtils.isCafPlatform()) {
			officeFolder.addLaunchItem(new LaunchItem(context.getString(R.string.fmradio),
					"com.elvator.fmradio", "com.caf.fmradio.FMRadio", R.drawable.fmradio));
		} else if(CommonUtils.isMtkPlatform()) {
			officeFolder.addLaunchItem(new LaunchItem(context.getString(R.string.fmradio),
					"com.elvator.fmradio", "com.android.fmradio.FmRadioActivity", R.drawable.fmradio));
		}
		officeFolder.addLaunchItem(new LaunchItem(context.getString(R.string.remotecontroller),
				"com.elvator.remotecontroller", ".MainActivity", R.drawable.remotecontrol));
		officeFolder.addLaunchItem(new LaunchItem(context.getString(R.string.financial),
				"com.elvator.toolbox", "com.elvator.financial.MainActivity", R.drawable.financial));
		pageItems.add(officeFolder);
		
		LaunchItem gameFolder = new LaunchItem("休闲娱乐", new ArrayList<LaunchItem>());
		gameFolder.addLaunchItem(new LaunchItem(context.getString(R.string.ssfj),
				"cn.dmrjkj.ss", ".SplashActivity", R.drawable.ssfj));
		gameFolder.addLaunchItem(new LaunchItem(context.getString(R.string.mjsg),
				"com.dmrjkj.sanguo", ".SplashActivity", R.drawable.mjsg));
		gameFolder.addLaunchItem(new LaunchItem(context.getString(R.string.gamecenter),
				"com.elvator.game", ".LoginActivity", R.drawable.chesscard));
		gameFolder.addLaunchItem(new LaunchItem(context.getString(R.string.shrg),
				"cn.dmrjkj.guardglory", ".SplashActivity", R.drawable.shrg));
		pageItems.add(gameFolder);
		
		if(CommonUtils.isMtkPlatform()) {
			pageItems.add(new LaunchItem(context.getString(R.string.alipay),
					"com.eg.android.AlipayGphone", "com.eg.android.AlipayGphone.AlipayLogin"));
			pageItems.add(new LaunchItem(context.getString(R.string.wechat),
					"com.tencent.mm", "com.tencent.mm.ui.LauncherUI"));
			pageItems.add(new LaunchItem(context.getString(R.string.qq),
					"com.tencent.mobileqq", "com.tencent.mobileqq.activity.SplashActivity"));
		}
		
		items.add(pageItems);

		launchData = new LaunchData();
		launchData.setSubLaunchItems(subItems);
		launchData.setLaunchPages(items);
		
		File migrationFile = new File(context.getFilesDir(), "desktop.data");
		if(migrationFile.exists()) {
			FileInputStream fis = null;
			ObjectInputStream ois = null;
			try {
				fis = new FileInputStream(migrationFile);
				ois = new ObjectInputStream(fis);
				// The legacy file holds six groups, each an int count followed by that many
				// package, activity and title strings. Records from non-maker packages are added,
				// except shortcut-install records.
				for (int i=0; i < 6; ++i) {
					int size = ois.readInt();
					for (int j=0; j < size; ++j) {
						String packageName = ois.readUTF();
						// Every record holds all three fields, so they are read before the
						// maker-package filter.
						String activity = ois.readUTF();
						String title = ois.readUTF();
						if (!Pattern.matches("^com\\.(dm|dmrjkj|elvator)\\..+$", packageName)) {
							if (!"com.android.launcher.action.INSTALL_SHORTCUT".equals(activity))
								addItemAnywhere(new LaunchItem(title, packageName, activity));
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (ois != null) {
					try {
                        ois.close();
                    } catch (IOException e) {

                    }
				} else if (fis != null) {
					// The object stream was never made, so the file it would have closed is closed
					// here.
					try {
						fis.close();
					} catch (IOException e) {

					}
				}
				// The legacy file is deleted in the finally block whether reading succeeded or
				// failed partway, so a migration is attempted at most once.
				migrationFile.delete();
			}
		}
		
		updateVoiceAndClockPackages(context, false);
		
		fixToolboxShortcuts(context, false);
		
		// The default layout and any migrated entries are saved at once, so the next start takes
		// the saved-file path.
		saveLaunchData(context);
	}
	
	/**
	 * Overwrites the whole file with the current layout. Failures are printed, not thrown, so
	 * callers cannot tell whether the save worked.
	 */
	public void saveLaunchData(Context context) {
		File configFile = new File(context.getFilesDir(), "launchDB.json");
		FileWriter fr = null;
		try {
			fr = new FileWriter(configFile);
			fr.append(JSON.toJSONString(launchData));
			fr.flush();
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if(fr != null) {
				try {
					fr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public void notifyLaunchChanged(Context context) {
		saveLaunchData(context);
		Intent intent = new Intent("com.elvator.desktop.action.launchchanged");
		// Limiting the broadcast to this app's package keeps the change notice inside the app.
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}
	
	/**
	 * Returns the index of the first page with room, or appends a new page when all are full. With
	 * no capacity set, the first page always accepts, and a layout with no pages gets a new page
	 * 0.
	 */
	public int addItemAnywhere(LaunchItem item) {
		if(launchData == null) return -1;
		final int count = launchData.getPageCount();
		for(int i = 0; i < count; ++i) {
			if(appendItemToPage(item, i)) return i;
		}
		
		List<LaunchItem> newPage = new ArrayList<LaunchItem>();
		newPage.add(item);
		launchData.getLaunchPages().add(newPage);
		return getPageCount() - 1;
	}
	
	/**
	 * Refuses the shell, phone app, phone package and protected packages, and any app already
	 * present, returning -1; otherwise returns the page index where the new entry landed.
	 */
	public int addAppItem(String title, String pkg, String activity) {
		if(launchData == null) return -1;
		if(TextUtils.equals("com.elvator.desktopshell", pkg)
				|| TextUtils.equals("com.elvator.phoneapp", pkg)
				|| TextUtils.equals("com.elvator.phonepackage", pkg)
				|| isProtectedPackage(pkg))
			return -1;
		if(findAppItem(pkg, activity) != null) return -1;
		return addItemAnywhere(new LaunchItem(title, pkg, activity));
	}
	
	public boolean updatePushIcon(Context context) {
		PreferenceHelper settings = PreferenceHelper.getInstance();
		boolean bDisplayPushIcon = settings.getBoolean("DisplayPushIcon", true);
		
		// The entry's name depends on whether the phone app's version code exceeds the threshold,
		// and an existing entry is renamed to match.
		boolean bDiffVoice = AppVersionHelper.getVersionCode(context, "com.elvator.phoneapp") > 5559;
		
		LaunchItem pushItem = new LaunchItem(context.getString(R.string.dmpushs), 
				context.getPackageName(), "com.elvator.push.PushMsgActivity", R.drawable.dmmsg);
		pushItem.setName(bDiffVoice ? "通知中心" : "示例消息");
		
		LaunchItem item = findAppItem(pushItem.getPackageName(), pushItem.getActivityClassName());
		if(item != null) {
			item.setName(bDiffVoice ? "通知中心" : "示例消息");
		}

		// True when the icon should show but is missing, or is present but should be hidden.
		// Example: display on and no entry found gives true == true, so the icon is added; display
		// on and the entry present gives false == true, so nothing changes.
		if((item == null) == bDisplayPushIcon) {
			if(!bDisplayPushIcon) {
				removeItem(item);
			} else {
				// Page 0 is tried first, and a full page 0 sends the icon to the first page with
				// room.
				if(!appendItemToPage(pushItem, 0)) {
					addItemAnywhere(pushItem);
				}
			}
			notifyLaunchChanged(context);
		}
		
		// The result is false on every path, even when the layout changed.
		return false;
	}
}
