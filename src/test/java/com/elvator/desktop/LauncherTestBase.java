/*
 * Sets up every desktop test the same way: before each test it gives PreferenceHelper a recording
 * Speech stub as the speech service, resets DesktopLaunchManager (capacity, selected item,
 * reloaded layout, page 0) and clears both SelectionManager scopes. Tests check spoken feedback
 * through speech.texts or heard, and call idle to run work that was posted to the paused main
 * looper.
 */
package com.elvator.desktop;

import android.app.Application;
import android.os.Looper;

import com.elvator.common.PreferenceHelper;
import com.elvator.desktop.SelectionManager.SelectionScope;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import lib.core.speak.ISpeakService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared start of the tests: a recording speech service handed to PreferenceHelper, and the
 * process-wide singletons set back to a first start (Robolectric keeps statics between tests).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LauncherTestBase {

    /** The phoneapp's speech service as a test sees it: every text, in order. */
    public static class Speech extends ISpeakService.Stub {
        /**
         * Appended by both speak methods, so the order is the order of the calls.
         */
        public final List<String> texts = new ArrayList<>();
        /**
         * Returned by requestCallback; null unless a test sets it.
         */
        public String answer;
        private int id;

        public void speak(String text, int mode) {
            texts.add(text);
        }

        public int speakWithCallback(int mode, String text) {
            texts.add(text);
            // Ids count from 1 for each Speech instance.
            return ++id;
        }

        /**
         * Sound effects are ignored and not recorded.
         */
        public void playEffect(int type, float volume, float pitch, boolean flag) {
        }

        public String requestCallback(int type) {
            return answer;
        }

        /** True when some spoken text contains part. */
        public boolean heard(String part) {
            for (String text : texts) {
                if (text != null && text.contains(part)) {
                    return true;
                }
            }
            return false;
        }
    }

    protected Application app;
    protected Speech speech;

    @Before
    public void resetLauncher() {
        app = RuntimeEnvironment.getApplication();
        speech = new Speech();
        PreferenceHelper.getInstance().setSpeakService(speech, app, null);
        DesktopLaunchManager manager = DesktopLaunchManager.getInstance();
        // Tests set small capacities; passing -1 here before the reload keeps one test's limit
        // from affecting the next.
        manager.setPageCapacity(-1);
        manager.setSelectedItem(null);
        manager.loadLaunchData(app);
        manager.setCurrentPage(0);
        SelectionManager.getInstance().clearSelection(SelectionScope.DESKTOP);
        SelectionManager.getInstance().clearSelection(SelectionScope.APPLIST);
    }

    /** Runs what the main thread has posted within the given time. */
    protected static void idle(long millis) {
        // Moves the paused main looper's clock forward by millis and runs the tasks that are due;
        // idle(0) runs only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
