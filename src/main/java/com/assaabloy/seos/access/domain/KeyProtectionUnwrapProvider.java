/*
 * Turns a protected ADF keyset key back into a usable symmetric key.
 */
package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.crypto.SymmetricKey;

public interface KeyProtectionUnwrapProvider {

    SymmetricKey unwrap(AdfKeysetProtectedKey protectedKey);
}
