/*
 * Reads endpoint information from a Seos session and checks that the environment recorded on the
 * endpoint agrees with the configured custom environment. getEndpointInfo opens a session with the
 * admin parameters and falls back to an empty Seos selection with the Genesis privacy keyset. It
 * closes whichever session was opened. readEndpointInfo fetches the endpoint parameters and the
 * server metadata object, then combines them with the session's selection result and the client
 * context into an EndpointInfo. resolveEnvironment maps the metadata's environment code to an
 * Environment, throwing ApiException on a mismatch.
 */
package app.keys;

import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementException;
import com.assaabloy.mobilekeys.api.tsm.Environment;
import com.assaabloy.seos.access.Select;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.SessionParameters;
import com.assaabloy.seos.access.auth.GenesisPrivacyKeyset;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.commands.Commands;
import com.assaabloy.seos.access.commands.SeosObjects;
import com.assaabloy.seos.access.domain.DataObject;
import com.assaabloy.seos.access.domain.EndpointParameters;

public class EndpointInfoProvider {

    private final SeosSessionManager sessionOpener;
    private final ReaderSettings clientContext;
    private final Environment customEnvironment;

    public EndpointInfoProvider(SeosSessionManager sessionOpener, ReaderSettings clientContext, Environment customEnvironment) {
        this.sessionOpener = sessionOpener;
        this.clientContext = clientContext;
        this.customEnvironment = customEnvironment;
    }

    /**
     * If the fallback openSession also throws, its SessionException propagates; session is still
     * null then, so the finally block closes nothing.
     */
    public EndpointInfo getEndpointInfo() throws SessionException {
        Session session = null;
        try {
            try {
                session = sessionOpener.openSession(MobileKeys.ADMIN_SESSION_PARAMS);
            } catch (SessionException privateSessionFailed) { // NOSONAR
                // fall back to an empty Seos selection with the Genesis privacy keyset
                SessionParameters emptySeos = new SessionParameters.Builder()
                    .setSelection(Select.selectEmptySeos())
                    .setPrivacyKeyset(new GenesisPrivacyKeyset())
                    .build();
                // Only a SessionException from the admin attempt leads here; other exceptions from
                // it propagate directly.
                session = sessionOpener.openSession(emptySeos);
            }

            return readEndpointInfo(session);
        } finally {
            // Runs whether the read succeeds or throws, so an opened session is closed either way.
            if (session != null) {
                session.close();
            }
        }
    }

    private EndpointInfo readEndpointInfo(Session session) {
        Environment environment;
        ServerMetadata serverMetadata;

        CommandResult commandResult = session.execute(Commands.getSeosObject(SeosObjects.ENDPOINT_PARAMETERS));
        // Each result goes through ResultChecker.check with a label before its data is read.
        ResultChecker.check(commandResult, "Get endpoint info");

        CommandResult serverMetadataResult = session.execute(Commands.getSeosObject(SeosObjects.dataObject(ServerMetadata.TAG)));
        ResultChecker.check(serverMetadataResult, "Get server data");
        // Without metadata data, EMPTY metadata and a null environment are used, and
        // resolveEnvironment is never called, so neither environment check runs.
        if (serverMetadataResult.hasResponseData()) {
            DataObject resp = (DataObject) serverMetadataResult.responseData();
            serverMetadata = ServerMetadata.parse(resp.seosData());
            environment = resolveEnvironment(serverMetadata);
        } else {
            serverMetadata = ServerMetadata.EMPTY;
            environment = null;
        }

        // The endpoint parameters are checked for data only after the metadata step, so an
        // environment ApiException is thrown before this permission error.
        if (!commandResult.hasResponseData()) {
            throw new SecureElementException("Permission denied reading endpoint info");
        }

        return new EndpointInfo(
            serverMetadata,
            environment,
            (EndpointParameters) commandResult.responseData(),
            session.selectionResult(),
            clientContext.getSdkVersion(),
            clientContext);
    }

    private Environment resolveEnvironment(ServerMetadata serverMetadata) {

        int registeredEnvironment = serverMetadata.getEnvironmentCode();
        // Example: an endpoint registered with a code other than that of the configured custom
        // environment fails here, whichever of the two is the custom code.
        if (customEnvironment != null && customEnvironment.code() != registeredEnvironment) {
            throw new ApiException(InternalErrorCode.ENDPOINT_ERROR, "Illegal state: endpoint is registered to different URL than was provided by ApiConfiguration");
        }

        // After both checks, the registered custom code is only reached with a non-null
        // customEnvironment of that same code, which is returned. Any other code goes through
        // TransportEnvironment.fromCode, even when a matching custom environment is configured.
        if (customEnvironment == null && registeredEnvironment == Environment.CUSTOM_ENVIRONMENT_CODE) {
            throw new ApiException(InternalErrorCode.ENDPOINT_ERROR, "Illegal state: endpoint is registered to custom URL but no custom URL was provided");
        }

        // code 4 means a custom environment, which only the configuration can supply
        return registeredEnvironment == Environment.CUSTOM_ENVIRONMENT_CODE ? customEnvironment : TransportEnvironment.fromCode(serverMetadata.getEnvironmentCode());
    }
}
