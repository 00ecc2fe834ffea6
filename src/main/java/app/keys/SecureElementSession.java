/*
 * Adapts a SecureElementConnection to a ReaderSession: the constructor selects the applet, process
 * forwards APDUs to the connection, and close shuts the connection.
 */
package app.keys;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.StatusWord;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecureElementSession implements ReaderSession {

    private static final Logger LOG = LoggerFactory.getLogger(SecureElementSession.class);

    private final SecureElementConnection connection;
    private boolean isOpen;

    /**
     * If select throws IOException the object is never created, so isOpen becomes true only after
     * a successful select.
     */
    public SecureElementSession(SecureElementConnection connection, byte[] appletId, boolean forceSelect) throws IOException {

        this.connection = connection;
        this.connection.select(appletId, forceSelect);

        this.isOpen = true;
    }

    /**
     * Throws IllegalStateException once the session is closed. Any exception from send becomes a
     * result with the UNKNOWN status word, so callers check the status instead of catching.
     */
    @Override
    public ApduResult process(ApduCommand apdu) {

        ensureOpen();

        try {
            return connection.send(apdu);
        } catch (Exception e) {
            return new ApduResult(StatusWord.UNKNOWN.toBytes());
        }
    }

    /**
     * A second call does nothing, because isOpen is already false.
     */
    @Override
    public void close() {

        if (isOpen) {
            if (connection.isConnectionOpen()) {
                connection.close();
            }
            isOpen = false;
        }
    }

    /**
     * Also false when the connection was closed elsewhere while isOpen is still true.
     */
    @Override
    public boolean isSessionOpen() {
        return isOpen && connection.isConnectionOpen();
    }

    private void ensureOpen() {
        if (!isSessionOpen()) {
            throw new IllegalStateException("Session is closed!");
        }
    }
}
