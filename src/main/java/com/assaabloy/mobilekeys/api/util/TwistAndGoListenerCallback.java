/*
 * Receives notice that TwistAndGoListener has recognised a twist gesture.
 */
package com.assaabloy.mobilekeys.api.util;

public interface TwistAndGoListenerCallback {
    void onTwistAndGoDetected();
}
