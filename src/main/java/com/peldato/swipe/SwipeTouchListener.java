/*
 * Lets a RecyclerView item be swiped left to reveal action views lying to its right, by scrolling
 * the item view horizontally, and keeps track of one open item at a time. On ACTION_DOWN,
 * onInterceptTouchEvent finds the touched holder and closes an open item when the touch falls
 * outside that item's visible content. On ACTION_MOVE it claims the gesture once horizontal
 * movement passes the touch slop and exceeds the vertical movement. onTouchEvent then follows the
 * finger with a clamped scrollX, and on release it animates the item open or closed, chosen by
 * position or by a fling. initialX, the velocity tracker and both holder fields are shared between
 * these two callbacks.
 */
package com.peldato.swipe;

import android.animation.ObjectAnimator;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

public class SwipeTouchListener implements RecyclerView.OnItemTouchListener {
	// Animation targets: scroll the item back, or reveal its actions.
	private static final int DIRECTION_CLOSE = 8;
	private static final int DIRECTION_OPEN = 4;

	private RecyclerView recyclerView;
	private int touchSlop;

	float initialX;
	float initialY;
	private VelocityTracker velocityTracker;

	/**
	 * The holder under the current gesture, and the one left open after the last release.
	 */
	SwipeViewHolder swipingHolder = null;
	SwipeViewHolder openHolder = null;

	public SwipeTouchListener(RecyclerView recyclerView) {
		this.recyclerView = recyclerView;

		touchSlop = ViewConfiguration.get(recyclerView.getContext()).getScaledTouchSlop();
	}

	@Override
	public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
		int action = MotionEventCompat.getActionMasked(event);

		if (velocityTracker != null) {
			velocityTracker.addMovement(event);
		}

		if (action == MotionEvent.ACTION_DOWN) {
			initialX = event.getX();
			initialY = event.getY();

			resetVelocityTracker();

			// The cast requires every child's holder to be a SwipeViewHolder.
			View child = this.recyclerView.findChildViewUnder(initialX, initialY);
			if (child != null) {
				swipingHolder = (SwipeViewHolder)this.recyclerView.getChildViewHolder(child);
			}

			if (openHolder != null) {
				// A touch on any other item closes the open one and intercepts, so that touch does
				// not reach the other item.
				if (swipingHolder != openHolder) {
					swipingHolder = null;
					animateSwipe(DIRECTION_CLOSE, openHolder);
					openHolder = null;
					return true;
				}

				View view = openHolder.itemView;
				// Maps the touch into the open item's scrolled content coordinates; inside means
				// the visible content rather than the revealed actions. E.g. width 1000, left 0,
				// scrollX 200: a touch at 500 gives x 700 and closes the item, while one at 850
				// gives 1050 and passes through to the action.
				float x = initialX + view.getScrollX() - view.getLeft();
				float y = initialY + view.getScrollY() - view.getTop();

				if (x >= 0.0f && x < view.getWidth() && y >= 0.0f && y < view.getHeight()) {
					swipingHolder = null;
					animateSwipe(DIRECTION_CLOSE, openHolder);
					openHolder = null;
					return true;
				}
			}
		} else if (action == MotionEvent.ACTION_MOVE) {
			// With no holder, moves are intercepted and then ignored by onTouchEvent, so the rest
			// of the gesture reaches neither the list nor the items.
			if (swipingHolder == null) {
				return true;
			}

			if (velocityTracker == null) {
				return false;
			}

			float deltaX = event.getX() - initialX;
			float deltaY = event.getY() - initialY;
			float absX = Math.abs(deltaX);
			float absY = Math.abs(deltaY);

			// Below the slop nothing is decided yet, and the next move is checked again.
			if (absX < touchSlop) {
				return false;
			}

			// A mostly vertical move drops the tracker, so every later move returns false above
			// and the list keeps the gesture.
			if (absX < absY) {
				recycleVelocityTracker();
				return false;
			}

			// Shifts the anchor by the current scroll, so deltaX in onTouchEvent continues from
			// where an already scrolled item stands instead of snapping back to 0.
			initialX += swipingHolder.itemView.getScrollX();

			return true;
		} else if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
			recycleVelocityTracker();

