/*
 * Unchecked exception whose message names the key of the manifest attribute that ManifestReader
 * rejected at construction.
 */
package com.assaabloy.mobilekeys.common.tools;

public class ManifestAttributeMissingException extends RuntimeException {
	
	public ManifestAttributeMissingException(ManifestReader.Attribute missingAttribute) {
		super("Manifest file is missing required attribute: " + missingAttribute.key());
	}

}
