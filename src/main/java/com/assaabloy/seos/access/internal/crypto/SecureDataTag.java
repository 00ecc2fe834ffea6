/*
 * One secure-messaging element, made of a tag type and its value bytes. It serializes as the tag
 * byte, then the length encoding of the value, then the value itself.
 */
package com.assaabloy.seos.access.internal.crypto;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;

public class SecureDataTag {

    private final SecureData.Tags type;
    private final byte[] data;

    public static SecureDataTag createTag(SecureData.Tags type, byte[] data) {
        return new SecureDataTag(type, data);
    }

    /**
     * Creates an element with an empty value. It serializes as the tag byte followed by the
     * encoding of length 0, and is used for the Le element of a secured command.
     */
    public static SecureDataTag createTag(SecureData.Tags type) {
        return new SecureDataTag(type, new byte[0]);
    }

    SecureDataTag(SecureData.Tags type, byte[] data) {
        this.type = type;
        this.data = ArrayUtils.copy(data);
    }

    public SecureData.Tags getType() {
        return type;
    }

    public byte[] getData() {
        return ArrayUtils.copy(data);
    }

    /**
     * Builds the full encoding in order to measure it, so the result counts the tag and length
     * bytes as well as the value.
     */
    public int length() {
        return toByteArray().length;
    }

    public byte[] toByteArray() {
        return new FluentOutputStream()
                .write(type.tagNumber())
                .writeLength(data.length)
                .write(data)
                .toByteArray();
    }

    @Override
    public String toString() {
        return type.name() + ' ' + HexUtils.toHex(data);
    }

}
