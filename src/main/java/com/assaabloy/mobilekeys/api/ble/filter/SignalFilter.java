/*
 * Contract for RSSI smoothers: each call takes a reading and returns a filtered value.
 */
package com.assaabloy.mobilekeys.api.ble.filter;

public interface SignalFilter {

    int MIN_RSSI = -127;
    int MAX_RSSI = 127;

    double filter(double rssi);
}
