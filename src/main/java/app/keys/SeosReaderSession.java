/*
 * Bridges raw APDU bytes to a Mobile Keys reader session, serving both as a transport channel and
 * as a provider of new channels. A caller opens a session through openSession or open, then sends
 * commands through transmit or processApdu, which parse each command and forward it through the
 * single readerSession field. closeSession or reset drops that session, so a later open creates a
 * new one. Select commands for non-Seos applications are refused locally, and runtime failures
 * come back as a WRONG_LENGTH response.
 */
package app.keys;

import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.util.SeosConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reader session manager backed by a Mobile Keys reader session
 *
 */
public class SeosReaderSession implements TransportChannel, SessionProvider {

    private static final Logger LOG = LoggerFactory.getLogger(SeosReaderSession.class);

    private final MobileKeys mobileKeys;

    private ReaderSession readerSession;
    /**
     * Set once a session has been obtained and never cleared by closeSession, so it records that a
     * session was opened at some point.
     */
    private boolean sessionOpened = false;

    public SeosReaderSession(MobileKeys mobileKeys) {
        this.mobileKeys = mobileKeys;
    }

    /**
     * @param commandBytes bytes of an ApduCommand
     * @return ApduResponse getData=byte[] getStatus=StatusWord
     * @throws ApduException
     */

    public ApduResponse processApdu(byte[] commandBytes) throws ApduException {

        ApduCommand command;
        ApduResult result;

        new StringBuilder("Received apdu: ").append(HexUtils.toHex(commandBytes));

        // Checked before parsing, so a call before openSession or after closeSession fails with
        // FILE_NOT_FOUND without reaching the reader.
        if (readerSession == null) {
            throw new ApduException("No valid Seos session", StatusWord.FILE_NOT_FOUND);
        }
        try {
            command = ApduCommand.parse(commandBytes);

            if (command.isSelectAid()) {
                byte[] selectionCriteria = command.getData();
                // A select whose data is not the Seos selection is answered here with
                // FILE_NOT_FOUND as both data and status, and the reader is never contacted.
                if (!SeosApduHelper.isSeosSelect(selectionCriteria)) {
                    HexUtils.toHex(selectionCriteria);
                    return new ApduResponse(StatusWord.FILE_NOT_FOUND.toBytes(), StatusWord.FILE_NOT_FOUND);
                }
                // fake select response

                result = transceive(SeosApduFactory.selectAidCommand(SeosConstants.getSeosAppletAid()));
                // The real Seos applet is selected with its own AID. Only when that succeeds is
                // the reply replaced by one built from the caller's selection criteria; otherwise
                // the reader's error result is returned.
                if (result.status() == StatusWord.NO_ERROR) {
                    result = SeosApduHelper.wrapResponse(selectionCriteria);
                }
            } else {
                result = transceive(command);
            }
            String hexResponse = result.toHexString();

            return new ApduResponse(HexUtils.toBytes(hexResponse), result.status());
        } catch (RuntimeException e) {
            HexUtils.toHex(commandBytes);
            return new ApduResponse(StatusWord.WRONG_LENGTH.toBytes(), StatusWord.WRONG_LENGTH);
        }
    }

    public static class ApduResponse {
        private byte[] data;
        private StatusWord status;

        public ApduResponse(byte[] data, StatusWord status) {
            this.data = data;
            this.status = status;
        }

        public byte[] getData() {
            return data;
        }

        public void setData(byte[] data) {
            this.data = data;
        }

        public StatusWord getStatus() {
            return status;
        }

        public void setStatus(StatusWord status) {
            this.status = status;
        }
    }

    public void openSession() throws ApduException {
        try {
            // Opening is idempotent because an existing session is reused. Both library and
            // runtime failures are wrapped as ApduException with UNKNOWN status.
            if (readerSession == null) {
                readerSession = mobileKeys.openReaderSession();
                sessionOpened = true;
            }
        } catch (MobileKeysException e) {
            throw new ApduException("Failed to open reader APDU session", e, StatusWord.UNKNOWN);
        } catch (RuntimeException e) {
            throw new ApduException("Runtime exception, failed to open reader APDU session", e, StatusWord.UNKNOWN);
        }
    }

    public void closeSession() {
        if (readerSession != null) {
            readerSession.close();
            // Nulling the field lets a later openSession create a fresh session.
            readerSession = null;
        }
    }

    private ApduResult transceive(ApduCommand command) {
        return readerSession.process(command);
    }

    @Override
    public boolean isConnected() {
        if (readerSession != null && readerSession.isSessionOpen()) {
            return true;
        }
        return false;
    }

    @Override
    public byte[] open() {
        try {
            openSession();
        } catch (ApduException e) {
            throw new MobileKeysRuntimeException(e.getMessage());
        }
        // Returns null on success. A failure to open surfaces as MobileKeysRuntimeException
        // carrying only the message.
        return null;
    }

    @Override
    public void reset() {
        closeSession();
    }

    @Override
    public byte[] transmit(byte[] apdu) {
        try {
            // Error responses built by processApdu are returned as data, not thrown. Only an
            // ApduException, such as the one for a missing session, becomes a runtime exception.
            return processApdu(apdu).getData();
        } catch (ApduException e) {
            throw new MobileKeysRuntimeException(e.getMessage());
        }
    }

    @Override
    public boolean isReady() {
        // True only when a session was opened earlier but is no longer connected, for example
        // after closeSession, because sessionOpened is never reset.
        if (!isConnected() && sessionOpened) {
            return true;
        }
        return false;
    }

    @Override
    public int getMtu() {
        return 0;
    }

    @Override
    public String getAddress() {
        return null;
    }

    public void scheduleReadback() {
        mobileKeys.scheduleReadback();
    }

    @Override
    public TransportChannel newChannel() {
        // Each new channel shares the MobileKeys instance but starts without a session, so it has
        // to be opened separately.
        return new SeosReaderSession(mobileKeys);
    }
}
