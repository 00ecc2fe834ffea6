/*
 * Lets callers obtain a MobileKeys instance through a single getter without depending on how it is
 * built.
 */
package com.assaabloy.mobilekeys.api.internal;

import com.assaabloy.mobilekeys.api.MobileKeys;

public interface MobileKeysFactory {
    MobileKeys getMobileKeys();
}
