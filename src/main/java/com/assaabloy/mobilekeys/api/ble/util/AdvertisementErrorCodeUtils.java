/*
 * Turns an AdvertiseCallback result code into a short readable label.
 */
package com.assaabloy.mobilekeys.api.ble.util;

import android.bluetooth.le.AdvertiseCallback;

public class AdvertisementErrorCodeUtils {

	/**
	 * The private constructor leaves the static method as the only entry point.
	 */
	private AdvertisementErrorCodeUtils(){}
	
	public static String asString(int errorCode){
		// Any code not matched by a case returns "Unknown", because the default branch leaves this
		// value unchanged.
		String msg = "Unknown";
		
		switch (errorCode) {
		case AdvertiseCallback.ADVERTISE_SUCCESS:
			msg = "success";
			break;
		case AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE:
			msg = "data too large (> 31 bytes)";
			break;
		case AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS:
			msg = "too many advertisers";
			break;
		case AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED:
			msg = "already started";
			break;
		case AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR:
			msg = "internal error";
			break;
		case AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED:
			msg = "feature unsupported on platform";
			break;
		default:
			break;
		}
		return msg;
	}
}
