/*
 * Holds an ordered list of tagged secure-messaging elements and converts between that list and its
 * byte form. parseFromBytes reads objects one at a time from a SeosInputStream and keeps only
 * those whose tag byte matches one of the five Tags, silently dropping the rest. toByteArray joins
 * each element's tag-length-value encoding in list order. toByteArrayExcludeMac does the same but
 * skips MAC elements, which gives the bytes a response MAC is checked against.
 */
package com.assaabloy.seos.access.internal.crypto;

import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.domain.SeosInputStream;
import com.assaabloy.seos.access.domain.SeosObject;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.util.SeosException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class SecureData {

    /**
     * The element types this class understands, each identified by a single tag byte.
     */
    public enum Tags {
        CRYPTOGRAM                  ((byte) 0x85), // Tag '85': Secure messaging cryptogram
        LENGTH_EXPECTED             ((byte) 0x97), // Tag '97': Length Expected (Le)
        MAC                         ((byte) 0x8E), // Tag '8E': Message Authentication Code
        STATUS_WORD                 ((byte) 0x99), // Tag '99': Protected SW1/SW2
        ALGORITHM_INFO              ((byte) 0xCD); // Tag 'CD': Algorithm information

        private final byte tag;

        Tags(byte tag) {
            this.tag = tag;
        }

        final byte tagNumber() {
            return tag;
        }

        /**
         * Searches the constants one by one. An unknown byte throws
         * EnumConstantNotPresentException carrying the byte in hex, and addIfSecureDataTag relies
         * on that exception to filter out foreign tags.
         */
        public static Tags fromTagNumber(byte tag) {
            for (Tags t : values()) {
                if(t.tag == tag) {
                    return t;
                }
            }
            throw new EnumConstantNotPresentException(Tags.class, HexUtils.toHex(tag));
        }
    }

    /**
     * Elements in insertion order, which is also the order they are serialized. Both constructors
     * add the given elements to this instance's own list, so later changes to the caller's list do
     * not reach it.
     */
    private final List<SecureDataTag> tags = new ArrayList<>();

    public SecureData(List<SecureDataTag> tags) {
        this.tags.addAll(tags);
    }

    public SecureData(SecureDataTag... tags) {
        this(Arrays.asList(tags));
    }

    public void addTag(SecureDataTag secureDataTag) {
        tags.add(secureDataTag);
    }

    public static SecureData parseFromBytes(byte[] data) {
        return new SecureData(parseToTagList(data));
    }

    /**
     * Returns the first element of the requested type, or null when there is none. If a type
     * appears more than once, later elements of that type are reachable only through
     * serialization.
     */
    public SecureDataTag getDataTag(Tags tagValue) {
        for (SecureDataTag tag : tags) {
            if (tag.getType() == tagValue) {
                return tag;
            }
        }
        return null;
    }

    public byte[] toByteArray() {
        FluentOutputStream output = new FluentOutputStream();

        for (SecureDataTag tag : tags) {
            output.write(tag.toByteArray());
        }
        return output.toByteArray();
    }

    /**
     * Serializes the same bytes as toByteArray except for MAC elements, so the result is exactly
     * the data a response MAC covers.
     */
    public byte[] toByteArrayExcludeMac() {
      FluentOutputStream output = new FluentOutputStream();

      for (SecureDataTag tag : tags) {
          if (tag.getType() != Tags.MAC) {
            output.write(tag.toByteArray());
          }
      }
      return output.toByteArray();
    }

    private static List<SecureDataTag> parseToTagList(byte[] data) {
        List<SecureDataTag> tagList = new ArrayList<>();
        SeosInputStream stream = new SeosInputStream(data);

        // Reading stops when readObject returns null. An IOException is rethrown as a
        // SeosException that includes the whole input in hex.
        try {
            SeosObject next = stream.readObject();
            while (next != null) {
                addIfSecureDataTag(tagList, next);

                next = stream.readObject();
            }
        } catch (IOException e) {
            throw new SeosException("Failed to read tag list from stream, data: " + HexUtils.toHex(data), e);
        }

        return tagList;
    }

    private static void addIfSecureDataTag(List<SecureDataTag> tagList, SeosObject seosObject) {
        try {
            // The cast keeps only the low 8 bits of the tag value before it is matched against
            // Tags.
            byte tagNumber = (byte) seosObject.seosTag().tag();

            Tags tag = Tags.fromTagNumber(tagNumber);
            SecureDataTag secureDataTag = new SecureDataTag(tag, seosObject.seosData());
            tagList.add(secureDataTag);
        } catch (EnumConstantNotPresentException e) {
            // Ignore non-secure data tags
        }
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder().append("{");
        // Produces a form like {CRYPTOGRAM <hex>, MAC <hex>}, with a comma placed only between
        // elements.
        for (Iterator<SecureDataTag> it = tags.iterator(); it.hasNext();) {
            b.append(it.next());
            if (it.hasNext()) {
                b.append(", ");
            }
        }
        b.append('}');
        return b.toString();
    }

}
