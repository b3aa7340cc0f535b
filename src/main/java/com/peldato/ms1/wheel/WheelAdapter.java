package com.peldato.ms1.wheel;

/**
 * The items that a WheelView shows, by index.
 */
public interface WheelAdapter {
    int getItemsCount();

    String getItem(int index);
}
