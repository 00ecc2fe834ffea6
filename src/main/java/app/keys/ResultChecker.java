/*
 * Turns a failed chip command into an ApiException, but lets file-not-found and record-not-found
 * results through.
 */
package app.keys;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.commands.CommandResult;

/**
 * Checks the status of a chip command. An object that is simply not there (file or record not
 * found) is no failure: the caller sees a result without data.
 */
public class ResultChecker {

    private ResultChecker() {
    }

    public static void check(CommandResult<?> result, String operation) throws ApiException {
        StatusWord sw = result.statusWord();
        if (result.status() != CommandResult.Status.SUCCESS
                && !StatusWord.FILE_NOT_FOUND.equals(sw) && !StatusWord.RECORD_NOT_FOUND.equals(sw)) {
            // The error code is derived from the status word. For operation "Get OTP counter", the
            // message reads "Get OTP counter failed: " followed by the status word.
            throw new ApiException(InternalErrorCode.fromStatusWord(sw), null, sw, operation + " failed: " + sw);
        }
    }
}
