/*
 * Stores a tagged object's content together with its empty-write flag and priority, and
 * TLV-encodes itself by writing itself to a fresh output stream.
 */
package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.internal.util.DataValidator;

class WritableSeosObjectBase extends SeosObjectBase implements WritableSeosObject {

	private final boolean writeEmpty;
	private final AmrObjectPriority amrObjectPriority;

	WritableSeosObjectBase(SeosTag seosTag, byte[] content, boolean writeEmpty, AmrObjectPriority amrObjectPriority) {
		super(seosTag, content);
		// A null priority is rejected at construction, so amrObjectPriority never returns null.
		DataValidator.notNull(amrObjectPriority, "amrObjectPriority");
		this.writeEmpty = writeEmpty;
		this.amrObjectPriority = amrObjectPriority;
	}

	@Override
	public boolean writeEmpty() {
		return writeEmpty;
	}

	@Override
	public AmrObjectPriority amrObjectPriority() {
		return amrObjectPriority;
	}

	@Override
	public byte[] tlvEncode() {
		SeosOutputStream sos = new SeosOutputStream();
		sos.writeSeosObject(this);
		return sos.toByteArray();
	}

}
