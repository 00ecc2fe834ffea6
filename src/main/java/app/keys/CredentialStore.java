/*
 * Loads, conditionally saves and clears the card's stored page arrays; storeIfChanged reports
 * whether a write happened.
 */
package app.keys;

/**
 * Keeps the on-device card's state between runs: the file system pages and the page key.
 */
public interface CredentialStore {

    /**
     * The stored state; without one, a DataBlock that has no blocks.
     */
    DataBlock readStoredCredentials();

    /**
     * Stores the pages unless they equal the stored ones; returns whether they were stored.
     */
    boolean storeIfChanged(byte[][] parts);

    void clearStoredCredentials();
}
