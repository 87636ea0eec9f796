/*
 * Shared Robolectric fixtures for the lockscreen tests. They record sound effects, install
 * packages, consume started intents, look up desktop items, open EditActivity, and drive list
 * rows, keys and dialogs by their visible text. The effects and menu fields hold per-test state:
 * recordEffects fills effects, and edit() sets menu, which must happen before row(String) or
 * rows(menu). The dialog helpers always act on the most recent dialog, so tests answer dialogs in
 * the order they appear.
 */
package com.elvator.lockscreen;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvator.common.CmdItem;
import com.elvator.common.PreferenceHelper;
import com.elvator.desktop.DesktopLaunchManager;
import com.elvator.desktop.LauncherTestBase;
import com.elvator.desktop.R;
import com.elvator.desktop.bean.LaunchItem;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Effects heard, installed apps, keys, list rows, dialog answers. */
abstract class ScreenHelper extends LauncherTestBase {
    /**
     * Effect type ids in the order they were played, added by the speech stub.
     */
    final List<Integer> effects = new ArrayList<>();
    /**
     * The launch-data singleton that the activities under test also use.
     */
    DesktopLaunchManager dm = DesktopLaunchManager.getInstance();
    Window menu; // of the last edit menu

    @Before
    public void recordEffects() {
        // The subclass logs effect types instead of playing them; text handling comes unchanged
        // from the inherited Speech.
        speech = new Speech() {
            @Override
            public void playEffect(int type, float volume, float pitch, boolean flag) {
                effects.add(type);
            }
        };
        // Registering the stub routes all speech made through PreferenceHelper to it; the loop
        // after it drains intents left over from setup, so the first next() in a test sees only
        // new ones.
        PreferenceHelper.getInstance().setSpeakService(speech, app, null);
        while (next() != null) ;
    }

    /**
     * Builds the smallest PackageInfo the tests need; a null cls installs a package with no
     * activity, and sourceDir follows the /data/app/<pkg>/base.apk pattern that the share test
     * expects.
     */
    void install(String pkg, String cls, String label, int version) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = version;
        ApplicationInfo ai = info.applicationInfo = new ApplicationInfo();
        ai.packageName = pkg;
        ai.nonLocalizedLabel = label;
        ai.sourceDir = "/data/app/" + pkg + "/base.apk";
        if (cls != null) {
            ActivityInfo activity = new ActivityInfo();
            activity.packageName = pkg;
            activity.name = cls;
            activity.applicationInfo = ai;
            info.activities = new ActivityInfo[] {activity};
        }
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Desktop started as HOME; what it started on the way is dropped. */
    Desktop desktop() {
        Desktop desktop = Robolectric.buildActivity(Desktop.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().get();
        while (next() != null) ;
        return desktop;
    }

    /**
     * Takes the oldest intent not yet read, or null when none is left; each call consumes one.
     */
    Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    LaunchItem item(int page, String name) {
        // A linear search by display name on one page; the first match wins and null means absent.
        for (LaunchItem i : dm.getPageItems(page)) if (i.getName().equals(name)) return i;
        return null;
    }

    /** The edit menu as EditActivity.start and kin open it. */
    EditActivity edit(LaunchItem item, Intent intent) {
        // The item is passed through the manager's selection, set before the activity is created.
        dm.setSelectedItem(item);
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        // Keeps this menu's window for row(String); a later edit() replaces it.
        menu = edit.getWindow();
        return edit;
    }

    /**
     * A full press is sent as a DOWN and then an UP event, so handlers on either phase run.
     */
    static void key(Activity activity, int code) {
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0));
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, code, 0));
    }

    static Window dialog() {
        return ShadowDialog.getLatestDialog().getWindow();
    }

    static List<String> rows(Window window) {
        ListView list = window.findViewById(R.id.list);
        List<String> rows = new ArrayList<>();
        // Labels come from the adapter's CmdItem cmdStr, so every row counts, not only the rows on
        // screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(((CmdItem) list.getAdapter().getItem(i)).cmdStr);
        return rows;
    }

    static void row(Window window, String part) {
        List<String> rows = rows(window);
        // Clicks the first row whose label contains the fragment; if none does, get() runs past
        // the end and throws, failing the test.
        int i = 0;
        while (!rows.get(i).contains(part)) i++;
        ((ListView) window.findViewById(R.id.list)).performItemClick(null, i, 0);
    }

    void row(String part) {
        row(menu, part);
    }

    /** Types text (unless null) in the dialog's field, taps its button. */
    static void answer(String text, String button) {
        View root = dialog().getDecorView();
        if (text != null) ((EditText) find(root, EditText.class, null)).setText(text);
        find(root, Button.class, button).performClick();
    }

    /**
     * A depth-first search that returns the first view of the given type whose text equals the
     * given text exactly; with a null text only the type is checked. The text is read through a
     * TextView cast, which covers Button and EditText.
     */
    private static View find(View view, Class<?> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }
}
