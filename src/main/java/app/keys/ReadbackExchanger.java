/*
 * Runs a readback exchange between a server and the Seos applet. runReadback POSTs the key id and
 * OID as JSON to the given URI and receives a batch of APDUs. It sends them to the applet over a
 * reader session and PUTs the hex responses back with the server's session id, repeating until the
 * server returns an empty batch. processApdus handles one batch and follows more-data statuses.
 */
package app.keys;

import com.assaabloy.mobilekeys.api.internal.readback.Apdus;
import com.assaabloy.mobilekeys.api.internal.readback.Open;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.util.SeosConstants;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class ReadbackExchanger {

    private final SeosSessionManager sessionOpener;
    private final String mobileKeyId;
    private final String seosOid;
    /**
     * Defaults to a RestClient; setHttpClient replaces it, and the next runReadback uses the new
     * client.
     */
    private HttpClient httpClient = new RestClient();

    public ReadbackExchanger(SeosSessionManager sessionOpener, String mobileKeyId, String seosOid) {
        this.sessionOpener = sessionOpener;
        this.mobileKeyId = mobileKeyId;
        this.seosOid = seosOid;
    }

    public void runReadback(final String uri) throws HttpClientException {

        ReaderSession session = null;

        try {

            String body = new Gson().toJson(new Open(mobileKeyId, seosOid));

            HttpResponse response = httpClient.send(uri, body, HttpClient.HttpMethod.POST);
            if (!response.isSuccess()) {
                // An unchecked exception, so it is not covered by the declared
                // HttpClientException.
                throw new SeosRuntimeException("HTTP request error: " + response.getStatusCode());
            }

            Apdus apdus = new Gson().fromJson(response.getBody(), Apdus.class);

            // If the first batch is empty, no applet session is opened at all.
            if (!apdus.getReadbackApdus().isEmpty()) {

                // Open reader session.
                session = sessionOpener.openReaderSession(SeosConstants.getSeosAppletAid(), false);

                // Exchange APDUs.
                while (!apdus.getReadbackApdus().isEmpty()) {

                    // Each round sends the responses to the previous batch and receives the next
                    // batch in reply; the loop ends only when the server returns an empty list.
                    List<String> readbackApdus = processApdus(session, apdus.getReadbackApdus());

                    body = new Gson().toJson(new Apdus(apdus.getSessionId(), readbackApdus));

                    response = httpClient.send(uri, body, HttpClient.HttpMethod.PUT);
                    if (!response.isSuccess()) {
                        throw new SeosRuntimeException("HTTP request error: " + response.getStatusCode());
                    }

                    apdus = new Gson().fromJson(response.getBody(), Apdus.class);
                }
            }
        }
        finally {
            // session stays null if the first request failed or returned nothing, so close is
            // called only on a session that was opened, even when an exception is propagating.
            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * Returns one hex response per command plus one per follow-up read. If a command ends with an
     * invalid status, the remaining commands are not sent, and the shorter list is what goes to
     * the server.
     */
    private List<String> processApdus(final ReaderSession session, final List<String> apdus) {

        // Exchange APDUs.
        List<String> readbackApdus = new ArrayList<>(apdus.size());
        for (final String apdu : apdus) {

            // Send APDU.
            ApduResult result = session.process(ApduCommand.parseHexString(apdu));
            readbackApdus.add(result.toHexString());

            // More data?
            while (result.isMoreDataStatus()) {

                // Read more data.
                result = session.process(SeosApduFactory.getResponseCommand(result.status()));
                readbackApdus.add(result.toHexString());
            }

            // Stop on an invalid status.
            if (!result.isValidStatus()) {
                break;
            }
        }

        return readbackApdus;
    }

    public void setHttpClient(HttpClient httpClient) {
        this.httpClient = httpClient;
    }
}
