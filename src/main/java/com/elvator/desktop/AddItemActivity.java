/*
 * Turns a pin-item request delivered to this activity into a desktop entry. onCreate extracts the
 * LauncherApps.PinItemRequest from the launching intent and hands a shortcut request's
 * ShortcutInfo to addShortcutItem. addShortcutItem encodes the icon as a Base64 PNG and stores the
 * launch intent URI and user serial number as JSON extras. It then places a LaunchItem through
 * DesktopLaunchManager and either pins the shortcut itself or passes confirmation to the companion
 * activity. The static helpers read the package's pinned-id set and re-pin it; unpinShortcut uses
 * them to drop one id. onCreate sets isPinAction before addShortcutItem reads it.
 */
package com.elvator.desktop;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.UserHandle;
import android.os.UserManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Window;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvator.common.PortraitActivity;
import com.elvator.common.CommonUtils;
import com.elvator.common.PreferenceHelper;
import com.elvator.desktop.bean.LaunchItem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 添加 ShortcutInfo 活动
 */

@SuppressLint("NewApi")
public class AddItemActivity extends PortraitActivity {

    /**
     * Set in onCreate from the launch action before addShortcutItem runs. When true, this activity
     * neither pins nor accepts the request; it replies RESULT_OK and starts the companion confirm
     * activity instead.
     */
    private boolean isPinAction;

    /**
     * Keeps list order and duplicates and returns a mutable list, so callers can add or remove one
     * id before re-pinning. A null list, such as a failed query, throws NullPointerException,
     * which both callers catch.
     */
    private static List<String> getShortcutIds(List<ShortcutInfo> shortcutInfoList) {
        // 获取快捷方式 ID 列表
        List<String> shortcutIds = new ArrayList<>(shortcutInfoList.size());
        for (ShortcutInfo shortcutInfo : shortcutInfoList) {
            shortcutIds.add(shortcutInfo.getId());
        }
        return shortcutIds;
    }

    /**
     * Draws the icon at its intrinsic size and returns PNG bytes. The bitmap is RGB_565 when the
     * drawable reports opaque and ARGB_8888 otherwise, and the finally block always recycles it.
     * An intrinsic size of zero or -1 makes createBitmap throw. The method returns null only on
     * IOException.
     */
    private byte[] iconToBytes(Icon icon) {
        // 使用 Icon 获取 Drawable
        Drawable drawable = icon.loadDrawable(this);

        // 创建相同尺寸的位图
        Bitmap bitmap = Bitmap.createBitmap(
                drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                        : Bitmap.Config.RGB_565);

        // 在位图上重绘 Drawable
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);

        // 注意: 为了避免创建一个可能很大的 ByteArrayOutputStream
        // 我们将对您的字节数组的预估大小作出假设
        int size = bitmap.getWidth() * bitmap.getHeight() * 4;

        // 创建缓冲区以接收所有压缩数据
        ByteArrayOutputStream out = new ByteArrayOutputStream(size);

