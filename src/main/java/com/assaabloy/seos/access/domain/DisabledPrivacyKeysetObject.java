/*
 * Privacy keyset whose key material is two newly allocated KEY_SIZE arrays; construction throws
 * IllegalArgumentException when the flags report privacy as enabled.
 */
package com.assaabloy.seos.access.domain;

public final class DisabledPrivacyKeysetObject extends PlainPrivacyKeysetObject {

    public DisabledPrivacyKeysetObject(KeyNumber keyNumber, PrivacyKeysetFlags keyFlags) {
        super(keyNumber, keyFlags, new byte[KEY_SIZE], new byte[KEY_SIZE]);
        if (keyFlags.isPrivacyEnabled()) {
            throw new IllegalArgumentException("Disabled privacy key used with keyFlags where privacy is not disabled");
        }
    }
}
