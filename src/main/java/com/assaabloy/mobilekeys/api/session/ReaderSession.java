package com.assaabloy.mobilekeys.api.session;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;

/**
 * A reader session provides access to sending APDUs to a reader control unit
 * (such as a mullion reader).
 */
public interface ReaderSession extends SessionBase {
    /**
     * Sends an APDU command to the reader.
     * @param command the command.
     * @return the result.
     */
    ApduResult process(ApduCommand command);
}
