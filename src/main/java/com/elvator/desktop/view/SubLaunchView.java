/*
 * Shows launch items in a grid that is driven by gestures and keys instead of direct touch,
 * tracking its own focused adapter position and speaking each newly focused item. Intercepted
 * touches go to a GestureHandler whose numbered listeners call handleTouch, moveFocus,
 * activateFocusedItem, invokeFocusedAction or handleLongPress. Keys enter through dispatchKeyDown
 * and dispatchKeyUp, which feed a KeyHandler that calls back onKeyTap and onKeyLongPress. Every
 * focus change goes through focusItem, which updates focusPosition, the adapter highlight, speech,
 * scrolling and child backgrounds. When a MultiSelectHost has everything selected, delete gestures
 * and keys go to handleDeleteKey.
 */
package com.elvator.desktop.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.elvator.common.CommonUtils;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.PreferenceHelper;
import com.elvator.common.SoundEffects;
import com.elvator.common.SoundEffects.EffectType;
import com.elvator.common.TipListener;
import com.elvator.common.TouchModeManager;
import com.elvator.common.gesture.GestureEvents;
import com.elvator.common.gesture.GestureHandler;
import com.elvator.common.view.CommonListView;
import com.elvator.desktop.R;
import com.elvator.desktop.SelectionManager;
import com.elvator.desktop.bean.LaunchItem;
import com.elvator.lockscreen.IconGridAdapter;

import java.util.List;

import key.event.helper.KeyHandler;

public class SubLaunchView extends LinearLayout implements KeyHandler.KeyEventListener {
	private LaunchItemClickListener clickListener;
	private LaunchItemActionListener actionListener;

	/**
	 * Receives the raw key events from dispatchKeyDown and dispatchKeyUp; this view registers
	 * itself as its listener, so it gets onKeyTap and onKeyLongPress.
	 */
	private KeyHandler keyHandler = new KeyHandler();

	private GestureHandler gestureDetector;

	private GridView gridView;
	private IconGridAdapter adapter;

	/**
	 * Adapter position of the focused item, not a child index; -1 means nothing is focused, and
	 * the value can outlive a shrinking list, which getFocusLauncheItem guards against.
	 */
	private int focusPosition = -1;
	/**
	 * When true, focusItem runs again for the position that is already focused, re-announcing it;
	 * starts true and is set again by gesture 27.
	 */
	private boolean needsRefocus = true;

	private MultiSelectHost multiSelectHost;
	private Activity activity;

	/**
	 * Only affects the spoken hint in focusItem: when true, editable items also get the long-press
	 * hint.
	 */
	private boolean longPressable = false;

	/**
	 * Whether a spoken tip from focusItem is still pending, paired with the id speakWithCallback
	 * returned for it; tipCallback clears the flag only when that same id finishes, so an older
	 * tip ending does not reset a newer one.
	 */
	private boolean tipShown = false;
	private int tipId = -1;
	private final TipListener tipCallback = new TipListener() {
		@Override
		public void onTipCleared(int finishedId, int nextId) {
			if (tipId == finishedId) {
				tipShown = false;
			}
		}
	};

	/**
	 * Resource drawn behind the focused child; it stays null until applyTheme sets it, and
	 * focusItem then falls back to R.drawable.customshape.
	 */
	private Integer highlightBackground = null;

