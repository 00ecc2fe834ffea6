/*
 * Handles one server command per response body, parses the JSON, and answers with a JSON
 * acknowledgement paired with a session key built from the base URL, endpoint ID, command ID and
 * current access token. A poll command only waits the given interval and acknowledges with no
 * response APDUs. Any other command runs its APDU script on the secure element and returns the
 * response APDUs. An uninstall command also hands that acknowledgement to the secure element's
 * uninstall. Issue, revoke and update commands then notify the event listener, completion stores
 * the endpoint's sync time, and subclasses decide how the request is sent.
 */
package app.keys;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.ProgressType;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.secureelement.AsynchronousUninstallParameters;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.endpointApi.dto.CommandStatus;
import com.assaabloy.mobilekeys.endpointApi.dto.SeosAcknowledgement;
import com.assaabloy.mobilekeys.endpointApi.dto.SeosCommand;
import com.assaabloy.mobilekeys.endpointApi.dto.SeosCommandType;
import com.google.gson.Gson;

import java.util.Collections;

public abstract class SeosCommandHandler extends AbstractKeyTransaction {

    public final String baseUrl;
    public final String endpointId;
    private final ReaderSettings storage;
    private final SeosSessionManager secureElement;
    private final CardEventListener eventSink;

    public SeosCommandHandler(String baseUrl, String endpointId, ReaderSettings storage, HttpClient httpClient, SeosSessionManager secureElement, MobileKeysCallback callback, CardEventListener eventSink) {
        super(httpClient, callback);
        this.baseUrl = baseUrl;
        this.endpointId = endpointId;
        this.storage = storage;
        this.secureElement = secureElement;
        this.eventSink = eventSink;
    }

    @Override
    public AbstractKeyTransaction.StringPair processResponseBody(String response) throws AbstractKeyTransaction.KeyTransactionException {
        // A new Gson instance is created for each parse and serialization. The command type
        // decides every later branch.
        SeosCommand command = new Gson().fromJson(response, SeosCommand.class);

        // Progress is reported before branching, so poll commands report it too.
        reportProgress(ProgressType.fromCommandType(command.getSeosCommandType()));

        // The key is built once per response and reused both in the returned pair and in the
        // uninstall parameters.
        String sessionKey = buildSessionKey(command.getCommandId());

        if (command.getSeosCommandType() == SeosCommandType.POLL) {
            long pollMillis = command.getPollIntervalMillis();
            // This blocks the calling thread for the whole interval before the acknowledgement is
            // built.
            sleepMillis(pollMillis);

            SeosAcknowledgement acknowledgement = new SeosAcknowledgement()
                    .withCommandStatus(CommandStatus.OK)
                    .withResponseApdus(Collections.<String>emptyList());
            return new AbstractKeyTransaction.StringPair(new Gson().toJson(acknowledgement), sessionKey);

        } else {
            // Hex strings from the command become the APDU script. The responses are converted
            // back to hex for the acknowledgement.
            ApduCommandList offlineScript = ApduCommandList.fromHexStrings(command.getSnmpApdus());

            ApduSequenceResult apduSequenceResult = secureElement.executeOfflineScript(offlineScript);

            SeosAcknowledgement acknowledgement = new SeosAcknowledgement()
                    .withCommandStatus(CommandStatus.OK)
                    .withResponseApdus(apduSequenceResult.toHexStrings());

            // The status is already OK here, so only a failed uninstall can change it.
            if (command.getSeosCommandType() == SeosCommandType.UNINSTALL) {
                SecureElementConnection.UninstallResult uninstallResult = secureElement.uninstall(
                        new AsynchronousUninstallParameters(sessionKey, new Gson().toJson(acknowledgement)));
                if (uninstallResult == SecureElementConnection.UninstallResult.ASYNCHRONOUS) {
                    // An asynchronous uninstall ends the transaction here through an exception, so
                    // neither the event nor the acknowledgement below is produced on this path; the
                    // callback fails with a secure element error.
                    throw new AbstractKeyTransaction.KeyTransactionException("Asynchronous uninstall", InternalErrorCode.SECURE_ELEMENT_ERROR);
                } else if (uninstallResult != SecureElementConnection.UninstallResult.OK) {
                    // Any result other than OK or ASYNCHRONOUS marks the acknowledgement FAILED.
                    // The event and acknowledgement are still sent afterward.
                    acknowledgement.setCommandStatus(CommandStatus.FAILED);
                }
            }

            // For uninstall this adds nothing, because dispatchEvent only handles issue, revoke
            // and update.
            dispatchEvent(command.getSeosCommandType());

            return new AbstractKeyTransaction.StringPair(new Gson().toJson(acknowledgement), sessionKey);
        }
    }

    private void sleepMillis(long pollMillis) {
        try {
            // An interrupt ends the wait early and is not rethrown, so the poll is still
            // acknowledged.
            Thread.sleep(pollMillis);
        } catch (InterruptedException e) {
            // do nothing
        }
    }

    @Override
    public void onCompleted() {
        // Records completion time per endpoint ID in the reader settings.
        storage.setLastSyncTime(endpointId, System.currentTimeMillis());
    }

    /**
     * Maps each command type to its status event. Every type not listed falls through the switch
     * without notifying the listener.
     */
    private void dispatchEvent(SeosCommandType commandType) {
        switch (commandType) {
            case ISSUE:
                eventSink.reportStatus(new KeyIssuedStatus());
                return;
            case REVOKE:
                eventSink.reportStatus(new KeyRevokedStatus());
                return;
            case UPDATE:
                eventSink.reportStatus(new KeyUpdatedStatus());
                return;
        }
    }

    /**
     * Subclasses supply how the request is sent with the given client.
     */
    @Override
    public abstract HttpResponse sendRequest(HttpClient httpClient) throws HttpClientException;

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getEndpointId() {
        return endpointId;
    }

    /**
     * Returns the access token, not an ID.
     */
    public String getAccessToken() {
        return storage.getAccessToken();
    }

    /**
     * The access token is part of the URL, so an access token change alters the session key for later commands.
     */
    private String buildSessionKey(final String commandId) {
        return UrlBuilder.commandWithSuffixUrl(
                baseUrl,
                endpointId,
                commandId,
                storage.getAccessToken());
    }
}
