/*
 * Hosts the long-press edit menu for one launcher icon. A static start method stores the chosen
 * LaunchItem in the DesktopLaunchManager singleton, and onCreate reads it back into currentItem;
 * for a folder, it reads the child at the passed index instead. onCreate then shows
 * EditMenuFragment, which reads this activity's fields to build its menu and calls the
 * package-private action methods. Those methods change the shared launcher model, announce the
 * result through PreferenceHelper speech, and mostly finish. The selected item must be set in the
 * manager before this activity is created, because the intent carries only flags and an index.
 */
package com.elvator.lockscreen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.elvator.common.CmdItem;
import com.elvator.common.ListItem;
import com.elvator.common.PreferenceHelper;
import com.elvator.common.TouchModeManager;
import com.elvator.desktop.AddItemActivity;
import com.elvator.desktop.AppBlackList;
import com.elvator.desktop.DesktopLaunchManager;
import com.elvator.desktop.DeviceChecker;
import com.elvator.desktop.LauncherUtils;
import com.elvator.desktop.SelectionManager;
import com.elvator.desktop.bean.LaunchItem;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class EditActivity extends CommonListActivity {

	/**
	 * The item being edited; every action method reads it, and only onCreate assigns it.
	 */
	LaunchItem currentItem;

	/**
	 * Non-null only when started through startForFolder; it then holds the folder, and currentItem
	 * is one of its children.
	 */
	LaunchItem parentFolder;

	/**
	 * Position of currentItem inside parentFolder, or -1 when the item is not inside a folder.
	 */
	private int folderIndex;

	/**
	 * False when startForAppLaunch found no matching desktop item, so the menu offers adding
	 * instead of moving and leaves out delete.
	 */
	boolean appLaunchExists = true;

	/**
	 * True only when started through startForAppLaunch; it adds the launch entry and makes batch
	 * selection use the app-list scope.
	 */
	boolean isAppListMenu = false;

	/**
	 * Per-package block lists for notification and toast announcements, queried and toggled from
	 * the menu fragment.
	 */
	AppBlackList notifyBlocker;

	/**
	 * Also returns without opening anything when the LongPressToDeleteIcon preference, default
	 * true, is off.
	 */
	public static void start(Activity activity, LaunchItem launchItem) {
		// 系统级别图标，不允许编辑
		if (!launchItem.isEditable()) {
			return;
		}
		
		if(!PreferenceHelper.getInstance().getBoolean("LongPressToDeleteIcon", true)) {
			return;
		}
		
		// The item travels through the manager singleton rather than the intent; onCreate reads it
		// back with getSelectedItem.
		DesktopLaunchManager.getInstance().setSelectedItem(launchItem);
		Intent intent = new Intent(activity, EditActivity.class);
		activity.startActivity(intent);
	}

	/**
	 * Stores the folder itself as the selected item and passes the child's position as an extra;
	 * unlike start, it skips the isEditable check.
	 */
	public static void startForFolder(Activity activity, LaunchItem item, final int folderIndex) {
		
		if(!PreferenceHelper.getInstance().getBoolean("LongPressToDeleteIcon", true)) {
			return;
		}
		
		DesktopLaunchManager.getInstance().setSelectedItem(item);
		Intent intent = new Intent(activity, EditActivity.class);
		intent.putExtra("foler_index", folderIndex);
		activity.startActivity(intent);
	}
	
	/**
	 * When no desktop item matches the package and activity, a new unattached LaunchItem is built
	 * so the menu can offer adding it; the request code is the caller's.
	 */
	public static void startForAppLaunch(Activity activity, String label, String packageName, String activityClassName, int request) {
		LaunchItem appLaunch = DesktopLaunchManager.getInstance().findAppItem(
				packageName, activityClassName);
		boolean appExists = appLaunch != null;
		if (!appExists) {
			appLaunch = new LaunchItem(label, packageName, activityClassName);
		}
		DesktopLaunchManager.getInstance().setSelectedItem(appLaunch);
		Intent intent = new Intent(activity, EditActivity.class);
		intent.putExtra("app_launch_exists", appExists);
		intent.putExtra("isAppListMenu", true);
		activity.startActivityForResult(intent, request);
	}
	
	/**
	 * After an uninstall, the activity closes only if the item no longer resolves; after a desktop
	 * preview, it closes only when the preview returned RESULT_OK.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 1：卸载应用返回；2：桌面预览返回
		if (requestCode == 1) {
			if (!currentItem.isValid(this))
				finish();
		} else if (requestCode == 2) {
			if (resultCode == RESULT_OK) {
				finish();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		notifyBlocker = new AppBlackList(this);
		
		// -1, the default when the extra is absent, means a plain desktop item; any other value
		// indexes the selected folder's children, so the folder needs at least folderIndex + 1
		// items.
		folderIndex = getIntent().getIntExtra("foler_index", -1);
		if (folderIndex != -1) {
			parentFolder = DesktopLaunchManager.getInstance().getSelectedItem();
			currentItem = parentFolder.getLaunchItems().get(folderIndex);
		} else {
			currentItem = DesktopLaunchManager.getInstance().getSelectedItem();
		}

		// Both extras default to the desktop case, so start and startForFolder leave
		// appLaunchExists true and isAppListMenu false.
		appLaunchExists = getIntent().getBooleanExtra("app_launch_exists", true);
		isAppListMenu = getIntent().getBooleanExtra("isAppListMenu", false);

		// The activity is passed twice so the fragment gets both the edit state and the list host.
		enter(new EditMenuFragment(this, this));
	}

	/**
	 * API 17 and later use ACTION_UNINSTALL_PACKAGE; older releases fall back to ACTION_DELETE on
	 * the package URI. Request code 1 routes the result to the validity check in onActivityResult.
	 */
	@SuppressLint("NewApi")
	final void uninstallApp() {
		try {
			if (Build.VERSION.SDK_INT >= 17) {
				Uri packageURI = Uri.parse("package:" + currentItem.getPackageName());
				Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageURI);
				startActivityForResult(uninstallIntent, 1);
			} else {
				Uri packageURI = Uri.fromParts("package", currentItem.getPackageName(), null);
				Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
				startActivityForResult(uninstallIntent, 1);
			}

		} catch (Exception e) {
			// A failure to start the uninstaller is announced by speech instead of propagating.
			PreferenceHelper.getInstance().forceSpeak("无法卸载此应用!");
		}
	}

	/**
	 * Opens the system app details screen for the item's package; a missing handler is reported by
	 * speech.
	 */
	@SuppressLint("NewApi")
	final void openAppDetails() {
		try {
			Intent intent = new Intent();
			intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.setData(Uri.fromParts("package", currentItem.getPackageName(), null));
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			PreferenceHelper.getInstance().forceSpeak("应用程序已卸载或已更新，请重新打开");
		}
	}

	/**
	 * Only a positive answer acts: the item is removed from the model, its pinned shortcut is
	 * released, listeners are notified, and then the activity closes.
	 */
	final void confirmDelete() {
		ConfirmDialog.open(this, "确定要删除" + currentItem.getName() + "图标吗？", new FullScreenDialog.onResultListener() {
			@Override
			public void onResult(boolean result) {
				if (result) {
					DesktopLaunchManager.getInstance().removeItem(currentItem);

					AddItemActivity.unpinShortcut(EditActivity.this, currentItem);

					DesktopLaunchManager.getInstance().notifyLaunchChanged(EditActivity.this);

					PreferenceHelper.getInstance().speak("删除成功");
					finish();
				}
			}
		});
	}

	/**
	 * Lists each page that can take the item, plus one entry whose id equals the page count,
	 * meaning a new blank page. Example: with 3 pages, ids 0 to 2 are existing pages, and id 3
	 * creates a page after confirmation. An existing page opens a SubDesktop preview with request
	 * code 2, which onActivityResult handles.
	 */
	final void chooseDesktop() {
		enter(new CommonListFragment(this) {

			/**
			 * 判断一个指定的页面是否是有效的目标。
			 */
			private boolean isValidTarget(int page, LaunchItem launchItem) {
				List<LaunchItem> list = DesktopLaunchManager.getInstance().getPageItems(page);
				// 目标已满
				if (launchItem.isFolder()
						&& DesktopLaunchManager.getInstance().isPageFull(page)
						&& !list.contains(launchItem)) {
					return false;
				}
				
				// 源页面只有它自己，也不是有效select
				if (list.size() == 1 && list.contains(launchItem)) {
					return false;
				}

				return true;
			}

			@Override
			public void fillListView(List<ListItem> listItems) {
				int count = DesktopLaunchManager.getInstance().getPageCount();
				for (int i = 0; i < count; i++) {
					if (isValidTarget(i, currentItem)) {
						listItems.add(new CmdItem(i, DesktopLaunchManager.getInstance().getPageName(i)));
					}
				}
				listItems.add(new CmdItem(count, "空白桌面"));
			}

			@Override
			public String getPromptText() {
				return "桌面选择界面";
			}

			@Override
			public void onCmdItemClicked(CmdItem item) {
				// The page count is read again at click time, and the id that equals it is the
				// blank-page entry added last in fillListView.
				int count = DesktopLaunchManager.getInstance().getPageCount();
				final int cmdId = item.cmdStrId;
				if (cmdId == count) {
					ConfirmDialog.open(mActivity, "是否增加一个空白桌面，并移动应用图标到此桌面？",
							new FullScreenDialog.onResultListener() {

								@Override
								public void onResult(boolean result) {
									if (result) {
										DesktopLaunchManager.getInstance().placeItemOnPage(currentItem, cmdId);
										PreferenceHelper.getInstance().speak((appLaunchExists) ? "移动成功" : "添加成功");
										DesktopLaunchManager.getInstance().notifyLaunchChanged(mActivity);
										EditActivity.this.finish();
									}
								}
							});
				} else {
					SubDesktop.startPreview(mActivity, cmdId, currentItem, isAppListMenu, appLaunchExists, 2);
				}
			}

		});
	}

	/**
	 * Opens the folder edit screen for the parent folder at the item's index; the menu offers this
	 * only when parentFolder is set.
	 */
	final void editFolder() {
		SubDesktop.startWithMode(EditActivity.this, SubDesktop.ScreenMode.FOLDER_EDIT, parentFolder, folderIndex);
	}

	/**
	 * The new name is set directly on the shared LaunchItem, so notifying listeners is the only
	 * further model step.
	 */
	final void renameItem() {
		LauncherUtils.showFolderNameInput(this, currentItem.getName(),
				new InputDialog.IInputHandler() {
					@Override
					public void onInput(String text) {
						currentItem.setName(text);
						
						DesktopLaunchManager.getInstance().notifyLaunchChanged(EditActivity.this);

						PreferenceHelper.getInstance().speak("重命名成功");
						finish();
					}
				});
	}

	/**
	 * Selects every item in the app-list or desktop scope, then speaks a hint whose wording
	 * depends on device type and touch mode; the page-switch hint is appended only outside the app
	 * list.
	 */
	final void enterBatchMode() {
		SelectionManager.SelectionScope scope = isAppListMenu
				? SelectionManager.SelectionScope.APPLIST : SelectionManager.SelectionScope.DESKTOP;
		SelectionManager.getInstance().selectAll(scope);
		PreferenceHelper.getInstance().speak((DeviceChecker.isBlockedDevice() ? "切换到多选模式，按删除键可打开批量操作" :
				(TouchModeManager.getInstance().getTouchMode() != 0 ?
						"切换到多选模式，下滑可打开批量操作" : "切换到多选模式，右滑可打开批量操作")
						+ (isAppListMenu ? "" : "，双指左右滑切换桌面")));
		finish();
	}

	/**
	 * index is 0 to 3, from the four add_to_title entries, and the prompt shows it one-based, so
	 * index 0 reads as shortcut 1. The current occupant is fetched only to name it in the warning
	 * before replaceSubItem overwrites it.
	 */
	final void setAsDefaultShortcut(final int index) {
		final LaunchItem item = DesktopLaunchManager.getInstance().getSubLaunchItems().get(index);

		ConfirmDialog.open(this,
				"确定将 " + currentItem.getName() + " 设置为默认快捷方式" + (index + 1)
				+ "，原有的 " + item.getName() + " 图标将被替换！",
				new FullScreenDialog.onResultListener() {
					@Override
					public void onResult(boolean result) {
						if (result) {
							DesktopLaunchManager.getInstance().replaceSubItem(index, currentItem);
							PreferenceHelper.getInstance().speak("设置成功");
							DesktopLaunchManager.getInstance().notifyLaunchChanged(EditActivity.this);
							finish();
						}
					}
				});
	}
	
}
