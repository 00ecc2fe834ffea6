/*
 * Connection session states, each flagged as final or not and as allowing reconnection or not.
 * Only CLOSED and TIMEOUT are final, and only CONNECTING through DISCOVERING allow reconnecting.
 */
package com.assaabloy.mobilekeys.api.ble;

public enum SessionState {

    CONNECTING(false, true),
    REQUEST_CONNECTION_PRIORITY(false, true),
    CONNECTED(false, true),
    DISCOVERING(false, true),
    DISCOVERED(false, false),
    REQUESTING_MTU_UPDATE(false, false),
    MTU_UPDATED(false, false),
    SUBSCRIBING(false, false),
    SUBSCRIBED(false, false),
    RECEIVE(false, false),
    TRANSMIT(false, false),
    UNSUBSCRIBED(false, false),
    DISCONNECTING(false, false),
    DISCONNECTED(false, false),
    CLOSED(true, false),
    TIMEOUT(true, false);

    private final boolean canReconnect;
    private final boolean finalState;

    /**
     * The arguments are (finalState, canReconnect), the reverse of the field declaration order;
     * for example, CLOSED(true, false) is final and cannot reconnect.
     */
    SessionState(boolean finalState, boolean canReconnect) {
        this.finalState = finalState;
        this.canReconnect = canReconnect;
    }

    public final boolean isFinal() {
        return finalState;
    }

    public final boolean canReconnect() {
        return canReconnect;
    }
}
