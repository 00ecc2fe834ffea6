package com.assaabloy.mobilekeys.api.session;

/**
 * The base interface for reader sessions.
 */
public interface SessionBase {
    /**
     * Closes the reader session.
     */
    void close();

    /**
     * Indicates if the session is open.
     * @return true if the session is open, otherwise false.
     */
    boolean isSessionOpen();
}
