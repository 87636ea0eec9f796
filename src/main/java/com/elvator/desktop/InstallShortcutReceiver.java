/*
 * Handles the INSTALL_SHORTCUT broadcast. onReceive checks the action and extracts the shortcut
 * intent. handleInstallShortcut resolves a label, falling back to the target activity's label, and
 * encodes an optional bitmap icon as Base64 PNG. It then places a LaunchItem holding the launch
 * intent URI through addItemAnywhere, announces the page and notifies DesktopLaunchManager.
 * Shortcuts with no resolvable package, or aimed at the excluded package, are dropped.
 */
package com.elvator.desktop;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.elvator.common.PreferenceHelper;
import com.elvator.desktop.bean.LaunchItem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class InstallShortcutReceiver extends BroadcastReceiver {

    private static final String ACTION_INSTALL_SHORTCUT =
            "com.android.launcher.action.INSTALL_SHORTCUT";

    /**
     * Same PNG encoding as the pin flow, but the bitmap is left unrecycled; returns null only when
     * the stream throws IOException.
     */
    static byte[] bitmapToPng(Bitmap bitmap) {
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
            Log.e("InstallShortcut", "Could not write icon");
            return null;
        }
    }
    /**
     * The component's package takes priority, then the intent's package, and finally "". For
     * example, an intent with only setPackage("a.b") yields "a.b".
     */
    private static String getTargetPackage(Intent launchIntent) {
        ComponentName componentName = launchIntent.getComponent();
        final String packageName;
        if (componentName != null) {
            packageName = componentName.getPackageName();
        } else {
            packageName = null;
        }
        final String targetPackage;
        if (packageName == null) {
            targetPackage = launchIntent.getPackage();
        } else {
            targetPackage = packageName;
        }
        if (targetPackage == null) {
            return "";
        }
        return targetPackage;
    }

    private static void handleInstallShortcut(Context context, Intent data, Intent intent) {
        // This URI is what the stored item launches later, so it is taken before anything else.
        String intentUriStr = intent.toUri(0);
        String label = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
        if (label == null) {
            label = "";
            // With no component (a package only) there is no activity to take the label from.
            if (intent.getComponent() != null) try {
                final PackageManager pm = context.getPackageManager();
                final ActivityInfo info = pm.getActivityInfo(
                        intent.getComponent(), 0);
                label = info.loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException nnfe) {
                // Do nothing
            }
        }

        // Only the bitmap icon extra is read; a shortcut that supplies its icon another way is
        // stored with an empty icon string.
        Bitmap bitmap = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
        String bitmapStr = "";
        if (bitmap != null) {
            byte[] bytes = bitmapToPng(bitmap);
            bitmapStr = Base64.encodeToString(bytes, 0, bytes.length, 0);
        }

        String targetPackage = getTargetPackage(intent);
        if (TextUtils.isEmpty(targetPackage)) {
            return;
        }

        if (TextUtils.equals(targetPackage, "com.elvator.phoneapp")) {
            return;
        }

        LaunchItem item = new LaunchItem(label, targetPackage, bitmapStr, intentUriStr);
        // The returned page index names the page in the spoken announcement.
        int index = DesktopLaunchManager.getInstance().addItemAnywhere(item);
        PreferenceHelper.getInstance().announce(label+"快捷方式成功添加至"+DesktopLaunchManager.getInstance().getPageName(index));
        DesktopLaunchManager.getInstance().notifyLaunchChanged(context);
    }

    @Override
    public void onReceive(Context context, Intent data) {
        // Any other action is ignored; a missing shortcut intent also ends handling silently.
        if (!ACTION_INSTALL_SHORTCUT.equals(data.getAction())) {
            return;
        }

        Intent intent = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        if (intent != null) {
            handleInstallShortcut(context, data, intent);
        }
    }
}
