/*
 * Runs a full-screen grid of launch items in one of four modes taken from the "startmode" extra: a
 * folder's contents, a preview of a desktop page where one item or a batch is placed, a reorder
 * view inside a folder, or a filtered list of installed launcher activities. The static start
 * methods put the item to work on into the DesktopLaunchManager singleton and pass the mode and
 * options as extras, and onCreate reads both back before filling the SubLaunchView. Clicks, long
 * presses and swipes come back through the listener and MultiSelectHost callbacks. In PREVIEW and
 * FOLDER_EDIT a click opens an ItemListDialog whose command ids 0 to 3 drive insertion, folder
 * creation or adding to a folder. Multi-select state lives in SelectionManager, keyed by an
 * APPLIST or DESKTOP scope.
 */
package com.elvator.lockscreen;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.elvator.common.AppVersionHelper;
import com.elvator.common.CommonUtils;
import com.elvator.common.CmdItem;
import com.elvator.common.ListItem;
import com.elvator.common.PreferenceHelper;
import com.elvator.common.TouchFormActivity;
import com.elvator.common.TouchModeManager;
import com.elvator.desktop.AppListItem;
import com.elvator.desktop.DesktopApplication;
import com.elvator.desktop.DeviceChecker;
import com.elvator.desktop.DesktopLaunchManager;
import com.elvator.desktop.FeatureHelper;
import com.elvator.desktop.ItemListDialog;
import com.elvator.desktop.LauncherUtils;
import com.elvator.desktop.R;
import com.elvator.desktop.SelectionManager;
import com.elvator.desktop.bean.LaunchItem;
import com.elvator.desktop.bean.LauncheType;
import com.elvator.desktop.view.LaunchItemActionListener;
import com.elvator.desktop.view.LaunchItemClickListener;
import com.elvator.desktop.view.MultiSelectHost;
import com.elvator.desktop.view.SubLaunchView;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 从主页面，进入全部应用列表，全部应用列表打开文件夹，文件夹中应用编辑界面
 */
public class SubDesktop extends TouchFormActivity implements LaunchItemClickListener, LaunchItemActionListener, MultiSelectHost {
	/**
	 * Static, so it stays cleared for as long as the class is loaded. While true, PREVIEW speaks
	 * the long guide when an item is being added (appLaunchExists false). After that, later
	 * previews only speak the short title.
	 */
	private static boolean previewTipShown = true;

	/**
	 * Same as previewTipShown, but for moving an existing item (appLaunchExists true).
	 */
	private static boolean moveTipShown = true;

	private SubLaunchView launchView;

	/**
	 * Parsed with valueOf from the "startmode" extra in onCreate, so every launch must set that
	 * extra to a ScreenMode name.
	 */
	private ScreenMode mode;

	/**
	 * Desktop page index targeted in PREVIEW; -1 when the extra is absent.
	 */
	private int mainPage;

	/**
	 * Position inside the folder: the item to move in FOLDER_EDIT, or the slot to focus in FOLDER;
	 * -1 when absent.
	 */
	private int folderIndex;

	/**
	 * While true, the next onResume only clears the flag instead of speaking the title. It stays
	 * true after onCreate in FOLDER, in FOLDER_EDIT, and in PREVIEW when the long guide was
	 * spoken, so only later resumes (returning from another screen) announce the title and reload.
	 */
	private boolean skipResumeTts = true;

	/**
	 * False means the item is being added rather than moved. It picks the "added"/"moved" wording
	 * and which tip flag applies; startBatchPreview sets it to !isAddApp.
	 */
	private boolean appLaunchExists = true;
	
	/**
	 * When true, finishing returns RESULT_OK to the caller instead of reopening the desktop at a
	 * page.
	 */
	private boolean isAppListMenu = false;
	
	private boolean isBatch = false;
	
	/**
	 * Items taken from getCandidateItems for a batch preview; they are hidden from the grid and
	 * placed together.
	 */
	private List<LaunchItem> batchItems = null;
	
	/**
	 * Current desktop page items captured in onCreate, handed to Desktop.jumpToItemPage after a
	 * batch move.
	 */
	private List<LaunchItem> desktopItems = null;

	/**
	 * currentItem is the folder in FOLDER, the item being placed in PREVIEW, and the item being
	 * moved in FOLDER_EDIT; folderItem is set only in FOLDER_EDIT and holds the containing folder.
	 */
	private LaunchItem currentItem, folderItem;

	private String title;

	private AppListItem.AppCategory appListCategory;

	/**
	 * List handed to the grid; FOLDER re-reads it from the folder on each resume.
	 */
	private List<LaunchItem> currentItems = null;

	/**
	 * Last clicked or long-pressed item. onActivityResult with request 2 and a non-OK result
	 * treats it as a broken shortcut, and the APPLIST resume drops it once it is no longer valid.
	 */
	private LaunchItem pendingItem;

