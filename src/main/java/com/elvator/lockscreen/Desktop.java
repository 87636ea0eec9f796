/*
 * Home-screen activity that shows the launch items kept by DesktopLaunchManager in a
 * MainLaunchView and turns clicks, long clicks and key events into app launches, multi-select
 * actions or edit screens, speaking prompts through a bound speech service. onCreate sets up the
 * shared helpers, registers the broadcast receivers and binds the grid. It then polls every 500 ms
 * until the view reports a capacity before it finishes page setup. The static speakService and
 * screen-state fields are shared by the service connection, the receiver and the lifecycle
 * callbacks. onResume rebinds the speech service when it is missing or dead, and onDestroy
 * releases the binding and the receiver.
 */
package com.elvator.lockscreen;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.elvator.common.AppHelper;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.TouchFormActivity;
import com.elvator.common.CommonUtils;
import com.elvator.common.PreferenceHelper;
import com.elvator.desktop.AppInstallUninstallReceiver;
import com.elvator.desktop.R;
import com.elvator.desktop.bean.LaunchItem;
import com.elvator.desktop.bean.LauncheType;
import com.elvator.desktop.LauncherUtils;
import com.elvator.desktop.DesktopLaunchManager;
import com.elvator.desktop.SelectionManager;
import com.elvator.desktop.SelectionManager.SelectionScope;
import com.elvator.desktop.FeatureHelper;
import com.elvator.desktop.view.MainLaunchView;
import com.elvator.desktop.view.LaunchItemClickListener;
import com.elvator.desktop.view.MultiSelectHost;

import lib.core.speak.ISpeakService;
import key.event.helper.KeyHandler;
import lib.permission.request.PermissionCallback;
import lib.permission.request.PermissionRequest;
import lib.permission.request.PermissionResult;
import lib.permission.request.Permissions;
import lib.stats.agent.PageTracker;

import java.lang.reflect.Method;
import java.util.List;

