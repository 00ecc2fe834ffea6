/*
 * Lets callers test isReady, request a connection with a Listener, and report completion through
 * notifyCompleted.
 */
package app.keys;

public interface ConnectionGate {
    boolean isReady();
    void requestConnection(Listener listener);
    void notifyCompleted();
}
