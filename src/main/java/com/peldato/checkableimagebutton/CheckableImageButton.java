/*
 * An ImageButton that holds a checked flag, shows it through the android state_checked drawable
 * state, and reports each setChecked call to an optional listener. The autoCheck attribute is read
 * from the layout and defaults to true. When it is on, a click flips the flag before the normal
 * click handling runs. onSaveInstanceState stores the flag in SavedState, and
 * onRestoreInstanceState applies it through setChecked, so a restore also refreshes the drawable
 * and calls the listener.
 */
package com.peldato.checkableimagebutton;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageButton;

public class CheckableImageButton extends ImageButton implements Checkable {
	private static final int[] CHECKED_STATE_SET = {
			android.R.attr.state_checked
	};

	private boolean autoCheck;
	private boolean checked;
	/**
	 * Guards against re-entry: while the listener runs, a nested setChecked still updates the flag
	 * and drawable but does not call the listener again.
	 */
	private boolean notifying;
	private OnCheckedChangeListener onCheckedChangeListener;

	public CheckableImageButton(Context context) {
		super(context);
	}

	public CheckableImageButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CheckableImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CheckableImageButton);
		autoCheck = typedArray.getBoolean(R.styleable.CheckableImageButton_autoCheck, true);
		typedArray.recycle();

		setClickable(true);
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// Asks for one spare slot so state_checked can be merged into the array without
		// overflowing it.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (isChecked()) {
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		}
		return drawableState;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// Assumes the Parcelable came from this class's onSaveInstanceState; any other type fails
		// the cast.
		SavedState savedState = (SavedState)state;
		super.onRestoreInstanceState(savedState.getSuperState());
		setChecked(savedState.checked);
		requestLayout();
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState state = new SavedState(superState);
		state.checked = isChecked();
		return state;
	}

	@Override
	public boolean performClick() {
		// Toggling before super.performClick means click listeners already see the new checked
		// value.
		if (autoCheck) {
			toggle();
		}
		return super.performClick();
	}

	@Override
	public void setChecked(boolean checked) {
		// The drawable is refreshed only on a real change, but the listener below is called on
		// every call, even when the value stays the same.
		if (this.checked != checked) {
			this.checked = checked;
			refreshDrawableState();
		}

		if (!notifying) {
			notifying = true;

			if (onCheckedChangeListener != null) {
				onCheckedChangeListener.onCheckedChanged(this, this.checked);
			}

			notifying = false;
		}
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		onCheckedChangeListener = listener;
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}

	public static interface OnCheckedChangeListener {
		void onCheckedChanged(CheckableImageButton buttonView, boolean isChecked);
	}

	static class SavedState extends View.BaseSavedState {
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel source) {
				return new SavedState(source);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};

		boolean checked;

		SavedState(Parcelable superState) {
			super(superState);
		}

		private SavedState(Parcel in) {
			super(in);
			// Read back as a boxed Boolean because writeToParcel stores it with writeValue, right
			// after the super state; both sides must keep that order.
			checked = (Boolean)in.readValue(null);
		}

		@Override
		public String toString() {
			return "CheckableImageButton.SavedState{" + Integer.toHexString(System.identityHashCode(this))
					+ " checked=" + checked + "}";
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeValue(checked);
		}
	}
}
