/*
 * Message carrying a map from EndpointApiProperty keys to string values, set fluently; the map is
 * stored and returned by reference.
 */
package com.assaabloy.mobilekeys.endpointApi.dto;

import java.util.Map;

public class UpdateProperties {
	
	private Map<EndpointApiProperty, String> properties;
	
	public UpdateProperties withProperties(Map<EndpointApiProperty, String> properties) {
		setProperties(properties);
		return this;
	}
	
	public Map<EndpointApiProperty, String> getProperties() {
		return properties;
	}
	
	public void setProperties(Map<EndpointApiProperty, String> properties) {
		this.properties = properties;
	}
	
}
