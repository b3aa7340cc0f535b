/*
 * RecyclerView decoration that draws the theme's listDivider drawable after every child, below it
 * in vertical lists or to its right in horizontal ones. getItemOffsets reserves the divider's
 * intrinsic height or width after each item so the list leaves room for it, and onDraw then paints
 * the divider into that gap. The orientation must match the LinearLayoutManager constant the list
 * uses, since it picks both the offset side and the draw method.
 */
package com.peldato.swipe;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ListDividerDecoration extends RecyclerView.ItemDecoration {
	private static final int[] ATTRS = {
			android.R.attr.listDivider
	};

	private Drawable divider;
	private int orientation;

	public ListDividerDecoration(Context context, int orientation) {
		final TypedArray typedArray = context.obtainStyledAttributes(ATTRS);
		// Index 0 is the only entry of ATTRS, android listDivider.
		divider = typedArray.getDrawable(0);
		typedArray.recycle();
		setOrientation(orientation);
	}

	public void setOrientation(int orientation) {
		// Only LinearLayoutManager.HORIZONTAL or VERTICAL are accepted; any other value throws, so
		// orientation is always one of the two.
		if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL)
			throw new IllegalArgumentException("invalid orientation");

		this.orientation = orientation;
	}

	@Override
	public void onDraw(Canvas canvas, RecyclerView parent) {
		if (orientation == LinearLayoutManager.VERTICAL) {
			drawVertical(canvas, parent);
		} else {
			drawHorizontal(canvas, parent);
		}
	}

	@Override
	public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
		if (orientation == LinearLayoutManager.VERTICAL) {
			// Space goes only at the bottom edge, including after the last item.
			outRect.set(0, 0, 0, divider.getIntrinsicHeight());
		} else {
			outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
		}
	}

	public void drawVertical(Canvas canvas, RecyclerView parent) {
		final int left = parent.getPaddingLeft();
		final int right = parent.getWidth() - parent.getPaddingRight();

		final int childCount = parent.getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View child = parent.getChildAt(i);
			final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();
			// Starts right under the child's bottom margin and spans the list's width inside its
			// padding; e.g. bottom 120 with margin 8 and a 2 px divider gives bounds from 128 to
			// 130.
			final int top = child.getBottom() + params.bottomMargin;
			final int bottom = top + divider.getIntrinsicHeight();
			divider.setBounds(left, top, right, bottom);
			divider.draw(canvas);
		}
	}

	public void drawHorizontal(Canvas canvas, RecyclerView parent) {
		final int top = parent.getPaddingTop();
		final int bottom = parent.getHeight() - parent.getPaddingBottom();

		final int childCount = parent.getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View child = parent.getChildAt(i);
			final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();
			// Mirrors drawVertical: the divider sits right of the child's right margin and spans
			// the padded height.
			final int left = child.getRight() + params.rightMargin;
			final int right = left + divider.getIntrinsicWidth();
			divider.setBounds(left, top, right, bottom);
			divider.draw(canvas);
		}
	}
}
