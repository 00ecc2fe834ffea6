/*
 * Hands out zeroed byte arrays, each tagged with the event that clears it, and zero-fills every
 * live array with a given event on request. Both methods lock the instance, so creating and
 * erasing never interleave.
 */
package app.keys;

import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The card's transient memory. Each array is kept with the event that clears it (reset or
 * deselect); arrays are held weakly, so those the card code drops are collected.
 */
public class CardSession {

    /**
     * Byte arrays compare by identity, so each array is its own key, even when two have equal
     * contents.
     */
    private final Map<byte[], Byte> arrays = new WeakHashMap<>();

    public synchronized byte[] makeTransientByteArray(short length, byte event) {
        byte[] array = new byte[length];
        arrays.put(array, event);
        return array;
    }

    public synchronized void eraseTransientArrays(byte event) {
        for (Map.Entry<byte[], Byte> entry : arrays.entrySet()) {
            if (entry.getValue() == event) {
                Arrays.fill(entry.getKey(), (byte) 0);
            }
        }
    }
}
