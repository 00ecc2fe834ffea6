package com.assaabloy.mobilekeys.api.ble;

import com.assaabloy.mobilekeys.api.ble.filter.SignalFilter;

/**
 * Interface for creating SignalFilter instances.
 */
public interface SignalFilterCreator {

    /**
     * Create new SignalFilter instance from a configuration string.
     *
     * @param signalFilterConfigurationUri filter configuration values.
     * @return created SignalFilter instance.
     */
    SignalFilter createFilter(String signalFilterConfigurationUri);

}