public class Desktop extends TouchFormActivity implements LaunchItemClickListener,
        MultiSelectHost, PermissionCallback {
    /**
     * Static handler bound to the looper of the thread that first loads this class; both the
     * receiver's counter reset and the onCreate capacity poll post to it.
     */
    public static final Handler mainHandler = new Handler();
    /**
     * Static and written only by the connection callbacks; onResume reads it to decide whether to
     * bind again, treating null or a dead binder the same.
     */
    public static ISpeakService speakService = null;
    /**
     * Set by the screen-off and screen-on broadcasts; announceDesktop reads this flag and the time
     * below to stay silent while the screen is off or has only just come on.
     */
    private static boolean screenOff = false;
    private static long lastScreenOnTime = 0;

    private MainLaunchView launchView;
    /**
     * Remembered on each click and long click so that a failed result for request code 2 in
     * onActivityResult knows which item to treat as broken.
     */
    private LaunchItem clickedItem;
    /**
     * Stamped in onPause and compared in onResume to tell a pause-resume pair that is almost
     * instant; reset to 0 after each resume so only the pause just before counts.
     */
    private long lastPauseTime;
    private AppHelper desktopHelper;
    /**
     * Mirrors the last onWindowFocusChanged value; announceDesktop speaks only while this is true.
     */
    private boolean hasWindowFocus = false;
    /** Set once bindService took this activity's speech-service connection; onDestroy unbinds it. */
    private boolean speakServiceBound = false;

    /**
     * On connect, wraps the binder as ISpeakService and passes it, with the context and this
     * connection, to PreferenceHelper; on disconnect it passes null so speech calls stop using the
     * dead service.
     */
    private ServiceConnection speakServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {// 当进行绑定操作后，绑定成功后会调用该方法。
            speakService = ISpeakService.Stub.asInterface(service);
            PreferenceHelper.getInstance().setSpeakService(Desktop.speakService, CommonUtils.context, speakServiceConnection);
        }

        public void onServiceDisconnected(ComponentName className) {
            speakService = null;
            PreferenceHelper.getInstance().setSpeakService(Desktop.speakService, CommonUtils.context, speakServiceConnection);
        }
    };

    /**
     * Speaks the desktop name only if the window has focus, the screen is on, and more than 500 ms
     * have passed since the last screen-on broadcast. For example, screen-on at 10000 ms and focus
     * at 10300 ms gives 300, which is not over 500, so nothing is spoken. onResume and
     * onWindowFocusChanged both call this.
     */
    private void announceDesktop() {
        if (hasWindowFocus && !screenOff
                && SystemClock.elapsedRealtime() - lastScreenOnTime > 500) {
            PreferenceHelper.getInstance().speak("星光桌面");
        }
    }


    /**
     * Points the static contexts of CommonUtils and FeatureHelper at this activity and initialises
     * PreferenceHelper before anything else in setup uses them.
     */
    private void initDesktop() {
        CommonUtils.context = this;
        FeatureHelper.context = this;
        PreferenceHelper.getInstance().init(this);

        // Reads the pixel size of the default display and gives it to both PreferenceHelper and
        // CommonUtils.
        final DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        PreferenceHelper.getInstance().setScreenSize(metric.widthPixels, metric.heightPixels);
        CommonUtils.setScreenSize(metric.widthPixels, metric.heightPixels);

        // 45秒之内启动启动锁屏服务
        if (SystemClock.elapsedRealtime() < 45000) {
            // elapsedRealtime counts from boot, so this branch runs only when the desktop starts
            // within 45 s of boot; the fromBoot extra tells the lock-screen service so, and any
            // failure to start it is ignored so desktop setup continues.
            try {
                Intent intent = new Intent("com.elvator.lockscreen.LockScreenService");
                intent.setPackage("com.elvator.lockscreen");
                intent.putExtra("fromBoot", true);
                startService(intent);
            } catch (Exception e) {

            }
        }

        // Entry text and the spoken help text that describes swiping between desktops and the page
        // dots.
        mEnterString = getString(R.string.desktop_w);
        mContextHelpString = getString(R.string.desktop_w) + "，通过单指快速左滑或右滑来循环切换桌面，" +
                "屏幕下端也会有五个小点来" +
                "区分当前在哪个桌面，切换到那个桌面，会提示当前桌面名称和该桌面上显示的应用图标个数。";

        // Helper whose onRequestOk runs on a RESULT_OK for request 1000 and whose onResume runs on
        // every resume.
        desktopHelper = new AppHelper(getString(R.string.app_name), "desktop", this);

        // On API 29 and above, if this app is not the default home, it asks the system role
        // manager, through reflection, for the home role and starts that request with code 3.
        // onActivityResult has no case for 3, so the result goes only to super.
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                if (!FeatureHelper.isDefaultHome(this)) {
                    Object roleManager = getSystemService(ROLE_SERVICE);
                    Class cls = Class.forName("android.app.role.RoleManager");
                    Intent intent = (Intent) cls.getDeclaredMethod("createRequestRoleIntent", String.class).invoke(roleManager, "android.app.role.HOME");
                    startActivityForResult(intent, 3);
                }
            } catch (
                    Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * If the guide should not be shown, it only says the app is still installing and keeps the
     * icon. Otherwise it removes the item first, speaks at once a message chosen by item type
     * (shortcut or app), and then sends the launch-changed notice so the view reloads without the
     * icon.
     */
    private void handleLaunchFailure(LaunchItem item) {
        if (!LauncherUtils.shouldShowGuide()) {
            PreferenceHelper.getInstance().speak("应用正在安装,请稍后");
        } else {
            String msg = item.getType() == LauncheType.ShorCut
                    ? "快捷方式已失效，我们将删除此图标，请重新添加！"
                    : "应用程序已卸载或已更新，我们将删除此图标，请从应用管理中进行添加！";
            DesktopLaunchManager.getInstance().removeItem(item);
            PreferenceHelper.getInstance().speakNow(msg);
            DesktopLaunchManager.getInstance().notifyLaunchChanged(this);
        }
    }

    // 注册监听广播
    private void registerReceivers() {
        // Package broadcasts need a filter with the package data scheme. A filter with a data
        // scheme does not match intents that carry no data, so the screen and phone actions get
        // their own filter below with the same receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addDataScheme("package");
        registerReceiver(screenReceiver, filter);

        filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        filter.addAction("com.elvator.desktop.action.launchchanged");
        // The close-system-dialogs action is listened for only on one device model.
        if (CommonUtils.getDeviceModel().equals("alps_TM1_ratech72_wet_rlk_lca")) {
            filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        }
        registerReceiver(screenReceiver, filter);
    }

    /**
     * One receiver handles both filters and tells events apart by action.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        // Counts close-dialog broadcasts that have no reason extra; each one schedules a reset to
        // 0 after 1 s. For example, two broadcasts at t=0 and t=0.6 s bring the count to 2 and
        // send the sleep broadcast, and the reset from the first fires at t=1 s.
        private int closeDialogCount = 0;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra("reason");
                // Broadcasts that carry a reason extra are ignored; only the ones without a reason
                // count towards the sleep trigger.
                if (reason != null) {
                    return;
                }

                closeDialogCount++;
                mainHandler.postDelayed(new Runnable() {
                    public void run() {
                        closeDialogCount = 0;
                    }
                }, 1000);

                if (closeDialogCount == 2) {
                    Intent i = new Intent();
                    i.setAction("com.android.broadcast.SYSTEM_OPERATION");
                    i.putExtra("so", "sleep");
                    context.sendBroadcast(i);
                }
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                // On screen off, any desktop multi-select in progress is dropped and the adapters
                // are redrawn, so the selection does not last past the screen going dark.
                screenOff = true;
                enterFullscreen();

                if (SelectionManager.getInstance().isSelectAll(SelectionScope.DESKTOP)) {
                    SelectionManager.getInstance().clearSelection(SelectionScope.DESKTOP);

                    if (launchView != null) {
                        launchView.refreshAdapters();
                    }
                }
            } else if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
                // An idle call state restores fullscreen; any other state, such as ringing or an
                // active call, leaves fullscreen.
                String phoneState = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
                if (phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                    enterFullscreen();
                } else {
                    exitFullscreen();
                }
            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                screenOff = false;
                // The time of screen-on lets announceDesktop skip the focus change that comes
                // right after the screen wakes.
                lastScreenOnTime = SystemClock.elapsedRealtime();
                exitFullscreen();
            } else if (action.equals("com.elvator.desktop.action.launchchanged")) {
                // Reloads the grid from the manager's current page and sub-items whenever the
                // launch-changed broadcast arrives, for example from handleLaunchFailure.
                launchView.updateItems(DesktopLaunchManager.getInstance().getCurrentPageItems(),
                        DesktopLaunchManager.getInstance().getSubLaunchItems());
            } else if (action.equals(Intent.ACTION_PACKAGE_ADDED) ||
                    action.equals(Intent.ACTION_PACKAGE_REMOVED) || action.equals(Intent.ACTION_PACKAGE_CHANGED)) {
                // The data string has the form "package:<name>", so splitting on ':' puts the
                // package name at index 1. When the phone app that hosts the speech service is
                // installed, the service is bound right away. A failed bind hands the current
                // service to PreferenceHelper, and a successful one sets the flag that onDestroy
                // checks. All three package actions then go on to AppInstallUninstallReceiver.
                if (action.equals(Intent.ACTION_PACKAGE_ADDED) && intent.getDataString() != null) {
                    String[] datas = intent.getDataString().split(":");
                    if (datas != null && datas.length >= 2 && TextUtils.equals(datas[1], "com.elvator.phoneapp")) {
                        Intent speakServiceIntent = new Intent("com.elvator.phoneapp.SpeakServiceForApp");
                        speakServiceIntent.setClassName("com.elvator.phoneapp", "com.elvator.phoneapp.SpeakServiceForApp");
                        if (!bindService(speakServiceIntent, speakServiceConnection, Context.BIND_AUTO_CREATE)) {
                            PreferenceHelper.getInstance().setSpeakService(speakService, Desktop.this, speakServiceConnection);
                        } else {
                            speakServiceBound = true;
                        }
                    }
                }
                AppInstallUninstallReceiver.onPackageChanged(context, intent);
            }
        }

        // Only for one manufacturer: swaps the force-not-fullscreen flag for fullscreen;
        // exitFullscreen does the reverse.
        public void enterFullscreen() {
            if (Build.MANUFACTURER.equals("Xiaomi")) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }

        public void exitFullscreen() {
            if (Build.MANUFACTURER.equals("Xiaomi")) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            }
        }
    };

    /**
     * Saves launch data before starting the desktop. The focusIndex extra is the item's index on
     * the target page, or -1 when indexOf does not find it. When the desktop is already running,
     * onNewIntent reads the toPage extra and opens that page.
     */
    public static void startDesktopAtPage(Activity activity, int fromPageIndex, LaunchItem item) {
        DesktopLaunchManager.getInstance().saveLaunchData(activity);

        List<LaunchItem> pageItems = DesktopLaunchManager.getInstance().getPageItems(fromPageIndex);
        Intent intent = new Intent(activity, Desktop.class);
        intent.putExtra("toPage", fromPageIndex);
        intent.putExtra("focusIndex", pageItems.indexOf(item));
        activity.startActivity(intent);
    }

    /**
     * Does nothing for a null activity or item, or when the manager cannot find the item's page
     * (negative index). It restarts the desktop only when the item's page differs from the page of
     * the given list. For example, an item on page 2 with a list from page 0 calls
     * startDesktopAtPage(activity, 2, item).
     */
    public static void jumpToItemPage(Activity activity,
                                      List<LaunchItem> allLaunchItems, LaunchItem targetItem) {
        if (activity == null || targetItem == null) {
            return;
        }

        int pageIndex = DesktopLaunchManager.getInstance().findPageOf(targetItem);
        if (pageIndex < 0) {
            return;
        }

        if (pageIndex != DesktopLaunchManager.getInstance().indexOfPage(allLaunchItems)) {
            startDesktopAtPage(activity, pageIndex, targetItem);
        }
    }

    /**
     * Stores the item as the manager's selected item and sends only focusIndex. Because toPage is
     * absent, onNewIntent takes the branch that opens SubDesktop in FOLDER mode for that item.
     */
    public static void startDesktopWithFocus(Activity activity, LaunchItem item, int focusIndex) {
        DesktopLaunchManager.getInstance().saveLaunchData(activity);

        DesktopLaunchManager.getInstance().setSelectedItem(item);
        Intent intent = new Intent(activity, Desktop.class);
        intent.putExtra("focusIndex", focusIndex);
        activity.startActivity(intent);
    }

    @Override
    public void onResult(PermissionResult result) {
    }

    @Override
    public void onItemLongClick(LaunchItem item) {
        this.clickedItem = item;
        SelectionManager.getInstance().markDirty();
        EditActivity.start(this, item);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK &&
                SelectionManager.getInstance().isSelectAll(SelectionScope.DESKTOP)) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                launchView.exitMultiSelect();
            }
            return true;
        }

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            launchView.handleKeyDown(event.getKeyCode(), event);
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            launchView.handleKeyUp(event.getKeyCode(), event);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void cancelSelection() {
        launchView.announceMultiSelect();
    }

    /**
     * Does nothing outside desktop multi-select. With an empty selection it speaks a prompt to
     * choose icons. Otherwise it marks the selection dirty and opens BatchEditActivity.
     */
    @Override
    public void confirmDelete() {
        SelectionManager selectionManager = SelectionManager.getInstance();
        if (!selectionManager.isSelectAll(SelectionScope.DESKTOP)) {
            return;
        }

        if (!selectionManager.hasSelection(SelectionScope.DESKTOP)) {
            PreferenceHelper.getInstance().speak("您还未选中任何图标，请选择！");
            return;
        }
        SelectionManager.getInstance().markDirty();
        BatchEditActivity.start(this, false);
    }

    @Override
    public SelectionScope getHostMode() {
        return SelectionScope.DESKTOP;
    }

    public void onMultiSelectCleared() {
    }

    @Override
    public boolean isMultiSelectEnabled() {
        return true;
    }

    @Override
    public void onItemClick(LaunchItem item) {
        this.clickedItem = item;

        SelectionManager selectionManager = SelectionManager.getInstance();
        // 多选逻辑（桌面专属）
        if (selectionManager.isSelectAll(SelectionScope.DESKTOP)) {
            if (!DesktopLaunchManager.getInstance().isSubItem(item) &&
                    SelectionManager.isSelectable(item)) {
                boolean selected = selectionManager.toggleSelection(SelectionScope.DESKTOP, item);
                PreferenceHelper.getInstance().speak(
                        selectionManager.getSelectionSummary(SelectionScope.DESKTOP, item, selected));
                launchView.refreshAdapters();
                return;
            }

            // The null check keeps a null item from reaching the unsupported prompt with an
            // exception.
            if (item != null && item.isFolder()) {
                SelectionManager.getInstance().markDirty();
                try {
                    item.launch(this);
                } catch (Exception e) {
                    e.printStackTrace();
                    handleLaunchFailure(item);
                }
                return;
            }

            PreferenceHelper.getInstance().speak("不支持该操作");
            return;
        }

        // 单击动作：启动应用
        try {
            item.launch(this);
        } catch (Exception e) {
            e.printStackTrace();
            handleLaunchFailure(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1000:
                if (resultCode == RESULT_OK) {
                    desktopHelper.onRequestOk();
                }
                break;
            case 2:
                if (resultCode != RESULT_OK) {
                    handleLaunchFailure(clickedItem);
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if (SelectionManager.getInstance().isSelectAll(SelectionScope.DESKTOP)) {
            launchView.exitMultiSelect();
            return;
        }

        try {
            try {
                Object sbservice = getSystemService("statusbar");
                //得到 StatusBarManager 类
                Class<?> statusBarManager = Class.forName("android.app.StatusBarManager");
                Method collapse = statusBarManager.getMethod("collapse");
                collapse.invoke(sbservice);
            } catch (NoSuchMethodException e) {
                //调用此方法关闭通知抽屉
                Object sbservice = getSystemService("statusbar");
                //得到 StatusBarManager 类
                Class<?> statusBarManager = Class.forName("android.app.StatusBarManager");
                Method collapse = statusBarManager.getMethod("collapsePanels");
                collapse.invoke(sbservice);
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list theme and the key-handler short and long timeouts are static settings, so they
        // are set before the helpers and views that read them are built.
        ListTouchFormActivity.LISTTOUCHFORMTHEME = ListTouchFormActivity.LISTTOUCHFORMTHEME_1;
        KeyHandler.shortTimeout = 1000;
        KeyHandler.longTimeout = 1500;

        // On API levels above 16, four runtime permissions are requested with code 110, and
        // onResult receives the answer.
        if (Build.VERSION.SDK_INT > 16) {
            String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_SMS,
                    Manifest.permission.READ_CONTACTS};
            PermissionRequest.Builder checker = Permissions.with(this);
            checker.permissions(perms);
            checker.request(110, this);
        }

        initDesktop();
        registerReceivers();

        setContentView(R.layout.launch_grid);

        launchView = findViewById(R.id.app_layout);
        // Data must be loaded before bindItems reads the current page and sub-items. The host is
        // set next so that the view's multi-select calls reach this activity.
        DesktopLaunchManager.getInstance().loadLaunchData(this);
        launchView.bindItems(Desktop.this,
                DesktopLaunchManager.getInstance().getCurrentPageItems(),
                DesktopLaunchManager.getInstance().getSubLaunchItems());
        launchView.setMultiSelectHost(this);
        // Makes the first focus gain skip updatePushIcon, because the delayed task below already
        // calls it.
        firstFocus = true;
        // Runs 500 ms after create. A negative capacity means the view is not laid out yet, so the
        // task posts itself again every 500 ms until it gets a value. Then it sets the page
        // capacity and, once only, adds the audio editor item if it is missing. The preference
        // flag defaults to true and is written false whether or not the item was added. Last, it
        // updates the push icon and migrates toolbox items.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 保证Desktop窗口准备好了
                int newCapacity = launchView.getMaxVisibleItemCount();
                if (newCapacity < 0) {
                    mainHandler.postDelayed(this, 500);
                    return;
                }
                DesktopLaunchManager.getInstance().setPageCapacity(newCapacity);

                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Desktop.this);
                if (pref.getBoolean("checkdmaudioeditor", true)) {
                    LaunchItem item = DesktopLaunchManager.getInstance().findAppItem(
                            "com.elvator.dmaudioeditor", "com.elvator.dmaudioeditor.MainActivity");
                    if (item == null) {
                        DesktopLaunchManager.getInstance().addAppItem(
                                Desktop.this.getString(R.string.dmaudioeditor),
                                "com.elvator.dmaudioeditor", "com.elvator.dmaudioeditor.MainActivity");
                    }
                    pref.edit().putBoolean("checkdmaudioeditor", false).commit();
                }

                DesktopLaunchManager.getInstance().updatePushIcon(Desktop.this);
                DesktopLaunchManager.getInstance().migrateToolboxItems(Desktop.this);
            }
        }, 500);
    }

    @Override
    protected void onDestroy() {
        try {
            // Unbind whenever the connection was bound, connected or not; errors from unbinding
            // are ignored.
            if (speakServiceBound) {
                unbindService(speakServiceConnection);
            }
        } catch (Exception ex) {
        }

        // The receiver was registered with two filters, and one unregisterReceiver call removes
        // both.
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
        }

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.hasExtra("toPage")) {
            int toPageIndex = intent.getIntExtra("toPage", -1);
            int focusIndex = intent.getIntExtra("focusIndex", -1);
            launchView.loadPageAt(toPageIndex, focusIndex);
        } else if (intent.hasExtra("focusIndex")) {
            int focusIndex = intent.getIntExtra("focusIndex", -1);
            LaunchItem item = DesktopLaunchManager.getInstance().getSelectedItem();
            SubDesktop.startWithMode(this, SubDesktop.ScreenMode.FOLDER, item, focusIndex);
        }
    }

    @Override
    public void onPause() {
        // Records the pause time for onResume, clears the view's tip state, and drops any desktop
        // multi-select so it does not remain on return.
        super.onPause();

        lastPauseTime = System.currentTimeMillis();
        PageTracker.onPagePause(this);

        launchView.clearTipState();

        if (SelectionManager.getInstance().clearIfSelectAll(SelectionScope.DESKTOP)) {
            launchView.refreshAdapters();
        }
    }

    @Override
    public void onResume() {
        // When the screen is on, the keyguard flag is added only before API 26, and the desktop is
        // announced. Fullscreen is set either way before super.onResume.
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm.isScreenOn()) {
            if (getWindow() != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    getWindow().addFlags(0);
                } else {
                    getWindow().addFlags(
                            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                }
            }

            announceDesktop();
        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onResume();

        // A resume within 30 ms of the last pause, for example a pause at 1000 ms and a resume at
        // 1020 ms (20 < 30), reloads the first page when CommonUtils allows it. abs covers clock
        // steps in either direction.
        if (Math.abs(System.currentTimeMillis() - lastPauseTime) < 30) {
            if (CommonUtils.shouldReloadFirstPage()) {
                launchView.loadFirstPage();
            }
        }
        lastPauseTime = 0;

        PageTracker.onPageResume(this);
        // Rebinds when the service is null or its binder no longer answers a ping, and only when
        // both this package and the phone app are available. The bound flag is set only on
        // success, so onDestroy unbinds only after a successful bind.
        if (speakService == null || !speakService.asBinder().pingBinder()) {
            if (CommonUtils.isPackageAvailable(this, this.getPackageName()) &&
                    CommonUtils.isPackageAvailable(this, "com.elvator.phoneapp")) {
                Intent speakServiceIntent = new Intent("com.elvator.phoneapp.SpeakServiceForApp");
                speakServiceIntent.setClassName("com.elvator.phoneapp", "com.elvator.phoneapp.SpeakServiceForApp");
                if (!bindService(speakServiceIntent, speakServiceConnection, Context.BIND_AUTO_CREATE)) {
                    PreferenceHelper.getInstance().setSpeakService(speakService, this, speakServiceConnection);
                } else {
                    speakServiceBound = true;
                }
            }
        }

        desktopHelper.onResume();
        PreferenceHelper.getInstance().resume();

        // Redraws the adapters if multi-select is still on after resume.
        if (SelectionManager.getInstance().isSelectAll(SelectionScope.DESKTOP)) {
            launchView.refreshAdapters();
        }
    }

    /**
     * True until the first focus gain after create; onCreate sets it again.
     */
    private boolean firstFocus = true;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        hasWindowFocus = hasFocus;

        if (hasFocus) {
            announceDesktop();

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (!firstFocus) {
                DesktopLaunchManager.getInstance().updatePushIcon(this);
            } else {
                firstFocus = false;
            }
        }
    }
}
