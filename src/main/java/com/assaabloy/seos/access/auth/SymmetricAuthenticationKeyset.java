package com.assaabloy.seos.access.auth;

import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.domain.SelectionResult;

/**
 * Used in symmetric authentication.
 */
public interface SymmetricAuthenticationKeyset extends AuthenticationKeyset {

    /**
     * The symmetric key pair.
     *
     * @param selectionResult Selection results from card
     * @return key pair
     */
    SymmetricKeyPair authenticationKeys(SelectionResult selectionResult);
}
