/*
 * Argument-free change callback registered through SecureElementConnection.registerListener;
 * listeners receive no detail about what changed.
 */
package com.assaabloy.mobilekeys.api.secureelement;

public interface SecureElementListener {
    void onSecureElementChange();
}
