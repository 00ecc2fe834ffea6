/*
 * Turns personalization setup progress into events for a CardEventListener and does nothing
 * whenever that listener is null. Two counters persist across calls: POLL commands only increment
 * pollCount, while PERSONALIZE and AKE events carry the counts reached so far.
 */
package app.keys;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.endpointApi.dto.SetupCommand;

public class ProgressReporter {

    private final CardEventListener callback;
    /**
     * Three POLL commands followed by PERSONALIZE produce an event carrying 3; the success and
     * error paths share this counter.
     */
    private int pollCount = 0;
    /**
     * Pre-incremented when reported, so the first AKE event carries 1 and the second carries 2.
     */
    private int akeCount = 0;

    public ProgressReporter(CardEventListener callback) {
        this.callback = callback;
    }

    public void reportStep(int httpStatus) {
        if (callback == null) {
            return;
        }

        callback.reportStatus(new SetupStepEvent(httpStatus));
    }

    public void reportError(int httpStatus, InternalErrorCode errorCode) {
        if (callback == null) {
            return;
        }

        // A null error code is reported as UNKNOWN_ERROR.
        callback.reportStatus(new SetupStepEvent(httpStatus, orUnknown(errorCode)));
    }

    public void reportDone() {
        if (callback == null) {
            return;
        }

        callback.reportStatus(new PersonalizationEvent());
    }

    public void reportException(ApiException ae) {
        if (callback == null) {
            return;
        }
        callback.reportStatus(new PersonalizationFailure(ae));
    }

    /**
     * A null command is ignored, and command types without a case below produce no event.
     */
    public void reportCommandProgress( SetupCommand command, int httpStatus) {

        if (callback == null || command == null) {
            return;
        }

        switch (command.getCommandType()) {
            case CDM:
                callback.reportStatus(new SetupCdmEvent(httpStatus));
                break;

            case POLL:
                pollCount++;
                break;

            case PERSONALIZE:
                callback.reportStatus(new SetupPersonalizeEvent(httpStatus, pollCount));
                break;

            case AKE:
                callback.reportStatus(new SetupAkeEvent(httpStatus, ++akeCount));
                break;
        }



    }

    public void reportCommandError(SetupCommand command,
            InternalErrorCode errorCode, int httpStatus) {

        if (callback == null || command == null) {
            return;
        }

        // Null maps to UNKNOWN_ERROR, so every error event carries a code.
        InternalErrorCode ec = orUnknown(errorCode);

        switch (command.getCommandType()) {
            case CDM:
                callback.reportStatus(new SetupCdmEvent(httpStatus, ec));
                break;

            case POLL:
                pollCount++;
                break;

            case PERSONALIZE:
                callback.reportStatus(new SetupPersonalizeEvent(httpStatus, ec, pollCount));
                break;

            case AKE:
                callback.reportStatus(new SetupAkeEvent(httpStatus, ++akeCount, ec));
                break;
        }
    }

    public void reportMessage(String message) {
        if (callback == null) {
            return;
        }

        callback.reportMessage(message);
    }

    private InternalErrorCode orUnknown(InternalErrorCode errorCode) {
        return (errorCode != null) ? errorCode : InternalErrorCode.UNKNOWN_ERROR;
    }
}
