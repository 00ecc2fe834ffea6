package com.assaabloy.seos.access.auth;

/**
 * Authentication keyset.
 */
public interface AuthenticationKeyset {

	/**
	 * Key reference.
	 */
	byte keyReference();

	/**
	 * Determines if the global key bit should be set for the authentication key reference.
	 *
	 * @return global bit set
	 */
	boolean isGlobalKeyReference();
}
