package com.assaabloy.mobilekeys.api;

import com.assaabloy.mobilekeys.endpointApi.dto.SeosCommandType;

/**
 * The type of a background event, such as a migration or endpoint update.
 */
public enum ProgressType {
	/**
	 * Endpoint setup during initial phase of registration with backend.
	 */
	ENDPOINT_SETUP(null),

	/**
	 * Endpoint teardown as part of de-registration with backend.
	 */
	ENDPOINT_TEARDOWN(SeosCommandType.UNINSTALL),

	/**
	 * Update of endpoint metadata.
	 */
	ENDPOINT_UPDATE(SeosCommandType.MIGRATE),

	/**
	 * Keys or access stored for this endpoint has been updated.
	 */
	MOBILE_KEY_UPDATE(SeosCommandType.UPDATE),
	/**
	 * A new key has been issued and will be installed on this endpoint shortly.
	 */
	MOBILE_KEY_ISSUE(SeosCommandType.ISSUE),
	/**
	 * A Mobile Key has been revoked.
	 */
	MOBILE_KEY_REVOKE(SeosCommandType.REVOKE),
	/**
	 * None of the other listed progress types.
	 */
	UNKNOWN(null);

	private final SeosCommandType commandType;

	ProgressType(final SeosCommandType commandType) {
		this.commandType = commandType;
	}
	
	/**
	 * Constants are matched by identity in declaration order. A null type therefore returns
	 * ENDPOINT_SETUP, the first constant with a null command type, not UNKNOWN. Any type that no
	 * constant holds falls back to UNKNOWN.
	 */
	public static ProgressType fromCommandType(final SeosCommandType type) {
		for (final ProgressType progressType : values()) {
			if (type == progressType.commandType) {
				return progressType;
			}
		}
		return UNKNOWN;
	}
}
