package com.assaabloy.seos.access.domain;

import com.assaabloy.mobilekeys.common.tools.HexUtils;

import java.util.Collections;
import java.util.List;

/**
 * Represents a single entry in an ADF dto. An entry is usually a key or an object.
 *
 */
public class AdfDtoEntry {
    private Type type;
    private int tag;
    /**
     * Kept as a hex string so the entry reads easily when serialized; getValue decodes it again on
     * each call.
     */
    private String value;
    private List<AdfKeysetProtectedKey> keys;

    /** Types of objects that can be put in an ADF */
    public enum Type {
        /** Normal data file */
        DATA,
        /** Key object */
        KEYSET
    }

    private AdfDtoEntry() {

    }

    private AdfDtoEntry(Type type, SeosTag seosTag, byte[] value, List<AdfKeysetProtectedKey> keys) {
        this.type = type;
        this.tag = seosTag.tag();
        this.value = HexUtils.toHex(value);
        this.keys = keys;
    }

    /**
     * Creates Entry for the Data type
     *
     * @param seosTag Tag for entry
     * @param value Value of the entry
     *
     * @return entry for serialization
     */
    public static AdfDtoEntry data(SeosTag seosTag, byte[] value) {
        return new AdfDtoEntry(Type.DATA, seosTag, value, Collections.<AdfKeysetProtectedKey>emptyList());
    }

    /**
     * Creates Entry for the Keyset type
     *
     * @param seosTag Tag for entry
     * @param value Value of the entry
     * @param keys Keys to store as part of the keyset
     *
     * @return entry for serialization
     */
    public static AdfDtoEntry keyset(SeosTag seosTag, byte[] value, List<AdfKeysetProtectedKey> keys) {
        return new AdfDtoEntry(Type.KEYSET, seosTag, value, keys);
    }

    /**
     * Creates Entry for the Keyset type, for Authentication key exchange
     *
     * @param seosTag Tag for entry
     * @param value Value of the entry
     * @param key Private key that will be stored as part of the keyset
     *
     * @return entry for serialization
     */
    public static AdfDtoEntry akeKeyset(SeosTag seosTag, byte[] value, AdfKeysetProtectedKey key) {
        // A single-element list, so the keys of an AKE keyset cannot be added to.
        return new AdfDtoEntry(Type.KEYSET, seosTag, value, Collections.singletonList(key));
    }

    /**
     * Creates a SEOS tag from the raw TAG number
     *
     * @return SEOS tag
     */
    public SeosTag seosTag() {
        return new SeosTag(tag);
    }

    /**
     * Gets the tag of the entry.
     * @return tag
     */
    public int getTag() {
        return this.tag;
    }

    /**
     * Sets the tag of the entry, usually used for serialization frameworks (e.g. jersey)
     *
     * @param tag Tag of the entry
     */
    public void setTag(int tag) {
        this.tag = tag;
    }

    /**
     * Gets the binary data of the entry.
     * @return data
     */
    public byte[] getValue() {
        return HexUtils.toBytes(this.value);
    }

    /**
     * Sets the binary data of the entry, usually used for serialization frameworks (e.g. jersey)
     *
     * @param value Value of the entry
     */
    public void setValue(byte[] value) {
        this.value = HexUtils.toHex(value);
    }

    /**
     * Gets the type of the entry.
     * @return type
     */
    public Type getType() {
        return this.type;
    }

    /**
     * Sets the type of the entry, usually used for serialization frameworks (e.g. jersey)
     *
     * @param type Type of the entry
     */
    public void setType(Type type) {
        this.type = type;
    }

    /**
     * Gets the keys of the entry.
     * @return keys
     */
    public List<AdfKeysetProtectedKey> getKeys() {
        return this.keys;
    }

    /**
     * Sets the keys of the entry, usually used for serialization frameworks (e.g. jersey)
     *
     * @param keys Keys of the entry
     */
    public void setKeys(List<AdfKeysetProtectedKey> keys) {
        this.keys = keys;
    }
}
