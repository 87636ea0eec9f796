/*
 * Callback pair for the primary and secondary actions a view triggers on a launch item.
 */
package com.elvator.desktop.view;

import com.elvator.desktop.bean.LaunchItem;

public interface LaunchItemActionListener {
	void onItemPrimaryAction(LaunchItem launchItem);
	void onItemSecondaryAction(LaunchItem launchItem);
}
