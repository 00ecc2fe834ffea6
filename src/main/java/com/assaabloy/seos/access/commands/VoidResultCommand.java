package com.assaabloy.seos.access.commands;

/**
 * Command returning no result and supporting secure messaging.
 */
abstract class VoidResultCommand implements Command<Void> {

    @Override
    public Void parseResponse(byte[] data) {
        // Response data is ignored, so any payload, empty or not, yields null.
        return null;
    }

    @Override
    public boolean supportsSecureMessaging() {
        // All subclasses may be sent over secure messaging unless they override this.
        return true;
    }

}
