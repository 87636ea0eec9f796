/*
 * Builds the edit menu for EditActivity's current item and routes each chosen entry back to it.
 * fillListView picks entries from the item's kind (app, folder, sub item) and the activity's
 * flags, and uses each string resource id as the command id. onCmdItemClicked switches on that id
 * and either calls an EditActivity action method or handles announcement settings itself. The
 * notification and toast block entries carry live labels: after a toggle, the label is rebuilt
 * from the block list and refreshModel redraws the list. Some entries open nested
 * CommonListFragments whose choices are written to PreferenceHelper.
 */
package com.elvator.lockscreen;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.elvator.common.CmdItem;
import com.elvator.common.CommonUtils;
import com.elvator.common.ListItem;
import com.elvator.common.PreferenceHelper;
import com.elvator.desktop.DesktopLaunchManager;
import com.elvator.desktop.DeviceChecker;
import com.elvator.desktop.R;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.io.File;
import java.util.List;

class EditMenuFragment extends CommonListFragment {
	
	/**
	 * The same object as the host activity, typed as EditActivity so the fragment can reach its
	 * package-private state and actions.
	 */
	final EditActivity editActivity;
	
	EditMenuFragment(EditActivity editActivity, CommonListActivity activity) {
		super(activity);
		this.editActivity = editActivity;
	}

	@Override
	public void fillListView(List<ListItem> listItems) {
		if (editActivity.isAppListMenu) {
			listItems.add(new CmdItem(R.string.launch, editActivity.getString(R.string.launch)));
		}

		// With no selected item, the activity closes and no further entries are added.
		if (editActivity.currentItem == null) {
			editActivity.finish();
			return;
		}
		
		// Uninstall, details and share need an app that resolves and is not the native home.
		// Uninstall is also withheld for phone and tool-box apps, and details for tool-box apps.
		if (editActivity.currentItem.isApp() && editActivity.currentItem.isValid(mActivity)
				&& !editActivity.currentItem.isNativeHome()) {
			if (!editActivity.currentItem.isPhoneApp()
					 && !editActivity.currentItem.isToolBoxApp()) {
				listItems.add(new CmdItem(R.string.uninstall, editActivity.getString(R.string.uninstall)));
			}
			if (editActivity.currentItem.isAppInfoViewable()
 					&& !editActivity.currentItem.isToolBoxApp()) {
				listItems.add(new CmdItem(R.string.view_app, editActivity.getString(R.string.view_app)));
			}

			listItems.add(new CmdItem(R.string.share_app, editActivity.getString(R.string.share_app)));
		}
		
		// Two package names get their own report settings, and every other app gets a per-app
		// notification block toggle whose label shows the current block state.
		if (editActivity.currentItem.isApp() && !editActivity.currentItem.isElvatorApp()) {
			String pkgName = editActivity.currentItem.getPackageName();
			if (TextUtils.equals("com.tencent.mobileqq", pkgName)) {
				// The label follows the stored QQNotificationReport value, where the default is 1;
				// clicking flips it between 1 and 0.
				CmdItem cmdItem = new CmdItem(R.string.qq_notification_black,
						PreferenceHelper.getInstance().getInt("QQNotificationReport", 1) == 1 ?
								"关闭qq新消息播报" : "打开qq新消息播报");
				listItems.add(cmdItem);
			} else if (TextUtils.equals("com.tencent.mm", pkgName)) {
				// modes is indexed by the stored MMNotificationReportV1 value, default 0, so that
				// value must stay within 0 to 2. The sub-menu below writes exactly those ids.
				String[] modes = new String[]{mActivity.getString(R.string.report_name_and_msg),
						mActivity.getString(R.string.report_name_only), mActivity.getString(R.string.close)};
				listItems.add(new CmdItem(R.string.mm_notification_black, editActivity.getString(R.string.mm_notification_black),
						modes[PreferenceHelper.getInstance().getInt("MMNotificationReportV1", 0)]));
			} else {

				CmdItem cmdItem = new CmdItem(R.string.notification_black,
						(editActivity.notifyBlocker.isNotificationBlocked(pkgName) ? "解除屏蔽来自" : "屏蔽来自") + editActivity.currentItem.getName() + "的通知播报");
				listItems.add(cmdItem);
			}

			// The toast entry is added for every non-Elvator app, QQ and WeChat included.
			listItems.add(new CmdItem(R.string.toast_black, (editActivity.notifyBlocker.isToastBlocked(pkgName) ? "解除屏蔽来自" : "屏蔽来自") + editActivity.currentItem.getName() + "的气泡播报"));
		}
		

		// Folders get rename and move. Other items get move, worded as add when appLaunchExists is
		// false, unless the app is deprecated.
		if (editActivity.currentItem.isFolder()) {
			listItems.add(new CmdItem(R.string.rename, editActivity.getString(R.string.rename)));
			listItems.add(new CmdItem(R.string.enter_edit_model, "移动文件夹"));
		} else if (!editActivity.currentItem.isDeprecatedApp(editActivity)) {
			listItems.add(new CmdItem(R.string.enter_edit_model, editActivity.appLaunchExists
					? editActivity.getString(R.string.enter_edit_model) : "添加图标到桌面"));
		}
		

		// Folder edit is offered only for a child of a folder that holds more than one item.
		if (editActivity.parentFolder != null && editActivity.parentFolder.getLaunchItems().size() > 1) {
			listItems.add(new CmdItem(R.string.folder_edit, editActivity.getString(R.string.folder_edit)));
		}
		listItems.add(new CmdItem(R.string.batch_operation, editActivity.getString(R.string.batch_operation)));
		// Delete and the four default-shortcut slots are withheld for items already in the sub
		// item set; the slots also need an app that is not deprecated on a device that is not
		// blocked.
		if (!DesktopLaunchManager.getInstance().isSubItem(editActivity.currentItem)) {
			if (editActivity.appLaunchExists && !editActivity.currentItem.isFolder()) {
				listItems.add(new CmdItem(R.string.delete_quick, editActivity.currentItem.isFolder() ? "删除文件夹" :
						editActivity.getString(R.string.delete_quick)));
			}
			if (editActivity.currentItem.isApp() && !DeviceChecker.isBlockedDevice()
					&& !editActivity.currentItem.isDeprecatedApp(editActivity)) {
				listItems.add(new CmdItem(R.string.add_to_title1, editActivity.getString(R.string.add_to_title1)));
				listItems.add(new CmdItem(R.string.add_to_title2, editActivity.getString(R.string.add_to_title2)));
				listItems.add(new CmdItem(R.string.add_to_title3, editActivity.getString(R.string.add_to_title3)));
				listItems.add(new CmdItem(R.string.add_to_title4, editActivity.getString(R.string.add_to_title4)));
			}
		}
	}

