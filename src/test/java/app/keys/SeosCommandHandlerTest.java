/*
 * Runs EndpointUpdateTask and DeleteKeyCommand against a scripted server and a stub secure
 * element, and records every outside call in one ordered log. The settings, event listener, server
 * and callback all append to log. A single list comparison therefore pins the requests, events,
 * stored settings and final outcome in the order they happened. Each task runs synchronously
 * through execute().deliver().
 */
package app.keys;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;

import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The server's command loop for an endpoint: fetch, run on the secure element, acknowledge.
 */
public class SeosCommandHandlerTest {

    /**
     * The .invalid top-level domain is reserved and never resolves, so no real request can leave
     * the test.
     */
    private static final String BASE = "https://keys.test.invalid/TransportService/";

    private final List<String> log = new ArrayList<>();

    private final MobileKeysCallback callback = new MobileKeysCallback() {
        @Override
        public void handleMobileKeysTransactionCompleted() {
            log.add("completed");
        }

        @Override
        public void handleMobileKeysTransactionFailed(MobileKeysException e) {
            log.add("failed " + e.getErrorCode());
        }
    };

    /** The settings hold the access token "T" and record what is stored. */
    private final ReaderSettings settings = (ReaderSettings) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {ReaderSettings.class}, (proxy, method, args) -> {
                if (method.getName().equals("getAccessToken")) {
                    return "T";
                }
                // Only the method name is logged, not its arguments, so the test sees that
                // setLastSyncTime ran but not which time it stored.
                log.add(method.getName());
                return null;
            });

    private final CardEventListener events = (CardEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {CardEventListener.class}, (proxy, method, args) -> {
                // Logs only the name of the first argument's event type, such as KEY_ISSUED.
                log.add(((CardEvent) args[0]).getType().name());
                return null;
            });

    /** A secure element that runs every script and wipes itself asynchronously. */
    private static SeosSessionManager secureElement() {
        // Methods returning boolean answer false, because a proxy that returns null for a
        // primitive result throws a NullPointerException.
        return new SeosSessionManager((SecureElementConnection) Proxy.newProxyInstance(
                SeosCommandHandlerTest.class.getClassLoader(), new Class<?>[] {SecureElementConnection.class},
                (proxy, method, args) -> method.getName().equals("uninstall")
                        ? SecureElementConnection.UninstallResult.ASYNCHRONOUS
                        : method.getReturnType() == boolean.class ? false : null));
    }

    private HttpClient server(final HttpResponse... answers) {
        return new HttpClient() {
            // Index of the next canned answer. Answers are handed out in order, and a call beyond
            // the last one throws ArrayIndexOutOfBoundsException.
            private int next;

            @Override
            public HttpResponse execute(String url, String contentType, String body, HttpMethod method) {
                throw new UnsupportedOperationException();
            }

            @Override
            public HttpResponse send(String url, String body, HttpMethod method) {
                log.add(method + " " + url + " " + body);
                return answers[next++];
            }

            @Override
            public HttpResponse fetch(String url, HttpMethod method) {
                // fetch goes through send with a null body, which is why GET requests are logged
                // ending in "null".
                return send(url, null, method);
            }
        };
    }

    @Test
    public void updateRunsEachCommandAndAcknowledgesIt() {
        new EndpointUpdateTask(BASE, "42", settings, server(
                new HttpResponse(200, "{\"commandId\":\"c1\",\"seosCommandType\":\"ISSUE\",\"snmpApdus\":[]}"),
                new HttpResponse(204, "")), secureElement(), callback, events).execute().deliver();

        // Expected flow: fetch the command, raise KEY_ISSUED for the ISSUE command, acknowledge it
        // with an empty response list and OK status, store the sync time, then report completion.
        assertEquals(Arrays.asList("GET " + BASE + "v1/endpoint/42/command?accessToken=T null", "KEY_ISSUED",
                "PUT " + BASE + "v1/endpoint/42/command/c1?accessToken=T {\"responseApdus\":[],\"commandStatus\":\"OK\"}",
                "setLastSyncTime", "completed"), log);
    }

    @Test
    public void anAsynchronousUninstallEndsWithAnErrorCode() {
        new DeleteKeyCommand(BASE, "42", settings, server(
                new HttpResponse(200, "{\"commandId\":\"c1\",\"seosCommandType\":\"UNINSTALL\",\"snmpApdus\":[]}")),
                secureElement(), callback, events).execute().deliver();

        // The DELETE is sent, and the UNINSTALL command's asynchronous result ends in
        // INTERNAL_ERROR. No acknowledgement, event or stored setting appears in the log.
        assertEquals(Arrays.asList("DELETE " + BASE + "v1/endpoint/42?accessToken=T null", "failed INTERNAL_ERROR"), log);
    }
}
