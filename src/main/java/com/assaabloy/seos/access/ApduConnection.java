package com.assaabloy.seos.access;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;

import java.io.IOException;

/**
 * Wrapper for APDU communication.
 *
 */
public interface ApduConnection {

    /**
     * Sends an APDU command and returns the response.
     *
     * @param command APDU command
     * @return APDU response
     * @throws IOException e.g. transmission errors.
     */
    ApduResult send(ApduCommand command) throws IOException;

    /**
     * If true, the SDK will always select the Seos AID.
     *
     * @return if the SDK should select Seos
     */
    boolean requiresSelectAid();
}
