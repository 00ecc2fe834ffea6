/*
 * Credential metadata object under tag FF41: named fields plus a map of extra fields keyed by tag
 * numbers. Instances are made through Builder, either by callers or by
 * MetadataFormat.parseContent. Each instance remembers the MetadataFormat it was built with, and
 * seosData hands the object back to that format for DER encoding. Parser reads stored content by
 * trying each format in turn.
 */
package com.assaabloy.seos.access.domain;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.util.Strings;

/**
 * <p>Metadata can contain the following fields:
 *
 * <ul>
 *   <li>OID - 00H
 *   <li>Credential type - 01H
 *   <li>External ID - 02H
 *   <li>Label - 03H
 *   <li>Begin date - 04H
 *   <li>End date - 05H
 *   <li>Config URL - 06H
 *   <li>Issuer - 07H
 *   <li>Type - 08H
 *   <li>Card number - 09H
 *   <li>Read back URL - 0AH
 * </ul>
 *
 * <p>Other fields can be added as additional fields under non-reserved tags up to 1FH.
 */
public class Metadata extends WritableSeosObjectBase {

  /**
   * Each code is one byte; it is written as a tagged INTEGER and read back from that integer's
   * single content octet.
   */
  public enum CredentialType {
    SEOS((byte) 0x00),
    MIFARE((byte) 0x01),
    ICLASS((byte) 0x02);

    private final byte code;

    CredentialType(final byte code) {
      this.code = code;
    }

    final byte code() {
      return code;
    }

    /**
     * Takes exactly one octet, e.g. {0x02} gives ICLASS; any other length throws
     * IllegalArgumentException.
     */
    static CredentialType parse(final byte[] octets) {
      if (octets.length != 1) {
        throw new IllegalArgumentException("Invalid octet length");
      }
      final byte code = octets[0];

      for (final CredentialType c : values()) {
        if (c.code == code) {
          return c;
        }
      }
      // An unrecognised one-byte code does not fail; it is read as SEOS.
      return SEOS;
    }
  }

  public static final SeosTag METADATA_TAG = new SeosTag(0xFF41);

  private final MetadataFormat format;
  private final byte[] oid;
  private final CredentialType credentialType;
  private final String externalId;
  private final String label;
  private final Calendar beginDate;
  private final Calendar endDate;
  private final String configUrl;
  private final String issuer;
  private final String type;
  private final String cardNumber;
  /**
   * Keys are tag numbers before the format's offset is applied; encodeContent adds the offset when
   * writing.
   */
  private final Map<Integer, byte[]> additionalFields;

  Metadata(final MetadataFormat format, final byte[] oid, final CredentialType credentialType,
      final String externalId, final String label, final Calendar beginDate,
      final Calendar endDate, final String configUrl, final String issuer, final String type,
      final String cardNumber, final Map<Integer, byte[]> additionalFields) {

    // The content bytes are not kept here: seosData is overridden to encode the fields on each
    // call.
    super(METADATA_TAG, new byte[0], false, AmrObjectPriority.RESERVED_TAGS_PRIORITY);

    this.format = format;
    this.oid = ArrayUtils.copy(oid);
    this.credentialType = credentialType;
    this.externalId = externalId;
    this.label = label;
    this.beginDate = beginDate;
    this.endDate = endDate;
    this.configUrl = configUrl;
    this.issuer = issuer;
    this.type = type;
    this.cardNumber = cardNumber;
    this.additionalFields = additionalFields;
  }

  /**
   * Returns a copy, so callers cannot change the stored OID bytes.
   */
  public byte[] oid() {
    return ArrayUtils.copy(oid);
  }

  public CredentialType credentialType() {
    return this.credentialType;
  }

  public String externalId() {
    return externalId;
  }

  public String label() {
    return label;
  }

  public Calendar beginDate() {
    return beginDate;
  }

  public Calendar endDate() {
    return endDate;
  }

  public String configUrl() {
    return configUrl;
  }

  /**
   * The read-back URL has no field of its own; it is the additional field under tag 0x0A decoded
   * as UTF-8, or null when that field is absent.
   */
  public String readbackUrl() {
    return additionalFieldAsString(MetadataFormat.READBACK_URL_TAG);
  }

  public String issuer() {
    return issuer;
  }

  public String type() {
    return type;
  }

