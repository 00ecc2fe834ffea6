package com.assaabloy.mobilekeys.api;

/**
 * Error codes and descriptions for the Mobile Keys API
 *
 */
public enum MobileKeysApiErrorCode {

    /*
        A catch-all for unexpected errors
     */
    INTERNAL_ERROR,

    /*
        Something wrong with the invitation code.
    */
    INVALID_INVITATION_CODE,

    /*
        Setting up the device as an endpoint failed
    */
    DEVICE_SETUP_FAILED,

    /*
        Something went wrong with the network, or the server is down
    */
    SERVER_UNREACHABLE,

    /*
        The SDK is not compatible with the server or endpoint. Update the SDK
    */
    SDK_INCOMPATIBLE,

    /*
        SDK may be busy communicating with a reader
     */
    SDK_BUSY,

    /*
        The device is not compatible with the Mobile Keys SDK
     */
    DEVICE_NOT_ELIGIBLE,

    /*
        The endpoint is not fully setup.
     */
    ENDPOINT_NOT_SETUP,


    /*
        The vault is corrupt.
     */
    VAULT_CORRUPT

}
