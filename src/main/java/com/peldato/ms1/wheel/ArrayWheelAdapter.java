/*
 * Serves a WheelView straight from a list of strings: the item count is the list size, and item i
 * is entry i.
 */
package com.peldato.ms1.wheel;

import java.util.List;

/**
 * Shows the given strings in list order.
 */
public class ArrayWheelAdapter implements WheelAdapter {
    private final List<String> items;

    public ArrayWheelAdapter(List<String> items) {
        this.items = items;
    }

    @Override
    public int getItemsCount() {
        return items.size();
    }

    @Override
    public String getItem(int index) {
        return items.get(index);
    }
}
