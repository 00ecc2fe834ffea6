/*
 * Discriminator that SetupCommand subclasses pass to the base constructor, such as AKE or POLL.
 */
package com.assaabloy.mobilekeys.endpointApi.dto;

public enum SetupCommandType {
	CDM,
	POLL,
	PERSONALIZE,
	AKE
}
