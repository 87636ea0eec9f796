/*
 * Maps interface sounds to their service codes and plays them through PreferenceHelper at volume 1
 * and pitch 1; with no speech service bound, play does nothing.
 */
package com.elvator.common;

/**
 * Interface sounds, played by the phoneapp's speech service.
 */
public class SoundEffects {

    public enum EffectType {
        EFFECT_TYPE_TB_VIEW_CLICKED(1),
        EFFECT_TYPE_LINE_SWITCH(2),
        EFFECT_TYPE_TB_VIEW_SCROLLED_TONE(3);

        /** Code of the effect in ISpeakService.playEffect. */
        final int code;

        EffectType(int code) {
            this.code = code;
        }
    }

    public static void play(EffectType type) {
        PreferenceHelper.getInstance().playEffect(type, 1f, 1f, false);
    }
}
