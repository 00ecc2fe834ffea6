/*
 * Encodes the data field for a GET of one object. The result is either a taglist object wrapping
 * the tag bytes or an extended header list wrapping tag, selector length and selector, and the tag
 * is kept alongside the bytes.
 */
package com.assaabloy.seos.access.commands;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.seos.access.domain.SeosTag;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;

/**
 * Tag and encoded command data describing an object to get.
 */
final class TagDescriptor {

    private static final byte TAGLIST_OBJECT = 0x5C;
    private static final byte EXTENDED_HEADER_LIST_OBJECT = 0x4D;

    private final SeosTag tag;
    private final byte[] getCommandData;

    private TagDescriptor(SeosTag tag, byte[] getCommandData) {
        this.tag = tag;
        this.getCommandData = ArrayUtils.copy(getCommandData);
    }

    /**
     * For a two-byte tag the output is TAGLIST_OBJECT, the length written for 2, and then the two
     * tag bytes.
     */
    static TagDescriptor taglistObject(SeosTag tag) {
        byte[] descriptor = new FluentOutputStream()
                .write(TAGLIST_OBJECT)
                .writeLength(tag.toBytes().length)
                .write(tag.toBytes())
                .toByteArray();
        return new TagDescriptor(tag, descriptor);
    }

    /**
     * The inner tag-length-selector block is built first because the outer length must cover all
     * of it. For a two-byte tag and a three-byte selector the inner block holds 2 tag bytes, the
     * length for 3, and 3 selector bytes.
     */
    static TagDescriptor extendedHeaderList(SeosTag tag, byte[] selector) {
        byte[] selectorWithTag = new FluentOutputStream()
                .write(tag.toBytes())
                .writeLength(selector.length)
                .write(selector)
                .toByteArray();
        byte[] descriptor = new FluentOutputStream()
                .write(EXTENDED_HEADER_LIST_OBJECT)
                .writeLength(selectorWithTag.length)
                .write(selectorWithTag)
                .toByteArray();

        return new TagDescriptor(tag, descriptor);
    }

    final byte[] asBytes() {
        return ArrayUtils.copy(getCommandData);
    }

    final SeosTag tag() {
        return tag;
    }

}
