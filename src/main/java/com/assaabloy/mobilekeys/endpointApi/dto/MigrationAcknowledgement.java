/*
 * Acknowledgement of a migration, holding an acknowledgement string and a map of endpoint
 * properties, each set fluently through its with method.
 */
package com.assaabloy.mobilekeys.endpointApi.dto;

import java.util.Map;

public class MigrationAcknowledgement {

	private String acknowledgement;

	/**
	 * The map is stored by reference, and the getter returns that same map, so the caller and this
	 * object share it.
	 */
	private Map<EndpointApiProperty, String> properties;

	public MigrationAcknowledgement withAcknowledgement(String acknowledgement) {
		setAcknowledgement(acknowledgement);
		return this;
	}

	public MigrationAcknowledgement withProperties(Map<EndpointApiProperty, String> properties) {
		setProperties(properties);
		return this;
	}
	
	public String getAcknowledgement() {
		return acknowledgement;
	}

	public void setAcknowledgement(String acknowledgement) {
		this.acknowledgement = acknowledgement;
	}

	public Map<EndpointApiProperty, String> getProperties() {
		return properties;
	}

	public void setProperties(Map<EndpointApiProperty, String> properties) {
		this.properties = properties;
	}

}
