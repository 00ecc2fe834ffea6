package com.assaabloy.seos.access.domain;

/**
 * Convenience wrapper for a Seos tag and its corresponding data.
 */
public interface SeosObject {

    /**
     * Unique identifier for this object
     */
    SeosTag seosTag();

    /**
     * Data payload for this object.
     */
    byte[] seosData();
}
