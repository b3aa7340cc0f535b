/*
 * Draws a vertical picker of adapter items and turns touch drags and flings into changes of the
 * current item. Drags and fling steps all go through scrollBy, which adds to a pixel offset and
 * moves the current item once per item height through setCurrentItem, so listeners hear each step.
 * A Scroller animates flings: onFling starts it and computeScroll feeds each frame's step to
 * scrollBy. When the finger lifts with no fling running, or when a fling ends, the offset returns
 * to zero and the current item is drawn centred.
 */
package com.peldato.ms1.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical picker showing the current item, with the label after it, between its two neighbours.
 * A drag or fling moves the current item one item height at a time; a cyclic wheel wraps past
 * either end, any other one stops there.
 */
public class WheelView extends View {
    /**
     * The view's height is three item heights; onDraw also draws one item beyond each end, so
     * items sliding in during a drag are shown.
     */
    private static final int VISIBLE_ITEMS = 3;

    private WheelAdapter adapter;
    private String label;
    private boolean cyclic;
    private int currentItem;
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Twice the text size: 22 sp at density 1 gives 22 px text and 44 px items. It is the distance
     * that moves the current item one step in scrollBy.
     */
    private final int itemHeight;
    // Distance dragged past the current item, in pixels; positive moves towards the next item.
    private int scrollOffset;
    private final GestureDetector gestureDetector;
    private final Scroller scroller;
    /**
     * The Scroller Y already passed to scrollBy, so computeScroll sends only the new part of the
     * fling.
     */
    private int lastFlingY;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22,
                context.getResources().getDisplayMetrics()));
        textPaint.setTextAlign(Paint.Align.CENTER);
        itemHeight = (int) (textPaint.getTextSize() * 2);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A touch stops a running fling, so the wheel holds where the finger caught it.
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceY is the old y minus the new one, so a drag upwards is positive and
                // moves towards later items.
                scrollBy((int) distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                lastFlingY = 0;
                // Negated so an upward fling, whose velocity is negative, grows Y as an upward
                // drag does. Limits of half the int range each way keep y - lastFlingY within int.
                scroller.fling(0, 0, 0, (int) -velocityY, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
                // Redraws so that computeScroll runs and starts feeding the fling.
                invalidate();
                return true;
            }
        });
    }

    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        // Reset by assignment, so listeners hear nothing of the jump back to item 0. Layout is
        // redone because the measured width depends on item 0.
        currentItem = 0;
        scrollOffset = 0;
        requestLayout();
        invalidate();
    }

    public WheelAdapter getAdapter() {
        return adapter;
    }

    public void setLabel(String label) {
        this.label = label;
        requestLayout();
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * A cyclic wheel takes any index and wraps it; on any other wheel an index out of range is
     * ignored. A change calls every changing listener with the old and the new index.
     */
    public void setCurrentItem(int index) {
        int count = adapter == null ? 0 : adapter.getItemsCount();
        if (count == 0) {
            return;
        }
        if (cyclic) {
            // Wraps both ways: with 100 items, -1 gives (-1 + 100) % 100 = 99, and 101 gives 1.
            index = (index % count + count) % count;
        } else if (index < 0 || index >= count) {
            return;
        }
        // Listeners run only for a real change, in the order they were added.
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            for (OnWheelChangedListener listener : changingListeners) {
                listener.onChanged(this, old, currentItem);
            }
        }
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    private void scrollBy(int distance) {
        if (adapter == null || adapter.getItemsCount() == 0) {
            return;
        }
        int last = adapter.getItemsCount() - 1;
        scrollOffset += distance;
        // One item per whole item height: with 44 px items, an offset of 10 plus a distance of 100
        // gives two steps forward and leaves 22.
        while (scrollOffset >= itemHeight) {
            scrollOffset -= itemHeight;
            setCurrentItem(currentItem + 1);
        }
        while (scrollOffset <= -itemHeight) {
            scrollOffset += itemHeight;
            setCurrentItem(currentItem - 1);
        }
        // setCurrentItem ignores steps out of range, so at an end of a non-cyclic wheel any offset
        // beyond it is dropped and a fling is stopped. The wheel cannot be dragged past its first
        // or last item.
        if (!cyclic && ((currentItem == last && scrollOffset > 0) || (currentItem == 0 && scrollOffset < 0))) {
            scrollOffset = 0;
            scroller.forceFinished(true);
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector goes first so a fling starts before the lift is checked. A lift with the
        // scroller still running leaves the snap back to computeScroll.
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scroller.isFinished()) {
            scrollOffset = 0;
            invalidate();
        }
        // Taking every event keeps the rest of the gesture coming to this view.
        return true;
    }

    @Override
    public void computeScroll() {
        // True while the fling animates, so each frame passes on one step and posts the next
        // frame.
        if (scroller.computeScrollOffset()) {
            int y = scroller.getCurrY();
            scrollBy(y - lastFlingY);
            lastFlingY = y;
            if (scroller.isFinished()) {
                scrollOffset = 0;
            }
            postInvalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        String widest = (adapter == null || adapter.getItemsCount() == 0 ? "" : adapter.getItem(0))
                + (label == null ? "" : label);
        // Measures item 0 with the label after it, and adds one item height of margin and the
        // padding.
        int width = (int) textPaint.measureText(widest) + itemHeight + getPaddingLeft() + getPaddingRight();
        int height = VISIBLE_ITEMS * itemHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (adapter == null || adapter.getItemsCount() == 0) {
            return;
        }
        int count = adapter.getItemsCount();
        // Text baseline of the current item. The offset shifts all items up as it grows, and a
        // third of the text size lowers the baseline so the text sits about on the centre.
        float centreY = getHeight() / 2f - scrollOffset + textPaint.getTextSize() / 3;
        // With three visible items, i runs from -2 to 2. On a cyclic wheel with fewer than five
        // items, the wrapped index can draw one item twice.
        for (int i = -VISIBLE_ITEMS / 2 - 1; i <= VISIBLE_ITEMS / 2 + 1; i++) {
            int index = currentItem + i;
            if (cyclic) {
                index = (index % count + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            String text = adapter.getItem(index);
            if (i == 0 && label != null) {
                text += label;
            }
            textPaint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
            canvas.drawText(text, getWidth() / 2f, centreY + i * itemHeight, textPaint);
        }
    }
}
