package com.elvator.common;

/**
 * Told when a tip spoken through PreferenceHelper.speakWithCallback is done.
 */
public interface TipListener {
    /**
     * @param finishedId id of the tip that is done
     * @param nextId id of a newer tip already requested, or -1
     */
    void onTipCleared(int finishedId, int nextId);
}
