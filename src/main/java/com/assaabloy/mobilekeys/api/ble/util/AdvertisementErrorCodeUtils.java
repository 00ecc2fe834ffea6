package com.assaabloy.mobilekeys.api.ble.util;

/**
 * Turns BLE advertising start failure codes into readable text.
 */
public class AdvertisementErrorCodeUtils {

	private AdvertisementErrorCodeUtils(){}
	
	public static String asString(int errorCode){
		// Any code not listed below yields "Unknown".
		String msg = "Unknown";
		
		switch (errorCode) {
		case 0:
			msg = "success";
			break;
		case 1:
			msg = "data too large (> 31 bytes)";
			break;
		case 2:
			msg = "too many advertisers";
			break;
		case 3:
			msg = "already started";
			break;
		case 4:
			msg = "internal error";
			break;
		case 5:
			msg = "feature unsupported on platform";
			break;
		default:
			break;
		}
		return msg;
	}
}
