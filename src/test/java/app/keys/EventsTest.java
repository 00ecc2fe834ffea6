/*
 * Checks the event types that card events report and their attribute maps, which keep the
 * constructor's entries and take new ones afterwards.
 */
package app.keys;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The types and attributes that the reported events carry.
 */
public class EventsTest {

    @Test
    public void attributesKeepTheirEntriesAndStayWritable() {
        CardEvent event = new FileSystemProtectionError(FileSystemProtectionError.ProtectionErrorCode.VAULT_CORRUPTION);
        event.getAttributes().put("STARTUP_PHASE", false);

        assertEquals(CardEvent.EventType.FILE_SYSTEM_PROTECTION_FAILED, event.getType());
        // The constructor's Error entry sits beside the one added afterwards.
        assertEquals("{Error=VAULT_CORRUPTION, STARTUP_PHASE=false}", event.getAttributes().toString());
    }

    @Test
    public void setupEventsNameTheirStepAndErrorCode() {
        assertEquals(CardEvent.EventType.SETUP_AKE_1, new SetupAkeEvent(200, 1).getType());
        // The same first argument with a second of 1 or 3 gives different types, so the second
        // argument picks the step.
        assertEquals(CardEvent.EventType.SETUP_AKE_OVERFLOW, new SetupAkeEvent(200, 3).getType());

        CardEvent failure = new PersonalizationFailure(new ApiException(InternalErrorCode.SERVER_COMMUNICATION_FAILED));
        // The Status attribute holds the internal error code's name as a String.
        assertEquals("SERVER_COMMUNICATION_FAILED", failure.getAttributes().get("Status"));
    }
}
