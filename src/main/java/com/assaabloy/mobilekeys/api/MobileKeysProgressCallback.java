package com.assaabloy.mobilekeys.api;

/**
 * Callback interface that is also notified of progress increments.
 * Can be used to create a more detailed progress indicator.
 *
 */
public interface MobileKeysProgressCallback extends MobileKeysCallback {

    /**
     * Called to indicate progress.
     *
     * @param progressEvent event to handle
     */
    void handleMobileKeysTransactionProgress(ProgressEvent progressEvent);
}
