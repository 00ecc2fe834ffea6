package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.crypto.SymmetricKeyPair;

/**
 * Commands where data, either the command data, response data or both should be encrypted should be
 * annotated with this interface.
 */
public interface KekProtected {

    /**
     * Protects the command data with the given KEK key pair.
     * @param kekKeyPairOfTerminal The keys used to encrypt data
     */
    void protect(SymmetricKeyPair kekKeyPairOfTerminal);
}
