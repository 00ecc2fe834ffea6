/*
 * ResultChecker.check returns quietly for success or a missing file. For a refused command it
 * throws an ApiException that carries both the mapped error code and the card's status word.
 */
package app.keys;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.commands.CommandResult;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class ResultCheckerTest {

    @Test
    public void aMissingObjectPassesAndARefusalNamesItsStatusWord() {
        ResultChecker.check(new CommandResult<Void>(StatusWord.NO_ERROR), "Read");
        // FILE_NOT_FOUND is accepted like success, so a missing object is not an error for the
        // caller.
        ResultChecker.check(new CommandResult<Void>(StatusWord.FILE_NOT_FOUND), "Read");
        try {
            ResultChecker.check(new CommandResult<Void>(StatusWord.SECURITY_STATUS_NOT_SATISFIED), "Read");
            fail();
        } catch (ApiException e) {
            assertEquals(InternalErrorCode.ENDPOINT_PERMISSION_DENIED, e.getErrorCode());
            assertEquals(StatusWord.SECURITY_STATUS_NOT_SATISFIED, e.getErrorStatus());
        }
    }
}