			swipingHolder = null;
		}

		return false;
	}

	@Override
	public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {
		if (swipingHolder == null) {
			return;
		}

		int action = MotionEventCompat.getActionMasked(event);

		if (velocityTracker != null) {
			velocityTracker.addMovement(event);
		}

		if (action == MotionEvent.ACTION_MOVE) {
			float deltaX = event.getX() - initialX;
			// Clamps deltaX to the range from -actionWidth to 0 and moves the anchor with the
			// finger at each limit, so a change of direction takes effect at once.
			if (deltaX > 0) {
				initialX = event.getX();
				deltaX = 0;
			} else if (deltaX < -swipingHolder.getActionWidth()) {
				initialX = event.getX() + swipingHolder.getActionWidth();
				deltaX = -swipingHolder.getActionWidth();
			}

			// Leftward finger movement gives a negative deltaX and so a positive scrollX; e.g.
			// deltaX -40.3 becomes scrollX 39.
			swipingHolder.itemView.setScrollX((int)(- (deltaX + 0.5f)));
		} else if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
			if (velocityTracker != null) {
				// A unit of 1 gives velocity in pixels per millisecond, so the 0.08 threshold
				// below means 80 pixels per second.
				velocityTracker.computeCurrentVelocity(1);
			}

			// By position, the item opens once at least half the action width is revealed, e.g.
			// scrollX 100 or more when the actions are 200 wide.
			boolean shouldOpen = swipingHolder.itemView.getScrollX() >= (swipingHolder.getActionWidth() / 2);

			float velocityX = velocityTracker.getXVelocity();
			float velocityY = velocityTracker.getYVelocity();

			float absVelocityX = Math.abs(velocityX);
			float absVelocityY = Math.abs(velocityY);
			// A fast horizontal fling decides: to the right closes, to the left opens.
			if (absVelocityX > 0.08 && absVelocityX > absVelocityY) {
				shouldOpen = !(velocityX > 0);
			}

			animateSwipe(shouldOpen ? DIRECTION_OPEN : DIRECTION_CLOSE, swipingHolder);

			if (shouldOpen) {
				openHolder = swipingHolder;
			} else {
				openHolder = null;
			}

			swipingHolder = null;

			recycleVelocityTracker();
		}
	}

	@Override
	public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
		// When a child asks the list not to intercept, any open item is closed.
		if (disallowIntercept) {
			if (openHolder != null) {
				animateSwipe(DIRECTION_CLOSE, openHolder);
			}

			openHolder = null;
		}
	}

	private void animateSwipe(int direction, final SwipeViewHolder holder) {
		if (holder != null) {
			int toX = 0;
			if (direction != DIRECTION_CLOSE) {
				toX = holder.getActionWidth();
			}

			// Duration is 100 ms scaled by the fraction of the action width still to travel: with
			// actions 200 wide and scrollX 50, opening to 200 gives 150/200*100 = 75 ms.
			long duration = (long) (100 * Math.abs(toX - holder.itemView.getScrollX())/ (float) holder.getActionWidth());
			// Animates the view's ScrollX property by name, from its current value to toX.
			final ObjectAnimator animator = ObjectAnimator.ofInt(holder.itemView, "ScrollX", new int[] { holder.itemView.getScrollX(), toX });
			animator.setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator());
			animator.setDuration(duration);

			animator.start();
		}
	}

	/**
	 * Each ACTION_DOWN starts a fresh tracker and releases any previous one.
	 */
	private void resetVelocityTracker() {
		if (velocityTracker != null) {
			velocityTracker.recycle();
		}
		velocityTracker = VelocityTracker.obtain();
	}

	private void recycleVelocityTracker() {
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}
};
