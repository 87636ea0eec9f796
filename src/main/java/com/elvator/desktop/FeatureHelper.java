/*
 * Static helpers for the desktop: a themed drawable lookup, a default-launcher check through the
 * package manager, and a feature check that needs the static context set first.
 */
package com.elvator.desktop;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import com.elvator.common.FeatureChecker;

/**
 * Small helpers the desktop shares: drawables, the default-home check and the toolbox check.
 */
public class FeatureHelper {
	/**
	 * Set by Desktop when it starts; used by the checks that take no context.
	 */
	public static Context context;

	public static Drawable getDrawable(Context context, int id) {
		// Resolves the drawable against the context's theme, so theme attributes inside it take
		// that theme's values.
		return context.getResources().getDrawable(id, context.getTheme());
	}

	/**
	 * True when the HOME intent resolves to this package, i.e. this launcher is the default home.
	 */
	public static boolean isDefaultHome(Context context) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		// MATCH_DEFAULT_ONLY limits the answer to the default home, and the package compare makes
		// a result from any other package count as not default.
		ResolveInfo info = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return info != null && info.activityInfo != null
				&& context.getPackageName().equals(info.activityInfo.packageName);
	}

	/**
	 * True when the installed toolbox carries the tools that replace the separate apps (such as
	 * the remote controller), so those apps are hidden from the app lists.
	 */
	public static boolean isFeatureEnabled() {
		return FeatureChecker.isEnabled(context);
	}
}
