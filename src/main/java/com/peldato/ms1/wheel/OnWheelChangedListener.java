package com.peldato.ms1.wheel;

/**
 * Called by WheelView whenever its current item changes, from code or from the user.
 */
public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
