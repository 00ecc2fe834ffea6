/*
 * Turns Android Bluetooth GATT status codes, GATT connection status codes, profile connection
 * states and connection priorities into readable text. The two status methods prefill a message
 * carrying the code in decimal and eight-digit hex, then replace it when a case matches, so every
 * input yields a string. Cases mix BluetoothGatt constants with raw numbers, and a few named
 * constants declared here serve as case labels. All members are static and need no setup or call
 * order.
 */
package com.assaabloy.mobilekeys.api.ble.util;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

public class GattErrors {

	/**
	 * The private constructor keeps this a static-only holder.
	 */
	private GattErrors(){}

    /**
     * Both this constant and GATT_GENERAL_ERROR hold 0x0085 (133). Only GATT_GENERAL_ERROR appears
     * as a case label below, so either name matches the same status.
     */
    public static final int GATT_ERROR = 0x0085;
    public static final int GATT_GENERAL_ERROR = 0x0085;
    /**
     * 0x008 is 8; gattConnectionStatusToMessage reports it as a timeout.
     */
    public static final int GATT_CONN_TIMEOUT = 0x008;
    /**
     * Value 1 means L2CAP failure only in the connection switch; gattStatusToMessage reads the
     * same number as an invalid handle.
     */
    public static final int GATT_CONN_L2C_FAILURE = 0x0001;
    /**
     * 0x0013 is 19, matched as a peer-terminated connection.
     */
    public static final int GATT_CONN_TERMINATE_PEER_USER = 0x0013;


    public static String gattStatusToMessage(int status){
        // This is the text for unmatched codes. %08X prints the int's two's-complement bits, so
        // 133 gives "133 / 0x00000085" and -1 gives "-1 / 0xFFFFFFFF".
        String statusAsString = String.format("Unknown cause: %d / 0x%08X", status, status);

        // Case labels must be distinct compile-time constants, so adding a raw number that equals
        // a listed BluetoothGatt constant, or GATT_GENERAL_ERROR, is a compile error.
        switch (status) {
        case BluetoothGatt.GATT_SUCCESS:
            // GATT_SUCCESS is 0; unlike every other case, this text carries no numeric prefix.
            statusAsString = "GATT Success - The GATT operation completed successfully";
            break;
            
        // Each matched message keeps the "decimal / hex" prefix, so 1 becomes "1 / 0x00000001 -
        // Invalid handle".
        case 0x0001:
            statusAsString = String.format("%d / 0x%08X - Invalid handle", status, status);
            break;
        case BluetoothGatt.GATT_READ_NOT_PERMITTED:
            statusAsString = String.format("%d / 0x%08X - GATT read operation is not permitted", status, status);
            break;
        case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
            statusAsString = String.format("%d / 0x%08X - GATT write operation is not permitted", status, status);
            break;
        case 0x0004:
            statusAsString = String.format("%d / 0x%08X - Invalid protocol data unit", status, status);
            break;
        case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
            statusAsString = String.format("%d / 0x%08X - Insufficient authentication for a given operation", status, status);
            break;
        case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
            statusAsString = String.format("%d / 0x%08X - The given request is not supported", status, status);
            break;
        case BluetoothGatt.GATT_INVALID_OFFSET:
            statusAsString = String.format("%d / 0x%08X - The read or write operation was requested with an invalid offset", status, status);
            break;
        case BluetoothGatt.GATT_INSUFFICIENT_AUTHORIZATION:
            statusAsString = String.format("%d / 0x%08X - Insufficient authorization", status, status);
            break;
        case 0x0009:
            statusAsString = String.format("%d / 0x%08X - Prepare queue full", status, status);
            break;
        case 0x000a:
            statusAsString = String.format("%d / 0x%08X - Not found", status, status);
            break;
        case 0x000b:
            statusAsString = String.format("%d / 0x%08X - Not long", status, status);
            break;
        case 0x000c:
            statusAsString = String.format("%d / 0x%08X - Insufficient key size", status, status);
            break;
        case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:
            statusAsString = String.format("%d / 0x%08X - The write operation exceeds the maximum length of the attribute", status, status);
            break;
        case 0x000e:
            statusAsString = String.format("%d / 0x%08X - Error unlikely", status, status);
            break;
        case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
            statusAsString = String.format("%d / 0x%08X - Insufficient encryption for a given operation", status, status);
            break;
        case 0x0010:
            statusAsString = String.format("%d / 0x%08X - Unsupported group type", status, status);
            break;
        case 0x0011:
            statusAsString = String.format("%d / 0x%08X - Insufficient resource", status, status);
            break;
        case 0x0080:
            statusAsString = String.format("%d / 0x%08X - No resources", status, status);
            break;
        case 0x0081:
            statusAsString = String.format("%d / 0x%08X - Internal error", status, status);
            break;
        case 0x0082:
            statusAsString = String.format("%d / 0x%08X - Wrong state", status, status);
            break;
        case 0x0083:
            statusAsString = String.format("%d / 0x%08X - Database full", status, status);
            break;
        case 0x0084:
            statusAsString = String.format("%d / 0x%08X - Busy", status, status);
            break;
        // This label resolves to 0x0085 through the class constant, filling the gap between 0x0084
        // and 0x0086.
        case GATT_GENERAL_ERROR:
            statusAsString = String.format("%d / 0x%08X - General GATT Error", status, status);
            break;
        case 0x0086:
            statusAsString = String.format("%d / 0x%08X - Command started", status, status);
            break;
        case 0x0087:
            statusAsString = String.format("%d / 0x%08X - Illegal parameter", status, status);
            break;
        case 0x0088:
            statusAsString = String.format("%d / 0x%08X - Pending", status, status);
            break;
        case 0x0089:
            statusAsString = String.format("%d / 0x%08X - Authentication failure", status, status);
            break;
        case 0x008a:
            statusAsString = String.format("%d / 0x%08X - More", status, status);
            break;
        case 0x008b:
            statusAsString = String.format("%d / 0x%08X - Invalid configuration", status, status);
            break;
        case 0x008c:
            statusAsString = String.format("%d / 0x%08X - Service started", status, status);
            break;
        case 0x008d:
            statusAsString = String.format("%d / 0x%08X - Encrypted no man in the middle", status, status);
            break;
        case 0x008e:
            statusAsString = String.format("%d / 0x%08X - Not encrypted", status, status);
            break;
        case BluetoothGatt.GATT_CONNECTION_CONGESTED:
            statusAsString = String.format("%d / 0x%08X - The remote device connection is congested", status, status);
            break;
        case 0x00ff:
            statusAsString = String.format("%d / 0x%08X - Service discovery not started", status, status);
            break;
        case BluetoothGatt.GATT_FAILURE:
            statusAsString = String.format("%d / 0x%08X - The GATT operation failed, errors other than the above", status, status);
            break;
        case 0x01ff:
            statusAsString = String.format("%d / 0x%08X - Value out of range", status, status);
            break;
        // Unmatched codes end here and keep the "Unknown cause" text set at the start.
        default:
            break;
        }
        
        return statusAsString;
    }

