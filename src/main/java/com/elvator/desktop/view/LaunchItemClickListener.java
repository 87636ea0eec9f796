/*
 * Callback pair reporting a click or a long click on a launch item.
 */
package com.elvator.desktop.view;

import com.elvator.desktop.bean.LaunchItem;

public interface LaunchItemClickListener {
	void onItemClick(LaunchItem launchItem);
	void onItemLongClick(LaunchItem launchItem);
}
