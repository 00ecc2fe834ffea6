/*
 * Lists the settings a BLE transport reads: connection priority, MTU negotiation, timeouts,
 * end-of-transmission payload, autoConnect and flag words. It also defines the connection-state
 * names.
 */
package app.keys;

public interface TransportConfig {

    /**
     * AndroidGattConnector skips the priority request entirely for this value.
     */
    int PRIORITY_LOW = -1;

    int PRIORITY_BALANCED = 0;

    int PRIORITY_HIGH = 1;

    int getConnectionPriority();

    boolean shouldNegotiateMtu();

    int getConnectionTimeout();

    int getDisconnectionTimeout();

    int getApduTimeout();

    int getApduFragmentTimeout();

    byte[] getEotPayload();

    boolean autoConnect();

    int transportFlags();

    int physicalFlags();

    public static enum ConnectionState {
        DISABLED,
        BEFORE_CONNECTED,
        AFTER_CONNECTED;

        public static ConnectionState parseState(String name) {
            return valueOf(ConnectionState.class, name);
        }
    }
}
