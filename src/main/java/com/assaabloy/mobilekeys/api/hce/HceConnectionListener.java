package com.assaabloy.mobilekeys.api.hce;

/**
 * Callbacks are delivered by HceConnectionCallback only while a listener is registered.
 */
public interface HceConnectionListener {

    /**
     * Callback method fired when a client (i.e reader) opens an HCE transaction
     */
    void onHceSessionOpened();

    /**
     * Callback method fired when a client (i.e reader) closes an HCE transaction
     *
     * @param reason    The deactivation reason passed to
     *                  {@link android.nfc.cardemulation.HostApduService#onDeactivated(int)},
     *                  one of its DEACTIVATION_* constants.
     */
    void onHceSessionClosed(int reason);

    /**
     * Callback method fired when an HCE transaction has completed an application
     * protocol data unit (APDU) command with a status other than no error
     *
     * @param info  The info type mapped from the APDU status word
     */
    void onHceSessionInfo(HceConnectionEvent.HceConnectionInfoType info);

}
