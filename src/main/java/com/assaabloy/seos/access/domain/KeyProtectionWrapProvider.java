/*
 * Turns a symmetric key into its protected ADF keyset form.
 */
package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.crypto.SymmetricKey;

public interface KeyProtectionWrapProvider {

  AdfKeysetProtectedKey protect(SymmetricKey key);
}
