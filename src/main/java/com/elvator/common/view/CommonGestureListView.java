/*
 * Turns a ListView into a single-focus list driven by touch gestures and hardware keys, and plays
 * a sound and speaks on each focus change. Gestures arrive through the anonymous GestureHandler
 * built in the constructor. Each one passes the priority listener, then a per-id listener, then
 * onDefaultGesture. Keys go through onKeyDown and onKeyUp. Both paths share focusPosition, and
 * setFocus, clickItem and the OK checks read adapter, which setItemsData installs. An OK key
 * clicks on release, so a long-press timer posted on key down can claim the key before any click
 * happens.
 */
package com.elvator.common.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.elvator.common.ListItem;
import com.elvator.common.ListItemAdapter;
import com.elvator.common.PreferenceHelper;
import com.elvator.common.SoundEffects;
import com.elvator.common.gesture.GestureEvents;
import com.elvator.common.gesture.GestureHandler;

import java.util.List;

/**
 * A list of ListItem rows run by gestures and keys. One row has the focus; it is highlighted and
 * its speak string is spoken when it gets the focus.
 * <p>
 * Gestures: touch down and move focus the row under the finger, a tap focuses the row under the
 * finger and clicks it when it already had the focus, a double tap clicks the focused row, swipe up / down move the focus to the previous /
 * next row (wrapping), and a left swipe goes back (onBackPressed of the activity) when the list
 * belongs to a TouchFormActivity. The priority listener sees every gesture first, then a listener
 * set for the gesture's id replaces the default action.
 * <p>
 * Keys: up / down move the focus, OK (center or enter) clicks the focused row; with key long
 * press enabled, holding a key that has a long-press listener for the set time calls that
 * listener instead of the click.
 */
public class CommonGestureListView extends CommonListView {

    /**
     * Called by keyLongPressRunnable when a key with a registered listener stays down for
     * keyLongPressMs; the view passed is this list.
     */
    public interface OnKeyLongPressListener {
        void onKeyLongPress(KeyEvent event, View view);
    }

    private ListItemAdapter adapter;
    /**
     * Index of the focused row, -1 when there is none; moveFocus treats -1 so that the first step
     * forward lands on row 0 and the first step back lands on the last row.
     */
    private int focusPosition = -1;

    /**
     * Keyed by gesture id; a listener here replaces onDefaultGesture for that id, and putting null
     * brings the default back because get then returns null.
     */
    private final SparseArray<GestureHandler.GestureListener> gestureListeners =
            new SparseArray<GestureHandler.GestureListener>();
    private GestureHandler.OnPriorityGestureListener priorityGestureListener;
    /**
     * Defaults to true, so a left swipe calls onBackPressed whenever the context is an Activity,
     * until this is turned off.
     */
    private boolean extendsTouchFormActivity = true;

    private boolean keyLongPressEnabled = false;
    /**
     * Delay in milliseconds before keyLongPressRunnable fires; it is read only when
     * keyLongPressEnabled is true.
     */
    private int keyLongPressMs;
    private final SparseArray<OnKeyLongPressListener> keyLongPressListeners =
            new SparseArray<OnKeyLongPressListener>();
    /**
     * Copy of the first down event of the key being held; it is non-null from that key down until
     * its key up, and onKeyUp uses its key code to match the release.
     */
    private KeyEvent keyDownEvent;
    /**
     * Set once a long-press listener has run, so that the matching key up skips the OK click;
     * reset on every fresh key down and on key up.
     */
    private boolean keyLongPressed = false;

    private final Runnable keyLongPressRunnable = new Runnable() {
        @Override
        public void run() {
            // Looks the listener up again when the timer fires, so a listener replaced by null
            // while the key is held makes the timer do nothing.
            OnKeyLongPressListener listener = keyLongPressListeners.get(keyDownEvent.getKeyCode());
            if (listener != null) {
                keyLongPressed = true;
                listener.onKeyLongPress(keyDownEvent, CommonGestureListView.this);
            }
        }
    };

