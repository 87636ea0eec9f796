/*
 * Runs the launcher as a device would and asserts nothing; it fails only if an exception escapes.
 * A fake speech binder is registered before Desktop is built, so any bind made while the activity
 * is created or resumed already resolves to it. The main looper is then advanced so delayed
 * start-up work runs. After that, the grid's adapter is read for icon names and the decor view is
 * drawn into a bitmap. NATIVE graphics mode makes that drawing produce real pixels.
 */
package com.elvator.desktop;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;

import com.elvator.desktop.bean.LaunchItem;
import com.elvator.lockscreen.Desktop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import lib.core.speak.ISpeakService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host's part under Robolectric and nothing more. Android creates
 * DesktopApplication, the phoneapp's speech service (another program) is a binder that prints what
 * it is asked to speak, and Desktop starts as the HOME activity. Prints the spoken lines and the
 * icons that the desktop shows, and writes target/desktop.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartDesktop {

    @Test
    public void start() throws Exception {
        // The phoneapp is installed and offers its speech service.
        PackageInfo phoneapp = new PackageInfo();
        phoneapp.packageName = "com.elvator.phoneapp";
        // Installing a PackageInfo with only a package name makes the package visible to the
        // package manager, with a version code of 0.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(phoneapp);
        Intent speakIntent = new Intent("com.elvator.phoneapp.SpeakServiceForApp");
        speakIntent.setClassName("com.elvator.phoneapp", "com.elvator.phoneapp.SpeakServiceForApp");
        // A bindService call whose intent matches speakIntent connects to this anonymous binder
        // instead of starting a real service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                speakIntent, new ComponentName("com.elvator.phoneapp", "com.elvator.phoneapp.SpeakServiceForApp"),
                new ISpeakService.Stub() {
                    // Counter for speakWithCallback: calls return 1, 2, 3, … in call order.
                    private int id;

                    public void speak(String text, int mode) {
                        System.out.println("spoken: " + text);
                    }

                    public int speakWithCallback(int mode, String text) {
                        speak(text, mode);
                        return ++id;
                    }

                    // Effects are dropped and requestCallback answers null, so any caller relying
                    // on either gets no result.
                    public void playEffect(int type, float volume, float pitch, boolean flag) {
                    }

                    public String requestCallback(int type) {
                        return null;
                    }
                });

        // Desktop starts as the HOME activity; its posted start-up tasks run; the window gets focus.
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ActivityController<Desktop> controller = Robolectric.buildActivity(Desktop.class, home).setup();
        // idleFor moves the fake clock forward 2 seconds and runs every task due in that span,
        // including delayed posts from start-up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Some work waits for window focus, so focus is given only after the start-up tasks; the
        // idle that follows runs what focus posts.
        controller.windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();

        Desktop desktop = controller.get();
        // The adapter's items are expected to be LaunchItem; the cast in the loop throws
        // otherwise.
        Adapter icons = ((GridView) desktop.findViewById(R.id.app_grid)).getAdapter();
        for (int i = 0; i < icons.getCount(); i++) {
            System.out.println("icon: " + ((LaunchItem) icons.getItem(i)).getName());
        }

        View screen = desktop.getWindow().getDecorView();
        // If layout left the decor view at width or height 0, createBitmap throws
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory; if target/ does not exist,
        // FileOutputStream throws FileNotFoundException.
        File png = new File("target/desktop.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }
}
