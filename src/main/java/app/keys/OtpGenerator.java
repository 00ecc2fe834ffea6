/*
 * Opens a chip session on the key's ADF with the Genesis privacy keyset, reads one object, checks
 * its status and closes the session. Both the OTP value and the counter go through read.
 */
package app.keys;

import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.seos.access.Select;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.SessionParameters;
import com.assaabloy.seos.access.auth.GenesisPrivacyKeyset;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.commands.Commands;
import com.assaabloy.seos.access.commands.SeosObjects;
import com.assaabloy.seos.access.domain.OtpFormat;
import com.assaabloy.seos.access.domain.OtpValue;
import com.assaabloy.seos.access.domain.SeosObject;

/**
 * Reads the next OTP, or the OTP counter, of a key from its application on the chip.
 */
public class OtpGenerator {

    /**
     * Digits of an OTP that the chip returns as a raw MAC (the HOTP default).
     */
    private static final int RAW_OTP_DIGITS = 6;

    private final SeosSessionManager sessionManager;
    private final MobileKey key;

    public OtpGenerator(SeosSessionManager sessionManager, MobileKey key) {
        this.sessionManager = sessionManager;
        this.key = key;
    }

    public String getOtpValue() throws SessionException {
        OtpValue otp = read(SeosObjects.OTP_VALUE, "Generate OTP");
        // OTPs in the DIGITS format are returned as the chip formatted them; any other format is
        // shown as six raw digits.
        return otp.format().type() == OtpFormat.Type.DIGITS ? otp.formatted() : otp.rawFormatted(RAW_OTP_DIGITS);
    }

    public long getOtpCounter() throws SessionException {
        return read(SeosObjects.OTP_COUNTER_VALUE, "Get OTP counter").counter();
    }

    /**
     * Generic over the object type, so the OTP value and the counter share one read path and still
     * get typed results.
     */
    private <T extends SeosObject> T read(SeosObjects<T> object, String operation) throws SessionException {
        Session session = sessionManager.openSession(new SessionParameters.Builder()
                .setSelection(Select.selectAdf(key.getIdentifier().oid()))
                .setPrivacyKeyset(new GenesisPrivacyKeyset())
                .build());
        try {
            CommandResult<T> result = session.execute(Commands.getSeosObject(object));
            // Not-found status words pass this check, so a missing object reaches the null test
            // below instead of raising an ApiException.
            ResultChecker.check(result, operation);
            T data = result.responseData();
            if (data == null) {
                throw new IllegalStateException(operation + ": object not found on the key");
            }
            return data;
        } finally {
            // Runs on every path, including the not-found exception, so no session is left open.
            session.close();
        }
    }
}