    public CommonGestureListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setChoiceMode(CHOICE_MODE_SINGLE);
        new GestureHandler(context, this) {
            @Override
            protected void onGesture(int id, MotionEvent event) {
                // Any gesture turns the shared keyboardMode flag off; onKeyDown turns it back on.
                keyboardMode = false;
                // A true result from the priority listener consumes the gesture, so neither the
                // per-id listener nor the default action runs.
                if (priorityGestureListener != null
                        && priorityGestureListener.onPriorityGesture(id, event, CommonGestureListView.this)) {
                    return;
                }
                GestureHandler.GestureListener listener = gestureListeners.get(id);
                if (listener != null) {
                    listener.onTouchActionPerformed(event, GestureEvents.Gesture.of(id));
                    return;
                }
                onDefaultGesture(id, event);
            }
        };
    }

    /**
     * Default actions by gesture id: 1 and 2 move the focus back and forward, 3 goes back, 20
     * focuses or clicks the touched row, 21 clicks the focused row, 22 and 25 only focus the
     * touched row, and any other id does nothing.
     */
    private void onDefaultGesture(int id, MotionEvent event) {
        int position;
        switch (id) {
            case 1:
                moveFocus(false);
                break;
            case 2:
                moveFocus(true);
                break;
            case 3:
                if (extendsTouchFormActivity && getContext() instanceof Activity) {
                    ((Activity) getContext()).onBackPressed();
                }
                break;
            case 20:
                // Maps the touch point to an adapter position; a touch on no row, such as the
                // empty space below the last row, gives INVALID_POSITION and is ignored.
                position = pointToPosition((int) event.getX(), (int) event.getY());
                if (position != INVALID_POSITION) {
                    // Two-step tap: the first tap on a row focuses and speaks it, and a second tap
                    // on the same row clicks it.
                    if (position != focusPosition) {
                        setFocus(position);
                    } else {
                        clickItem(position);
                    }
                }
                break;
            case 21:
                // The range check stops a click when nothing is focused (-1) or when the list has
                // shrunk below the old focus.
                if (focusPosition >= 0 && focusPosition < adapter.getCount()) {
                    clickItem(focusPosition);
                }
                break;
            case 22:
            case 25:
                position = pointToPosition((int) event.getX(), (int) event.getY());
                // Skipping the row that already has the focus stops a finger held or moving within
                // one row from replaying the sound and the speech on every event.
                if (position != INVALID_POSITION && position != focusPosition) {
                    setFocus(position);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows the given rows; the list is held, so later changes show after notifyDataSetChanged()
     * on the adapter. No row is focused, and the list takes the key focus.
     */
    public void setItemsData(List<ListItem> items) {
        // A new adapter is built on each call, and the old focus and highlight are dropped right
        // after.
        adapter = new ListItemAdapter(getContext(), items);
        setAdapter(adapter);
        focusPosition = -1;
        // Clears the highlight left from the previous rows, which would otherwise mark an
        // unrelated row of the new list.
        clearChoices();
        requestFocus();
    }

    /**
     * Replaces the default action of gesture id (see GestureHandler for the ids).
     */
    public void setGestureListener(int id, GestureHandler.GestureListener listener) {
        gestureListeners.put(id, listener);
    }

    public void setOnPriorityGestureListener(GestureHandler.OnPriorityGestureListener listener) {
        priorityGestureListener = listener;
    }

    /**
     * Whether the list is the content of a TouchFormActivity, whose back a left swipe calls.
     */
    public void setExtendsTouchFormActivity(boolean extendsTouchFormActivity) {
        this.extendsTouchFormActivity = extendsTouchFormActivity;
    }

    public void setKeyLongPressEnabled(boolean enabled, int ms) {
        keyLongPressEnabled = enabled;
        keyLongPressMs = ms;
    }

    public void setOnKeyLongPressListener(int keyCode, OnKeyLongPressListener listener) {
        keyLongPressListeners.put(keyCode, listener);
    }

    private void moveFocus(boolean next) {
        // Wraps at both ends: with 5 rows, moving forward from row 4 gives 5, which becomes 0, and
        // moving back from row 0 gives -1, which becomes 4. An empty or missing adapter leaves the
        // focus as it is.
        int count = adapter == null ? 0 : adapter.getCount();
        if (count == 0) {
            return;
        }
        int position = next ? focusPosition + 1 : focusPosition - 1;
        if (position < 0) {
            position = count - 1;
        } else if (position >= count) {
            position = 0;
        }
        setFocus(position);
    }

    /**
     * Focuses and highlights the row, scrolls it into view and speaks it.
     */
    private void setFocus(int position) {
        focusPosition = position;
        // With CHOICE_MODE_SINGLE set in the constructor, checking this row unchecks the previous
        // one, so only one row is highlighted.
        setItemChecked(position, true);
        // Scrolls only when the row is off screen, so moving between visible rows does not jump
        // the list.
        if (position < getFirstVisiblePosition() || position > getLastVisiblePosition()) {
            setSelection(position);
        }
        SoundEffects.play(SoundEffects.EffectType.EFFECT_TYPE_LINE_SWITCH);
        PreferenceHelper.getInstance().speak(adapter.getSpeakString(position));
    }

    private void clickItem(int position) {
        SoundEffects.play(SoundEffects.EffectType.EFFECT_TYPE_TB_VIEW_CLICKED);
        // The child index is counted from the first visible row; performItemClick then calls the
        // list's item click listener with the adapter's id for that row.
        View child = getChildAt(position - getFirstVisiblePosition());
        performItemClick(child, position, adapter.getItemId(position));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any key down turns the shared keyboardMode flag on.
        keyboardMode = true;
        switch (keyCode) {
            // Up and down are consumed and move the focus with wrapping; repeated downs while the
            // key is held keep stepping.
            case KeyEvent.KEYCODE_DPAD_UP:
                moveFocus(false);
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                moveFocus(true);
                return true;
            default:
                break;
        }
        // OK keys and keys that have a long-press listener are consumed here and acted on in
        // onKeyUp or by the timer, never on key down.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                || keyLongPressListeners.get(keyCode) != null) {
            // Only the first down of a press sets the state; auto-repeat downs while the key is
            // held are consumed without restarting the timer.
            if (event.getRepeatCount() == 0) {
                // The copy is kept so that the timer and onKeyUp can read the key code after this
                // call returns.
                keyDownEvent = new KeyEvent(event);
                keyLongPressed = false;
                if (keyLongPressEnabled && keyLongPressListeners.get(keyCode) != null) {
                    // Without long press enabled, or without a listener for this key, no timer is
                    // posted and only the release can act.
                    postDelayed(keyLongPressRunnable, keyLongPressMs);
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Only the release of the key recorded on key down is handled here; other key ups, and a
        // key up with no matching down, go to ListView.
        if (keyDownEvent != null && keyDownEvent.getKeyCode() == keyCode) {
            // Cancels a pending long press, so a release before keyLongPressMs gives a normal
            // click for OK keys; for other keys the press then does nothing.
            removeCallbacks(keyLongPressRunnable);
            keyDownEvent = null;
            // Clicks on release only for OK keys, only when no long press fired, and only when a
            // valid row has the focus.
            if (!keyLongPressed && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
                    && focusPosition >= 0 && focusPosition < adapter.getCount()) {
                clickItem(focusPosition);
            }
            keyLongPressed = false;
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
