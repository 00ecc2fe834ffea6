/*
 * Keeps the stored parts in one field guarded by the object's lock. All three methods are
 * synchronized, so a read never sees a half-done store or clear.
 */
package app.keys;

import java.util.Arrays;

/**
 * A CredentialStore in memory: the card's state lasts as long as this object.
 */
public class StateHolder implements CredentialStore {

    private byte[][] parts = new byte[0][];

    @Override
    public synchronized DataBlock readStoredCredentials() {
        return new DataBlock(parts, new byte[0]);
    }

    @Override
    public synchronized boolean storeIfChanged(byte[][] parts) {
        // Content is compared deeply, so storing equal parts twice returns false the second time.
        if (Arrays.deepEquals(this.parts, parts)) {
            return false;
        }
        // The caller's array is kept as given, not copied.
        this.parts = parts;
        return true;
    }

    @Override
    public synchronized void clearStoredCredentials() {
        parts = new byte[0][];
    }
}
