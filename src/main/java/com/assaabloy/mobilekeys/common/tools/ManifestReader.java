/*
 * Finds the manifest at the classpath root of a given class and reads its build attributes from
 * it. The constructor loads the manifest once and throws if any Attribute has an empty value.
 * getAttribute and readVersionInfo then read from that stored manifest, so both attributes are
 * checked before any read.
 */
package com.assaabloy.mobilekeys.common.tools;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.jar.Manifest;

public class ManifestReader {
	
	/**
	 * The constructor requires every constant, so adding one makes that key mandatory in every
	 * manifest read.
	 */
	public enum Attribute {
		BUILD_NUMBER("Implementation-Build"),
		BUILD_VERSION("Implementation-Version");
		
		private String key;

		Attribute(String key) {
			this.key = key;
		}
		
		final String key() {
			return this.key;
		}
	}
	
	private Manifest manifest;
	
	public ManifestReader(Class aClass) {
		this.manifest = getManifest(aClass);
		
		for (Attribute attribute : Attribute.values()) {
			if(StringUtils.isEmpty(getAttribute(attribute))) {
				throw new ManifestAttributeMissingException(attribute);
			}
		}
	}

	public final String getAttribute(Attribute attribute) {
		return this.manifest.getMainAttributes().getValue(attribute.key());
	}
	
	public ManifestVersionInfo readVersionInfo() {
		final String buildNumber = getAttribute(Attribute.BUILD_NUMBER);
		final String version = getAttribute(Attribute.BUILD_VERSION);	
		return new ManifestVersionInfo(version, buildNumber);	
	}
	
	private Manifest getManifest(Class aClass) {
		StringBuilder builder = new StringBuilder();
		// For a class com.x.Foo this gives /com/x/Foo.class, which is the tail of its resource
		// URL.
		builder
				.append("/")
				.append(aClass.getCanonicalName().replace('.', '/'))
				.append(".class");
	
		final String relativeClassPath = builder.toString();
	
		String pathToManifest;
		URL classResource = aClass.getResource(relativeClassPath);
		String classUrl = classResource == null ? null : classResource.toString();
		if (classUrl != null && classUrl.endsWith(relativeClassPath)) {
			// From jar:file:/app.jar!/com/x/Foo.class this keeps jar:file:/app.jar!, so the
			// manifest URL below becomes jar:file:/app.jar!/META-INF/MANIFEST.MF.
			pathToManifest = classUrl.substring(0, classUrl.lastIndexOf(relativeClassPath));
			String webAppClasspath = "/WEB-INF/classes";
			// Classes under WEB-INF/classes take the manifest from the web-app root's META-INF
			// instead.
			if (pathToManifest.endsWith(webAppClasspath)) {
				pathToManifest = pathToManifest.substring(0, pathToManifest.lastIndexOf(webAppClasspath));
			}
		} else {
			// Class location unknown: fall back to an empty manifest
			return new Manifest();
		}
	
		String manifestUrl = pathToManifest.concat("/META-INF/MANIFEST.MF");
		InputStream inputStream = null;
		try {
			inputStream = new URL(manifestUrl).openStream();
			return new Manifest(inputStream);
			
		} catch(IOException e) {
			// I/O failures become unchecked and carry the URL that was tried.
			throw new IllegalStateException("Failed to read manifest file from: " + manifestUrl, e);
	
		} finally {
			if(inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {}
			}
		}
	}
	
}
