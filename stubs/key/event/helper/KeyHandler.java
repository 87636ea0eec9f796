/*
 * Stand-in for the key library's KeyHandler, an outside library that no registry serves.
 * It tells a tap from a long press by the times of the key down and key up events.
 */
package key.event.helper;

import android.view.KeyEvent;

public class KeyHandler {

    /** Short hold time in ms, set by the callers; tap and long press are told apart by longTimeout. */
    public static int shortTimeout = 500;

    /** Hold time in ms from which a key press counts as a long press. */
    public static int longTimeout = 1000;

    /** Receives the taps and long presses this handler recognises. */
    public interface KeyEventListener {
        boolean onKeyLongPress(int keyCode, KeyEvent event);

        boolean onKeyTap(int keyCode);
    }

    private KeyEventListener listener;

    /** Key code of the press being followed, or -1 when no key is down. */
    private int downKeyCode = -1;

    /** True once the press being followed was reported as a long press. */
    private boolean longPressed;

    public void register(KeyEventListener listener) {
        this.listener = listener;
    }

    /**
     * The first down starts following the key; a repeat held for longTimeout or more reports the
     * long press at once (only once per press).
     */
    public void handleKeyDown(int keyCode, KeyEvent event) {
        if (event.getRepeatCount() == 0) {
            downKeyCode = keyCode;
            longPressed = false;
            return;
        }
        if (keyCode == downKeyCode && !longPressed
                && event.getEventTime() - event.getDownTime() >= longTimeout) {
            longPressed = true;
            if (listener != null) {
                listener.onKeyLongPress(keyCode, event);
            }
        }
    }

    /**
     * A release before longTimeout is a tap; a release after it is a long press, unless a repeat
     * already reported it. An up without a matching down is ignored.
     */
    public void handleKeyUp(int keyCode, KeyEvent event) {
        if (keyCode != downKeyCode) {
            return;
        }
        boolean reported = longPressed;
        downKeyCode = -1;
        longPressed = false;
        if (reported || listener == null) {
            return;
        }
        if (event.getEventTime() - event.getDownTime() >= longTimeout) {
            listener.onKeyLongPress(keyCode, event);
        } else {
            listener.onKeyTap(keyCode);
        }
    }
}
