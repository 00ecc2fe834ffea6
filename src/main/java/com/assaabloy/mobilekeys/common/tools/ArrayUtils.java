/*
 * Null-tolerant array copies that return null for null input and otherwise a new array of the same
 * length.
 */
package com.assaabloy.mobilekeys.common.tools;

import java.util.Arrays;

public final class ArrayUtils {

	private ArrayUtils() { }
	
  public static byte[] copy(byte[] bytes) {
  	if (bytes == null) {
  		return null;
  	}
  	return Arrays.copyOf(bytes, bytes.length);
  }

  public static byte[][] copy(byte[][] supportedOids) {
  	if (supportedOids == null) {
  		return null;
  	}
  	// The copy is shallow: the inner byte arrays are shared with the input, not copied.
  	return Arrays.copyOf(supportedOids, supportedOids.length);
  }
  
}
