/*
 * A lazily created singleton holds the settings and the speech service handle; init must run
 * before any getter or putter, since prefs is null until then. All plain speaking funnels into one
 * private speak, which skips the service when none is bound or speech is switched off, and clears
 * any pending tip so its listener learns that newer speech replaced it. Tips, requests and effects
 * use the same service, and every listener callback is posted to the main thread.
 */
package com.elvator.common;

import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.elvator.common.SoundEffects.EffectType;
import com.elvator.support.Fusion;

import lib.core.speak.ISpeakService;

/**
 * The app's settings (default SharedPreferences) and its voice: every spoken line goes to the
 * phoneapp's speech service once Desktop has bound it, and always to the log.
 */
public class PreferenceHelper {
    private static final String TAG = "PreferenceHelper";

    /** Speech modes of ISpeakService: 0 replaces what is being spoken, 1 follows it. */
    private static final int MODE_FLUSH = 0;
    private static final int MODE_QUEUE = 1;

    /** Delay of speakDelayed, long enough for the next screen to speak first. */
    private static final long SPEAK_DELAY = 500;

    private static PreferenceHelper instance;

    /**
     * Answer of the speech service to {@link #requestCallback(int, Callback)}.
     */
    public interface Callback {
        void onCallback(String result);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SharedPreferences prefs;
    private ISpeakService speakService;
    /** Speech switched off through Fusion (the ".igTTS" file); read on init and resume. */
    private boolean ttsForbidden;
    private int lastTipId = -1;
    private TipListener pendingTip;
    private int screenWidth;
    private int screenHeight;

    /**
     * Synchronized so two threads asking at once still share one instance.
     */
    public static synchronized PreferenceHelper getInstance() {
        if (instance == null) {
            instance = new PreferenceHelper();
        }
        return instance;
    }

    public void init(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        ttsForbidden = Fusion.forbiddenTTS();
    }

    /** Reads the speech switch again when the desktop comes back. */
    public void resume() {
        ttsForbidden = Fusion.forbiddenTTS();
    }

    /**
     * Desktop hands over the service on every connect and disconnect (null then); the binding
     * itself (context, connection) stays with Desktop.
     */
    public void setSpeakService(ISpeakService service, Context context, ServiceConnection connection) {
        speakService = service;
    }

    public void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    // ---- settings ----

    public boolean getBoolean(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    public int getInt(String key, int def) {
        return prefs.getInt(key, def);
    }

    public String getString(String key, String def) {
        return prefs.getString(key, def);
    }

    /**
     * commit writes synchronously and blocks the caller until the value is stored; each put is its
     * own edit.
     */
    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).commit();
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    public void saveString(String key, String value) {
        putString(key, value);
    }

    // ---- speech ----

    public void speak(String text) {
        // speak, speakNow and speakImmediately all flush; speakAsync, prompt, speakPrompt and
        // announce all queue after current speech.
        speak(text, MODE_FLUSH, false);
    }

    public void speakNow(String text) {
        speak(text, MODE_FLUSH, false);
    }

    public void speakImmediately(String text) {
        speak(text, MODE_FLUSH, false);
    }

    /** Speech that is heard even when Fusion has speech switched off. */
    public void forceSpeak(String text) {
        speak(text, MODE_FLUSH, true);
    }

    public void speakAsync(String text) {
        speak(text, MODE_QUEUE, false);
    }

    public void prompt(String text) {
        speak(text, MODE_QUEUE, false);
    }

    public void speakPrompt(String text) {
        speak(text, MODE_QUEUE, false);
    }

    public void announce(String text) {
        speak(text, MODE_QUEUE, false);
    }

    /** Speaks after a short delay, after what the next screen says on opening. */
    public void speakDelayed(final String text) {
        // The runnable checks the service and the switch only when it runs, half a second later,
        // and cannot be cancelled once posted.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                speak(text, MODE_QUEUE, false);
            }
        }, SPEAK_DELAY);
    }

    /** The one way text reaches the speech service. */
    private void speak(String text, int mode, boolean force) {
        // Logged before any check, so the text appears in the log even when nothing is spoken.
        Log.i(TAG, "speak: " + text);
        // force lets forceSpeak bypass the Fusion switch but never the missing-service case.
        if (speakService == null || (ttsForbidden && !force)) {
            return;
        }
        try {
            speakService.speak(text, mode);
            // Plain speech passes -1 as the next id, so a pending tip listener hears that it was
            // replaced by speech without an id.
            clearTip(-1);
        } catch (RemoteException e) {
            Log.w(TAG, "speech service failed", e);
        }
    }

    /**
     * A tip counts as being spoken until later speech replaces it; its listener then hears
     * onTipCleared(tip id, id of the replacing tip or -1) on the main thread.
     */
    private void clearTip(final int nextId) {
        // pendingTip is nulled before posting, so a tip is reported at most once even if several
        // later speeches follow.
        final TipListener tip = pendingTip;
        if (tip == null) {
            return;
        }
        pendingTip = null;
        final int id = lastTipId;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                tip.onTipCleared(id, nextId);
            }
        });
    }

    /**
     * Speaks a tip and returns its id (-1 when nothing was handed to the service); the tip's
     * listener is told when later speech replaces it.
     */
    public int speakWithCallback(int mode, String text, final TipListener tip) {
        Log.i(TAG, "speak tip: " + text);
        // Unlike speak this has no force path, and a failure or missing service leaves any earlier
        // pending tip in place.
        if (speakService == null || ttsForbidden) {
            return -1;
        }
        final int id;
        try {
            id = speakService.speakWithCallback(mode, text);
        } catch (RemoteException e) {
            Log.w(TAG, "speech service failed", e);
            return -1;
        }
        // The old tip is cleared with the new id before the new one is recorded: with tip 5
        // pending and the service returning 6, the old listener hears onTipCleared(5, 6) and tip 6
        // becomes pending.
        clearTip(id);
        lastTipId = id;
        pendingTip = tip;
        return id;
    }

    /**
     * Asks the speech service for the answer to a request; the callback runs on the main thread
     * only when the service answers.
     */
    public void requestCallback(int type, final Callback callback) {
        if (speakService == null) {
            return;
        }
        final String result;
        try {
            // The service answers through the return value of this call, so the caller waits for
            // it; a null answer means the callback never runs.
            result = speakService.requestCallback(type);
        } catch (RemoteException e) {
            Log.w(TAG, "speech service failed", e);
            return;
        }
        if (result != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onCallback(result);
                }
            });
        }
    }

    public void playEffect(EffectType type, float volume, float pitch, boolean flag) {
        playEffect(type.code, volume, pitch, flag);
    }

    /** Effects by their service code (SoundEffects.EffectType and AppVersionHelper.Effect). */
    void playEffect(int code, float volume, float pitch, boolean flag) {
        // Effects ignore the Fusion speech switch and only need a bound service.
        if (speakService == null) {
            return;
        }
        try {
            speakService.playEffect(code, volume, pitch, flag);
        } catch (RemoteException e) {
            Log.w(TAG, "speech service failed", e);
        }
    }
}
