/*
 * The constructor converts the dp thresholds to pixels and installs the handler as the view's
 * touch listener. onTouch tracks one stroke at a time in fields reset on each down, reports touch
 * down, move and lift as they happen, and decides on lift between swipe, double tap and a delayed
 * tap. Long press and the pending tap are main-thread runnables that later events cancel or run
 * early; touches arrive on the main thread too, so the fields need no locking.
 */
package com.elvator.common.gesture;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.elvator.common.PreferenceHelper;

/**
 * Touch listener of one view that turns its MotionEvents into gestures and reports each one
 * through onGesture(id, event). Ids: 1 swipe up, 2 swipe down, 3 swipe left, 4 swipe right,
 * 20 tap, 21 double tap, 22 touch down, 23 long press, 25 move, 27 lift.
 * <p>
 * A swipe is a one-finger stroke longer than {@link #SWIPE_MIN_DISTANCE_DP} made faster than
 * {@link #SWIPE_MIN_VELOCITY_DP} per second; a slower stroke only moves. A tap is reported once
 * the double-tap timeout passed without a second tap.
 */
public class GestureHandler implements View.OnTouchListener {

    public interface GestureListener {
        void onTouchActionPerformed(MotionEvent e, GestureEvents.Gesture g);
    }

    /**
     * Sees a gesture before anything else; returning true consumes it.
     */
    public interface OnPriorityGestureListener {
        boolean onPriorityGesture(int gestureType, MotionEvent event, View view);
    }

    static final int SWIPE_MIN_DISTANCE_DP = 40;
    static final int SWIPE_MIN_VELOCITY_DP = 200;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SparseArray<GestureListener> listeners = new SparseArray<GestureListener>();
    private final int touchSlop;
    private final int doubleTapSlop;
    private final float swipeMinDistance;
    private final float swipeMinVelocity;

    private boolean longPressEnabled = false;
    private int longPressMs = ViewConfiguration.getLongPressTimeout();

    private float downX;
    private float downY;
    private long downTime;
    private boolean moved;
    private boolean multiTouch;
    private boolean longPressed;
    private boolean secondTap;
    /**
     * Copies owned and recycled by this class, because the framework reuses the event it passes to
     * onTouch once dispatch returns.
     */
    private MotionEvent downEvent;
    private MotionEvent pendingTap;

