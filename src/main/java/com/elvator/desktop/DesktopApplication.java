/*
 * The application class. On startup it initialises the config file and the app initializer,
 * preloads two folder sounds into a shared SoundPool, and records the instance. playFolderSound
 * relies on that instance: when the phone app's version code reaches the threshold, the effect
 * plays through AppVersionHelper; otherwise the preloaded local sound plays.
 */
package com.elvator.desktop;

import android.media.AudioManager;
import android.media.SoundPool;

import com.elvator.automationtools.AutomationApplication;
import com.elvator.common.AppVersionHelper;

public class DesktopApplication extends AutomationApplication {

    private static DesktopApplication instance;

    /**
     * Allows at most two simultaneous streams. Both sound ids stay -1 until onCreate loads them,
     * and the >= 0 guards in playFolderSound skip playback until then.
     */
    private static final SoundPool soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
    private static int folderOpenSoundId = -1;
    private static int folderCloseSoundId = -1;

    /**
     * Uses instance for the version lookup, so it depends on onCreate having run. The local
     * SoundPool path plays at full volume with no loop.
     */
    public static void playFolderSound(boolean open) {
        if (AppVersionHelper.getVersionCode(instance, "com.elvator.phoneapp") >= 6751) {
            AppVersionHelper.Effect effect = open ? AppVersionHelper.Effect.EFFECT_FOLDER_OPEN : AppVersionHelper.Effect.EFFECT_FOLDER_CLOSE;
            AppVersionHelper.playEffect(effect);
        } else if (open && folderOpenSoundId >= 0) {
            soundPool.play(folderOpenSoundId, 1f, 1f, 0, 0, 1.0f);
        } else if (!open && folderCloseSoundId >= 0) {
            soundPool.play(folderCloseSoundId, 1f, 1f, 0, 0, 1.0f);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        com.elvator.common.ConfigFile.init(getFilesDir().getAbsolutePath() + "/config.data");
        app.base.core.AppInitializer.init(this);
        folderOpenSoundId = soundPool.load(this, R.raw.folderopen, 1);
        folderCloseSoundId = soundPool.load(this, R.raw.folderclose1, 1);

        // instance is assigned last, after the config and sounds are set up.
        instance = this;
    }
}
