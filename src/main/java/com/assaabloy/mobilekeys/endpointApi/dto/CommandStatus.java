/*
 * Outcome reported in acknowledgements, either OK or FAILED.
 */
package com.assaabloy.mobilekeys.endpointApi.dto;

public enum CommandStatus {
	OK,
	FAILED
}
