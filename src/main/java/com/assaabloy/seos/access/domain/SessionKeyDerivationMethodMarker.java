/*
 * A marker under tag DF60 with an empty payload, carrying which session key derivation method
 * applies. The constructor passes true as the third super argument only for NIST_SP_800_108.
 * Parser maps any DF60 object to NIST_SP_800_108 and ignores its data.
 */
package com.assaabloy.seos.access.domain;

public class SessionKeyDerivationMethodMarker extends WritableSeosObjectBase {

    public enum Method {
        /**
         * Key agreement is used for session key derivation
         */
        NIST_SP_800_56A,
        /**
         * Authentication key is used for session key derivation, deprecated
         */
        @Deprecated NIST_SP_800_108,
    }
    public static final SeosTag SESSION_KEY_DERIVATION_TAG = new SeosTag(0xDF60);

    private final Method method;

    public SessionKeyDerivationMethodMarker(Method method) {
        // The payload is empty, and SeosOutputStream emits a tag with an empty payload only when
        // writeEmpty() returns true; the flag passed here is true only for NIST_SP_800_108.
        super(SESSION_KEY_DERIVATION_TAG, new byte[0], method == Method.NIST_SP_800_108, AmrObjectPriority.ACCESS_LIST_PRIORITY);
        this.method = method;
    }

    public Method method() {
        return this.method;
    }

    static class Parser implements Parsable<SessionKeyDerivationMethodMarker> {

        @Override
        public SessionKeyDerivationMethodMarker parse(SeosTag seosTag, SeosTag responseTag, byte[] data) {
            // Seeing the tag at all is read as NIST_SP_800_108; the data bytes are not examined.
            return new SessionKeyDerivationMethodMarker(Method.NIST_SP_800_108);
        }

        @Override
        public boolean canParse(SeosTag seosTag, SeosTag responseTag, byte[] data) {
            return SESSION_KEY_DERIVATION_TAG.equals(seosTag);
        }
    }
}