	/**
	 * Ends a single-item placement. Outside the app-list menu it reopens Desktop at the page now
	 * holding currentItem; inside it notifies launch listeners and returns RESULT_OK to the
	 * activity that started this one for a result.
	 */
	private void finishWithResult() {
		if (!isAppListMenu) {
			Desktop.startDesktopAtPage(this, DesktopLaunchManager.getInstance().findPageOf(currentItem), currentItem);
		} else {
			DesktopLaunchManager.getInstance().notifyLaunchChanged(this);
			setResult(RESULT_OK);
		}
		finish();
	}

	/**
	 * Same as finishWithResult but focuses the given item, such as a newly created folder; the
	 * parameter shadows the field.
	 */
	private void finishWithItem(final LaunchItem currentItem) {
		if (!isAppListMenu) {
			Desktop.startDesktopAtPage(this, DesktopLaunchManager.getInstance().findPageOf(currentItem), currentItem);
		} else {
			DesktopLaunchManager.getInstance().notifyLaunchChanged(this);
			setResult(RESULT_OK);
		}
		finish();
	}

	/**
	 * Open/close folder sound plays only in FOLDER mode; it is called from onCreate (unless a
	 * folderIndex was given) and from onBackPressed.
	 */
	private void notifyFolderDisplay(boolean isOpen) {
		if (mode == ScreenMode.FOLDER) {
			DesktopApplication.playFolderSound(isOpen);
		}
	}

	/**
	 * Names travel as strings in the "startmode" extra, so renaming a constant breaks callers that
	 * start this screen.
	 */
	public enum ScreenMode {
		FOLDER, PREVIEW, FOLDER_EDIT, APPLIST
	}

	/**
	 * The item goes through setSelectedItem rather than the intent, and onCreate reads it back
	 * with getSelectedItem. A result is requested only when isAppListMenu is true, which matches
	 * finishWithResult's setResult branch.
	 */
	public static void startPreview(Activity activity, int mainPage, LaunchItem item, boolean isAppListMenu, boolean appLaunchExists, int requestCode) {
		DesktopLaunchManager.getInstance().setSelectedItem(item);
		Intent intent = new Intent(activity, SubDesktop.class);
		intent.putExtra("startmode", ScreenMode.PREVIEW.name());
		intent.putExtra("mainpage", mainPage);
		intent.putExtra("isAppListMenu", isAppListMenu);
		intent.putExtra("app_launch_exists", appLaunchExists);
		
		if (isAppListMenu) {
			activity.startActivityForResult(intent, requestCode);
		} else {
			activity.startActivity(intent);
		}
	}

	/**
	 * No selected item is set; the category name is passed as "app_list_type" and parsed back with
	 * valueOf.
	 */
	public static void startAppList(Activity activity, AppListItem.AppCategory type) {
		Intent intent = new Intent(activity, SubDesktop.class);
		intent.putExtra("startmode", ScreenMode.APPLIST.name());
		intent.putExtra("app_list_type", type.name());
		activity.startActivity(intent);
	}

	/**
	 * No folderIndex is passed, so onCreate sees -1 and plays the open sound.
	 */
	public static void startFolder(Activity activity, LaunchItem currentItem) {
		DesktopLaunchManager.getInstance().setSelectedItem(currentItem);
		Intent intent = new Intent(activity, SubDesktop.class);
		intent.putExtra("startmode", ScreenMode.FOLDER.name());
		activity.startActivity(intent);
	}

	/**
	 * For FOLDER_EDIT the index picks the item in the folder to move; for FOLDER an index other
	 * than -1 focuses that slot and skips the open sound.
	 */
	public static void startWithMode(Activity activity, ScreenMode mode, LaunchItem currentItem, int index) {
		DesktopLaunchManager.getInstance().setSelectedItem(currentItem);
		Intent intent = new Intent(activity, SubDesktop.class);
		intent.putExtra("startmode", mode.name());
		intent.putExtra("folderIndex", index);
		activity.startActivity(intent);
	}
	
