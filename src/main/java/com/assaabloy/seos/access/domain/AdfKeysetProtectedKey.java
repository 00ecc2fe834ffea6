/*
 * Holds a protected key blob and the identifier of its protection. The blob is stored as a hex
 * string and converted to or from bytes on every set and get.
 */
package com.assaabloy.seos.access.domain;

import com.assaabloy.mobilekeys.common.tools.HexUtils;

public class AdfKeysetProtectedKey {
	private String protectedData;
	private String protectionIdentifier;

	public AdfKeysetProtectedKey(byte[] protectedData, String protectionIdentifier) {
		this.protectedData = HexUtils.toHex(protectedData);
		this.protectionIdentifier = protectionIdentifier;
	}
	
	@SuppressWarnings("unused")
	private AdfKeysetProtectedKey() {
	}
	
	/**
	 * Each call decodes the stored hex string back into bytes, so no byte array is kept in the
	 * object.
	 */
	public byte[] getProtectedData() {
		return HexUtils.toBytes(protectedData);
	}

	public void setProtectedData(byte[] protectedData) {
		this.protectedData = HexUtils.toHex(protectedData);
	}

	public String getProtectionIdentifier() {
		return protectionIdentifier;
	}

	public void setProtectionIdentifier(String protectionIdentifier) {
		this.protectionIdentifier = protectionIdentifier;
	}
}
