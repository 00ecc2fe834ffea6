package com.assaabloy.mobilekeys.api.ble;

/**
 * Indicating the movement direction of the endpoint (the phone) expressed using the
 * movement towards the reader.
 */
public enum Movement {
	/**
	 * Moving towards the reader.
	 */
	TOWARDS,

	/**
	 * Moving away from the reader.
	 */
	AWAY,

	/**
	 * Moving very little or not at all.
	 */
	STATIC
}
