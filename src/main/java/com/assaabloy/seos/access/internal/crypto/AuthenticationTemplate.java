/*
 * Builds and reads the 7C envelope of GENERAL AUTHENTICATE as a map from tag to content. The
 * public constructors start a template with one item for sending. parse unwraps a received 7C
 * object and collects every item into the same map, recursing into constructed ones, and callers
 * then look items up by tag. toByteArray writes the stored items, in insertion order, back into
 * one 7C object.
 */
package com.assaabloy.seos.access.internal.crypto;

import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.domain.SeosInputStream;
import com.assaabloy.seos.access.domain.SeosObject;
import com.assaabloy.seos.access.domain.SeosTag;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.util.SeosException;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The dynamic authentication template 7C of GENERAL AUTHENTICATE: tagged items inside one 7C
 * object. Items inside a constructed item are found as well.
 * <p>
 * 7C, 80 (AkeCommandBase.ENCRYPTED_CERT_TAG), 81 (challenge, also the terminal's
 * ephemeral key) and 82 (response) come from the callers; the session key tags are chosen here:
 * A5 holds 85 (enc), 86 (mac), 87 (kek enc), 88 (kek mac) and 89 (send sequence counter).
 */
public final class AuthenticationTemplate {

    public static final SeosTag AUTHENTICATION_TEMPLATE_TAG = new SeosTag(0x7C);
    public static final SeosTag ENCRYPTED_CERTIFICATE = new SeosTag(0x80);
    public static final SeosTag CHALLENGE_TAG = new SeosTag(0x81);
    public static final SeosTag RESPONSE_TAG = new SeosTag(0x82);
    public static final SeosTag SESSION_KEYS = new SeosTag(0xA5);
    public static final SeosTag SESSION_ENC = new SeosTag(0x85);
    public static final SeosTag SESSION_MAC = new SeosTag(0x86);
    public static final SeosTag SESSION_KEK_ENC = new SeosTag(0x87);
    public static final SeosTag SESSION_KEK_MAC = new SeosTag(0x88);
    public static final SeosTag SESSION_SSC = new SeosTag(0x89);

    private static final int CONSTRUCTED_BIT = 0x20;

    /**
     * Insertion order fixes the encoding order. A repeated tag replaces the earlier content but
     * keeps its first position.
     */
    private final Map<SeosTag, byte[]> items = new LinkedHashMap<>();

    /**
     * A template with one empty item, e.g. 7C 02 81 00 to ask for a challenge.
     */
    public AuthenticationTemplate(SeosTag tag) {
        this(tag, new byte[0]);
    }

    public AuthenticationTemplate(SeosTag tag, byte[] content) {
        items.put(tag, content);
    }

    private AuthenticationTemplate() {
    }

    /**
     * @throws SeosException when the data is not one well-formed 7C template
     */
    public static AuthenticationTemplate parse(byte[] data) {
        AuthenticationTemplate template = new AuthenticationTemplate();
        try {
            // Only the first object is read, and any bytes after it are ignored. Empty data gives
            // null and falls through to the second throw.
            SeosObject outer = new SeosInputStream(data).readObject();
            if (outer != null && AUTHENTICATION_TEMPLATE_TAG.equals(outer.seosTag())) {
                template.readItems(outer.seosData());
                return template;
            }
        } catch (IOException | RuntimeException e) {
            throw new SeosException("Invalid authentication template: " + HexUtils.toHex(data), e);
        }
        // Reached when the data holds an object with another tag, or no object at all.
        throw new SeosException("Expected an authentication template: " + HexUtils.toHex(data));
    }

    private void readItems(byte[] data) throws IOException {
        SeosInputStream stream = new SeosInputStream(data);
        for (SeosObject item = stream.readObject(); item != null; item = stream.readObject()) {
            // The content is stored as read, before its nested items. So A5 maps to its whole
            // body, and 85 to 89 each map to their own contents.
            items.put(item.seosTag(), item.seosData());
            // Only the first tag byte carries the constructed bit: A5 has it (0xA5 & 0x20), while
            // 81 does not.
            if ((item.seosTag().toBytes()[0] & CONSTRUCTED_BIT) != 0) {
                readItems(item.seosData());
            }
        }
    }

    public boolean containsTag(SeosTag tag) {
        return items.containsKey(tag);
    }

    /**
     * @return the item's content, or null when the template has no such item
     */
    public byte[] getContent(SeosTag tag) {
        // Returns the stored array itself, not a copy.
        return items.get(tag);
    }

    public byte[] toByteArray() {
        FluentOutputStream content = new FluentOutputStream();
        for (Map.Entry<SeosTag, byte[]> item : items.entrySet()) {
            // Every stored item is written flat at the top level as tag, length and content.
            content.write(item.getKey().toBytes()).writeLength(item.getValue().length).write(item.getValue());
        }
        byte[] body = content.toByteArray();
        // For example, one empty 81 item gives the body 81 00 and the whole 7C 02 81 00.
        return new FluentOutputStream().write(AUTHENTICATION_TEMPLATE_TAG.toBytes()).writeLength(body.length).write(body).toByteArray();
    }
}