        try {
            // 将图标写入 ByteArrayOutputStream
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * A missing extra or one of another type gives null, and onCreate then finishes without doing
     * anything.
     */
    private LauncherApps.PinItemRequest getPinItemRequest(Intent intent) {
        Parcelable parcelableExtra = intent.getParcelableExtra(LauncherApps.EXTRA_PIN_ITEM_REQUEST);
        return parcelableExtra instanceof LauncherApps.PinItemRequest ?
                (LauncherApps.PinItemRequest) parcelableExtra : null;
    }

    /**
     * Returns false and adds nothing when the package is empty, when the id equals the package
     * name plus ".launcher", or when the shortcut belongs to the excluded package. It returns true
     * once the item is placed. The icon is encoded before these checks run.
     */
    private boolean addShortcutItem(Context context, ShortcutInfo shortcutInfo) {
        String label = String.valueOf(shortcutInfo.getShortLabel());

        Icon icon = null;
        try {
            // getIcon is reached by reflection, and any failure leaves icon null, so the item is
            // stored with an empty icon string.
            icon = (Icon) ShortcutInfo.class.getMethod("getIcon").invoke(shortcutInfo);
        } catch (Exception ignore) {}
        String iconStr = "";
        if (icon != null) {
            byte[] bytes = iconToBytes(icon);
            iconStr = Base64.encodeToString(bytes, 0, bytes.length, 0);
        }

        String packageName = shortcutInfo.getPackage();
        if (TextUtils.isEmpty(packageName) || TextUtils.equals(shortcutInfo.getId(), packageName + ".launcher")) {
            return false;
        }

        if (TextUtils.equals(packageName, "com.elvator.phoneapp")) {
            return false;
        }

        // The id travels as the "shortcut_id" extra inside this intent's URI; unpinShortcut later
        // parses the URI back and reads that extra to know which id to drop.
        Intent intent = new Intent("android.intent.action.MAIN")
                .addCategory("com.android.launcher3.DEEP_SHORTCUT")
                .setComponent(shortcutInfo.getActivity())
                .setPackage(shortcutInfo.getPackage())
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                .putExtra("shortcut_id", shortcutInfo.getId());

        UserManager um = (UserManager)context.getSystemService(Context.USER_SERVICE);
        JSONObject extras = new JSONObject();
        extras.put("intent.launch", intent.toUri(0));
        // The user is stored as a serial number so it can live in JSON; unpinShortcut turns it
        // back into a UserHandle with getUserForSerialNumber.
        extras.put("userHandle", um.getSerialNumberForUser(shortcutInfo.getUserHandle()));

        LaunchItem item = new LaunchItem(label, packageName,
                iconStr, extras.toJSONString());
        // addItemAnywhere picks the page, and the returned index names that page in the spoken
        // announcement.
        int index = DesktopLaunchManager.getInstance().addItemAnywhere(item);
        PreferenceHelper.getInstance().announce(label+"快捷方式成功添加至"+DesktopLaunchManager.getInstance().getPageName(index));
        DesktopLaunchManager.getInstance().notifyLaunchChanged(this);
        if (isPinAction) {
            setResult(RESULT_OK);
            // After a 1000 ms delay the confirm-pin action is sent to the companion activity in a
            // fresh task; any failure to start it is swallowed.
            new android.os.Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        Intent intent = new Intent(LauncherApps.ACTION_CONFIRM_PIN_SHORTCUT);
                        intent.setClassName("com.elvator.desktopshell", "com.elvator.desktopshell.AddItemActivity");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } catch (Exception e) {
                    }
                }
            }, 1000);
        } else {
            pinShortcut(shortcutInfo);
        }
        return true;
    }

    /**
     * pinShortcuts replaces the whole pinned set for the package and user, so the currently pinned
     * ids are read first and the new id is appended. Passing the new id alone would unpin the
     * others. If the query fails, the exception is printed and nothing is pinned.
     */
    private void pinShortcut(ShortcutInfo shortcutInfo) {
        String packageName = shortcutInfo.getPackage();
        String id = shortcutInfo.getId();
        UserHandle user = shortcutInfo.getUserHandle();

        try {
            List<String> shortcutIds = getShortcutIds(getShortcutsForPackage(this, packageName, user));
            shortcutIds.add(id);
            LauncherApps apps = (LauncherApps)getSystemService(Context.LAUNCHER_APPS_SERVICE);
            apps.pinShortcuts(packageName, shortcutIds, user);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Package, activity and ids are applied only when packageName is non-null; otherwise the query
     * covers every package for the user. Any exception from the service, such as a caller that is
     * not the default launcher, yields null.
     */
    private static List<ShortcutInfo> queryShortcuts(
            Context context, int flag, String packageName, ComponentName activityName, List<String> shortcutIds, UserHandle user) {
        LauncherApps.ShortcutQuery query = new LauncherApps.ShortcutQuery();
        query.setQueryFlags(flag);
        if (packageName != null) {
            query.setPackage(packageName);
            query.setActivity(activityName);
            query.setShortcutIds(shortcutIds);
        }
        try {
            LauncherApps apps = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
            return apps.getShortcuts(query, user);
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * Returns only the shortcuts currently pinned for one package and user, or null when the query
     * fails.
     */
    public static List<ShortcutInfo> getShortcutsForPackage(Context context, String packageName, UserHandle user) {
        return queryShortcuts(context, LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED, packageName, null, null, user);
    }

    /**
     * Does nothing unless the item is non-null, the platform is Android O or later, and the item
     * is a shortcut. It reads back the JSON extras written by addShortcutItem: the launch URI and
     * the user serial number.
     */
    public static void unpinShortcut(Context context, LaunchItem item) {
        if (item != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && item.isShortcut()) {
            try {
                JSONObject shortcutInfo = JSON.parseObject(item.getShortcutInfo());
                String packageName = item.getPackageName();
                String intentUriStr = shortcutInfo.getString("intent.launch");
                long userSerialNumber = shortcutInfo.getLongValue("userHandle");

                // On one manufacturer's devices, when the companion package is installed, the
                // unpin is delegated to that package's service along with the package, URI and
                // serial. Otherwise it is done here by re-pinning the current set minus this id.
                if ("HUAWEI".equals(Build.MANUFACTURER) && CommonUtils.isAppInstalled(context, "com.elvator.desktopshell")) {
                    Intent unPinIntent = new Intent("com.elvator.desktop.action.UNPIN_SHORTCUT");
                    unPinIntent.setPackage("com.elvator.desktopshell");
                    unPinIntent.putExtra("packageName", packageName);
                    unPinIntent.putExtra("intentUriStr", intentUriStr);
                    unPinIntent.putExtra("userSerialNumber", userSerialNumber);
                    context.startService(unPinIntent);
                } else {
                    Intent intent = Intent.parseUri(intentUriStr, 0);
                    UserManager um = (UserManager)context.getSystemService(Context.USER_SERVICE);
                    UserHandle user = um.getUserForSerialNumber(userSerialNumber);
                    String id = intent.getStringExtra("shortcut_id");
                    List<String> shortcutIds = getShortcutIds(getShortcutsForPackage(context, packageName, user));
                    // remove(Object) drops only the first matching id. A null or absent id leaves
                    // the set unchanged, and the pinned set is rewritten as it was.
                    shortcutIds.remove(id);
                    LauncherApps apps = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
                    apps.pinShortcuts(packageName, shortcutIds, user);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Title removal must happen before any content is set. The transparent background and zero
        // dim keep the activity invisible for its short life.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getWindow().setDimAmount(0f);

        LauncherApps.PinItemRequest request = getPinItemRequest(getIntent());
        if (request == null) {
            finish();
            return;
        }
        isPinAction = TextUtils.equals(getIntent().getAction(), "com.elvator.desktopshell.action.PIN_SHORTCUT");

        int requestType = request.getRequestType();
        if (requestType == LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT) {
            ShortcutInfo shortcutInfo = request.getShortcutInfo();
            // The request is accepted only when the item was added and this is not the pin action.
            // The desktop is then brought up at once, and the shortcut owner's launch activity is
            // started 1000 ms later. Request types other than shortcuts skip all of this.
            if (addShortcutItem(this, shortcutInfo) && !isPinAction) {
                request.accept();

                // 启动桌面
                try {
                    Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                    startActivity(intent);
                } catch (Exception ignore) {}

                // 启动应用
                new android.os.Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Intent intent = getPackageManager().getLaunchIntentForPackage(shortcutInfo.getPackage());
                            startActivity(intent);
                        } catch (Exception ignore) {
                        }
                    }
                }, 1000);
            }
        }
        // Every path ends the activity here, including requests that were added and those that
        // were rejected.
        finish();
    }
}
