/*
 * Models one desktop entry, which can be an app, a folder of entries, a file or directory
 * shortcut, or a pinned shortcut, and turns it into an icon, spoken text and a launch action. The
 * type field picks which of the other fields are used, and most methods switch on it. For apps,
 * launch goes through a few package- and version-specific branches before reaching launchApp, and
 * launchApp builds the intent from getComponentName. When that start fails, launchApp offers to
 * install the missing package. Folder entries hold a shared list of child items that SubDesktop
 * and DesktopLaunchManager receive by reference.
 */
package com.elvator.desktop.bean;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.UserHandle;
import android.os.UserManager;
import android.text.TextUtils;
import android.util.Base64;

import common.speech.command.function.FunctionType;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.elvator.common.CommonUtils;
import com.elvator.common.AppVersionHelper;
import com.elvator.common.PreferenceHelper;
import com.elvator.common.FeatureChecker;
import com.elvator.desktop.R;
import com.elvator.desktop.LauncherUtils;
import com.elvator.desktop.DesktopLaunchManager;
import com.elvator.desktop.FeatureHelper;
import com.elvator.lockscreen.Desktop;
import com.elvator.lockscreen.SubDesktop;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.tools.tasks.AppDownloadAndInstallTask;

import java.io.File;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class LaunchItem
{
	/**
	 * Maps a fully qualified activity class name, plus the key "native_home", to a built-in
	 * drawable resource. getDrawableId reads it, so an activity listed here uses this bundled icon
	 * instead of the one the package manager reports.
	 */
	private static final Map<String, Integer> drawableMap = new HashMap<>();
	
	/**
	 * Runs once when the class loads, so the map is filled before any instance can call
	 * getDrawableId.
	 */
	static
	{
		drawableMap.put("com.elvator.phonepackage.PhoneCallActivity", R.drawable.phone);
		drawableMap.put("com.elvator.phonepackage.SmsActivity", R.drawable.sms);
		drawableMap.put("com.elvator.phonepackage.CallHistoryActivity", R.drawable.calllog);
		drawableMap.put("com.elvator.phonepackage.ContactActivity", R.drawable.contacts);
		drawableMap.put("com.elvator.settings.SystemSettingActivity", R.drawable.settings);
		drawableMap.put("com.elvator.market.AppMarket", R.drawable.market);
		drawableMap.put("com.elvator.filemanager.FileManagerActivity", R.drawable.filemanager);
		drawableMap.put("com.elvator.music.MusicList", R.drawable.music);
		drawableMap.put("com.elvator.book.BookList", R.drawable.books);
		drawableMap.put("com.elvator.browser.BrowserActivity", R.drawable.browser);
		drawableMap.put("com.elvator.dmvoice.MainActivity", R.drawable.voice);
		drawableMap.put("com.elvator.desktop.AppList", R.drawable.appsmanager);
		drawableMap.put("com.elvator.calendar.view.MainActivity", R.drawable.calendar);
		drawableMap.put("com.dmrjkj.dmlive.module.main.MainActivity", R.drawable.life);
		drawableMap.put("com.elvator.dmshop.MainActivity", R.drawable.shop);
		drawableMap.put("com.elvator.clock.ClockActivity", R.drawable.clock);
		drawableMap.put("com.elvator.rmbread.MainActivity", R.drawable.kankan);
		drawableMap.put("com.dm.dmmapnavigation.activity.WelcomeActivity", R.drawable.chuxing);
		drawableMap.put("com.elvator.stock.DMStock", R.drawable.stocks);
		drawableMap.put("com.elvator.dmmassageassistant.MainActivity", R.drawable.dmmassageassistant);
		drawableMap.put("com.elvator.calculator.CalculatorSimple", R.drawable.calculator);
		drawableMap.put("com.dmrjkj.augury.module.login.LoginActivity", R.drawable.augury);
		drawableMap.put("com.elvator.accounting.AccountingMainActivity", R.drawable.accounting);
		drawableMap.put("com.elvator.notepad.Notepad", R.drawable.notepad);
		drawableMap.put("com.elvator.cloud.MainActivity", R.drawable.cloud);
		drawableMap.put("com.elvator.news.News", R.drawable.news);
		drawableMap.put("com.elvator.recorder.RecorderActivity", R.drawable.audiorecorder);
		drawableMap.put("com.dmrjkj.group.modules.login.LoadingActivity", R.drawable.dmq);
		drawableMap.put("com.android.fmradio.FmRadioActivity", R.drawable.fmradio);
		drawableMap.put("com.elvator.remotecontroller.MainActivity", R.drawable.remotecontrol);
		drawableMap.put("cn.dmrjkj.ss.SplashActivity", R.drawable.ssfj);
		drawableMap.put("com.dmrjkj.sanguo.SplashActivity", R.drawable.mjsg);
		drawableMap.put("com.elvator.game.LoginActivity", R.drawable.chesscard);
		drawableMap.put("com.elvator.push.PushMsgActivity", R.drawable.dmmsg);
		drawableMap.put("native_home", R.drawable.native_home);
		drawableMap.put("com.elvator.lockscreen.LockScreenHiddenActivity", R.drawable.lockscreen);
		drawableMap.put("com.elvator.dmaudioeditor.MainActivity", R.drawable.dmaudioeditor);
		drawableMap.put("com.elvator.toolbox.MainActivity", R.drawable.toolbox);
		drawableMap.put("com.elvator.financial.MainActivity", R.drawable.financial);
		drawableMap.put("com.elvator.texttoaudio.MainActivity", R.drawable.texttoaudio);
		drawableMap.put("com.elvator.audiototext.MainActivity", R.drawable.audiototext);
		drawableMap.put("com.elvator.remoteassistance.MainActivity", R.drawable.dmrc);
	}
	
	/**
	 * Picks the fields that apply: App uses packageName and activityClassName, Folder uses
	 * launchItems, FileShortcut uses shortcutInfo as an absolute path, and ShorCut uses
	 * packageName, iconBase64 and shortcutInfo.
	 */
	LauncheType type;
	String name;
	String packageName;
	String iconBase64;
	String activityClassName;
	
	
	/**
	 * Leaves every field null, so setType must be called before getDrawable, getSpeakText, isValid
	 * or launch, because switching on a null enum throws NullPointerException.
	 */
	public LaunchItem()
	{
	}
	
	/**
	 * The iconId argument is not stored, and a relative activity name is expanded through
	 * getFullActivityName.
	 */
	public LaunchItem(String appName, String name, String packageName, String activityClassName, int iconId)
	{
		this.type = LauncheType.App;
		this.appName = appName;
		this.name = name;
		this.packageName = packageName;
		this.activityClassName = getFullActivityName(packageName, activityClassName);
	}
	
	public LaunchItem(String name, String packageName, String activityClassName)
	{
		this.type = LauncheType.App;
		this.name = name;
		this.packageName = packageName;
		this.activityClassName = getFullActivityName(packageName, activityClassName);
	}
	
	public LaunchItem(String name, String packageName, String activityClassName, int iconId)
	{
		this.type = LauncheType.App;
		this.name = name;
		this.packageName = packageName;
		this.activityClassName = getFullActivityName(packageName, activityClassName);
	}
	
	/**
	 * Keeps the given list itself, so addLaunchItem and outside changes to that list are seen by
	 * this folder.
	 */
	public LaunchItem(String name, List<LaunchItem> launchItems)
	{
		this.type = LauncheType.Folder;
		this.name = name;
		this.launchItems = launchItems;
	}
	
	/**
	 * Stores the absolute path in shortcutInfo, which launch later checks for existence.
	 */
	public LaunchItem(File file)
	{
		this.type = LauncheType.FileShortcut;
		this.name = file.getName();
		this.shortcutInfo = file.getAbsolutePath();
	}
	
	/**
	 * The format of shortcutInfo depends on the branch launch takes: on Android O and above it is
	 * parsed as JSON with "intent.launch" and "userHandle" keys, and below O it is parsed as an
	 * intent URI.
	 */
	public LaunchItem(String name, String packageName, String iconBase64, String shortcutInfo)
	{
		this.type = LauncheType.ShorCut;
		this.name = name;
		this.packageName = packageName;
		this.iconBase64 = iconBase64;
		this.shortcutInfo = shortcutInfo;
	}
	
	/**
	 * Returns the component to start or to take an icon from. A push message item is redirected to
	 * the phone app's notification center only when that app's version code is above 5559. A
	 * toolbox item is redirected to the toolbox Launcher activity only when FeatureChecker enables
	 * it. Every other item uses packageName and activityClassName as stored.
	 */
	private ComponentName getComponentName(Context context)
	{
		if (isDMMsg() && AppVersionHelper.getVersionCode(context, "com.elvator.phoneapp") > 5559)
		{
			return new ComponentName("com.elvator.phoneapp", "com.elvator.phoneapp.notificationcenter.NotificationCenterActivity");
		}
		else if (TextUtils.equals(packageName, "com.elvator.toolbox") && FeatureChecker.isToolBoxLauncherEnabled(context))
		{
			return new ComponentName("com.elvator.toolbox", "com.elvator.toolbox.Launcher");
		}
		else
		{
			return new ComponentName(packageName, activityClassName);
		}
	}
	
	/**
	 * For example, package "com.elvator.clock" with ".ClockActivity" gives
	 * "com.elvator.clock.ClockActivity". A null name, or one not starting with a dot, is returned
	 * unchanged.
	 */
	private String getFullActivityName(String packageName, String activityClassName)
	{
		if (activityClassName != null && activityClassName.startsWith("."))
		{
			activityClassName = packageName + activityClassName;
		}
		return activityClassName;
	}
	
	/**
	 * Only App items can match. Every other type, and an empty package name, returns false, and
	 * that false value makes launchApp rethrow the failure instead of offering an install.
	 */
	private boolean isDMApp()
	{
		switch (type)
		{
		case App:
			if (!TextUtils.isEmpty(packageName))
			{
				// The package must start with com. or cn., then dm, elvator or dmrjkj, then a dot
				// and at least one more character. For example, "cn.dmrjkj.ss" matches and
				// "com.dmx.a" does not.
				return Pattern.matches("^(com|cn)\\.(dm|elvator|dmrjkj)\\..+$", packageName);
			}
			break;
		case FileShortcut:
			break;
		case Folder:
			break;
		case ShorCut:
			break;
		default:
			break;
		}
		
		return false;
	}
	
	/**
	 * Starts the component from getComponentName. If startActivity throws, matching packages get a
	 * toolbox retry or an install prompt, and a non-matching package either uses a special action
	 * or sees the exception rethrown.
	 */
	private void launchApp(Activity context)
	{
		try
		{
			Intent intent = new Intent();
			ComponentName componentName = getComponentName(context);
			intent.setComponent(componentName);
			// When the item belongs to this launcher's own package, the intent carries only the
			// component, with no action, category or task flags.
			if (!TextUtils.equals(context.getPackageName(), packageName))
			{
				intent.setAction(Intent.ACTION_MAIN);
				if (TextUtils.equals("com.elvator.toolbox", componentName.getPackageName()))
				{
					// Passes the item's original activity class name to the toolbox target.
					intent.putExtra("taskAffinity", activityClassName);
				}
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				if (TextUtils.equals("com.elvator.phoneapp", componentName.getPackageName()) || TextUtils.equals("com.elvator.phonepackage", packageName) ||
						TextUtils.equals("com.elvator.toolbox", packageName))
				{
					// CLEAR_TASK is added only for phoneapp targets and for phonepackage or toolbox
					// items, so they start in a fresh task.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				}
			}
			context.startActivity(intent);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			
			// The recovery branches below run only for packages accepted by isDMApp.
			if (isDMApp())
			{
				//如果应用已被工具箱的对应应用替换，则启动对应应用。
				boolean deprecatedByToolBox = isDeprecatedByToolBox();
				if (deprecatedByToolBox && FeatureChecker.isNewVersion(context))
				{
					// Shortcuts are repaired through DesktopLaunchManager before the retry. If the
					// retry also throws, control falls through to the install prompt below.
					DesktopLaunchManager.getInstance().fixToolboxShortcuts(context, true);
					try
					{
						Intent intent = new Intent();
						// The same activity class name is started inside the toolbox package,
						// because the replaced app's activities are expected to live there under
						// their old names.
						intent.setClassName("com.elvator.toolbox", activityClassName);
						intent.setAction(Intent.ACTION_MAIN);
						intent.addCategory(Intent.CATEGORY_LAUNCHER);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						context.startActivity(intent);
						return;
					}
					catch (Exception e2)
					{
						e2.printStackTrace();
					}
				}
				// Both toolbox-replaced items and the toolbox's own items get a prompt that names
				// the toolbox, with the wording chosen by FeatureChecker.isNewVersion.
				if (deprecatedByToolBox || TextUtils.equals("com.elvator.toolbox", packageName))
				{
					final String name = FeatureChecker.isNewVersion(context) ? "新版点明工具箱" : "点明工具箱";
					ConfirmDialog.open(context, "您尚未安装" + name + ", 您可以选择现在直接下载安装或者稍候从点明市场上下载安装。现在直接下载安装吗？", confirmed ->
					{
						if (confirmed)
						{
							// For an item the toolbox replaced, the toolbox package is installed instead
							// of the item's own package.
							AppDownloadAndInstallTask.execute(context, deprecatedByToolBox ? "com.elvator.toolbox" : packageName, name);
						}
					});
				}
				else if (TextUtils.equals("com.elvator.remoteassistance.MainActivity", activityClassName))
				{
					final String name = FeatureChecker.isNewVersion(context) ? "新版点明安卓" : "点明安卓";
					ConfirmDialog.open(context, "您尚未安装" + name + ", 您可以选择现在直接下载安装或者稍候从点明市场上下载安装。现在直接下载安装吗？", confirmed ->
					{
						if (confirmed)
						{
							AppDownloadAndInstallTask.execute(context, deprecatedByToolBox ? "com.elvator.toolbox" : packageName, name);
						}
					});
				}
				else
				{
					// The dialog and the download task use appName when it is set and fall back to
					// the display name otherwise.
					final String name = TextUtils.isEmpty(appName) ? this.name : appName;
					ConfirmDialog.open(context, "您尚未安装" + name + ", 您可以选择现在直接下载安装或者稍候从点明市场上下载安装。现在直接下载安装吗？", confirmed ->
					{
						if (confirmed)
						{
							AppDownloadAndInstallTask.execute(context, packageName, name);
						}
					});
				}
			}
			else
			{
				// Outside the isDMApp packages, one package is opened through a broadcast-style
				// action intent. Any other failure is rethrown unchanged to the caller.
				if (TextUtils.equals(packageName, "com.hihonor.devicemanager"))
				{
					context.startActivity(new Intent("hihonor.intent.action.PHONE_MANAGER"));
				}
				else
				{
					throw e;
				}
			}
		}
	}
	
	/**
	 * Does nothing when launchItems is null, which is the case for every item not built as a
	 * folder or given a list through setLaunchItems.
	 */
	public void addLaunchItem(LaunchItem item)
	{
		if (launchItems != null)
		{
			launchItems.add(item);
		}
	}
	
	public String getActivityClassName()
	{
		return activityClassName;
	}
	
	/**
	 * Resolves the stored package and activity to a ResolveInfo and returns the APK file at its
	 * application's sourceDir. It needs both names to be set.
	 */
	public File getApkFile(Context context)
	{
		PackageManager packageManager = context.getPackageManager();
		Intent intent = new Intent();
		intent.setClassName(packageName, activityClassName);
		ResolveInfo resolveInfo = packageManager.resolveActivity(intent, PackageManager.GET_INTENT_FILTERS);
		String sourceDir = resolveInfo.activityInfo.applicationInfo.sourceDir;
		File apkFile = new File(sourceDir);
		return apkFile;
	}
	
	public String getAppName()
	{
		return appName;
	}
	
	/**
	 * For App items, the order is: the bundled icon from drawableMap, then the activity icon, then
	 * the application icon, then the generic app drawable. Folders and file shortcuts use the
	 * folder drawable.
	 */
	@JSONField(serialize = false)
	public Drawable getDrawable(Context context)
	{
		int icon;
		switch (type)
		{
		case App:
			int id = getDrawableId();
			// -1 is the sentinel getDrawableId returns when no bundled icon exists.
			if (id != -1)
			{
				return FeatureHelper.getDrawable(context, id);
			}
			
			PackageManager packageManager = context.getPackageManager();
			try
			{
				// Uses getComponentName, so a redirected item shows the icon of the component it
				// will actually launch.
				return packageManager.getActivityIcon(getComponentName(context));
			}
			catch (Exception e)
			{
				e.printStackTrace();
				try
				{
					return packageManager.getApplicationIcon(packageName);
				}
				catch (Exception e1)
				{
					e1.printStackTrace();
					icon = R.drawable.androidapp;
				}
			}
			break;
		case Folder:
			icon = R.drawable.folder;
			break;
		case ShorCut:
			if (!TextUtils.isEmpty(iconBase64))
			{
				// The stored string is decoded back to image bytes. An empty string skips this
				// step and uses the default drawable.
				byte[] bytes = Base64.decode(iconBase64, Base64.DEFAULT);
				Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				return new BitmapDrawable(bitmap);
			}
			else
			{
				icon = R.drawable.androidapp;
			}
			break;
		case FileShortcut:
			icon = R.drawable.folder;
			break;
		default:
			icon = R.drawable.androidapp;
		}
		
		return FeatureHelper.getDrawable(context, icon);
	}
	
	/**
	 * Looks up the full activity name in drawableMap, for example
	 * "com.elvator.clock.ClockActivity" gives R.drawable.clock. A null name or a missing key gives
	 * -1.
	 */
	@JSONField(serialize = false)
	public int getDrawableId()
	{
		if (activityClassName != null)
		{
			Integer i = drawableMap.get(activityClassName);
			if (i != null)
			{
				return i;
			}
		}
		
		return -1;
	}
	
	public String getIconBase64()
	{
		return iconBase64;
	}
	
	/**
	 * Holds an absolute path for FileShortcut, or the launch data for ShorCut, whose format is
	 * described at the four-argument constructor.
	 */
	String shortcutInfo;
	
	/**
	 * Optional install name. Only the three-name constructor and setAppName set it.
	 */
	String appName;
	
	public List<LaunchItem> getLaunchItems()
	{
		return launchItems;
	}
	
	public String getName()
	{
		return name;
	}
	
	/**
	 * Only folders get the suffix appended, and every other type returns the plain name.
	 */
	public String getNameWithType()
	{
		if (type == LauncheType.Folder)
		{
			return name + " 文件夹";
		}
		else
		{
			return name;
		}
	}
	
	public String getPackageName()
	{
		return packageName;
	}
	
	public String getShortcutInfo()
	{
		return shortcutInfo;
	}
	
	/**
	 * A folder with a non-null list returns its name plus the child count, for example name "A"
	 * with 3 items gives "A 文件夹，3个应用". A folder with a null list falls through into the ShorCut
	 * case and returns the bare name.
	 */
	@JSONField(serialize = false)
	public String getSpeakText()
	{
		switch (type)
		{
		case App:
			break;
		case FileShortcut:
			break;
		case Folder:
			if (launchItems != null)
			{
				return name + " 文件夹，" + launchItems.size() + "个应用";
			}
		case ShorCut:
			break;
		default:
			break;
		}
		return name;
	}
	
	public LauncheType getType()
	{
		return type;
	}
	
	
	public boolean isApp()
	{
		return type == LauncheType.App;
	}
	
	/**
	 * 判断是否是可以查看应用信息的应用。
	 */
	public boolean isAppInfoViewable()
	{
		// Only phone app items whose activity ends in one of these four suffixes return false.
		// Every other item, including those with a null activity name, returns true.
		if (isPhoneApp())
		{
			if (activityClassName != null && (activityClassName.endsWith(".SystemSettingActivity") || activityClassName.endsWith(".AppMarket") ||
					activityClassName.endsWith(".MainActivity") || activityClassName.endsWith(".ClockActivity")))
			{
				return false;
			}
		}
		
		return true;
	}
	
	public boolean isDMMsg()
	{
		// Matches this launcher's own push message activity. getComponentName and launch use it to
		// branch on the phone app's version.
		return TextUtils.equals("com.elvator.desktop", packageName) && activityClassName != null && activityClassName.endsWith(".PushMsgActivity");
	}
	
	/**
	 * 判断应用在当前版本的点明安卓下是否已被弃用。
	 */
	public boolean isDeprecatedApp(Context context)
	{
		// True only when the phone app's version code is at least 7067 and the item belongs to one
		// of the two listed packages.
		return AppVersionHelper.getVersionCode(context, "com.elvator.phoneapp") >= 7067 &&
				(TextUtils.equals(packageName, "com.elvator.dmvoice") || TextUtils.equals(packageName, "com.elvator.clock"));
	}
	
	public boolean isDeprecatedByToolBox()
	{
		// A null or unlisted package returns false. The array is rebuilt on each call.
		String[] deprecatedPackage =
				{"com.elvator.remotecontroller", "com.elvator.filemanager", "com.elvator.calculator", "com.elvator.notepad", "com.elvator.recorder", "com.elvator.book", "com.elvator.music", "com.elvator.news", "com.elvator.stock", "com.elvator.game"};
		for (int i = 0; i < deprecatedPackage.length; i++)
		{
			if (TextUtils.equals(deprecatedPackage[i], packageName))
			{
				return true;
			}
		}
		
		return false;
	}
	
	public boolean isElvatorApp()
	{
		// A null or empty package name returns false.
		if (!TextUtils.isEmpty(packageName))
		{
			return packageName.startsWith("com.elvator.");
		}
		else
		{
			return false;
		}
	}
	
	public boolean isEditable()
	{
		// Only this launcher's push message and app list entries are not editable.
		return !(TextUtils.equals("com.elvator.desktop", packageName) && activityClassName != null &&
				(activityClassName.endsWith(".PushMsgActivity") || activityClassName.endsWith(".AppList")));
	}
	
	public boolean isFolder()
	{
		return type == LauncheType.Folder;
	}
	
	@JSONField(serialize = false)
	public boolean isNativeHome()
	{
		// Matches the entry whose activity name is the literal "native_home" key, which launch
		// handles without starting any activity.
		return TextUtils.equals("com.elvator.desktop", packageName) && TextUtils.equals(activityClassName, "native_home");
	}
	
	public boolean isPhoneApp()
	{
		return TextUtils.equals("com.elvator.phoneapp", packageName);
	}
	
	public boolean isShortcut()
	{
		return type == LauncheType.ShorCut;
	}
	
	public boolean isToolBoxApp()
	{
		// True for toolbox entries other than the toolbox's own main screen.
		return TextUtils.equals("com.elvator.toolbox", packageName) &&
				!TextUtils.equals("com.elvator.toolbox.MainActivity", activityClassName);
	}
	
	public boolean isValid(Context context)
	{
		// Only App and ShorCut items check that their package is installed. Folders and file
		// shortcuts always count as valid, even when the file is gone.
		switch (type)
		{
		case App:
			return CommonUtils.isPackageInstalled(context, packageName);
		case Folder:
			return true;
		case ShorCut:
			return CommonUtils.isPackageInstalled(context, packageName);
		case FileShortcut:
			return true;
		default:
			return true;
		}
	}
	
	/**
	 * Dispatches on type. Apps take one of several app branches, folders open or delete
	 * themselves, file shortcuts go to the toolbox file manager, and pinned shortcuts go through
	 * the platform.
	 */
	public void launch(final Activity activity) throws URISyntaxException
	{
		switch (type)
		{
		case App:
			// These three packages get a special path, but only when voice is not closed in
			// preferences, the package is installed and the voice service is running. Otherwise
			// launchApp runs directly.
			if (TextUtils.equals("com.tencent.mobileqq", packageName) || TextUtils.equals("com.tencent.mm", packageName) || TextUtils.equals("com.eg.android.AlipayGphone", packageName))
			{
				if (!PreferenceHelper.getInstance().getBoolean("VoiceClosed", false) && CommonUtils.isPackageInstalled(activity, packageName) && CommonUtils.isVoiceServiceRunning(activity))
				{
					// On SDK 36 and above, the manufacturer excluded here skips the special path
					// and uses launchApp.
					if (Build.VERSION.SDK_INT < 36 || !TextUtils.equals(Build.MANUFACTURER, "Xiaomi"))
					{
						// If the phone app is newer than 5624 and the manufacturer matches, the
						// launch is handed to the phone app's service. A non-null result from
						// startService means the service was found, so the method returns.
						if (AppVersionHelper.getVersionCode(activity, "com.elvator.phoneapp") > 5624 && Build.VERSION.SDK_INT >= 36 && Pattern.matches("^vivo|HONOR$", Build.MANUFACTURER))
						{
							FunctionType type;
							if (TextUtils.equals("com.tencent.mobileqq", packageName))
							{
								type = FunctionType.LAUNCH_QQ;
							}
							else if (TextUtils.equals("com.eg.android.AlipayGphone", packageName))
							{
								type = FunctionType.LAUNCH_ALIPAY;
							}
							else
							{
								type = FunctionType.LAUNCH_MM;
							}
							
							Intent intent = new Intent("com.elvator.phoneapp.SpeakServiceForApp");
							intent.setPackage("com.elvator.phoneapp");
							intent.putExtra("ExtraCommand", "handleSTFuntions");
							intent.putExtra("funtionName", type.name());
							if (activity.startService(intent) != null)
							{
								return;
							}
						}
						
						// Schedules launchApp to run after 150 ms on the desktop main handler as a
						// fallback. The preference callback below cancels it when it arrives in
						// time.
						Handler handler = Desktop.mainHandler;
						Runnable fallbackLaunch = () ->
						{
							try
							{
								launchApp(activity);
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						};
						handler.postDelayed(fallbackLaunch, 150);
						// When the callback runs, it first tries the same service hand-off and
						// otherwise starts the app itself.
						PreferenceHelper.getInstance().requestCallback(1, (result) ->
						{
							handler.removeCallbacks(fallbackLaunch);
							if (AppVersionHelper.getVersionCode(activity, "com.elvator.phoneapp") > 5624 && Pattern.matches("^vivo|HUAWEI|HONOR$", Build.MANUFACTURER))
							{
								FunctionType type;
								if (TextUtils.equals("com.tencent.mobileqq", packageName))
								{
									type = FunctionType.LAUNCH_QQ;
								}
								else if (TextUtils.equals("com.eg.android.AlipayGphone", packageName))
								{
									type = FunctionType.LAUNCH_ALIPAY;
								}
								else
								{
									type = FunctionType.LAUNCH_MM;
								}
								
								Intent intent = new Intent("com.elvator.phoneapp.SpeakServiceForApp");
								intent.setPackage("com.elvator.phoneapp");
								intent.putExtra("ExtraCommand", "handleSTFuntions");
								intent.putExtra("funtionName", type.name());
								if (activity.startService(intent) != null)
								{
									return;
								}
							}
							
							Intent intent = new Intent();
							ComponentName componentName = getComponentName(activity);
							intent.setComponent(componentName);
							intent.setAction(Intent.ACTION_MAIN);
							intent.addCategory(Intent.CATEGORY_LAUNCHER);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
							try
							{
								// Matching manufacturers get a system chooser wrapped around the
								// intent. Any start failure is ignored.
								activity.startActivity(Pattern.matches("^HUAWEI|HONOR$", Build.MANUFACTURER) ?
										Intent.createChooser(intent, "使用以下方式打开") : intent);
							}
							catch (Exception e1)
							{
							}
						});
					}
					else
					{
						launchApp(activity);
					}
				}
				else
				{
					launchApp(activity);
				}
			}
			else if (isNativeHome())
			{
				// Announces the switch by voice and then hands over to the system home screen.
				PreferenceHelper.getInstance().speakImmediately("进入系统原生桌面");
				LauncherUtils.launchHome(activity);
			}
			else if (isDMMsg() && AppVersionHelper.getVersionCode(activity, "com.elvator.phoneapp") <= 5559)
			{
				// Phone app versions of 5559 or lower have no notification center to redirect to,
				// so the user only hears a prompt.
				PreferenceHelper.getInstance().speak("请安装新版点明安卓!");
			}
			else
			{
				launchApp(activity);
			}
			break;
		case Folder:
			// Removal is saved and the desktop redrawn, which keeps empty folders from staying on
			// screen.
			if (launchItems.isEmpty())
			{
				PreferenceHelper.getInstance().speak("文件夹为空，自动删除！");
				DesktopLaunchManager.getInstance().removeItem(this);
				DesktopLaunchManager.getInstance().notifyLaunchChanged(activity);
			}
			else
			{
				// The folder object itself is passed, so the sub-desktop works on the same child
				// list.
				SubDesktop.startFolder(activity, this);
			}
			break;
		case FileShortcut:
			File file = new File(shortcutInfo);
			if (file.exists())
			{
				boolean isDirectory = file.isDirectory();
				try
				{
					Intent intent;
					if (isDirectory)
					{
						// For a directory, the child path built here is sent with the
						// FILE_SHORTCUT flag. A file sends its own stored path.
						File filePath = new File(file, "11");
						intent = new Intent("com.elvator.filemanager.action.opendir");
						intent.setPackage("com.elvator.toolbox");
						intent.putExtra("path", filePath.getAbsolutePath());
						intent.putExtra("FILE_SHORTCUT", true);
					}
					else
					{
						intent = new Intent("com.elvator.filemanager.action.openshortcutfile");
						intent.setPackage("com.elvator.toolbox");
						intent.putExtra("path", shortcutInfo);
					}
					
					activity.startActivity(intent);
				}
				catch (Exception e)
				{
					// Any start failure, such as no toolbox handling the action, turns into a
					// spoken prompt instead of an exception.
					Fusion.syncTTS("请安装新版点明工具箱后再试");
				}
			}
			else
			{
				// As with the empty folder, the removal is saved and the desktop redrawn.
				ConfirmDialog.open(activity, "目标文件或目录不存在，是否移除图标。", "移除", confirmed ->
				{
					if (confirmed)
					{
						DesktopLaunchManager.getInstance().removeItem(this);
						DesktopLaunchManager.getInstance().notifyLaunchChanged(activity);
						Fusion.syncForceTTS("移除成功");
					}
				});
			}
			
			break;
		case ShorCut:
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				// When that helper package is installed, it starts the shortcut through
				// startActivityForResult with request code 2, and the method returns before the
				// platform path.
				if ("HUAWEI".equals(Build.MANUFACTURER) && CommonUtils.isPackageInstalled(activity, "com.elvator.desktopshell"))
				{
					Intent intent = new Intent("com.elvator.pm.action.startshortcut");
					intent.setPackage("com.elvator.desktopshell");
					intent.putExtra("shortcutInfo", shortcutInfo);
					intent.putExtra("packageName", packageName);
					activity.startActivityForResult(intent, 2);
					return;
				}
				
				// shortcutInfo must be JSON here. "intent.launch" holds an intent URI whose
				// "shortcut_id" extra names the shortcut, and "userHandle" is a user serial number
				// that UserManager turns back into a UserHandle.
				JSONObject object = JSON.parseObject(shortcutInfo);
				Intent intent = Intent.parseUri(object.getString("intent.launch"), 0);
				UserManager userManager = (UserManager) activity.getSystemService(Context.USER_SERVICE);
				UserHandle userHandle = userManager.getUserForSerialNumber(object.getLongValue("userHandle"));
				String shortcutId = intent.getStringExtra("shortcut_id");
				LauncherApps launcherApps = (LauncherApps) activity.getSystemService(Context.LAUNCHER_APPS_SERVICE);
				Bundle bundle = new Bundle();
				Rect rect = new Rect();
				launcherApps.startShortcut(packageName, shortcutId, rect, bundle, userHandle);
			}
			else
			{
				// Below O the whole shortcutInfo is an intent URI, started in a new task with
				// CLEAR_TOP.
				Intent intent = Intent.parseUri(shortcutInfo, 0);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(intent);
			}
			break;
		default:
			break;
		
		}
	}
	
	public void setActivityClassName(String activityClassName)
	{
		// Unlike the constructors, this stores the name as given and does not expand a leading
		// dot.
		this.activityClassName = activityClassName;
	}
	
	public void setAppName(String appName)
	{
		this.appName = appName;
	}
	
	public void setIconBase64(String iconBase64)
	{
		this.iconBase64 = iconBase64;
	}
	
	/**
	 * Set only for folders. It stays null for other types unless setLaunchItems is called.
	 */
	List<LaunchItem> launchItems;
	
	public void setLaunchItems(List<LaunchItem> launchItems)
	{
		this.launchItems = launchItems;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public void setPackageName(String packageName)
	{
		this.packageName = packageName;
	}
	
	public void setShortcutInfo(String shortcutInfo)
	{
		this.shortcutInfo = shortcutInfo;
	}
	
	public void setType(LauncheType type)
	{
		// Changing the type changes which fields getDrawable, isValid and launch read.
		this.type = type;
	}
	
}
