package com.assaabloy.mobilekeys.api;

/**
 * Information about the progress of ongoing background events, such as migrations and endpoint
 * updates.
 */
public class ProgressEvent {
	
	/**
	 * The type is stored as given; a null type is kept and returned unchanged.
	 */
	private final ProgressType progressType;

	public ProgressEvent(final ProgressType progressType) {
		this.progressType = progressType;
	}

	public ProgressType progressType() {
		return this.progressType;
	}
}
