/*
 * Fixed-capacity buffer that keeps the last size items, overwriting the oldest slot once full.
 */
package com.assaabloy.mobilekeys.api.ble.filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CircularArray<T> {
    private final int size;
    private int position = 0;
    private final List<T> array = new ArrayList<>();

    public CircularArray(int size) {
        this.size = size;
    }

    public void add(T item) {
        // The list grows until it is full; after that, position marks the oldest slot, so with
        // size 3 the fourth add overwrites index 0.
        if (position == array.size()) {
            array.add(item);
        } else {
            array.set(position, item);
        }

        position = (position + 1) % size;
    }

    public List<T> get() {
        return Collections.unmodifiableList(array);
    }
}
