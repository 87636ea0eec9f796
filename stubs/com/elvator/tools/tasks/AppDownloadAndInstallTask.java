/*
 * Stand-in for the market's download-and-install task, an outside library that no registry serves.
 * It hands the package to the app store installed on this device.
 */
package com.elvator.tools.tasks;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class AppDownloadAndInstallTask {

    /** Opens the store's page of the package; name is the app's name as the user knows it. */
    public static void execute(Context context, String packageName, String name) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
