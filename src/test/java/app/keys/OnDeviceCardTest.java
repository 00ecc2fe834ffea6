/*
 * Drives the on-device card through the same entry points the library uses and checks where each
 * job fails. failureOf runs a job and returns whatever it threw. assertStopsAt then requires a
 * NoSuchMethodException whose message begins with a given class prefix. Each test builds its own
 * card, store or cipher from the Robolectric application context, so no state is shared between
 * tests.
 */
package app.keys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import javacard.framework.SystemException;

/**
 * The on-device card joined as the library joins it. Each job stops on a hidden string; the
 * caller gets the code's own error.
 */
@RunWith(RobolectricTestRunner.class)
public class OnDeviceCardTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private interface Job {
        void run() throws Exception;
    }

    /**
     * Catches Throwable, so errors are returned as well as exceptions. The AssertionError for a
     * job that finishes normally is thrown after the try block, so this method never catches it.
     */
    private static Throwable failureOf(Job job) {
        try {
            job.run();
        } catch (Throwable e) {
            return e;
        }
        throw new AssertionError("no failure");
    }

    /**
     * Only the start of the message is compared, so any method of the named class matches, for
     * example any message beginning with "app.keys.DebuggerGuard.".
     */
    private static void assertStopsAt(String method, Throwable failure) {
        assertTrue(String.valueOf(failure), failure instanceof NoSuchMethodException);
        assertTrue(failure.getMessage(), failure.getMessage().startsWith(method));
    }

    @Test
    public void sessionOnTheStoredCardStopsReadingTheStore() {
        SecureElementConnection card = new SecureElementProvider(context).open();
        SeosSessionManager manager = new SeosSessionManager(card);

        assertStopsAt("app.keys.AndroidUtils.", failureOf(() -> manager.openSession(null)));
        // The failed session must leave the connection closed rather than half open.
        assertFalse(card.isConnectionOpen());
    }

    @Test
    public void storingTheCardStopsLikeReading() {
        SharedPreferences preferences = new SecureElementProvider(context).openPreferences(context);
        PersonalizationStore store = new PersonalizationStore(new KeystoreEncryptor(preferences), preferences);
        assertStopsAt("app.keys.AndroidUtils.", failureOf(() -> store.storeIfChanged(new byte[][] {new byte[512]})));
    }

    @Test
    public void inMemoryCardStopsInstallingItsFileSystem() {
        SeosSessionManager manager = new SeosSessionManager(SecureElementFactory.create());
        Throwable failure = failureOf(() -> manager.openSession(null));
        // The in-memory element fails with a Java Card SystemException rather than a missing
        // method, and its reason code is checked as it stands.
        assertTrue(String.valueOf(failure), failure instanceof SystemException);
        assertEquals((short) 0x6F00, ((SystemException) failure).getReason());
    }

    @Test
    public void fileSystemStopsAtItsDebuggerChecks() {
        assertStopsAt("app.keys.DebuggerGuard.", failureOf(
                () -> new SecureMessaging((short) 1).initialize(DataBlock.createEmpty(), new ZeroKeyCipher())));
        assertStopsAt("android.os.Debug.", failureOf(
                () -> new PageStore((short) 1).decryptPage((short) 0, (short) 0, new byte[16], (short) 0, (short) 16)));
    }

    @Test
    public void seedKeyCipherStopsDerivingItsKey() {
        SessionCipher cipher = new SessionCipher(new SeedKeyDeriver(context));
        assertStopsAt("app.keys.DebuggerGuard.", failureOf(() -> cipher.encryptParts(new byte[][] {new byte[512]}, null)));
    }
}