	public SubLaunchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The context must be an Activity, because items launch against it and focus changes are
		// reported to it; any other context throws ClassCastException here.
		this.activity = (Activity) context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.sublaunchlayout, this);

		gridView = (GridView) findViewById(R.id.app_grid);
		// The grid never takes focus itself; focus lives in focusPosition and is drawn by
		// focusItem.
		gridView.setFocusable(false);
		gridView.setFocusableInTouchMode(false);
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			private int scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Plays the scroll tone only while the grid is actually moving. The cast applies
				// to firstVisibleItem, so the division is done in float: first visible 10 of 40
				// items gives 0.25 + 0.5 = 0.75.
				if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					PreferenceHelper.getInstance().playEffect(EffectType.EFFECT_TYPE_TB_VIEW_SCROLLED_TONE, 1f,
							(float) firstVisibleItem / totalItemCount + 0.5f, true);
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				this.scrollState = scrollState;
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// Once scrolling settles, a focus that is off screen, including -1 (nothing
					// focused), moves to the first visible item, so focus ends on something the
					// user can see.
					if (focusPosition < gridView.getFirstVisiblePosition()
							|| focusPosition > gridView.getLastVisiblePosition()) {
						selectItem(gridView.getFirstVisiblePosition());
					}
				}
			}
		});
		adapter = new IconGridAdapter(activity, true);
		gridView.setAdapter(adapter);

		setupGestures(context);
		keyHandler.register(this);
	}

	/**
	 * Marks the selection state dirty first, even when no host is found. An explicitly set host
	 * wins; otherwise the Activity is used if it implements MultiSelectHost, and with neither the
	 * delete is dropped.
	 */
	private void handleDeleteKey() {
		SelectionManager.getInstance().markDirty();
		MultiSelectHost host = multiSelectHost;
		if (host == null) {
			Activity current = activity;
			if (current instanceof MultiSelectHost) {
				host = (MultiSelectHost) current;
			} else {
				return;
			}
		}
		host.confirmDelete();
	}

	private void setupGestures(Context context) {
		gestureDetector = new GestureHandler(context, this) {
			// Copy of the ACTION_DOWN event, kept so it can be replayed to the grid if a second
			// finger arrives; copies from MotionEvent.obtain must be recycled, which
			// recycleCachedEvent does.
			private MotionEvent cachedEvent = null;
			// True once the current touch sequence has had two pointers, so its final ACTION_UP is
			// also forwarded to the grid.
			private boolean multiTouch = false;

			private void recycleCachedEvent() {
				if (cachedEvent != null) {
					cachedEvent.recycle();
					cachedEvent = null;
				}
			}

			@Override
			protected void onGesture(int gesture, MotionEvent event) {
				// In select-all multi-selection one gesture becomes a delete: gesture 2 when the
				// touch mode is non-zero, gesture 4 when it is zero. The delete consumes the
				// gesture, so its normal listener does not run.
				if (TouchModeManager.getInstance().getTouchMode() != 0) {
					if (gesture == 2) {
						if (multiSelectHost != null && multiSelectHost.isMultiSelectEnabled()) {
							if (SelectionManager.getInstance()
									.isSelectAll(multiSelectHost.getHostMode())) {
								handleDeleteKey();
								return;
							}
						}
					}
				} else {
					if (gesture == 4) {
						if (multiSelectHost != null && multiSelectHost.isMultiSelectEnabled()) {
							if (SelectionManager.getInstance()
									.isSelectAll(multiSelectHost.getHostMode())) {
								handleDeleteKey();
								return;
							}
						}
					}
				}
				// Gestures 1 and 2 are refused, with a notification, when TouchModeManager
				// disables them; everything else goes on to GestureHandler's own handling and the
				// listeners set below.
				if ((gesture == 1
						&& !TouchModeManager.getInstance().isPreviousGestureEnabled(gesture)) ||
						(gesture == 2
						&& !TouchModeManager.getInstance().isNextGestureEnabled(gesture))) {
					GestureHandler.notifyGestureDisabled(context, gesture);
					return;
				}
				super.onGesture(gesture, event);
			}

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Two-finger touches are also passed to the grid so it can scroll
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					multiTouch = false;
					// A copy is kept because the delivered event cannot be held past this call.
					cachedEvent = MotionEvent.obtain(event);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (multiTouch) {
						gridView.onTouchEvent(event);
					}
					recycleCachedEvent();
				}
				// On the first two-pointer event the cached down is replayed first, so the grid
				// sees a sequence that starts with a down; later two-pointer events go straight
				// through. Until a second finger appears, the grid receives nothing from here.
				if (event.getPointerCount() == 2) {
					if (cachedEvent != null) {
						gridView.onTouchEvent(cachedEvent);
						recycleCachedEvent();
					}
					multiTouch = true;
					gridView.onTouchEvent(event);
				}
				// Every event also reaches the gesture recognizer, so two-finger input is seen
				// both by the grid and by the gesture listeners.
				return super.onTouch(v, event);
			}
		};
		gestureDetector.configure(true, 1200);
		// Listeners are keyed by numeric gesture id: touch focusing (22, 25), activation (20, 21),
		// long press (23), secondary and primary actions (3, 4), previous and next focus (1, 2),
		// and forcing a re-announce (27).
		gestureDetector.setGestureListener(22, new GestureHandler.GestureListener() {
			@Override
			public void onTouchActionPerformed(MotionEvent e, GestureEvents.Gesture gesture) {
				handleTouch(e);
			}
		});

		gestureDetector.setGestureListener(25, new GestureHandler.GestureListener() {
			@Override
			public void onTouchActionPerformed(MotionEvent e, GestureEvents.Gesture gesture) {
				// For this id only move events re-focus; every other action is ignored.
				if (e.getAction() != MotionEvent.ACTION_MOVE) {
					return;
				}
				handleTouch(e);
			}
		});

		gestureDetector.setGestureListener(20, new GestureHandler.GestureListener() {
			@Override
			public void onTouchActionPerformed(MotionEvent e, GestureEvents.Gesture gesture) {
				// If the touch did not change focus (the point misses every item, or lands on the
				// item already focused), the currently focused item is activated instead.
				if (!handleTouch(e)) {
					activateFocusedItem();
				}
			}
		});

		gestureDetector.setGestureListener(21, new GestureHandler.GestureListener() {
			@Override
			public void onTouchActionPerformed(MotionEvent e, GestureEvents.Gesture gesture) {
				activateFocusedItem();
			}
		});

		gestureDetector.setGestureListener(23, new GestureHandler.GestureListener() {
			@Override
			public void onTouchActionPerformed(MotionEvent e, GestureEvents.Gesture gesture) {
				handleLongPress();
			}
		});

		gestureDetector.setGestureListener(3, new GestureHandler.GestureListener() {
			@Override
			public void onTouchActionPerformed(MotionEvent e, GestureEvents.Gesture gesture) {
				invokeFocusedAction(false);
			}
		});

		gestureDetector.setGestureListener(4, new GestureHandler.GestureListener() {
			@Override
			public void onTouchActionPerformed(MotionEvent e, GestureEvents.Gesture gesture) {
				invokeFocusedAction(true);
			}
		});

		gestureDetector.setGestureListener(1, new GestureHandler.GestureListener() {
			@Override
			public void onTouchActionPerformed(MotionEvent e, GestureEvents.Gesture gesture) {
				moveFocus(false);
			}
		});

		gestureDetector.setGestureListener(2, new GestureHandler.GestureListener() {
			@Override
			public void onTouchActionPerformed(MotionEvent e, GestureEvents.Gesture gesture) {
				moveFocus(true);
			}
		});

		gestureDetector.setGestureListener(27, new GestureHandler.GestureListener() {
			@Override
			public void onTouchActionPerformed(MotionEvent e, GestureEvents.Gesture gesture) {
				needsRefocus = true;
			}
		});
	}

	/**
	 * Focuses the item under the touch point without activating it; returns true only when focus
	 * changed or was re-announced.
	 */
	private boolean handleTouch(MotionEvent e) {
		return selectItemAtPoint(e, false);
	}

	/**
	 * Hit-tests only the children currently laid out, against screen rectangles; for example, the
	 * child at index 2 with first visible position 8 is adapter position 10. Returns false when no
	 * child contains the point. allowActivate is passed to focusItem as requireChange, so when it
	 * is true, touching the already focused item activates that item instead of re-announcing it.
	 */
	private boolean selectItemAtPoint(MotionEvent e, boolean allowActivate) {
		// Raw (screen) coordinates, as the children's locations below are on the screen.
		int x = (int) e.getRawX();
		int y = (int) e.getRawY();

		int itemAtPosition = -1;
		Rect hitRect = new Rect();
		int[] location = new int[2];
		for (int position = 0; position < gridView.getChildCount(); position++) {
			View v = gridView.getChildAt(position);
			v.getLocationOnScreen(location);
			hitRect.left = location[0];
			hitRect.top = location[1];
			hitRect.right = location[0] + v.getWidth();
			hitRect.bottom = location[1] + v.getHeight();
			if (hitRect.contains(x, y)) {
				itemAtPosition = position + gridView.getFirstVisiblePosition();
				break;
			}
		}
		if (itemAtPosition == -1) {
			return false;
		}

		boolean selected = focusItem(itemAtPosition, allowActivate);
		if (!selected && allowActivate) {
			activateFocusedItem();
		}

		return selected;
	}

	private void moveFocus(boolean down) {
		// Focus wraps around: up from 0 goes to the last item, and down from the last item goes to
		// 0. From -1, down goes to 0. An empty grid has nothing to focus.
		if (adapter.getCount() == 0) {
			return;
		}
		int newPosition = (down ? focusPosition + 1 : focusPosition - 1);
		if (newPosition < 0) {
			newPosition = adapter.getCount() - 1;
		} else if (newPosition >= adapter.getCount()) {
			newPosition = 0;
		}
		selectItem(newPosition);
	}

	/**
	 * Does nothing, not even the click sound, when no valid item is focused. A click listener
	 * takes over launching; without one the item launches itself, and any exception from the
	 * launch is printed and swallowed.
	 */
	private void activateFocusedItem() {
		LaunchItem launchItem = getFocusLauncheItem();
		if (launchItem != null) {
			SoundEffects.play(EffectType.EFFECT_TYPE_TB_VIEW_CLICKED);
			if (clickListener != null) {
				clickListener.onItemClick(launchItem);
			} else {
				try {
					launchItem.launch(activity);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Passes the focused item to the action listener, and that item is null when nothing valid is
	 * focused; without a listener the action is dropped.
	 */
	private void invokeFocusedAction(boolean primary) {
		LaunchItem launchItem = getFocusLauncheItem();
		if (actionListener != null) {
			if (primary) {
				actionListener.onItemPrimaryAction(launchItem);
			} else {
				actionListener.onItemSecondaryAction(launchItem);
			}
		}
	}

	/**
	 * Focuses a position unless it is already focused and no refocus is pending.
	 */
	private boolean selectItem(int globalPosition) {
		return focusItem(globalPosition, false);
	}

	/**
	 * Returns false without side effects when requireChange is set and the position is already
	 * focused, or when it is already focused and needsRefocus is false. Otherwise it records the
	 * position, clears needsRefocus, highlights, announces and scrolls, then returns true. The
	 * position must be a valid adapter position, because the item there is read back and spoken.
	 */
	private boolean focusItem(int globalPosition, boolean requireChange) {
		if (requireChange && globalPosition == focusPosition) {
			return false;
		}
		if (globalPosition == focusPosition && !needsRefocus) {
			return false;
		}
		focusPosition = globalPosition;
		needsRefocus = false;

		adapter.setSelectedPosition(globalPosition, false);
		CommonUtils.notifyFocusChanged(activity);
		SoundEffects.play(EffectType.EFFECT_TYPE_LINE_SWITCH);

		LaunchItem launchItem = getFocusLauncheItem();

		SelectionManager mgr = SelectionManager.getInstance();
		SelectionManager.SelectionScope mode =
				(multiSelectHost != null) ? multiSelectHost.getHostMode()
				: SelectionManager.SelectionScope.DESKTOP;
		int reportLevel = PreferenceHelper.getInstance().getInt("ReportOperateTipLevel", 0);
		boolean allSelected = multiSelectHost != null
				&& multiSelectHost.isMultiSelectEnabled()
				&& mgr.isSelectAll(mode);

		// Picks one of three announcements. In select-all multi-selection it speaks the selection
		// manager's label for the item. A non-zero ReportOperateTipLevel adds an activation hint
		// to the item text, worded for keyboard or touch, and tracks the result as a tip. At level
		// 0 only the item text is spoken.
		if (allSelected) {
			PreferenceHelper.getInstance().speak(mgr.getItemLabel(mode, launchItem));
		} else if (reportLevel != 0) {
			StringBuilder sb = new StringBuilder(launchItem.getSpeakText());
			sb.append(CommonListView.keyboardMode ? "[p500]按确认键激活" : "[p500]双击激活");
			// The long-press hint is added only at level 2, for editable items in a longPressable
			// view, with LongPressToDeleteIcon on (default true). For example, level 1 gives text
			// plus the activation hint, and level 2 on such an item gives text, the activation
			// hint and the long-press hint.
			if (longPressable && reportLevel == 2
					&& launchItem.isEditable()
					&& PreferenceHelper.getInstance().getBoolean("LongPressToDeleteIcon", true)) {
				sb.append(CommonListView.keyboardMode ? ",按住确认键" : ",长按");
				sb.append("弹出更多操作");
			}
			tipShown = true;
			tipId = PreferenceHelper.getInstance().speakWithCallback(0, sb.toString(), tipCallback);
		} else {
			PreferenceHelper.getInstance().speak(launchItem.getSpeakText());
		}
		// Scrolls only when the target lies outside the visible range.
		if (globalPosition < gridView.getFirstVisiblePosition()
				|| globalPosition > gridView.getLastVisiblePosition()) {
			gridView.smoothScrollToPosition(globalPosition);
		}
		// Child index maps to adapter position by adding the first visible position; the focused
		// child gets the highlight and every other visible child is set to colour 0.
		for (int index = 0; index < gridView.getChildCount(); index++) {
			View child = gridView.getChildAt(index);
			if (child != null) {
				if (gridView.getFirstVisiblePosition() + index == globalPosition) {
					child.setBackgroundResource(
							highlightBackground != null ? highlightBackground : R.drawable.customshape);
				} else {
					child.setBackgroundColor(0);
				}
			}
		}

		return true;
	}

	/**
	 * With LongPressToDeleteIcon on (default true) and everything selected in multi-select mode, a
	 * long press cancels the selection instead of acting on an item. With no valid focused item it
	 * cancels any active multi-selection. Otherwise it reports to the click listener, and does
	 * nothing without one.
	 */
	private void handleLongPress() {
		if (PreferenceHelper.getInstance().getBoolean("LongPressToDeleteIcon", true)) {
			SelectionManager mgr = SelectionManager.getInstance();
			if (multiSelectHost != null && multiSelectHost.isMultiSelectEnabled()
					&& mgr.isSelectAll(multiSelectHost.getHostMode())) {
				multiSelectHost.cancelSelection();
				return;
			}
		}
		LaunchItem launchItem = getFocusLauncheItem();
		if (launchItem == null) {
			if (multiSelectHost != null && multiSelectHost.isMultiSelectEnabled()) {
				multiSelectHost.cancelSelection();
			}
			return;
		}
		if (clickListener != null) {
			clickListener.onItemLongClick(launchItem);
		}
	}

	public void refreshItems() {
		adapter.notifyDataSetChanged();
	}

	/**
	 * Returns null for -1 and for a position past the end of a list that has since shrunk.
	 */
	public LaunchItem getFocusLauncheItem() {
		if (focusPosition >= 0 && focusPosition < adapter.getCount()) {
			return adapter.getItem(focusPosition);
		}
		return null;
	}

	/**
	 * Acts only while a tip started by focusItem is still pending; the flag is cleared first, so
	 * repeated calls speak at most once.
	 */
	public void clearTip() {
		if (tipShown) {
			tipShown = false;
			PreferenceHelper.getInstance().speak("[p50]");
		}
	}

	/**
	 * Replaces the listeners and items but keeps focusPosition, so the old index now refers into
	 * the new list.
	 */
	public void setItems(LaunchItemClickListener clickListener, LaunchItemActionListener actionListener, List<LaunchItem> launchItems) {
		this.clickListener = clickListener;
		this.actionListener = actionListener;
		adapter.setItems(launchItems);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return true;
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
			handleLongPress();
		}
		return false;
	}

	@Override
	public boolean onKeyTap(int keyCode) {
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
			activateFocusedItem();
		} else {
			if (multiSelectHost != null && SelectionManager.getInstance()
					.isSelectAll(multiSelectHost.getHostMode())) {
				if (keyCode == KeyEvent.KEYCODE_DEL
						|| keyCode == KeyEvent.KEYCODE_FORWARD_DEL) {
					handleDeleteKey();
				} else if (keyCode == KeyEvent.KEYCODE_BACK) {
					multiSelectHost.cancelSelection();
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Sets the adapter's selected position but leaves focusPosition unchanged, so the next focus
	 * move still starts from the old value.
	 */
	public void setItemsAndFocus(LaunchItemClickListener clickListener, LaunchItemActionListener actionListener, List<LaunchItem> launchItems, int position) {
		this.clickListener = clickListener;
		this.actionListener = actionListener;
		adapter.setItems(launchItems);
		adapter.selectPosition(position);
	}

	public void setItemsAndSelect(LaunchItemClickListener clickListener, LaunchItemActionListener actionListener, List<LaunchItem> launchItems, LaunchItem focusItem) {
		this.clickListener = clickListener;
		this.actionListener = actionListener;
		adapter.setItemsWithout(launchItems, focusItem);
	}

	/**
	 * Swaps the items while keeping the current listeners and focusPosition.
	 */
	public void updateItems(List<LaunchItem> launchItems) {
		adapter.setItems(launchItems);
	}

	/**
	 * Does nothing while the theme is locked. Only the two known list themes change the background
	 * and highlight; for any other theme those stay as they were, but the adapter is still given
	 * the theme and redrawn.
	 */
	public void applyTheme() {
		if (TouchModeManager.isThemeLocked()) {
			return;
		}
		int theme = ListTouchFormActivity.getListTheme(getContext());
		if (theme == ListTouchFormActivity.LISTTOUCHFORMTHEME_1) {
			setBackgroundResource(R.color.common_list_bg);
			highlightBackground = R.color.common_list_item_bg_selected;
		} else if (theme == ListTouchFormActivity.LISTTOUCHFORMTHEME_2) {
			setBackgroundResource(R.color.common_list_bg_2);
			highlightBackground = R.color.common_list_item_bg_selected_2;
		}
		adapter.setTheme(getContext(), theme);
		adapter.notifyDataSetChanged();
	}

	public void setLongPressable(boolean longPressable) {
		this.longPressable = longPressable;
	}

	/**
	 * Keeps the adapter's scope and checkable state in step with the host; a null host turns
	 * checkability off and leaves the last scope set.
	 */
	public void setMultiSelectHost(MultiSelectHost host) {
		this.multiSelectHost = host;
		if (adapter != null) {
			if (host != null) {
				adapter.setListType(host.getHostMode());
				adapter.setCheckable(host.isMultiSelectEnabled());
			} else {
				adapter.setCheckable(false);
			}
		}
	}

	/**
	 * Every key goes to keyHandler first, which may call back onKeyTap or onKeyLongPress. Up and
	 * Down then move focus with wrap-around, and Right triggers the primary action on key down.
	 * Left, Centre and Enter do nothing here, so confirm keys act only through keyHandler's
	 * callbacks.
	 */
	public void dispatchKeyDown(int keyCode, KeyEvent event) {
		keyHandler.handleKeyDown(keyCode, event);
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
			|| keyCode == KeyEvent.KEYCODE_ENTER
			|| keyCode == KeyEvent.KEYCODE_DPAD_LEFT
			|| keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
			|| keyCode == KeyEvent.KEYCODE_DPAD_UP
			|| keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_UP:
					moveFocus(false);
					break;

				case KeyEvent.KEYCODE_DPAD_DOWN:
					moveFocus(true);
					break;

				case KeyEvent.KEYCODE_DPAD_RIGHT:
					invokeFocusedAction(true);
					break;

				case KeyEvent.KEYCODE_DPAD_LEFT:
					break;

				case KeyEvent.KEYCODE_DPAD_CENTER:
				case KeyEvent.KEYCODE_ENTER:
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Key-ups are only forwarded to keyHandler; nothing in this view acts on them directly.
	 */
	public void dispatchKeyUp(int keyCode, KeyEvent event) {
		keyHandler.handleKeyUp(keyCode, event);
	}
}
