/*
 * Enum of the gesture ids used by GestureHandler; the ids have gaps, so of searches all values for
 * a match rather than using the ordinal, and returns null for an id with no constant.
 */
package com.elvator.common.gesture;

/**
 * The gestures GestureHandler reports, each with its id.
 */
public class GestureEvents {

    public enum Gesture {
        /** Swipe up: previous. */
        SWIPE_UP(1),
        /** Swipe down: next. */
        SWIPE_DOWN(2),
        SWIPE_LEFT(3),
        SWIPE_RIGHT(4),
        /** Single tap, reported once no second tap followed. */
        TAP(20),
        DOUBLE_TAP(21),
        TOUCH_DOWN(22),
        LONG_PRESS(23),
        MOVE(25),
        /** The finger is lifted. */
        LIFT(27);

        private final int id;

        Gesture(int id) {
            this.id = id;
        }

        public static Gesture of(int id) {
            for (Gesture gesture : values()) {
                if (gesture.id == id) {
                    return gesture;
                }
            }
            return null;
        }
    }
}
