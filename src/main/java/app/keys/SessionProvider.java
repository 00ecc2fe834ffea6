/*
 * Declares one factory method, newChannel, returning a TransportChannel.
 */
package app.keys;

public interface SessionProvider {
    TransportChannel newChannel();
}