	@Override
	public String getPromptText() {
		return "图标编辑界面";
	}

	@Override
	public void onCmdItemClicked(CmdItem cmdItem) {
		// Command ids are the string resource ids used in fillListView, so each case must match
		// the id given there.
		switch (cmdItem.cmdStrId) {
			case R.string.launch:
				try {
					// These two activity class names are started with an explicit component intent
					// instead of LaunchItem.launch; any failure is spoken instead of thrown.
					if (TextUtils.equals(editActivity.currentItem.getActivityClassName(), "com.elvator.dmvoice.MainActivity") ||
						TextUtils.equals(editActivity.currentItem.getActivityClassName(), "com.elvator.clock.ClockActivity")) {
						Intent intent = new Intent();
						intent.setClassName(editActivity.currentItem.getPackageName(), editActivity.currentItem.getActivityClassName());
						mActivity.startActivity(intent);
					} else {
						editActivity.currentItem.launch(mActivity);
					}
				}
				catch (Exception e) {
					Fusion.syncForceTTS("启动失败！");
				}
				break;
			// Speaks the entry's current label, then flips the stored value from 1 to 0 or from 0
			// to 1 and refreshes the list so the label shows the new state.
			case R.string.qq_notification_black:
				Fusion.syncTTS("已" + cmdItem.cmdStr);
				int newReportMode = PreferenceHelper.getInstance().getInt("QQNotificationReport", 1) == 1 ? 0 : 1;
				PreferenceHelper.getInstance().putInt("QQNotificationReport", newReportMode);
				doSomethingWithItemList();
				refreshModel();
				break;
			case R.string.mm_notification_black:
				// The sub-menu ids 0, 1 and 2 are stored directly as MMNotificationReportV1,
				// matching the modes array index in fillListView.
				editActivity.enter(new CommonListFragment(mActivity) {
					@Override
					public void fillListView(List<ListItem> listItems) {
						listItems.add(new CmdItem(0, mActivity.getString(R.string.report_name_and_msg)));
						listItems.add(new CmdItem(1, mActivity.getString(R.string.report_name_only)));
						listItems.add(new CmdItem(2, mActivity.getString(R.string.close)));
					}
					
					@Override
					public String getPromptText() {
						return "微信新消息播报模式选择界面";
					}
					
					@Override
					public void onCmdItemClicked(CmdItem item) {
						PreferenceHelper.getInstance().putInt("MMNotificationReportV1", item.cmdStrId);
						Fusion.syncForceTTS("设置成功");
						mActivity.back();
					}
				});
				break;
			case R.string.notification_black:
				// The confirm path runs when notification reporting is allowed globally, or when
				// the app is not yet blocked. The else branch covers an app that is blocked while
				// global reporting is off.
				if (PreferenceHelper.getInstance().getBoolean("AllowReportNotificationInfo", false) || !editActivity.notifyBlocker.isNotificationBlocked(editActivity.currentItem.getPackageName())) {
					StringBuilder notificationMsg = new StringBuilder();
					if (editActivity.notifyBlocker.isNotificationBlocked(editActivity.currentItem.getPackageName())) {
						notificationMsg.append("您确定要解除对").append(editActivity.currentItem.getName()).append("的通知屏蔽吗？解除后，收到来自")
								.append(editActivity.currentItem.getName())
								.append("的通知，并且在您开启了系统通知播报时，读屏会自动播报通知内容。");
					} else {
						notificationMsg.append("您确定要屏蔽来自").append(editActivity.currentItem.getName())
								.append("的通知播报吗？屏蔽后，软件不再自动播报来自").append(editActivity.currentItem.getName()).append("的通知消息，但您仍可以通过通知中心查看。");
					}

					ConfirmDialog.open(mActivity, notificationMsg.toString(), new FullScreenDialog.onResultListener() {
						@Override
						public void onResult(boolean result) {
							if (result) {
								// After the toggle, the label is rebuilt from the new block state,
								// so a now-blocked app shows the unblock wording.
								editActivity.notifyBlocker.toggleNotificationBlock(mActivity, editActivity.currentItem.getPackageName());
								Fusion.syncTTS("已" + cmdItem.cmdStr);
								cmdItem.cmdStr = (editActivity.notifyBlocker.isNotificationBlocked(editActivity.currentItem.getPackageName()) ? "解除屏蔽来自" : "屏蔽来自") + editActivity.currentItem.getName() + "的通知播报";
								refreshModel();
							}
						}
					});
				} else {
					// 通知播报总开关关闭时，先解除对该应用的屏蔽，再引导去打开开关
					editActivity.notifyBlocker.toggleNotificationBlock(mActivity, editActivity.currentItem.getPackageName());
					cmdItem.cmdStr = (editActivity.notifyBlocker.isNotificationBlocked(editActivity.currentItem.getPackageName()) ? "解除屏蔽来自" : "屏蔽来自") + editActivity.currentItem.getName() + "的通知播报";
					refreshModel();
					// A positive answer opens a mode picker. Choices 0 and 1 set both
					// AllowReportNotification flags, while choice 2 clears only
					// AllowReportNotificationInfo and leaves the label flag unchanged.
					ConfirmDialog.open(mActivity, "您需要在青禾设置中将播报通知消息打开，才能正常播报来自该应用的通知消息，是否现在去打开。", new FullScreenDialog.onResultListener() {
						@Override
						public void onResult(boolean result) {
							if (result) {
								editActivity.enter(new CommonListFragment(mActivity) {
									@Override
									public void fillListView(List<ListItem> listItems) {
										listItems.add(new CmdItem(0, "播报内容和来源"));
										listItems.add(new CmdItem(1, "仅播报内容"));
										listItems.add(new CmdItem(2, "关闭"));
									}

									@Override
									public String getPromptText() {
										return "消息播报模式选择界面";
									}

									@Override
									public void onCmdItemClicked(CmdItem cmdItem) {
										switch (cmdItem.cmdStrId) {
											case 0:
												PreferenceHelper.getInstance().putBoolean("AllowReportNotificationInfo", true);
												PreferenceHelper.getInstance().putBoolean("AllowReportNotificationAppLabel", true);
												break;
											case 1:
												PreferenceHelper.getInstance().putBoolean("AllowReportNotificationInfo", true);
												PreferenceHelper.getInstance().putBoolean("AllowReportNotificationAppLabel", false);
												break;
											case 2:
												PreferenceHelper.getInstance().putBoolean("AllowReportNotificationInfo", false);
												break;
										}
										mActivity.back();
										Fusion.syncTTS("设置成功");
									}
								});
							}
						}
					});
				}
				break;
			case R.string.toast_black:
				// When toast_notify_mode is 2 and the app is blocked, the block is lifted at once
				// and the user is offered the mode picker; in every other case the user confirms a
				// toggle.
				if (PreferenceHelper.getInstance().getInt("toast_notify_mode", 0) == 2 && editActivity.notifyBlocker.isToastBlocked(editActivity.currentItem.getPackageName())) {
					// 气泡播报关闭时，先解除对该应用的屏蔽，再引导去打开开关
					editActivity.notifyBlocker.toggleToastBlock(mActivity, editActivity.currentItem.getPackageName());
					cmdItem.cmdStr = (editActivity.notifyBlocker.isToastBlocked(editActivity.currentItem.getPackageName()) ? "解除屏蔽来自" : "屏蔽来自") + editActivity.currentItem.getName() + "的气泡播报";
					refreshModel();
					ConfirmDialog.open(mActivity, "您需要在青禾设置中打开气泡播报，才能正常播报来自该应用的气泡信息，是否现在去打开。", new FullScreenDialog.onResultListener() {
						@Override
						public void onResult(boolean result) {
							if (result) {
								editActivity.enter(new CommonListFragment(mActivity) {
									@Override
									public void fillListView(List<ListItem> listItems) {
										listItems.add(new CmdItem(0, "播报来源和气泡"));
										listItems.add(new CmdItem(1, "播报气泡"));
										listItems.add(new CmdItem(2, "关闭"));
									}

									@Override
									public String getPromptText() {
										return "气泡播报模式选择界面";
									}

									@Override
									public void onCmdItemClicked(CmdItem cmdItem) {
										// The chosen id, 0 to 2, is stored as toast_notify_mode,
										// so choosing id 2 gives the value tested at the top of
										// this case.
										PreferenceHelper.getInstance().putInt("toast_notify_mode", cmdItem.cmdStrId);
										mActivity.back();
										Fusion.syncTTS("设置成功");
									}
								});
							}
						}
					});
				} else {
					StringBuilder notificationMsg = new StringBuilder();
					if (editActivity.notifyBlocker.isToastBlocked(editActivity.currentItem.getPackageName())) {
						notificationMsg.append("您确定要解除来自").append(editActivity.currentItem.getName()).append("的气泡屏蔽吗？解除后，下次收到来源于")
								.append(editActivity.currentItem.getName())
								.append("的气泡，且气泡内容不再屏蔽列表中时，读屏将自动播报。");
					} else {
						notificationMsg.append("您确定要屏蔽来自").append(editActivity.currentItem.getName())
								.append("的气泡播报吗？屏蔽后，来自").append(editActivity.currentItem.getName()).append("的所有气泡信息都不再自动朗读。");
					}

					ConfirmDialog.open(mActivity, notificationMsg.toString(), new FullScreenDialog.onResultListener() {
						@Override
						public void onResult(boolean result) {
							if (result) {
								editActivity.notifyBlocker.toggleToastBlock(mActivity, editActivity.currentItem.getPackageName());
								Fusion.syncTTS("已" + cmdItem.cmdStr);
								cmdItem.cmdStr = (editActivity.notifyBlocker.isToastBlocked(editActivity.currentItem.getPackageName()) ? "解除屏蔽来自" : "屏蔽来自") + editActivity.currentItem.getName() + "的气泡播报";
								refreshModel();
							}
						}
					});
				}
				break;
			case R.string.rename:
				editActivity.renameItem();
				break;
			case R.string.enter_edit_model:
				editActivity.chooseDesktop();
				break;
			case R.string.delete_quick:
				editActivity.confirmDelete();
				break;
			case R.string.uninstall:
				editActivity.uninstallApp();
				break;
			case R.string.batch_operation:
				editActivity.enterBatchMode();
				break;
			case R.string.folder_edit:
				editActivity.editFolder();
				break;
			case R.string.view_app:
				editActivity.openAppDetails();
				break;
			// Each slot entry passes a zero-based index, 0 to 3, to setAsDefaultShortcut.
			case R.string.add_to_title1:
				editActivity.setAsDefaultShortcut(0);
				break;
			case R.string.add_to_title2:
				editActivity.setAsDefaultShortcut(1);
				break;
			case R.string.add_to_title3:
				editActivity.setAsDefaultShortcut(2);
				break;
			case R.string.add_to_title4:
				editActivity.setAsDefaultShortcut(3);
				break;
			case R.string.share_app:
				// The app's package file is shared as a content URI from the FileProvider
				// authority, with read permission granted on the intent so the receiving app can
				// open it.
				File file = editActivity.currentItem.getApkFile(editActivity);

				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("*/*");
				Uri uri = FileProvider.getUriForFile(mActivity, "com.elvator.desktop.fileprovider", file);
				emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
				emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				try {
					// One device model gets the send intent directly instead of a chooser; a
					// failure to start either one is only printed.
					if (CommonUtils.getDeviceModel().equals("GiONEE_W900_GiONEE")) {
						mActivity.startActivity(emailIntent);
					} else {
						mActivity.startActivity(Intent.createChooser(emailIntent, "Share"));
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;
			default:
				break;
		}
	}

}
