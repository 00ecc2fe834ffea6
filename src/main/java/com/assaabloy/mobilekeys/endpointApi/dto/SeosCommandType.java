/*
 * Operations a SeosCommand can request, from ISSUE through POLL.
 */
package com.assaabloy.mobilekeys.endpointApi.dto;

public enum SeosCommandType {
	ISSUE,
	REVOKE,
	UPDATE,
	UNINSTALL,
	MIGRATE,
	POLL;
}