    /**
     * Uses the same prefill-then-replace scheme as gattStatusToMessage, but with its own code
     * table, so a number such as 1 reads differently here.
     */
    public static String gattConnectionStatusToMessage(int connectionStatus) {        
    	// This is prefilled before the switch, so the method never returns null.
    	String connectionStatusAsString = String.format("Unknown connection status cause: %d / 0x%08X", connectionStatus, connectionStatus);
        
    	// With no default branch, any unmatched value keeps the "Unknown connection status cause"
    	// text.
    	switch (connectionStatus) {
	        case BluetoothGatt.GATT_SUCCESS:
	            connectionStatusAsString = "GATT Success - The GATT connection completed successfully";
	            break;
	            
	        // Class constants are used where they are declared; the other labels are raw numbers
	        // such as 0x0016 (22), 0x0022 (34) and 0x003e (62).
	        case GATT_CONN_L2C_FAILURE:
	            connectionStatusAsString = String.format("%d / 0x%08X - Connection: L2CAP failure", connectionStatus, connectionStatus);
	            break;
	        case GATT_CONN_TIMEOUT:
	            connectionStatusAsString = String.format("%d / 0x%08X - Connection: timeout", connectionStatus, connectionStatus);
	            break;
	        case GATT_CONN_TERMINATE_PEER_USER:
	            connectionStatusAsString = String.format("%d / 0x%08X - Connection: terminate peer user", connectionStatus, connectionStatus);
	            break;
	        case 0x0016:
	            connectionStatusAsString = String.format("%d / 0x%08X - Connection: terminate local host", connectionStatus, connectionStatus);
	            break;
	        case 0x0022:
	            connectionStatusAsString = String.format("%d / 0x%08X - Connection: link manager protocol timeout", connectionStatus, connectionStatus);
	            break;
	        case 0x003e:
	            connectionStatusAsString = String.format("%d / 0x%08X - Connection: fail to establish", connectionStatus, connectionStatus);
	            break;
	        // 133 also appears in gattStatusToMessage; here its text is prefixed with
	        // "Connection:".
	        case GATT_GENERAL_ERROR:
	            connectionStatusAsString = String.format("%d / 0x%08X - Connection: General GATT Error", connectionStatus, connectionStatus);
	            break;
	        case 0x0100:
	            connectionStatusAsString = String.format("%d / 0x%08X - Connection: cancel ", connectionStatus, connectionStatus);
	            break;
        }
        
        return connectionStatusAsString;
    }
    
    /**
     * Maps a BluetoothProfile state to a word; values outside the four listed states return
     * "Unknown".
     */
    public static String connectionStateToString(int connectionState){
    	String result = "Unknown";
    	switch (connectionState) {
		case BluetoothProfile.STATE_CONNECTED:
			result = "Connected";
			break;
		case BluetoothProfile.STATE_CONNECTING:
			result = "Connecting";
			break;
		case BluetoothProfile.STATE_DISCONNECTED:
			result = "Disconnected";
			break;
		case BluetoothProfile.STATE_DISCONNECTING:
			result = "Connecting";
			break;
		}
    	return result;
    }
    
    /**
     * Maps a BluetoothGatt connection priority constant to lowercase text, with "unknown" for
     * anything else.
     */
    public static String connectionPriorityToString(int priority){
    	String result = "unknown"; 
    	switch (priority) {
		case BluetoothGatt.CONNECTION_PRIORITY_BALANCED:
			result = "balanced";
			break;
		case BluetoothGatt.CONNECTION_PRIORITY_HIGH:
			result = "high";
			break;
		case BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER:
			result = "low power";
			break;
		default:
			break;
		}
    	return result;
    }
}