  public String cardNumber() {
    return cardNumber;
  }

  public byte[] additionalField(final int tag) {
    return additionalFields.get(tag);
  }

  /**
   * Returns null for an absent tag; present bytes are decoded as UTF-8.
   */
  public String additionalFieldAsString(final int tag) {
    final byte[] additionalFieldData = additionalFields.get(tag);
    if (additionalFieldData != null) {
      return Strings.fromUTF8ByteArray(additionalFieldData);
    }
    return null;
  }

  /**
   * Read-only view that MetadataFormat.encodeContent iterates to write the extra fields.
   */
  Map<Integer, byte[]> additionalFields() {
    return Collections.unmodifiableMap(additionalFields);
  }

  /**
   * The same fields give different tag numbers under SPECIFICATION and SEOS_TSM, because each
   * format adds its own offset.
   */
  @Override
  public byte[] seosData() {
    return format.encodeContent(this);
  }

  public static class Builder {

    private final MetadataFormat format;
    private byte[] oid;
    private CredentialType credentialType;
    private String externalId;
    private String label;
    private Calendar beginDate;
    private Calendar endDate;
    private String configUrl;
    private String issuer;
    private String type;
    private String cardNumber;
    private Map<Integer, byte[]> additionalFields = new HashMap<>();

    public Builder(final MetadataFormat format) {
      this.format = format;
    }

    /**
     * Expects the DER-encoded OID; the array is copied, so later changes by the caller do not
     * reach the builder.
     */
    public Builder withOid(final byte[] derEncodedValue) {
      this.oid = ArrayUtils.copy(derEncodedValue);
      return this;
    }

    public Builder withCredentialType(final CredentialType credentialType) {
      this.credentialType = credentialType;
      return this;
    }

    public Builder withExternalId(final String externalId) {
      this.externalId = externalId;
      return this;
    }

    public Builder withLabel(final String label) {
      this.label = label;
      return this;
    }

    public Builder withBeginDate(final Calendar beginDate) {
      this.beginDate = beginDate;
      return this;
    }

    public Builder withEndDate(final Calendar endDate) {
      this.endDate = endDate;
      return this;
    }

    public Builder withConfigUrl(final String configUrl) {
      this.configUrl = configUrl;
      return this;
    }

    public Builder withIssuer(final String issuer) {
      this.issuer = issuer;
      return this;
    }

    public Builder withType(final String type) {
      this.type = type;
      return this;
    }

    public Builder withCardNumber(final String cardNumber) {
      this.cardNumber = cardNumber;
      return this;
    }

    /**
     * Rejects a tag above 0x1F, a reserved tag 0x00 to 0x09, or a tag already added, each with
     * IllegalArgumentException; during parsing, such a throw makes that format's attempt fail.
     */
    public Builder withAdditionalField(final int tag, final byte[] data) {
      if (tag > 0x1F) {
        throw new IllegalArgumentException("Tag number must not be higher than 0x1F");
      }
      if (MetadataFormat.isReservedTag(tag)) {
        throw new IllegalArgumentException(
          "Tag " + Integer.toHexString(tag) + " is reserved");
      }
      if (additionalFields.containsKey(tag)) {
        throw new IllegalArgumentException(
          "Tag " + Integer.toHexString(tag) + " is already defined");
      }
      additionalFields.put(tag, data);
      return this;
    }

    public Metadata build() {
      return new Metadata(format, oid, credentialType, externalId, label, beginDate,
          endDate, configUrl, issuer, type, cardNumber, additionalFields);
    }
  }

  static class Parser implements Parsable<Metadata> {

    @Override
    public Metadata parse(final SeosTag tag, final SeosTag ignored, final byte[] data) {
      // Formats are tried in declaration order, SPECIFICATION first, and the first that parses
      // without any exception wins; failed casts, bad dates and rejected extra tags all count as
      // failures.
      for (final MetadataFormat format : MetadataFormat.values()) {
        try {
          return format.parseContent(data);
        } catch (Exception e) {
          // Ignore and continue
        }
      }
      // No format succeeded; parse with the specification format and let its error propagate.
      return MetadataFormat.SPECIFICATION.parseContent(data);
    }

    @Override
    public boolean canParse(final SeosTag tag, final SeosTag ignored, final byte[] data) {
      return tag.equals(METADATA_TAG);
    }
  }
}
