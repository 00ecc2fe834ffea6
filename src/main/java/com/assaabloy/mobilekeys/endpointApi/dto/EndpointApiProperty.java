/*
 * Property keys exchanged with an endpoint, each constant bound to a camel-case wire string.
 * fromValue maps a string back to its constant by a linear search over the constants in
 * declaration order.
 */
package com.assaabloy.mobilekeys.endpointApi.dto;

public enum EndpointApiProperty {
	PUBLIC_KEY("publicKey"),
	PUSH_ID("pushId"),
	APPLICATION_VERSION("applicationVersion"),
	SEOS_VERSION("seosVersion"),
	FILE_SYSTEM_VERSION("fileSystemVersion"),
	TOOLS_VERSION("toolsVersion"),
	PUSH_PROVIDER("pushProvider"),
	OS_VERSION("osVersion"),
	MSISDN("msisdn"),
	HASH_ALG("hashAlgorithm"),
	ENC_ALG("encryptionAlgorithm"),
	SNMP_BUFFER_SIZE("snmpBufferSize"),
	FILE_SYSTEM_SIZE("fileSystemSize"),
	SECURE_ELEMENT_TYPE("secureElementType"),
	SNMP_USERNAME("snmpUsername"),
	SNMP_ENGINE_ID("snmpEngineId"),
	SSD_DIVERSIFICATION_DATA("ssdDiversificationData"),
	SECURE_ELEMENT_ISSUER_ID("secureElementIssuerId"),
	APPLICATION_ID("applicationId"),
	BLE_CAPABILITY("bleCapability"),
	HCE_CAPABILITY("hceCapability"),
	NFC_CAPABILITY("nfcCapability"),
	OPEN_MOBILE_API("openMobileApi"),
	DEVICE_MANUFACTURER("deviceManufacturer"),
	DEVICE_MODEL("deviceModel"),
	SIM_OPERATOR("simOperator"),
	ROOT_DETECTED("rootDetected"),
	MOBILE_SDK_VERSION("mobileSdkVersion"),
	LAST_SYNC_TIMESTAMP("lastSyncTimestamp"),
	ACCESS_TOKEN("accessToken"),
	SERVER_API_VERSION("serverApiVersion"),
	ENDPOINT_ID("endpointId");
	
	/**
	 * This is the wire name; keep it unique ignoring case, since fromValue returns the first
	 * match.
	 */
	private String value;
	
	EndpointApiProperty(String value) {
		this.value = value;
	}
	
	/**
	 * The match ignores case, so "PUSHID" and "pushId" both give PUSH_ID. An unknown or null value
	 * matches nothing and throws the unchecked EnumConstantNotPresentException instead of
	 * returning null.
	 */
	public static EndpointApiProperty fromValue(String value) {
		for (EndpointApiProperty endpointApiProperty : EndpointApiProperty.values()) {
			if (endpointApiProperty.value().equalsIgnoreCase(value)) {
				return endpointApiProperty;
			}
		}
		throw new EnumConstantNotPresentException(EndpointApiProperty.class, value);
	}
	
	public final String value() {
		return value;
	}
	
}
