/*
 * Immutable holder pairing a service UUID with a characteristic UUID; the constructor stores both
 * values as given, without null checks.
 */
package com.assaabloy.mobilekeys.api.ble.util;

import java.util.UUID;

public class UuidPair {

	private final UUID serviceUuid;
	private final UUID characteristicUuid;

	public UuidPair(UUID serviceUuid, UUID characteristicUuid) {		
		this.serviceUuid = serviceUuid;
		this.characteristicUuid = characteristicUuid;
	}
	
	public UUID getServiceUuid() {
		return serviceUuid;
	}
	
	public UUID getCharacteristicUuid() {
		return characteristicUuid;
	}
}
