/*
 * Holds the version and build number built by ManifestReader.readVersionInfo; with no setters, the
 * values stay as constructed.
 */
package com.assaabloy.mobilekeys.common.tools;

public class ManifestVersionInfo {
	
	private String version;
	private String buildNumber;

	public ManifestVersionInfo(String version, String buildNumber) {
		this.version = version;
		this.buildNumber = buildNumber;
	}
	
	public String version() {
		return version;
	}
	
	public String buildNumber() {
		return buildNumber;
	}

}