    private final Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            longPressed = true;
            onGesture(23, downEvent);
        }
    };

    private final Runnable tapRunnable = new Runnable() {
        @Override
        public void run() {
            MotionEvent tap = pendingTap;
            pendingTap = null;
            onGesture(20, tap);
            // The tap event is recycled right after the listener returns, so listeners must not
            // keep it.
            tap.recycle();
        }
    };

    public GestureHandler(Context context, View view) {
        ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
        doubleTapSlop = config.getScaledDoubleTapSlop();
        swipeMinDistance = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SWIPE_MIN_DISTANCE_DP,
                context.getResources().getDisplayMetrics());
        swipeMinVelocity = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SWIPE_MIN_VELOCITY_DP,
                context.getResources().getDisplayMetrics());
        view.setOnTouchListener(this);
    }

    /**
     * Long press (23) is reported only when enabled, after the finger rested longPressMs.
     */
    public void configure(boolean longPressEnabled, int longPressMs) {
        // Takes effect from the next touch down, where the long-press runnable is scheduled.
        this.longPressEnabled = longPressEnabled;
        this.longPressMs = longPressMs;
    }

    public void setGestureListener(int id, GestureListener listener) {
        // One listener per gesture id; a later call for the same id replaces the earlier listener.
        listeners.put(id, listener);
    }

    /**
     * Hands the gesture to the listener registered for its id.
     */
    protected void onGesture(int id, MotionEvent event) {
        GestureListener listener = listeners.get(id);
        if (listener != null) {
            listener.onTouchActionPerformed(event, GestureEvents.Gesture.of(id));
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A down close to a pending tap makes it a double tap.
                secondTap = pendingTap != null
                        && Math.hypot(event.getX() - pendingTap.getX(), event.getY() - pendingTap.getY()) < doubleTapSlop;
                // A pending tap too far from the new down is reported at once, before this down's
                // own touch-down gesture; a close one is dropped so the coming lift reports a
                // double tap instead.
                if (pendingTap != null) {
                    handler.removeCallbacks(tapRunnable);
                    if (!secondTap) {
                        tapRunnable.run();
                    } else {
                        pendingTap.recycle();
                        pendingTap = null;
                    }
                }
                downX = event.getX();
                downY = event.getY();
                downTime = event.getEventTime();
                moved = false;
                multiTouch = false;
                longPressed = false;
                if (downEvent != null) {
                    downEvent.recycle();
                }
                downEvent = MotionEvent.obtain(event);
                onGesture(22, event);
                if (longPressEnabled) {
                    handler.postDelayed(longPressRunnable, longPressMs);
                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                multiTouch = true;
                // A second finger cancels long press and, through multiTouch, suppresses swipe and
                // tap on lift.
                handler.removeCallbacks(longPressRunnable);
                break;

            case MotionEvent.ACTION_MOVE:
                // Movement past the touch slop cancels long press and marks the stroke as moved
                // even if the finger comes back; move is reported for every event, inside the slop
                // too.
                if (!moved && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
                    moved = true;
                    handler.removeCallbacks(longPressRunnable);
                }
                onGesture(25, event);
                break;

            case MotionEvent.ACTION_UP:
                handler.removeCallbacks(longPressRunnable);
                // Lift is reported for every stroke before deciding what else it was; a stroke
                // that already gave a long press or used two fingers reports nothing more.
                onGesture(27, event);
                if (longPressed || multiTouch) {
                    break;
                }
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                if (moved || Math.hypot(dx, dy) > touchSlop) {
                    float distance = Math.max(Math.abs(dx), Math.abs(dy));
                    // The dominant axis gives the distance, and the duration is at least 1 ms to
                    // avoid dividing by zero. At density 2 the thresholds are 80 px and 400 px/s:
                    // dy -150 and dx 30 over 200 ms is 750 px/s, a swipe up (1); the same stroke
                    // over 500 ms is 300 px/s and reports nothing more. Equal distances count as
                    // horizontal.
                    long duration = Math.max(1, event.getEventTime() - downTime);
                    if (distance >= swipeMinDistance && distance * 1000f / duration >= swipeMinVelocity) {
                        if (Math.abs(dy) > Math.abs(dx)) {
                            onGesture(dy < 0 ? 1 : 2, event);
                        } else {
                            onGesture(dx < 0 ? 3 : 4, event);
                        }
                    }
                } else if (secondTap) {
                    secondTap = false;
                    onGesture(21, event);
                } else {
                    // A single tap waits the double-tap timeout in tapRunnable, so a quick nearby
                    // second down can turn it into a double tap.
                    pendingTap = MotionEvent.obtain(event);
                    handler.postDelayed(tapRunnable, ViewConfiguration.getDoubleTapTimeout());
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(longPressRunnable);
                break;

            default:
                break;
        }
        // Returning true for every action, including down, keeps the view receiving the rest of
        // the stroke.
        return true;
    }

    /**
     * Tells the user that the gesture is switched off.
     */
    public static void notifyGestureDisabled(Context context, int id) {
        // Ids 1 and 2 are named in the spoken message and any other id gets a generic word; the
        // text goes through speak, so it is silent when speech is switched off.
        String name;
        switch (id) {
            case 1:
                name = "上滑";
                break;
            case 2:
                name = "下滑";
                break;
            default:
                name = "该";
                break;
        }
        PreferenceHelper.getInstance().speak(name + "手势已关闭");
    }
}
