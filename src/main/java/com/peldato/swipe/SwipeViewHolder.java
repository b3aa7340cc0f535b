/*
 * ViewHolder whose itemView is a horizontal row holding the content followed by action views;
 * Builder assembles that row and sums the action widths. SwipeTouchListener scrolls the row by up
 * to getActionWidth to bring the actions into view.
 */
package com.peldato.swipe;

import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class SwipeViewHolder extends RecyclerView.ViewHolder {
	private int actionWidth = 0;

	public SwipeViewHolder(Builder builder) {
		super(builder.getContent());
		actionWidth = builder.getActionsWidth();
	}

	public int getActionWidth() {
		return actionWidth;
	}

	/**
	 * Puts the row back to its closed, unscrolled position.
	 */
	public void resetScroll() {
		itemView.setScrollX(0);
	}

	public static class Builder {
		private View content;
		private int actionsWidth = 0;

		public Builder(View content, View... actions) {
			// The content must already have LayoutParams. Content that does not match its parent's
			// width is wrapped in a full-width frame, so it fills the row and pushes the actions
			// past the right edge.
			if (content.getLayoutParams().width != ViewGroup.LayoutParams.MATCH_PARENT) {
				FrameLayout contentFrame = new FrameLayout(content.getContext());
				contentFrame.setLayoutParams(new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				contentFrame.addView(content);
				content = contentFrame;
			}

			LinearLayout layout = new LinearLayout(content.getContext());
			layout.setOrientation(LinearLayout.HORIZONTAL);
			layout.setLayoutParams(new RecyclerView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			layout.setGravity(Gravity.CENTER_VERTICAL);
			layout.addView(content);

			for (View action : actions) {
				layout.addView(action);
				// Sums the layout widths, so each action is expected to have a fixed pixel width;
				// e.g. widths 120 and 80 give 200.
				actionsWidth += action.getLayoutParams().width;
			}

			this.content = layout;
		}

		private View getContent() {
			return content;
		}

		private int getActionsWidth() {
			return actionsWidth;
		}
	}
}
