/*
 * Task that removes the vault through the session manager and reports the outcome to the callback
 * through a TransactionNotifier.
 */
package app.keys;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

/**
 * Starts a corrupt endpoint over: its vault is removed, so the chip comes up empty and can be set
 * up again.
 */
public class EndpointInitTask implements Task {

    private final MobileKeysCallback callback;
    private final SeosSessionManager sessionManager;

    public EndpointInitTask(MobileKeysCallback callback, SeosSessionManager sessionManager) {
        this.callback = callback;
        this.sessionManager = sessionManager;
    }

    @Override
    public TaskResult execute() {
        // When removeVault returns false, the notifier carries an ApiException with
        // SECURE_ELEMENT_ERROR; otherwise it carries no error.
        if (!sessionManager.removeVault()) {
            return new TransactionNotifier(callback, new ApiException(InternalErrorCode.SECURE_ELEMENT_ERROR, "Failed to remove the vault"));
        }
        return new TransactionNotifier(callback);
    }
}
