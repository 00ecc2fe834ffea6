package com.assaabloy.mobilekeys.api;

/**
 * Change flags are distinct bits, so several changes can be combined with OR in one call.
 */
public interface MobileKeysListener {

    /**
     * Indicates that the MobileKeysListener was triggered but no specific involved piece of information could be identified
     */
    int NONE = 0;

    /**
     * Indicates that the endpoint info, as acquired by {@link MobileKeys#getEndpointInfo()}, has changed
     */
    int ENDPOINT_INFO = 0x0001;

    /**
     * Indicates that the list of MobileKeys, as acquired by {@link MobileKeys#listMobileKeys()}, has changed
     */
    int KEYS_CHANGED = 0x0002;

    /**
     * The value is NONE or a mix of the flags above; test each with a bitwise AND.
     */
    void onMobileKeysChanged(int changed);

}
