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
        assertEquals("{Error=VAULT_CORRUPTION, STARTUP_PHASE=false}", event.getAttributes().toString());
        assertTrue(event.getMetrics().isEmpty());
        assertTrue(new PersonalizationEvent().getAttributes().isEmpty());
    }

    @Test
    public void setupEventsNameTheirStepAndErrorCode() {
        assertEquals(CardEvent.EventType.SETUP_AKE_1, new HttpStatusError(200, 1).getType());
        assertEquals(CardEvent.EventType.SETUP_AKE_OVERFLOW, new HttpStatusError(200, 3).getType());
        assertEquals("{HTTP status=410, Status=DEVICE_API_INCOMPATIBLE}",
                new SetupStepEvent(410, InternalErrorCode.DEVICE_API_INCOMPATIBLE).getAttributes().toString());
        assertEquals(CardEvent.EventType.SETUP_INIT, new SetupStepEvent(200).getType());

        CardEvent failure = new PersonalizationFailure(new ApiException(InternalErrorCode.SERVER_COMMUNICATION_FAILED));
        assertEquals("SERVER_COMMUNICATION_FAILED", failure.getAttributes().get("Status"));
        assertEquals(1, failure.getMetrics().get("Personalization failed count"));
        assertEquals(1, new KeyCountStatus().getMetrics().get(KeyCountStatus.KEY_COUNT_LABEL));
        assertEquals(-1, new KeyCountInfo().getMetrics().get(KeyCountInfo.KEY_COUNT));
    }
}
