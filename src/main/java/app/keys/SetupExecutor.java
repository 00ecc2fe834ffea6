/*
 * Runs one setup conversation with the server. After a new access token is made, the endpoint's
 * properties are POSTed, and each reply body is parsed as a setup command. That command is run on
 * the secure element and answered with a PUT acknowledgement, whose reply is the next command. A
 * successful reply with no body ends the loop as done. Every path returns a TransactionNotifier,
 * carrying an ApiException when setup failed, and progress and errors go to the ProgressReporter
 * along the way.
 */
package app.keys;

import com.assaabloy.mobilekeys.api.ApplicationProperty;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.tsm.Environment;
import com.assaabloy.mobilekeys.endpointApi.dto.AkeCommand;
import com.assaabloy.mobilekeys.endpointApi.dto.CommandStatus;
import com.assaabloy.mobilekeys.endpointApi.dto.Personalize;
import com.assaabloy.mobilekeys.endpointApi.dto.PollForMoreData;
import com.assaabloy.mobilekeys.endpointApi.dto.SetupAcknowledge;
import com.assaabloy.mobilekeys.endpointApi.dto.SetupCommand;
import com.assaabloy.mobilekeys.endpointApi.dto.UpdateProperties;
import com.google.gson.Gson;

import java.util.Collections;
import java.util.List;
import java.util.Queue;

/**
 * Sets the endpoint up with an invitation code. The setup request carries the endpoint's
 * properties, with a new access token; each setup command that the server answers with is run on
 * the secure element and acknowledged, until the server has no more. An acknowledgement waits in
 * the queue until the server has taken it, so a setup that stops half way is not complete.
 */
public class SetupExecutor implements Task {

    /**
     * Shared with the caller. An acknowledgement is added before it is sent and taken off only
     * when the PUT succeeds, so after a failed reply or an HttpClientException it is still queued.
     */
    private final Queue<PendingRequest> pendingOperations;
    private final Environment environment;
    private final HttpClient httpClient;
    private final String invitationCode;
    private final MobileKeysCallback callback;
    private final SessionContext context;
    private final ReaderSettings storage;
    private final ApplicationProperty[] properties;
    private final ProgressReporter reporter;

    public SetupExecutor(Queue<PendingRequest> pendingOperations, Environment environment, HttpClient httpClient,
            String invitationCode, MobileKeysCallback callback, SessionContext context, CardEventListener events,
            ReaderSettings storage, ApplicationProperty... properties) {
        this.pendingOperations = pendingOperations;
        this.environment = environment;
        this.httpClient = httpClient;
        this.invitationCode = invitationCode;
        this.callback = callback;
        this.context = context;
        this.storage = storage;
        this.properties = properties;
        // The event listener is used only through this reporter.
        this.reporter = new ProgressReporter(events);
    }

    @Override
    public TaskResult execute() {
        try {
            // creates the access token that the properties and the command URLs carry
            storage.createAccessToken();
            String body = new Gson().toJson(new UpdateProperties().withProperties(PropertyMapper.mapProperties(
                    context.getSeosInfo(), storage, context.getConfig(), properties)));
            HttpResponse response = httpClient.send(UrlBuilder.setupUrl(environment.url(), invitationCode), body,
                    HttpClient.HttpMethod.POST);
            // Stays null until a command has been parsed, which tells later code whether the
            // failure came from the first POST or from an acknowledgement.
            SetupCommand command = null;
            if (response.isSuccess()) {
                reporter.reportStep(response.getStatusCode());
            }
            // Each pass handles one command. For example, the server may send PERSONALIZE, then
            // POLL, then AKE; a successful reply with no body then ends the loop.
            while (response.isSuccess() && response.hasBody()) {
                command = SetupCommandParser.parse(response.getBody());
                reporter.reportCommandProgress(command, response.getStatusCode());
                // The acknowledgement URL carries the command's id and the access token made at
                // the start, so that token must exist before the loop.
                PendingRequest ack = new PendingRequest(UrlBuilder.setupCommandUrl(environment.url(),
                        invitationCode, command.getCommandId(), storage.getAccessToken()),
                        new Gson().toJson(run(command)), HttpClient.HttpMethod.PUT);
                pendingOperations.offer(ack);
                response = httpClient.send(ack.getUrl(), ack.getBody(), ack.getMethod());
                if (response.isSuccess()) {
                    // poll removes the head of the queue once the server has taken the
                    // acknowledgement.
                    pendingOperations.poll();
                }
            }
            // The loop ends either on a failed reply or on an empty successful one; only the first
            // is an error.
            if (!response.isSuccess()) {
                // DEVICE_SETUP_FAILED is passed as the fallback code for the status.
                InternalErrorCode code = InternalErrorCode.fromStatusCode(response.getStatusCode(),
                        InternalErrorCode.DEVICE_SETUP_FAILED);
                if (command == null) {
                    reporter.reportError(response.getStatusCode(), code);
                } else {
                    // After at least one command, the error is tied to the last command parsed,
                    // whose acknowledgement got the failed reply.
                    reporter.reportCommandError(command, code, response.getStatusCode());
                }
                return failed(new ApiException(code, "Request failed with status code " + response.getStatusCode()
                        + ", body: " + response.getBody()));
            }
            reporter.reportDone();
            return new TransactionNotifier(callback);
        } catch (HttpClientException e) {
            // Network failures become SERVER_COMMUNICATION_FAILED; an ApiException from any step
            // passes through unchanged.
            return failed(new ApiException(InternalErrorCode.SERVER_COMMUNICATION_FAILED, e));
        } catch (ApiException e) {
            return failed(e);
        }
    }

    private TaskResult failed(ApiException e) {
        // The exception is reported here as well, so a failed reply is reported twice: once above
        // by step, and once here.
        reporter.reportException(e);
        return new TransactionNotifier(callback, e);
    }

    /**
     * PERSONALIZE and AKE commands run their APDUs on the secure element; POLL waits; CDM carries
     * nothing to run.
     */
    private SetupAcknowledge run(SetupCommand command) {
        List<String> apdus = null;
        // Only PERSONALIZE and AKE set apdus. POLL and every other type leave it null, which
        // yields an empty response list below.
        switch (command.getCommandType()) {
            case PERSONALIZE:
                apdus = ((Personalize) command).getSnmpApdus();
                break;
            case AKE:
                apdus = ((AkeCommand) command).getCommands();
                break;
            case POLL:
                try {
                    Thread.sleep(((PollForMoreData) command).getPollIntervalMillis());
                } catch (InterruptedException e) {
                    // an interrupt only shortens the wait
                }
                break;
            default:
                break;
        }
        // Every command type is acknowledged with status OK; a POLL's acknowledgement, sent after
        // the wait, carries an empty response list.
        SetupAcknowledge ack = new SetupAcknowledge().withCommandStatus(CommandStatus.OK);
        ack.setResponseApdus(apdus == null ? Collections.<String>emptyList() : context.getSessionManager()
                .executeOfflineScript(ApduCommandList.fromHexStrings(apdus)).toHexStrings());
        return ack;
    }
}
