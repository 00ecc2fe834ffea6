/*
 * Write contract: empty-write flag, AMR priority and TLV encoding.
 */
package com.assaabloy.seos.access.domain;

public interface WritableSeosObject extends SeosObject {

	boolean writeEmpty();

	AmrObjectPriority amrObjectPriority();

	byte[] tlvEncode();
}
