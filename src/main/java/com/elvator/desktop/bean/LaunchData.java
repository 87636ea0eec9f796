/*
 * Holds launcher content for fastjson serialization: a list of pages, each page a list of launch
 * items, plus a separate sub-item list and a flag recording whether that list changed.
 */
package com.elvator.desktop.bean;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class LaunchData {
	private List<List<LaunchItem>> launchPages;

	private List<LaunchItem> subLaunchItems;
	private boolean isSubLaunchItemsChanged = false;
	public LaunchData() {
	}

	public List<LaunchItem> getLaunchItems(int pageIndex) {
		return launchPages.get(pageIndex);
	}

	public List<List<LaunchItem>> getLaunchPages() {
		return launchPages;
	}

	/**
	 * Kept out of the JSON because it is derived from launchPages, which must be set before this
	 * is called.
	 */
	@JSONField(serialize = false)
	public int getPageCount() {
		return launchPages.size();
	}

	public List<LaunchItem> getSubLaunchItems() {
		return subLaunchItems;
	}

	public boolean isSubLaunchItemsChanged() {
		return isSubLaunchItemsChanged;
	}
	public void setLaunchPages(List<List<LaunchItem>> launchPages) {
		this.launchPages = launchPages;
	}

	public void setSubLaunchItems(List<LaunchItem> subLaunchItems) {
		this.subLaunchItems = subLaunchItems;
	}

	public void setSubLaunchItemsChanged(boolean isSubLaunchItemsChanged) {
		this.isSubLaunchItemsChanged = isSubLaunchItemsChanged;
	}
}
