package com.assaabloy.seos.access.domain;

import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.internal.util.DataValidator;
import com.assaabloy.seos.access.util.SeosException;

import java.io.IOException;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * The OID object is used to represent a supported OID in a Credential. This is used during reading of an credential to determine which KeySet Objects is
 * expected as well as to write endpoint data and using a specified OID.
 */
public final class Oid extends WritableSeosObjectBase {

    private static final int MAX_OID_DATA_SIZE = 30;

    public enum Type {
        FULL(ENABLED_OID_TAG), RELATIVE(RELATIVEOID_TAG);

        private final SeosTag seosTag;

        Type(SeosTag seosTag) {
            this.seosTag = seosTag;
        }

        final SeosTag seosTag() {
            return seosTag;
        }
    }

    public enum State {
        ENABLED,
        ENABLED_ONE_USE,
        DISABLED
    }

    static final SeosTag ENABLED_OID_TAG = new SeosTag(0x06);
    static final SeosTag RELATIVEOID_TAG = new SeosTag(0x0D);
    /**
     * The disabled and one-time tags carry state, not encoding; oids parsed with them are always
     * typed FULL, yet seosTag() still comes from the type, so re-encoding writes 0x06.
     */
    static final SeosTag DISABLED_OID_TAG = new SeosTag(0xD6);
    static final SeosTag ENABLED_ONE_TIME_OID_TAG = new SeosTag(0xD1);

    private final Type type;
    private final State state;

    /**
     * Creates a new with a raw byte array parameter containing TLV encoded, DER encoded or relative encoded data. The data is not formatted in any way.
     *
     * @param derEncodedValue
     *            The data.
     */
    public Oid(byte[] derEncodedValue) {
        this(Type.FULL, derEncodedValue);
        // The length check runs only after the delegated constructor has stored the data, so a
        // value over 30 bytes throws here rather than being rejected earlier; the Type-taking
        // constructors do no length check at all.
        DataValidator.length(derEncodedValue, 0, MAX_OID_DATA_SIZE, "derEncodedValue");
    }

    /**
     * Creates a new without formatting of the data.
     *
     * @param type
     *            Type of encoding. See {@link com.assaabloy.seos.access.domain.Oid.Type}
     * @param derEncodedValue
     *            TVL, DER or relative encoded data. The data is not formatted in any way.
     */
    public Oid(Type type, byte[] derEncodedValue) {
        this(type, derEncodedValue, State.ENABLED);
    }

    Oid(Type type, byte[] derEncodedValue, State state) {
        super(type.seosTag(), derEncodedValue, true, AmrObjectPriority.OID_PRIORITY);
        this.type = type;
        this.state = state;
    }

    /**
     * Creates a copy of another OID.
     *
     * @param oid
     *            The oid to copy.
     * @return The copied OID.
     */
    public static Oid copyOf(Oid oid) {
        // The copy keeps the source's type and state.
        return new Oid(oid.oidType(), Arrays.copyOf(oid.seosData(), oid.seosData().length), oid.oidState());
    }

    /**
     * Parse an OID with a human readable dot notation string.
     *
     * @param dotNotated
     *            The OID, for example, 1.2.752.9.6.1.1
     * @return A new {@link Oid}.
     */
    public static Oid fromDotNotation(String dotNotated) {
        try {
            ASN1ObjectIdentifier objectIdentifier = new ASN1ObjectIdentifier(dotNotated);
            // The DER bytes start with tag 0x06, so the stream is expected to dispatch them to
            // Oid.Parser; the cast assumes that dispatch and would throw ClassCastException
            // otherwise.
            return (Oid) new SeosInputStream(objectIdentifier.getEncoded(ASN1Encoding.DER)).readObject();
        } catch (IOException e) {
            throw new SeosException("Failed to parse OID dot notation", e);
        }
    }

    /**
     * Get the encoding type of this OID.
     *
     * @return The encoding.
     */
    public final Type oidType() {
        return type;
    }

    /**
     * Returns the state of the OID.
     *
     * @return The state. See {@link com.assaabloy.seos.access.domain.Oid.State}
     */
    public final State oidState() {
        return state;
    }

    /**
     * Returns a hex string representation of the OID data (tag/length not included).
     *
     * @return The data, for example, 2a864886732f01
     */
    public final String dataAsHex() {
        return HexUtils.toHex(seosData());
    }

    /**
     * Returns true if the OID is enabled.
     *
     * @return A boolean.
     */
    public final boolean active() {
        // A one-use oid counts as active; only DISABLED is inactive.
        return state == State.ENABLED || state == State.ENABLED_ONE_USE;
    }

    /**
     * Returns true if the OID is relative encoded.
     *
     * @return A boolean.
     */
    public final boolean relative() {
        // This compares the encoded tag rather than the type field; both agree because the tag is
        // taken from the type in the constructor.
        return seosTag().tag() == RELATIVEOID_TAG.tag();
    }

    public final String toDotNotation() {
        // Works only when the TLV is a full OBJECT IDENTIFIER; a RELATIVE oid carries tag 0x0D,
        // which this call does not accept as an object identifier.
        return ASN1ObjectIdentifier.getInstance(tlvEncode()).getId();
    }

    @Override
    public final String toString() {
        return "Oid{" + "type=" + type + ", state=" + state + ", value=" + HexUtils.toHex(seosData()) + '}';
    }

    static class Parser implements Parsable<Oid> {

        @Override
        public Oid parse(SeosTag seosTag, SeosTag responseTag, byte[] data) {
            if (seosTag.equals(ENABLED_OID_TAG)) {
                return new Oid(data);
            }

            if (seosTag.equals(DISABLED_OID_TAG)) {
                return new Oid(Type.FULL, data, State.DISABLED);
            }

            if (seosTag.equals(ENABLED_ONE_TIME_OID_TAG)) {
                return new Oid(Type.FULL, data, State.ENABLED_ONE_USE);
            }

            // Callers are expected to check canParse first; this branch is reached only for tags
            // outside the three accepted below.
            throw new IllegalStateException("Oid.Parser can't handle tag: " + seosTag.toHexString());
        }

        @Override
        public boolean canParse(SeosTag seosTag, SeosTag responseTag, byte[] data) {
            return seosTag.equals(DISABLED_OID_TAG) || seosTag.equals(ENABLED_OID_TAG) || seosTag.equals(ENABLED_ONE_TIME_OID_TAG);
        }
    }
}
