/*
 * Lets the user browse, search and multi-select the device's launchable activities, split into
 * three categories, and hand a selection to batch editing. The root menu built in onCreate offers
 * search, the three categories, an optional reset and a list/grid switch. Choosing a category in
 * list mode enters a CategoryListFragment that fills itself through loadAppItems; in grid mode it
 * starts SubDesktop's app list instead. Search builds a one-off AppListFragment from searchApps.
 * Multi-select state lives in the shared SelectionManager under the APPLIST scope: a long OK press
 * toggles it, item clicks toggle entries, and the delete key, a right fling or a priority gesture
 * opens BatchEditActivity. A package broadcast receiver, registered in onCreate and unregistered
 * in onDestroy, refreshes the page on package changes, and onPause/onResume clear the selection
 * and redraw the list.
 */
package com.elvator.desktop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import key.event.helper.KeyHandler;

import com.elvator.common.AppVersionHelper;
import com.elvator.common.CmdItem;
import com.elvator.common.CommonUtils;
import com.elvator.common.ListItem;
import com.elvator.common.PreferenceHelper;
import com.elvator.common.TouchModeManager;
import com.elvator.common.gesture.GestureHandler;
import com.elvator.common.view.CommonGestureListView;
import com.elvator.desktop.AppListItem.AppCategory;
import com.elvator.desktop.SelectionManager.SelectionScope;
import com.elvator.desktop.bean.LaunchItem;
import com.elvator.lockscreen.BatchEditActivity;
import com.elvator.lockscreen.EditActivity;
import com.elvator.lockscreen.SubDesktop;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class AppList extends CommonListActivity {

    /**
     * Default shared preferences, set in onCreate before the root menu is entered because its
     * fillListView and onCmdItemClicked read them; the "app_list_type" boolean picks list display
     * (true, the default) or grid display for categories.
     */
    private SharedPreferences prefs;
    /**
     * Refreshes the visible list when a package is added, removed or changed, but only for a real
     * install or uninstall: broadcasts flagged EXTRA_REPLACING, as sent during an update, are
     * ignored.
     */
    private BroadcastReceiver packageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String packageName = null;

            if (intent != null && intent.getDataString() != null) {
                // The data string has the form "package:<name>", so splitting on ':' gives the
                // scheme at index 0 and the package name at index 1; a string with no ':' leaves
                // packageName null and nothing happens.
                String[] pkgSplit = intent.getDataString().split(":");
                if (pkgSplit != null && pkgSplit.length >= 2) { // 第二部分才是包名
                    packageName = pkgSplit[1];
                }
            }

            if (packageName != null && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                // Only a page at level 2 is rebuilt; at any other level the broadcast has no
                // effect. The page's item list is rebuilt first and the adapter is notified
                // afterwards, so the view redraws from the new items.
                if (mCurrentLevel == 2) {
                    getCurrentLevel().getCurrentPage().doSomethingWithItemList();
                    mListAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    private KeyHandler keyHandler = new KeyHandler();

    /**
     * True when the list was left with multi-select still on (batch edit opened from it), so the
     * return rebuilds the list even if the selection ended while away.
     */
    private boolean leftWhileSelecting;

    /**
     * Outside multi-select this returns silently; in multi-select with nothing chosen it speaks a
     * prompt and stops. The selection is marked dirty just before BatchEditActivity is started.
     */
    private void startBatchEdit() {
        SelectionManager selectionManager = SelectionManager.getInstance();
        if (!selectionManager.isSelectAll(SelectionManager.SelectionScope.APPLIST)) return;

        if (!selectionManager.hasSelection(SelectionManager.SelectionScope.APPLIST)) {
            PreferenceHelper.getInstance().speak("您还未选中任何图标，请选择！");
            return;
        }

        selectionManager.markDirty();
        BatchEditActivity.start(AppList.this, true);
    }

    /**
     * Installs the priority gesture listener only while touch mode is not 0 and APPLIST
     * multi-select is on; otherwise it passes null, leaving gestures to the list's normal
     * handling. Gesture type 2 starts batch editing and is consumed, and every other type returns
     * false. It has to be called again whenever either condition changes, as onLongPressIcon and
     * onActivityResult do.
     */
    private void updateGestureListener() {
        GestureHandler.OnPriorityGestureListener priorityGestureListener = (gestureType, event, view) -> {
            switch (gestureType) {
                case 2:
                    startBatchEdit();
                    return true;
            }
            return false;
        };
        mListView.setOnPriorityGestureListener(TouchModeManager.getInstance().getTouchMode() == 0
                || !SelectionManager.getInstance().isSelectAll(SelectionManager.SelectionScope.APPLIST) ? null : priorityGestureListener);
    }

    /**
     * Reached from both the list view's long-press listener and keyHandler. Nothing happens when
     * the "LongPressToDeleteIcon" preference (default true) is off, or when the current fragment
     * is not an AppListFragment, such as the root menu.
     */
    private void onLongPressIcon() {
        if (PreferenceHelper.getInstance().getBoolean("LongPressToDeleteIcon", true) && getCurrentFragment() instanceof AppListFragment) {
            ((AppListFragment) getCurrentFragment()).toggleMultiSelect();
            updateGestureListener();
        }
    }

    /**
     * Base for the app pages (category lists and search results). Subclasses supply
     * onDataItemClicked, and this class adds multi-select toggling and routes clicks on app
     * entries to that method while selecting.
     */
    abstract class AppListFragment extends CommonListFragment {
        public AppListFragment(CommonListActivity activity) {
            super(activity);
        }

        protected void startBatchEdit() {
            AppList.this.startBatchEdit();
        }

        /**
         * Leaving multi-select clears the APPLIST selection, while entering calls selectAll on
         * that scope, and each case is spoken. The spoken hint names how to open batch editing:
         * the delete key on blocked devices, a right swipe when touch mode is 0, otherwise a down
         * swipe. refreshModel then redraws the entries in the new state.
         */
        public void toggleMultiSelect() {
            SelectionManager selectionManager = SelectionManager.getInstance();
            if (selectionManager.isSelectAll(SelectionManager.SelectionScope.APPLIST)) {
                selectionManager.clearSelection(SelectionManager.SelectionScope.APPLIST);
                PreferenceHelper.getInstance().speak("退出多选模式");
            } else {
                selectionManager.selectAll(SelectionManager.SelectionScope.APPLIST);
                PreferenceHelper.getInstance().speak("切换到多选模式" + (DeviceChecker.isBlockedDevice() ? "，按删除键可打开批量操作" : (TouchModeManager.getInstance().getTouchMode() == 0 ? "，右滑可打开批量操作" : "，下滑可打开批量操作")));
            }
            refreshModel();
        }

        /**
         * While multi-select is on, a click on an AppListItem goes straight to onDataItemClicked
         * so that it toggles the entry; other items, and any click with multi-select off, get the
         * base class handling.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ListItem item = mActivity.getListItems().get(position);
            if (SelectionManager.getInstance().isSelectAll(SelectionScope.APPLIST) && item instanceof AppListItem) {
                onDataItemClicked(item);
            } else {
                super.onItemClick(parent, view, position, id);
            }
        }
    }

    /**
     * An empty key or an empty result is only spoken and no page is entered, so the user stays
     * where they were.
     */
    private void search(String key) {
        if (Fusion.isEmpty(key)) {
            Fusion.syncTTS("关键字不能为空！");
            return;
        }

        List<AppListItem> result = searchApps(key);
        if (Fusion.isEmpty(result)) {
            Fusion.syncTTS("搜索不到相关应用！");
            return;
        }

        // The result list is captured once here, so fillListView re-adds the same items on every
        // refresh rather than searching again.
        AppListFragment resultFragment = new AppListFragment(this) {

            @Override
            public void fillListView(List<ListItem> listItems) {
                listItems.addAll(result);
            }

            @Override
            public String getPromptText() {
                return "搜索结果列表界面";
            }

            @Override
            public void onDataItemClicked(ListItem listItem) {
                // In multi-select the entry is resolved to its LaunchItem, and entries that
                // SelectionManager cannot select are refused with a spoken message. The boolean
                // from toggleSelection picks which summary is spoken, and both outcomes redraw the
                // list. Outside multi-select the click opens EditActivity for that activity, with
                // 1 as the last argument.
                AppListItem appItem = (AppListItem)listItem;
                SelectionManager selectionManager = SelectionManager.getInstance();
                if (selectionManager.isSelectAll(SelectionManager.SelectionScope.APPLIST)) {
                    LaunchItem launchItem = DesktopLaunchManager.getInstance().resolveItemRef(appItem);
                    if (SelectionManager.isSelectable(launchItem)) {
                        if (selectionManager.toggleSelection(SelectionScope.APPLIST, launchItem)) {
                            PreferenceHelper.getInstance().speak(selectionManager.getSelectionSummary(SelectionManager.SelectionScope.APPLIST, launchItem, true));
                            refreshModel();
                        } else {
                            PreferenceHelper.getInstance().speak(selectionManager.getSelectionSummary(SelectionManager.SelectionScope.APPLIST, launchItem, false));
                            refreshModel();
                        }
                    } else {
                        PreferenceHelper.getInstance().speak("不支持该操作");
                    }
                } else {
                    EditActivity.startForAppLaunch(mActivity, appItem.getItem(), appItem.getPackageName(), appItem.getClassName(), 1);
                }
            }

            @Override
            public void onRightFling() {
                // Subject to the checks in startBatchEdit, so a fling outside multi-select does
                // nothing.
                startBatchEdit();
            }};

        enter(resultFragment);
    }

    private void openCategory(String title, final AppCategory category) {
        // The activity is passed both as the enclosing instance and as the list activity of the
        // new page.
        enter(new CategoryListFragment(this, this, title, category));
    }
    
    /**
     * Builds one category's entries from every activity answering MAIN/LAUNCHER, plus the activity
     * that LauncherUtils.findLauncherActivity returns, sorted by display label. For DIANMIN a
     * "原生桌面" pseudo-entry with class name "native_home" is added when
     * LauncherUtils.hasLauncherActivity holds; it goes in before the sorted entries, so it stays
     * first. An exception while reading one entry, such as getPackageInfo failing for a package
     * removed mid-scan, skips only that entry.
     */
    final List<AppListItem> loadAppItems(AppCategory category) {
        List<AppListItem> result = new ArrayList<AppListItem>();

        if (category == AppCategory.DIANMIN && LauncherUtils.hasLauncherActivity(mContext)) {
            result.add(new AppListItem("原生桌面", FeatureHelper.getDrawable(this, R.drawable.native_home), "com.elvator.desktop", "native_home", null));
        }

        PackageManager pm = getPackageManager();

        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> activityInfos = pm.queryIntentActivities(intent, 0);
        {
            ResolveInfo launcher = LauncherUtils.findLauncherActivity(this);
            if (launcher != null) {
                activityInfos.add(launcher);
            }
        }
        Collections.sort(activityInfos, new ResolveInfo.DisplayNameComparator(pm));

        if (activityInfos != null) {
            // Version code 4349 or higher of "com.elvator.phoneapp" switches that package, and
            // "com.elvator.toolbox", from one entry per launcher activity to one entry per MAIN
            // activity of the package.
            boolean supportNewModelPhoneApp = AppVersionHelper.getVersionCode(this,"com.elvator.phoneapp") >= 4349;
            for (ResolveInfo activityInfo : activityInfos) {
                try {
                    String pkgName = activityInfo.activityInfo.applicationInfo.packageName;
                    // 根据分类筛选
                    boolean isOwnApp = pkgName.startsWith("com.elvator.");
                    // Java compares left to right here, so this is (category == DIANMIN) !=
                    // isOwnApp. An entry is kept only when both sides agree: the DIANMIN list
                    // holds only packages starting with "com.elvator.", and the other two
                    // categories never do.
                    if (category == AppCategory.DIANMIN != isOwnApp) {
                        continue;
                    }

                    // FLAG_SYSTEM is tested as a bit: COMMON keeps only entries without it, SYSTEM
                    // keeps only entries with it, and DIANMIN ignores it. For example, a
                    // third-party package with the flag set is dropped from COMMON and kept in
                    // SYSTEM.
                    boolean isSysApp = (activityInfo.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0;
                    if (category == AppCategory.COMMON && isSysApp || category == AppCategory.SYSTEM && !isSysApp) {
                        continue;
                    }

                    // This test is false only for the phone app when its newer version is present,
                    // which sends it to the else branch that expands it.
                    if (!TextUtils.equals("com.elvator.phoneapp", pkgName) || !supportNewModelPhoneApp) {
                        if(TextUtils.equals("com.elvator.toolbox", pkgName) && supportNewModelPhoneApp){
                            // The query uses ACTION_MAIN with the package set and no category, so
                            // it lists every activity of that package declaring MAIN, not only its
                            // launcher ones. Each activity becomes an entry that shares the
                            // package's versionName.
                            Intent toolboxIntent = new Intent(Intent.ACTION_MAIN);
                            toolboxIntent.setPackage(pkgName);
                            List<ResolveInfo> toolboxInfos = pm.queryIntentActivities(toolboxIntent, PackageManager.GET_SIGNATURES);
                            PackageInfo pi = pm.getPackageInfo(pkgName, 0);
                            String versionName = pi.versionName;
                            for (ResolveInfo toolboxInfo : toolboxInfos) {
                                String className = toolboxInfo.activityInfo.name;
                                String label = toolboxInfo.loadLabel(pm).toString();
                                Drawable icon = toolboxInfo.activityInfo.loadIcon(pm);
                                result.add(new AppListItem(label, icon, pkgName, className, versionName));
                            }
                        } else {
                            String className = activityInfo.activityInfo.name;
                            String label = activityInfo.loadLabel(pm).toString();
                            Drawable icon = activityInfo.activityInfo.loadIcon(pm);
                            PackageInfo pi = pm.getPackageInfo(pkgName, 0);
                            String versionName = pi.versionName;
                            // Two single entries are dropped: that flashlight activity in that
                            // package, and the remote controller package whenever
                            // FeatureHelper.isFeatureEnabled() is true and the toolbox app is
                            // installed.
                            if (TextUtils.equals("com.huawei.HwMultiScreenShot", pkgName) && TextUtils.equals("com.android.systemui.flashlight.FlashlightActivity", className)) {
                                continue;
                            }
                            if (TextUtils.equals("com.elvator.remotecontroller", pkgName) && FeatureHelper.isFeatureEnabled() && CommonUtils.isAppInstalled(this, "com.elvator.toolbox")) {
                                continue;
                            }
                            result.add(new AppListItem(label, icon, pkgName, className, versionName));
                        }
                    } else {
                        // Expands the phone app into one entry per MAIN activity. The
                        // com.android.talkback preferences activity is always skipped, and the
                        // remote assistance activity is skipped below API 26.
                        Intent phoneappIntent = new Intent(Intent.ACTION_MAIN);
                        phoneappIntent.setPackage(pkgName);
                        List<ResolveInfo> phoneappInfos = pm.queryIntentActivities(phoneappIntent, PackageManager.GET_SIGNATURES);
                        PackageInfo pi = pm.getPackageInfo(pkgName, 0);
                        String versionName = pi.versionName;
                        for (ResolveInfo phoneappInfo : phoneappInfos) {
                            String className = phoneappInfo.activityInfo.name;
                            if(TextUtils.equals("com.android.talkback.TalkBackPreferencesActivity", className)) {
                                continue;
                            }
                            else if(TextUtils.equals("com.elvator.remoteassistance.MainActivity", className) && Build.VERSION.SDK_INT < 26) {
                                //此Activity支持8.0及以上，我们默认过滤掉
                                continue;
                            }
                            String label = phoneappInfo.loadLabel(pm).toString();
                            Drawable icon = phoneappInfo.activityInfo.loadIcon(pm);
                            result.add(new AppListItem(label, icon, pkgName, className, versionName));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }
            }
        }
        return result;
    }
    
    /**
     * Uses the same launcher query, extra launcher entry and sort as loadAppItems but applies no
     * category filter, keeping only entries whose label matches. The key is lowercased with the
     * English locale so matching ignores ASCII case. The "原生桌面" pseudo-entry is added whenever
     * that label contains the key, without the launcher check that loadAppItems makes.
     */
    private List<AppListItem> searchApps(String key) {
        List<AppListItem> result = new ArrayList<AppListItem>();
        key = key.toLowerCase(Locale.ENGLISH);
        if ("原生桌面".contains(key)) {
            result.add(new AppListItem("原生桌面", FeatureHelper.getDrawable(this, R.drawable.native_home), "com.elvator.desktop", "native_home", null));
        }
        PackageManager pm = getPackageManager();

        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> activityInfos = pm.queryIntentActivities(intent, 0);
        {
            ResolveInfo launcher = LauncherUtils.findLauncherActivity(this);
            if (launcher != null) {
                activityInfos.add(launcher);
            }
        }
        Collections.sort(activityInfos, new ResolveInfo.DisplayNameComparator(pm));

        if (activityInfos != null) {
            Pattern pattern = Pattern.compile("^[a-zA-Z]+$");
            // Pinyin matching is tried only when the key is all ASCII letters; a key such as
            // "qq2", or one containing Chinese characters, is matched against the label text
            // alone.
            boolean needPinyin = pattern.matcher(key).matches();
            boolean supportNewModelPhoneApp = AppVersionHelper.getVersionCode(this,"com.elvator.phoneapp") >= 4349;
            for (ResolveInfo activityInfo : activityInfos) {
                try {
                    String pkgName = activityInfo.activityInfo.applicationInfo.packageName;
                    // Unlike loadAppItems, the toolbox is expanded here whatever the phone app's
                    // version, while the phone app is expanded only from version code 4349 on;
                    // below that it falls through to the single-entry path.
                    if(TextUtils.equals("com.elvator.phoneapp", pkgName) && supportNewModelPhoneApp) {
                        Intent phoneappIntent = new Intent(Intent.ACTION_MAIN);
                        phoneappIntent.setPackage(pkgName);
                        List<ResolveInfo> phoneappInfos = pm.queryIntentActivities(phoneappIntent, PackageManager.GET_SIGNATURES);
                        PackageInfo pi = pm.getPackageInfo(pkgName, 0);
                        String versionName = pi.versionName;
                        for (ResolveInfo phoneappInfo : phoneappInfos) {
                            String label = phoneappInfo.loadLabel(pm).toString();
                            if (matchesQuery(label, key, needPinyin)) {
                                String className = phoneappInfo.activityInfo.name;
                                if(TextUtils.equals("com.android.talkback.TalkBackPreferencesActivity", className)) {
                                    continue;
                                }
                                //此Activity支持8.0及以上，我们默认过滤掉
                                else if(TextUtils.equals("com.elvator.remoteassistance.MainActivity", className) && Build.VERSION.SDK_INT < 26) {
                                    continue;
                                }
                                Drawable icon = phoneappInfo.activityInfo.loadIcon(pm);
                                result.add(new AppListItem(label, icon, pkgName, className, versionName));
                            }
                        }
                    } else if(TextUtils.equals("com.elvator.toolbox", pkgName)) {
                        Intent toolboxIntent = new Intent(Intent.ACTION_MAIN);
                        toolboxIntent.setPackage(pkgName);
                        List<ResolveInfo> toolboxInfos = pm.queryIntentActivities(toolboxIntent, PackageManager.GET_SIGNATURES);
                        PackageInfo pi = pm.getPackageInfo(pkgName, 0);
                        String versionName = pi.versionName;
                        for (ResolveInfo toolboxInfo : toolboxInfos) {
                            String className = toolboxInfo.activityInfo.name;
                            String label = toolboxInfo.loadLabel(pm).toString();
                            if (matchesQuery(label, key, needPinyin)) {
                                Drawable icon = toolboxInfo.activityInfo.loadIcon(pm);
                                result.add(new AppListItem(label, icon, pkgName, className, versionName));
                            }
                        }
                    } else {
                        String className = activityInfo.activityInfo.name;
                        String label = activityInfo.loadLabel(pm).toString();
                        // The icon and package info are loaded only for matching labels. The two
                        // exclusions are the same ones applied in loadAppItems.
                        if (matchesQuery(label, key, needPinyin)) {
                            Drawable icon = activityInfo.activityInfo.loadIcon(pm);
                            PackageInfo pi = pm.getPackageInfo(pkgName, 0);
                            String versionName = pi.versionName;
                            if (TextUtils.equals("com.huawei.HwMultiScreenShot", pkgName) && TextUtils.equals("com.android.systemui.flashlight.FlashlightActivity", className)) {
                                continue;
                            }
                            if (TextUtils.equals("com.elvator.remotecontroller", pkgName) && FeatureHelper.isFeatureEnabled() && CommonUtils.isAppInstalled(this, "com.elvator.toolbox")) {
                                continue;
                            }
                            result.add(new AppListItem(label, icon, pkgName, className, versionName));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }
            }
        }
        return result;
    }

    /**
     * Stops at the first launcher activity that passes the same ownership and FLAG_SYSTEM filters
     * as loadAppItems and returns false. It does not count the findLauncherActivity entry, the
     * pseudo-entry or the per-activity expansion, and it returns true when the query finds
     * nothing.
     */
    private boolean isCategoryEmpty(AppCategory category) {
        PackageManager pm = getPackageManager();

        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> activityInfos = pm.queryIntentActivities(intent, 0);
        
        if (activityInfos != null) {
            for (ResolveInfo activityInfo : activityInfos) {
                try {
                    String pkgName = activityInfo.activityInfo.applicationInfo.packageName;
                    // 根据分类筛选
                    boolean isOwnApp = pkgName.startsWith("com.elvator."); 
                    if (category == AppCategory.DIANMIN != isOwnApp) {
                        continue;
                    }
                    
                    boolean isSysApp = (activityInfo.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0;
                    if (category == AppCategory.COMMON && isSysApp) {
                        continue;
                    } else if (category == AppCategory.SYSTEM && !isSysApp) {
                        continue;
                    } else {
                        return false;
                    }
                    
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }
            }
        }
        return true;
    }

    /**
     * The caller must pass a key that is already lowercased, since only the label is lowercased
     * here. For all-letter keys the full pinyin and the pinyin initials from PinyinUtils are also
     * searched for the key.
     */
    private boolean matchesQuery(String label, String key, boolean needPinyin) {
        if (label.toLowerCase(Locale.ENGLISH).contains(key))
            return true;
        if (needPinyin) {
            if (PinyinUtils.getFullPinyin(label).contains(key))
                return true;
            if (PinyinUtils.getPinyinInitials(label).contains(key))
                return true;
        }
        return false;
    }
    
    /**
     * Request code 1 is the value that app-entry clicks pass last to
     * EditActivity.startForAppLaunch; on that return the gesture listener is set again so it
     * matches the current multi-select state.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                updateGestureListener();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The "package" data scheme is needed for package broadcasts to match this filter.
        IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        packageFilter.addDataScheme("package");
        registerReceiver(packageReceiver, packageFilter);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // 长按OK切换多选模式
        if (mListView != null) {
            // A 1200 ms hold of OK counts as a long press; onKeyUp uses the same 1200 ms to
            // swallow the release.
            mListView.setKeyLongPressEnabled(true, 1200);
            mListView.setOnKeyLongPressListener(KeyEvent.KEYCODE_DPAD_CENTER, (event, view) -> {
                onLongPressIcon();
            });
            // keyHandler is fed every key down and key up from onKeyDown and onKeyUp. Its listener
            // toggles multi-select on a long OK press and, while multi-select is on, opens batch
            // editing on a tap of DEL or FORWARD_DEL; both callbacks return false.
            keyHandler.register(new KeyHandler.KeyEventListener() {
                @Override
                public boolean onKeyLongPress(int keyCode, KeyEvent keyEvent) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                        onLongPressIcon();
                    }
                    return false;
                }

                @Override
                public boolean onKeyTap(int keyCode) {
                    if (SelectionManager.getInstance().isSelectAll(SelectionScope.APPLIST)) {
                        if (keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_FORWARD_DEL) {
                            startBatchEdit();
                        }
                    }
                    return false;
                }
            });
        }

        // The root menu holds search, the three categories, a reset entry shown only when
        // DesktopLaunchManager reports changed sub-items, and the list/grid switch, whose
        // description shows the current mode.
        enter(new CommonListFragment(this) {

            @Override
            public void fillListView(List<ListItem> listItems) {
                listItems.add(new CmdItem(R.string.search_app, AppList.this.getString(R.string.search_app)));
                int[] cmds = new int[] {R.string.elvator_app, R.string.common_app, R.string.system_app};
                String[] des = new String[] {"显示已安装的星途模式开发应用，如星途读书、星途音乐等", "显示已安装的第三方应用，如微信、支付宝等", "显示手机系统基础应用"};
                // 分类命令项以序号为 id，对应 AppCategory 的顺序
                for (int i = 0; i < cmds.length; i++) {
                    listItems.add(new CmdItem(i, AppList.this.getString(cmds[i]), des[i]));
                }
                try {
                    DesktopLaunchManager launchMgr = DesktopLaunchManager.getInstance();
                    if (launchMgr.isSubItemsChanged()) {
                        listItems.add(new CmdItem(R.string.reset_default, AppList.this.getString(R.string.reset_default)));
                    }
                } catch (Exception e) {
                    // If DesktopLaunchManager fails here, the activity finishes and the remaining
                    // menu items are not added.
                    AppList.this.finish();
                    return;
                }

                listItems.add(new CmdItem(R.string.applist_type, AppList.this.getString(R.string.applist_type),
                        (prefs.getBoolean("app_list_type", true) ? "列表" : "网格")));
            }

            @Override
            public String getPromptText() {
                return "应用管理界面";
            }

            @Override
            public void onCmdItemClicked(CmdItem item) {
                switch (item.cmdStrId) {
                case 0:
                case 1:
                case 2:
                    AppCategory category = AppCategory.values()[item.cmdStrId];
                    // An empty category is only announced. Otherwise list mode enters a page
                    // inside this activity, while grid mode marks the selection dirty and starts
                    // SubDesktop's app list.
                    if (isCategoryEmpty(category)) {
                        Fusion.syncTTS("没有找到任何" + category.label);
                    } else {
                        if (prefs.getBoolean("app_list_type", true))
                            openCategory(item.cmdStr, category);
                        else {
                            SelectionManager.getInstance().markDirty();
                            SubDesktop.startAppList(mActivity, category);
                        }
                    }
                    break;
                case R.string.reset_default:
                    // On confirm the default phone items are restored and then saved, in that
                    // order, so the saved data holds the reset items; cancelling changes nothing.
                    ConfirmDialog.open(mActivity, "确定要恢复默认快捷方式吗？", new FullScreenDialog.onResultListener() {
                        @Override
                        public void onResult(boolean confirm) {
                            if (confirm) {
                                DesktopLaunchManager.getInstance().resetPhoneItems(mActivity);
                                PreferenceHelper.getInstance().speak("恢复成功！");
                                DesktopLaunchManager.getInstance().saveLaunchData(mActivity);
                            }
                        }
                    });
                    break;
                case R.string.applist_type:
                    // The stored flag is inverted and written with commit, which writes
                    // synchronously. Example: a stored true (list) writes false, the description
                    // becomes "网格" (grid) and is spoken, and refreshModel redraws the menu with
                    // it.
                    boolean listType = prefs.getBoolean("app_list_type", true);
                    prefs.edit().putBoolean("app_list_type", !listType).commit();
                    item.cmdDes = !listType ? "列表" : "网格";
                    Fusion.syncTTS("切换为" + item.cmdDes);
                    refreshModel();
                    break;
                case R.string.search_app:
                    // The handler strips every character that is not an ASCII letter, an ASCII
                    // digit or a CJK ideograph from U+4E00 to U+9FA5 before searching. So "We
                    // Chat!" becomes "WeChat", and "!!!" becomes empty, which search reports as an
                    // empty keyword.
                    InputDialog.openInput(AppList.this, "请输入搜索关键字", null, null, 1, InputDialog.DefaultValidator, new InputDialog.IInputHandler() {
                        
                        @Override
                        public void onInput(String result) {
                            result = result.replaceAll("[^a-zA-Z0-9\u4e00-\u9fa5]","");
                            AppList.this.search(result);
                        }
                    });
                    break;
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Matches the registerReceiver call in onCreate.
        unregisterReceiver(packageReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Each key down goes to keyHandler first, which drives its long-press and tap callbacks,
        // and then to the normal handling.
        keyHandler.handleKeyDown(keyCode, event);

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        keyHandler.handleKeyUp(keyCode, event);
        // 长按OK已由长按处理，不再继续传递
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            // Example: a press from 1000 ms to 2300 ms lasts 1300 ms, over 1200, so the release is
            // consumed; a release at exactly 1200 ms still reaches super.
            if (event.getEventTime() - event.getDownTime() > 1200) {
                return true;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SelectionManager selectionManager = SelectionManager.getInstance();
        // When clearIfSelectAll reports true, the current page is redrawn so the selection marks
        // disappear.
        if (selectionManager.clearIfSelectAll(SelectionManager.SelectionScope.APPLIST)) {
            CommonListFragment fragment = getCurrentFragment();
            if (fragment != null) {
                fragment.refreshModel();
            }
        }
        // Read after the clear, so this is true only if multi-select is still on at this point.
        leftWhileSelecting = selectionManager.isSelectAll(SelectionManager.SelectionScope.APPLIST);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SelectionManager selectionManager = SelectionManager.getInstance();
        // While selecting, or when the list was left while selecting, the list is redrawn on
        // return so selection marks and entries match any changes made elsewhere.
        if (leftWhileSelecting || selectionManager.isSelectAll(SelectionManager.SelectionScope.APPLIST)) {
            CommonListFragment fragment = getCurrentFragment();
            if (fragment != null) {
                fragment.refreshModel();
            }
        }
    }

}
