package com.assaabloy.mobilekeys.api;

/**
 * Callback interface for MobileKeys SDK
 *
 */
public interface MobileKeysCallback {

    /**
     * Called when the transaction has completed.
     *
     */
    void handleMobileKeysTransactionCompleted();

    /**
     * Receives the failure with its error code and any chip status word.
     */
    void handleMobileKeysTransactionFailed(MobileKeysException mobileKeysException);

}
