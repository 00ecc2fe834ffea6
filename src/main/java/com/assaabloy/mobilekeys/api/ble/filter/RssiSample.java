/*
 * Immutable pairing of a whole-dBm reading with its capture time; ordering compares only the
 * reading, so sorting arranges samples by strength.
 */
package com.assaabloy.mobilekeys.api.ble.filter;

public class RssiSample implements Comparable<RssiSample> {

    public final Integer rssi; // dBm
    public final long timestamp; // milliseconds

    public RssiSample(Integer rssi, long timestamp) {
        this.rssi = rssi;
        this.timestamp = timestamp;
    }

    @Override
    public int compareTo(RssiSample another) {
        return rssi.compareTo(another.rssi);
    }
}