	/**
	 * Items come from getCandidateItems in onCreate, not from the intent. isAddApp forces
	 * isAppListMenu true and app_launch_exists false; for example, isAddApp=true with
	 * isAppListMenu=false sends isAppListMenu=true and app_launch_exists=false.
	 */
	public static void startBatchPreview(Activity activity, int mainPage, boolean isAddApp, boolean isAppListMenu, int requestCode) {
		Intent intent = new Intent(activity, SubDesktop.class);
		intent.putExtra("startmode", ScreenMode.PREVIEW.name());
		intent.putExtra("mainpage", mainPage);
		intent.putExtra("is_batch", true);
		intent.putExtra("isAppListMenu", isAppListMenu || isAddApp);
		intent.putExtra("app_launch_exists", !isAddApp);
		activity.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Gates the batch folder commands 2/3. It returns false for a null or non-editable target, an
	 * empty batch, or any batch item that is null, a folder, or the target itself (compared by
	 * reference).
	 */
	private boolean canCreateFolderWith(LaunchItem targetItem) {
		if (targetItem == null || !targetItem.isEditable() || batchItems == null || batchItems.isEmpty()) {
			return false;
		}
		for (LaunchItem item : batchItems) {
			if (item == null || item.isFolder() || item == targetItem) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * The hint follows the input method: blocked devices use keys, a touch mode other than 0 uses
	 * a downward swipe, and otherwise a rightward swipe.
	 */
	private String getMultiSelectHint() {
		if (DeviceChecker.isBlockedDevice()) {
			return "切换到多选模式，按删除键可打开批量操作，按返回键退出多选";
		}
		if (TouchModeManager.getInstance().getTouchMode() != 0) {
			return "切换到多选模式，下滑可打开批量操作";
		}
		return "切换到多选模式，右滑可打开批量操作";
	}

	/**
	 * Queries ACTION_MAIN/CATEGORY_LAUNCHER activities, adds the launcher activity LauncherUtils
	 * finds, sorts by display name, then filters each entry by category into LaunchItems.
	 */
	private List<LaunchItem> loadAppList(AppListItem.AppCategory category) {
		List<LaunchItem> dianminApps = new ArrayList<LaunchItem>();

		// 点明应用列表中加入原生桌面图标
		if (category == AppListItem.AppCategory.DIANMIN && LauncherUtils.hasLauncherActivity(mContext)) {
			// Added before the loop and outside the sorted ResolveInfo list, so it always sits at
			// index 0.
			dianminApps.add(new LaunchItem("原生桌面", "com.elvator.desktop", "native_home", R.drawable.native_home));
		}

		PackageManager packageManager = getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> apps = packageManager.queryIntentActivities(intent, 0);
		final ResolveInfo launcherApp = LauncherUtils.findLauncherActivity(this);
		if (launcherApp != null) {
			// Added before sorting so it lands in name order with the rest.
			apps.add(launcherApp);
		}

		Collections.sort(apps, new ResolveInfo.DisplayNameComparator(packageManager));
		if (apps != null) {
			// Checked once outside the loop; when the installed version code of that package is at
			// least 4349, two packages are expanded into one item per entry activity.
			final boolean isPhoneGreaterOrEqual7_0_2 = AppVersionHelper.getVersionCode(this, "com.elvator.phoneapp") >= 4349;
			for (ResolveInfo app : apps) {
				try {
					String packageName = app.activityInfo.applicationInfo.packageName;
					boolean isDianminApp = packageName.startsWith("com.elvator.");
					// DIANMIN keeps only packages starting with "com.elvator."; every other
					// category drops them.
					if (category == AppListItem.AppCategory.DIANMIN ? !isDianminApp : isDianminApp) {
						continue;
					}

					// COMMON drops system apps and SYSTEM drops non-system ones; other categories
					// keep both.
					boolean isSystemApp = (app.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0;
					if (category == AppListItem.AppCategory.COMMON && isSystemApp || category == AppListItem.AppCategory.SYSTEM && !isSystemApp) {
						continue;
					}

					// These packages carry the app's own prefix, so they reach this point only in
					// DIANMIN. The package-only query without CATEGORY_LAUNCHER lists every
					// ACTION_MAIN activity, and the continue keeps the single launcher entry from
					// also being added.
					if (TextUtils.equals("com.elvator.phoneapp", packageName) && isPhoneGreaterOrEqual7_0_2) {
						// 逐个列出该应用的所有入口Activity
						Intent phoneIntent = new Intent(Intent.ACTION_MAIN);
						phoneIntent.setPackage(packageName);

						List<ResolveInfo> phoneApps = packageManager.queryIntentActivities(phoneIntent, PackageManager.GET_SIGNATURES);
						for (ResolveInfo phoneApp : phoneApps) {
							String className = phoneApp.activityInfo.name;
							if (TextUtils.equals("com.android.talkback.TalkBackPreferencesActivity", className)) {
								continue;
							}
							String label = phoneApp.loadLabel(packageManager).toString();
							dianminApps.add(new LaunchItem(label, packageName, className));
						}
						continue;
					} else if (TextUtils.equals("com.elvator.toolbox", packageName) && isPhoneGreaterOrEqual7_0_2) {
						// 逐个列出该应用的所有入口Activity
						Intent phoneIntent = new Intent(Intent.ACTION_MAIN);
						phoneIntent.setPackage(packageName);

						List<ResolveInfo> phoneApps = packageManager.queryIntentActivities(phoneIntent, PackageManager.GET_SIGNATURES);
						for (ResolveInfo phoneApp : phoneApps) {
							String className = phoneApp.activityInfo.name;
							String label = phoneApp.loadLabel(packageManager).toString();
							dianminApps.add(new LaunchItem(label, packageName, className));
						}
						continue;
					}

					String className = app.activityInfo.name;
					String label = app.loadLabel(packageManager).toString();
					// The first branch skips one vendor package's flashlight entry. The second
					// hides remotecontroller when the feature is on and toolbox is installed; that
					// package also has the app prefix, so it applies only in DIANMIN.
					if (TextUtils.equals("com.huawei.HwMultiScreenShot", packageName)
							&& TextUtils.equals("com.android.systemui.flashlight.FlashlightActivity", className)) {
						// 跳过华为的手电筒入口
						continue;
					} else if (TextUtils.equals("com.elvator.remotecontroller", packageName)
							&& FeatureHelper.isFeatureEnabled()
							&& CommonUtils.isPackageInstalled(this, "com.elvator.toolbox")) {
						// 已安装工具箱时不显示控制器图标
						continue;
					}

					dianminApps.add(new LaunchItem(label, packageName, className));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return dianminApps;
	}

	/**
	 * FileShortcut gives "sent"; otherwise appLaunchExists true gives "moved" and false gives
	 * "added".
	 */
	private String getResultMessage() {
		return currentItem != null && currentItem.getType() == LauncheType.FileShortcut ? "发送成功" : appLaunchExists ? "移动成功" : "添加成功";
	}

	/**
	 * Clears the selection in the scope matching isAppListMenu. Outside the menu it jumps the
	 * desktop to the page of the first batch item, or of currentItem when the batch is empty, and
	 * then returns RESULT_OK.
	 */
	private void finishBatchMove() {
		DesktopLaunchManager.getInstance().notifyLaunchChanged(this);
		SelectionManager.getInstance().clearSelection(isAppListMenu ? SelectionManager.SelectionScope.APPLIST : SelectionManager.SelectionScope.DESKTOP);
		if (!isAppListMenu) {
			LaunchItem focusItem = batchItems != null && !batchItems.isEmpty() ? batchItems.get(0) : currentItem;
			Desktop.jumpToItemPage(this, desktopItems, focusItem);
		}
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * When shouldShowGuide is false, it only speaks an "installing" message and keeps the icon.
	 * Otherwise it removes the item, speaks a reason chosen by ShorCut type, notifies listeners
	 * and closes.
	 */
	private void handleInvalidShortcut(final LaunchItem item) {
        String prompt;
        if (!LauncherUtils.shouldShowGuide()) {
            PreferenceHelper.getInstance().speak("应用正在安装,请稍后");
            return;
        }

        if (item.getType() == LauncheType.ShorCut) {
            prompt = "快捷方式已失效，我们将删除此图标，请重新添加！";
        } else {
            prompt = "应用程序已卸载或已更新，我们将删除此图标，请从应用管理中进行添加！";
        }

        DesktopLaunchManager.getInstance().removeItem(item);
        PreferenceHelper.getInstance().speakDelayed(prompt);
        DesktopLaunchManager.getInstance().notifyLaunchChanged(this);
        finish();
    }

	@Override
    public void onItemSecondaryAction(LaunchItem item) {
        onBackPressed();
    }

    @Override
    public void onItemPrimaryAction(LaunchItem item) {
        if (mode == ScreenMode.PREVIEW) {
            boolean hasPlace = isBatch
                    ? DesktopLaunchManager.getInstance().moveItemsToPage(batchItems, mainPage)
                    : DesktopLaunchManager.getInstance().placeItemOnPage(currentItem, mainPage);
            String msg = hasPlace ? getResultMessage() : "桌面空位不足。";
            PreferenceHelper.getInstance().speakDelayed(msg);

            if (hasPlace) {
				if (isBatch) {
					finishBatchMove();
				} else {
					finishWithResult();
				}
            }
            return;
        }

        SelectionManager selectionManager = SelectionManager.getInstance();
        if (selectionManager.isSelectAll(getHostMode())) {
            if (this.mode == ScreenMode.FOLDER || this.mode == ScreenMode.APPLIST) {
                confirmDelete();
            }
        }
    }

	@Override
	public void onItemLongClick(LaunchItem item) {
        this.pendingItem = item;
        SelectionManager sm = SelectionManager.getInstance();
        SelectionManager.SelectionScope batchMode = getHostMode();
        if (mode == ScreenMode.FOLDER || mode == ScreenMode.APPLIST) {
            if (PreferenceHelper.getInstance().getBoolean("LongPressToDeleteIcon", true)) {
                if (sm.isSelectAll(batchMode)) {
                    sm.clearSelection(batchMode);
                    PreferenceHelper.getInstance().speak("退出多选模式");
                    launchView.updateItems(currentItems);
                    return;
                }
                if (mode == ScreenMode.APPLIST) {
                    sm.selectAll(SelectionManager.SelectionScope.APPLIST);
                    PreferenceHelper.getInstance().speak(getMultiSelectHint());
                    launchView.updateItems(currentItems);
                    return;
                }
            }
            if (mode == ScreenMode.FOLDER) {
                SelectionManager.getInstance().markDirty();
                EditActivity.startForFolder(this, currentItem,
                        currentItem.getLaunchItems().indexOf(item));
                return;
            }
        }

        switch (mode) {
        case FOLDER:
			SelectionManager.getInstance().markDirty();
            EditActivity.startForFolder(this, currentItem,
                    currentItem.getLaunchItems().indexOf(item));
            break;

        default:
            break;
        }
    }

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		final int keyCode = event.getKeyCode();
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				launchView.dispatchKeyDown(keyCode, event);
			} else if (event.getAction() == KeyEvent.ACTION_UP) {
				launchView.dispatchKeyUp(keyCode, event);
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onBackPressed() {
        notifyFolderDisplay(false);
        super.onBackPressed();
    }

	@Override
    public void cancelSelection() {
        SelectionManager sm = SelectionManager.getInstance();
        SelectionManager.SelectionScope mode = getHostMode();
        if (sm.isSelectAll(mode)) {
            sm.clearSelection(mode);
            PreferenceHelper.getInstance().speak("退出多选模式");
        } else {
            sm.selectAll(mode);
            PreferenceHelper.getInstance().speak(getMultiSelectHint());
        }
        launchView.refreshItems();
        if (currentItems != null) {
            launchView.updateItems(currentItems);
        }
    }

    @Override
    public void confirmDelete() {
        SelectionManager sm = SelectionManager.getInstance();
        SelectionManager.SelectionScope mode = getHostMode();
        if (!sm.isSelectAll(mode)) {
            return;
        }
        if (!sm.hasSelection(mode)) {
            PreferenceHelper.getInstance().speak("您还未选中任何图标，请选择！");
            return;
        }
        SelectionManager.getInstance().markDirty();
        BatchEditActivity.start(this, this.mode == ScreenMode.APPLIST);
    }

    @Override
    public SelectionManager.SelectionScope getHostMode() {
        return this.mode == ScreenMode.APPLIST ? SelectionManager.SelectionScope.APPLIST : SelectionManager.SelectionScope.DESKTOP;
    }

    @Override
    public boolean isMultiSelectEnabled() {
        return mode == ScreenMode.FOLDER || mode == ScreenMode.APPLIST;
    }

    @Override
	public void onItemClick(final LaunchItem item) {
		this.pendingItem = item;
		SelectionManager selectionManager = SelectionManager.getInstance();
		SelectionManager.SelectionScope mode = getHostMode();
		if (selectionManager.isSelectAll(mode) && (this.mode == ScreenMode.FOLDER || this.mode == ScreenMode.APPLIST)) {
			if (this.mode == ScreenMode.FOLDER && item.isFolder()) {
				try {
					item.launch(this);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			}
			if (!SelectionManager.isSelectable(item)) {
				PreferenceHelper.getInstance().speak("不支持该操作");
				return;
			}
			boolean selected = selectionManager.toggleSelection(mode, item);
			PreferenceHelper.getInstance().speak(selectionManager.getSelectionSummary(mode, item, selected));
			launchView.updateItems(currentItems);
			return;
		}

		ItemListDialog.ListCallback callback = null;

		switch (this.mode) {
		case FOLDER:
			// A failed launch is treated as an invalid shortcut, which may remove the icon and
			// close the folder.
			try {
				item.launch(this);
			} catch (Exception e) {
				e.printStackTrace();
				handleInvalidShortcut(item);
			}
			return;

		case APPLIST:
			try {
				SelectionManager.getInstance().markDirty();
				EditActivity.startForAppLaunch(this, item.getName(), 
						item.getPackageName(), item.getActivityClassName(), 1);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;

		case PREVIEW:
			// Command ids: 0 places before the target, 1 after (the id doubles as the offset added
			// to the target's index), 2 creates a folder with the target, and 3 adds to the target
			// folder.
			callback = new ItemListDialog.ListCallback() {
				@Override
				public void fillItems(List<ListItem> list) {
					if (isBatch) {
						list.add(new CmdItem(0, "将选中的图标放在" + item.getNameWithType() + "之前"));
						list.add(new CmdItem(1, "将选中的图标放在" + item.getNameWithType() + "之后"));
						if (canCreateFolderWith(item)) {
							list.add(item.getType() == LauncheType.Folder
									? new CmdItem(3, "将选中的图标添加至" + item.getName() + "文件夹")
									: new CmdItem(2, "创建选中图标和" + item.getName() + "的文件夹"));
						}
						return;
					}
					// Before/after is offered only when the page has room or already holds the
					// item, so the move does not push a full page over.
					if (!DesktopLaunchManager.getInstance().isPageFull(mainPage)
							|| DesktopLaunchManager.getInstance().getPageItems(mainPage).contains(currentItem)) {
						// 页面未满或图标已在本页时才可调整前后位置
						list.add(new CmdItem(0, "将" + currentItem.getName() + "放在" + item.getNameWithType() + "之前"));
						list.add(new CmdItem(1, "将" + currentItem.getName() + "放在" + item.getNameWithType() + "之后"));
					}

					// A folder is never nested, and a non-editable target gets only the position
					// commands.
					if (currentItem.isFolder()) {
						return;
					} else if (!item.isEditable()) {
						return;
					}

					list.add(item.getType() == LauncheType.Folder ? new CmdItem(3, "将" + currentItem.getName() + "添加至"+ item.getName() + "文件夹")
							: new CmdItem(2, "创建" + currentItem.getName() + "和" + item.getName() + "的文件夹"));
				}
				
				@Override
				public String getTitle() {
					return "图标位置选择界面";
				}

				@Override
				public void onSubItemClick(final ItemListDialog dialog, final CmdItem listItem) {
					switch (listItem.cmdStrId) {
					case 0:
					case 1:
						// currentItem is removed first so the target's index is counted without
						// it. Example: page [A,B,C], moving A after C: removal leaves [B,C],
						// indexOf(C)=1, plus 1 gives insertItemAt index 2.
						if (!isBatch) {
							List<LaunchItem> items = DesktopLaunchManager.getInstance().getPageItems(mainPage);
							items.remove(currentItem);
							DesktopLaunchManager.getInstance().insertItemAt(currentItem, mainPage, items.indexOf(item) + listItem.cmdStrId);
							dialog.dismiss();
							finishWithItem(currentItem);
						} else {
							// For a batch the index is taken on the full page list, then offset by
							// 0 or 1.
							int index = DesktopLaunchManager.getInstance().getPageItems(mainPage).indexOf(item);
							boolean ok = DesktopLaunchManager.getInstance().moveItemsToPage(batchItems, mainPage, index + listItem.cmdStrId);
							dialog.dismiss();
							if (!ok) {
								PreferenceHelper.getInstance().speak("桌面空位不足。");
							} else {
								PreferenceHelper.getInstance().speakDelayed(getResultMessage());
								finishBatchMove();
							}
						}
						break;

					case 2:
						// The folder holds the batch items with the target appended last; the
						// target is also passed as createFolderWith's third argument.
						if (isBatch) {
							final String folderName = DesktopLaunchManager.getInstance().newFolderName();
							LauncherUtils.showFolderNameInput(SubDesktop.this, folderName, new InputDialog.IInputHandler() {
								@Override
								public void onInput(String folderName) {
									List<LaunchItem> items = new ArrayList<LaunchItem>(batchItems);
									items.add(item);
									DesktopLaunchManager.getInstance().createFolderWith(folderName, items, item);
									dialog.dismiss();
									PreferenceHelper.getInstance().speakDelayed("文件夹创建成功！");
									finishBatchMove();
								}
							});
							return;
						}
						final String folderName = DesktopLaunchManager.getInstance().newFolderName();
						LauncherUtils.showFolderNameInput(SubDesktop.this, folderName, new InputDialog.IInputHandler() {
							@Override
							public void onInput(String folderName) {
								ArrayList<LaunchItem> items = new ArrayList<LaunchItem>();
								items.add(currentItem);
								items.add(item);
								LaunchItem folder = new LaunchItem(folderName, items);
								
								// The target's page is taken before currentItem is removed, since the
								// removal may drop an emptied page before it. itemIndex below is the
								// target's slot on the page without currentItem.
								List<LaunchItem> targetPageItems = DesktopLaunchManager.getInstance().getPageItems(mainPage);
								DesktopLaunchManager.getInstance().removeItem(currentItem);
								
								int itemIndex = targetPageItems.indexOf(item);
								
								// On a page with more than one item, the target is removed and the
								// folder is inserted at its slot on the page found by indexOfPage.
								// On a one-item page the target is replaced directly in that list.
								if (targetPageItems.size() > 1) {
									DesktopLaunchManager.getInstance().removeItem(item);
									DesktopLaunchManager.getInstance().insertItemToPage(folder, DesktopLaunchManager.getInstance().indexOfPage(targetPageItems), itemIndex);
								} else {
									targetPageItems.set(itemIndex, folder);
								}
								
								dialog.dismiss();
								PreferenceHelper.getInstance().speakDelayed("文件夹创建成功！");
								finishWithItem(folder);
							}
						});
						return;

					case 3:
						if (!isBatch) {
							// The single item leaves the desktop and is appended to the end of the
							// target folder's list.
							DesktopLaunchManager.getInstance().removeItem(currentItem);
							item.getLaunchItems().add(currentItem);
							dialog.dismiss();
							finishWithItem(item);
						} else {
							// Nulls and folders are skipped. An app is swapped for its desktop
							// copy found by package and activity class, so that entry is what
							// moves. It is skipped when the folder already holds it by reference
							// or holds an app with the same package and class.
							for (LaunchItem batchItem : batchItems) {
								if (batchItem == null || batchItem.isFolder()) {
									continue;
								}
								LaunchItem itemToAdd = batchItem;
								if (batchItem.isApp()) {
									LaunchItem desktopCopy = DesktopLaunchManager.getInstance().findAppItem(
											batchItem.getPackageName(), batchItem.getActivityClassName());
									if (desktopCopy != null) {
										itemToAdd = desktopCopy;
									}
								}
								if (item.getLaunchItems() != null && item.getLaunchItems().contains(itemToAdd)) {
									continue;
								}
								if (itemToAdd.isApp()) {
									boolean duplicated = false;
									for (LaunchItem existingItem : item.getLaunchItems()) {
										if (existingItem != null
												&& existingItem.isApp()
												&& TextUtils.equals(existingItem.getPackageName(), itemToAdd.getPackageName())
												&& TextUtils.equals(existingItem.getActivityClassName(), itemToAdd.getActivityClassName())) {
											duplicated = true;
											break;
										}
									}
									if (duplicated) {
										continue;
									}
								}
								DesktopLaunchManager.getInstance().removeItem(itemToAdd);
								item.getLaunchItems().add(itemToAdd);
							}
							dialog.dismiss();
							PreferenceHelper.getInstance().speakDelayed(getResultMessage());
							finishBatchMove();
						}
						break;
					}
					// Speaks for single-item commands 0, 1 and 3; batch paths speak before
					// finishBatchMove, and command 2 returned earlier.
					if (!isBatch) {
						PreferenceHelper.getInstance().speakDelayed(getResultMessage());
					}
				}
			};
			break;

		case FOLDER_EDIT:
			// Reorders within folderItem's list: remove, then insert at the target's index plus
			// the offset. Example: [A,B,C] moving C before A: removal leaves [A,B], indexOf(A)=0,
			// add at 0 gives [C,A,B], and Desktop reopens focused at index 0.
			callback = new ItemListDialog.ListCallback() {
				@Override
				public void fillItems(List<ListItem> list) {
					list.add(new CmdItem(0, "将" + currentItem.getName() + "放在" + item.getNameWithType() + "之前"));
					list.add(new CmdItem(1, "将" + currentItem.getName() + "放在" + item.getNameWithType() + "之后"));
				}

				@Override
				public String getTitle() {
					return "图标位置选择界面";
				}

				@Override
				public void onSubItemClick(final ItemListDialog dialog, final CmdItem listItem) {
					switch (listItem.cmdStrId) {
					case 0:
					case 1:
						List<LaunchItem> items = folderItem.getLaunchItems();
						items.remove(currentItem);
						final int newFolderIndex = items.indexOf(item) + listItem.cmdStrId;
						items.add(newFolderIndex, currentItem);
						dialog.dismiss();
						Desktop.startDesktopWithFocus(SubDesktop.this, folderItem, newFolderIndex);
						finish();
						break;
					}
					PreferenceHelper.getInstance().speakDelayed(getResultMessage());
				}
			};
			break;

		default:
			return;
		}

		ItemListDialog.open(this, "图标位置选择界面", callback);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 2 && resultCode != RESULT_OK) {
			handleInvalidShortcut(this.pendingItem);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The window feature must be requested before setContentView, which is called just below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.launch_grid_1);
		launchView = (SubLaunchView) findViewById(R.id.app_layout);
		mode = ScreenMode.valueOf(getIntent().getStringExtra("startmode"));
		launchView.setMultiSelectHost(this);
		// Long press is enabled only in the modes that support multi-select.
		launchView.setLongPressable(mode == ScreenMode.FOLDER || mode == ScreenMode.APPLIST);

		mainPage = getIntent().getIntExtra("mainpage", -1);
		folderIndex = getIntent().getIntExtra("folderIndex", -1);
		appLaunchExists = getIntent().getBooleanExtra("app_launch_exists", true);
		isAppListMenu = getIntent().getBooleanExtra("isAppListMenu", false);
		isBatch = getIntent().getBooleanExtra("is_batch", false);
		// A batch preview with no candidates closes at once.
		if (isBatch) {
			batchItems = DesktopLaunchManager.getInstance().getCandidateItems();
			if (batchItems == null || batchItems.isEmpty()) {
				finish();
				return;
			}
			currentItem = batchItems.get(0);
		}

		String appType = getIntent().getStringExtra("app_list_type");
		if (appType != null) {
			appListCategory = AppListItem.AppCategory.valueOf(appType);
		}
		// Reads the item the static start methods stored with setSelectedItem.
		currentItem = DesktopLaunchManager.getInstance().getSelectedItem();
		desktopItems = DesktopLaunchManager.getInstance().getCurrentPageItems();

		switch (mode) {
		case FOLDER:
			if (currentItem == null) {
				finish();
				return;
			}
			title = currentItem.getName();
			currentItems = currentItem.getLaunchItems();
			// An explicit folderIndex focuses that slot and returns early, skipping the open sound
			// and setItemsAndSelect.
			if (folderIndex != -1) {
				launchView.setItemsAndFocus(this, this, currentItems, folderIndex);
				return;
			}
			notifyFolderDisplay(true);
			break;

		case PREVIEW:
			title = DesktopLaunchManager.getInstance().getPageName(mainPage);
			final String itemName = isBatch ? "选中的" +  batchItems.size() + "个图标" : currentItem.getName();
			// The tip flag is chosen by appLaunchExists. When the guide has already played,
			// skipResumeTts is cleared so the first onResume speaks the short title instead.
			if (!appLaunchExists ? previewTipShown : moveTipShown) {
				Fusion.syncTTS(title + "预览界面，" + (DeviceChecker.isBlockedDevice() ? "按右方向键或屏幕上" : "") + "右滑可直接将"
						+ itemName + (!appLaunchExists ? "添加至" : "移动至") + title
						+ "，如果想选择具体目标位置，请通过上滑、下滑手势或触摸选择一个图标，双击进入目标位置选择。");
				if (!appLaunchExists) {
					previewTipShown = false; // 表示不再播放该提示语音
				} else {
					moveTipShown = false; // 表示不再播放该提示语音
				}
			} else {
				skipResumeTts = false;
			}

			currentItems = DesktopLaunchManager.getInstance().getPageItems(mainPage);
			break;

		case FOLDER_EDIT:
			if (currentItem == null) {
				finish();
				return;
			}
			// The selected item is the folder; folderIndex picks the child to move, which becomes
			// currentItem and the title.
			folderItem = currentItem;
			currentItems = folderItem.getLaunchItems();
			currentItem = currentItems.get(folderIndex);
			title = currentItem.getName();

			currentItems = folderItem.getLaunchItems();
			break;
			
		case APPLIST:
			// The grid is filled here and the method returns without selecting an item;
			// skipResumeTts is cleared so the first resume speaks the title.
			title = appListCategory.label;
			currentItems = loadAppList(appListCategory);
			launchView.setItems(this, this, currentItems);
			skipResumeTts = false;
			return;
		default:
			finish();
			return;
		}

		// Batch items are hidden (removeAll uses equals) so the user picks a target among the
		// remaining page items.
		if (isBatch && batchItems != null) {
			List<LaunchItem> normalItems = new ArrayList<LaunchItem>(currentItems);
			normalItems.removeAll(batchItems);
			launchView.setItems(this, this, normalItems);
			return;
		}
		launchView.setItemsAndSelect(this, this, currentItems, currentItem);
	}

	@Override
	protected void onPause() {
		super.onPause();
		launchView.clearTip();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// FOLDER reloads the folder and closes it once one item or none remains. APPLIST removes
		// pendingItem when isValid fails, closing if the list becomes empty.
		if (!skipResumeTts) {
			switch (mode) {
			case FOLDER:
				currentItems = currentItem.getLaunchItems();
				if (currentItems.size() <= 1) {
					finish();
				} else {
					launchView.setItems(this, this, currentItems);
					Fusion.syncTTS(title + "文件夹界面");
				}
				break;

			case FOLDER_EDIT:
				Fusion.syncTTS(title + "位置调整界面");
				break;

			case PREVIEW:
				Fusion.syncTTS(title + "预览界面");
				break;
				
			case APPLIST:
				Fusion.syncTTS(title + "界面");
				if (pendingItem != null && !pendingItem.isValid(this)) {
					if (currentItems.remove(pendingItem)) {
						if (currentItems.isEmpty()) {
							finish();
						} else {
							launchView.setItems(this, this, currentItems);
						}
					}
				}
				break;
				
			default:
				break;
			}
		} else {
			skipResumeTts = false;
		}

		launchView.applyTheme();
		// Redraws selection marks when multi-select is active on return.
		if (SelectionManager.getInstance().isSelectAll(getHostMode()) && currentItems != null) {
			launchView.refreshItems();
		}
	}
}
