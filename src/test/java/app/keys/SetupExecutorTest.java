/*
 * Runs SetupExecutor against a scripted server and checks three things: the requests it sends, the
 * outcome reported to the callback, and what remains in the persistent command queue. setup()
 * prepares device properties, endpoint parameters and an API configuration, then runs the executor
 * synchronously through execute().deliver(). The server answers the n-th request with the n-th
 * canned response, so each test lists the whole exchange in order. Settings and queue are shared
 * with the executor, so the token it creates and any unacknowledged command can be inspected
 * afterwards.
 */
package app.keys;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.MobileKeysApiErrorCode;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.tsm.Environment;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.domain.EndpointParameters;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.domain.SeosInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Endpoint setup against a scripted server: the request, the command loop and its acknowledgements.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupExecutorTest {

    /**
     * The invitation code appears in every setup URL.
     */
    private static final String CODE = "ABCD-EFGH-JKLM-NPQR";
    private static final Environment ENV = new Environment("https://keys.test.invalid/TransportService/", "Local",
            "sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Backed by the application context; it supplies the SDK version and holds the access token
     * that setup generates.
     */
    private final DeviceProperties settings = new DeviceProperties(context);
    /**
     * Holds commands whose acknowledgement did not succeed; the tests inspect it after setup.
     */
    private final PersistentCommandQueue queue = new PersistentCommandQueue(context);
    private final List<String> requests = new ArrayList<>();
    private final List<String> outcome = new ArrayList<>();

    private HttpClient server(final HttpResponse... answers) {
        return new HttpClient() {
            @Override
            public HttpResponse execute(String url, String contentType, String body, HttpMethod method) {
                throw new UnsupportedOperationException();
            }

            @Override
            public HttpResponse send(String url, String body, HttpMethod method) {
                requests.add(method + " " + url + " " + body);
                // Picks the answer by how many requests have been made, so the first request gets
                // answers[0]. A request beyond the scripted ones throws.
                return answers[requests.size() - 1];
            }

            @Override
            public HttpResponse fetch(String url, HttpMethod method) {
                throw new UnsupportedOperationException();
            }
        };
    }

    private void setup(HttpClient server) throws Exception {
        // Sets a SIM operator name before the executor reads the device properties.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperatorName("Operator");
        EndpointParameters parameters = (EndpointParameters) new SeosInputStream(
                HexUtils.toBytes("FF4421040100040100040181041601010102010302030000000101000010002000400008")).readObject();
        EndpointInfo info = new EndpointInfo(ServerMetadata.EMPTY, null, parameters,
                new SelectionResult(null, null, null, null), settings.getSdkVersion(), settings);
        ApiConfiguration config = new ApiConfiguration.Builder().setApplicationId("APP").setApplicationDescription("test").build();
        // Errors are recorded by their error code name and success as "completed".
        new SetupExecutor(queue, ENV, server, CODE, new MobileKeysCallback() {
            @Override
            public void handleMobileKeysTransactionCompleted() {
                outcome.add("completed");
            }

            @Override
            public void handleMobileKeysTransactionFailed(MobileKeysException e) {
                outcome.add(e.getErrorCode().name());
            }
        }, new SessionContext(info, settings, config, null), null, settings).execute().deliver();
    }

    @Test
    public void setupSendsPropertiesWithANewTokenAndAcknowledgesEachCommand() throws Exception {
        // The first answer is a POLL with a zero interval, and the second request receives the CDM
        // command 8. The third request, its acknowledgement, gets 204.
        setup(server(new HttpResponse(200, "{\"commandType\":\"POLL\",\"commandId\":\"7\",\"pollIntervalMillis\":0}"),
                new HttpResponse(200, "{\"commandType\":\"CDM\",\"commandId\":\"8\"}"),
                new HttpResponse(204, "")));

        String token = settings.getAccessToken();
        assertEquals(Arrays.asList("completed"), outcome);
        assertTrue(requests.get(0), requests.get(0).startsWith("POST https://keys.test.invalid/TransportService/v1/invitation/"
                + CODE + "/setup {\"properties\":{"));
        assertTrue(requests.get(0), requests.get(0).contains("\"APPLICATION_ID\":\"APP\""));
        // The token sent in the setup properties is the same one stored in settings afterwards.
        assertTrue(requests.get(0), requests.get(0).contains("\"ACCESS_TOKEN\":\"" + token + "\""));
        assertEquals("PUT https://keys.test.invalid/TransportService/v1/invitation/" + CODE + "/setup/command/8?accessToken="
                + token + " {\"commandStatus\":\"OK\",\"responseApdus\":[]}", requests.get(2));
        // An acknowledged command leaves nothing in the queue.
        assertTrue(queue.isEmpty());
    }

    @Test
    public void anUnacknowledgedCommandStaysQueuedAndTheStatusNamesTheError() throws Exception {
        setup(server(new HttpResponse(201, "{\"commandType\":\"POLL\",\"commandId\":\"7\",\"pollIntervalMillis\":0}"),
                new HttpResponse(410, "gone")));

        // The 410 answer is reported as SDK_INCOMPATIBLE.
        assertEquals(Arrays.asList(MobileKeysApiErrorCode.SDK_INCOMPATIBLE.name()), outcome);
        // substring(4, next space) strips a three-letter method such as "PUT " and the trailing
        // body, leaving the URL. That URL must equal the queued command's URL.
        assertEquals(requests.get(1).substring(4, requests.get(1).indexOf(' ', 4)), queue.peek().getUrl());
    }
}
