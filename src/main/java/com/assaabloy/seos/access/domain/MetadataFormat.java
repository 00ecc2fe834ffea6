/*
 * Encodes and decodes Metadata content as a sequence of implicitly tagged DER fields, one for each
 * written field. Each constant shifts every field tag by its offset, so SPECIFICATION writes the
 * label under tag 3 and SEOS_TSM writes it under tag 2. encodeContent walks the Metadata getters
 * in a fixed order. parseContent reads tagged objects until the stream ends and passes each one
 * through readMetadataField into a Metadata.Builder tied to this format. Dates are written as
 * UTCTime and read back either as UTCTime or as a US-style text date.
 */
package com.assaabloy.seos.access.domain;

import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.mobilekeys.common.tools.StringUtils;
import com.assaabloy.seos.access.util.SeosException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.DERVisibleString;
import org.bouncycastle.util.Strings;

public enum MetadataFormat {

  SPECIFICATION(0x00),
  @Deprecated
  SEOS_TSM(-0x01);

  /**
   * Added to each field tag when writing and subtracted when reading.
   */
  private final int tagOffset;

  private static final Charset CHARSET = Charset.forName("UTF-8");

  private static final int OID_TAG = 0x00;
  private static final int CREDENTIAL_TYPE_TAG = 0x01;
  private static final int EXTERNAL_ID_TAG = 0x02;
  private static final int LABEL_TAG = 0x03;
  private static final int BEGIN_DATE_TAG = 0x04;
  private static final int END_DATE_TAG = 0x05;
  private static final int CONFIG_URL_TAG = 0x06;
  private static final int ISSUER_TAG = 0x07;
  private static final int TYPE_TAG = 0x08;
  private static final int CARD_NUMBER_TAG = 0x09;

  /**
   * The same number is also declared as PRE_ISSUANCE_WORK_ORDER_TAG below; neither is in
   * RESERVED_TAGS, so both are carried as additional fields.
   */
  public static final int READBACK_URL_TAG = 0x0A;

  public static final int PRE_ISSUANCE_WORK_ORDER_TAG = 0x0A;

  public static final int ICE_NUMBER_TAG = 0x0B;

  /**
   * Tags 0x00 to 0x09 have their own Metadata fields, and Builder.withAdditionalField refuses
   * them.
   */
  private static final List<Integer> RESERVED_TAGS = Arrays.asList(OID_TAG,
      CREDENTIAL_TYPE_TAG,
      EXTERNAL_ID_TAG,
      LABEL_TAG,
      BEGIN_DATE_TAG,
      END_DATE_TAG,
      CONFIG_URL_TAG,
      ISSUER_TAG,
      TYPE_TAG,
      CARD_NUMBER_TAG);

  /**
   * Each date part in a UTCTime string is two digits long.
   */
  private static final int DER_UTC_TIME_FIELD_LENGTH = 2;

  MetadataFormat(final int tagOffset) {
    this.tagOffset = tagOffset;
  }

  final int tagOffset() {
    return this.tagOffset;
  }

  /**
   * Every field uses implicit tagging (the false argument), so the field tag replaces the inner
   * type's own tag and only its content octets follow; this is why parsing can read every field as
   * an octet string.
   */
  final byte[] encodeContent(final Metadata metadata) {
    try {
      final ByteArrayOutputStream encodedData = new ByteArrayOutputStream();
      final DEROutputStream derStream = new DEROutputStream(encodedData);

      // SEOS_TSM never writes the OID, whose tag would there be 0 - 1 = -1.
      if (metadata.oid() != null && this != SEOS_TSM) {
        derStream.writeObject(
          new DERTaggedObject(false, this.tagOffset + OID_TAG, new DEROctetString(metadata.oid())));
      }
      // Credential type, external ID, issuer and type are always written; a null string is written
      // as empty.
      derStream.writeObject(
        new DERTaggedObject(false, this.tagOffset + CREDENTIAL_TYPE_TAG,
          new ASN1Integer(metadata.credentialType().code())));

      derStream.writeObject(
        new DERTaggedObject(false, this.tagOffset + EXTERNAL_ID_TAG,
          new DERVisibleString(nullSafeString(metadata.externalId()))));

      // Label, config URL and card number are skipped when null or empty, and each date is skipped
      // when null.
      if (!StringUtils.isEmpty(metadata.label())) {
        derStream.writeObject(
          new DERTaggedObject(false, this.tagOffset + LABEL_TAG,
            new DERVisibleString(nullSafeString(metadata.label()))));
      }
      if (metadata.beginDate() != null) {
        derStream.writeObject(
          new DERTaggedObject(false, this.tagOffset + BEGIN_DATE_TAG,
            new DERUTCTime(metadata.beginDate().getTime())));
      }
      if (metadata.endDate() != null) {
        derStream.writeObject(
          new DERTaggedObject(false, this.tagOffset + END_DATE_TAG,
            new DERUTCTime(metadata.endDate().getTime())));
      }
      if (!StringUtils.isEmpty(metadata.configUrl())) {
        derStream.writeObject(
          new DERTaggedObject(false, this.tagOffset + CONFIG_URL_TAG,
            new DERPrintableString(nullSafeString(metadata.configUrl()))));
      }

      derStream.writeObject(
        new DERTaggedObject(false, this.tagOffset + ISSUER_TAG,
          new DERVisibleString(nullSafeString(metadata.issuer()))));
      derStream.writeObject(
        new DERTaggedObject(false, this.tagOffset + TYPE_TAG,
          new DERVisibleString(nullSafeString(metadata.type()))));

      if (!StringUtils.isEmpty(metadata.cardNumber())) {
        derStream.writeObject(
          new DERTaggedObject(false, this.tagOffset + CARD_NUMBER_TAG,
            new DERVisibleString(nullSafeString(metadata.cardNumber()))));
      }
      // Extra fields come last, in the map's iteration order, each as raw octets under its tag
      // plus the offset, e.g. tag 0x0A stays 0x0A under SPECIFICATION and becomes 0x09 under
      // SEOS_TSM.
      for (final Map.Entry<Integer, byte[]> entry : metadata.additionalFields().entrySet()) {
        derStream.writeObject(
          new DERTaggedObject(false, entry.getKey() + this.tagOffset,
            new DEROctetString(entry.getValue())));
      }
      return encodedData.toByteArray();
    } catch (final IOException e) {
      throw new IllegalStateException("Failed to DER encode metadata", e);
    }
  }

  private String nullSafeString(final String value) {
    return value != null ? value : "";
  }

  /**
   * Month is zero-based as Calendar expects, e.g. 2 means March; seconds and milliseconds are
   * cleared, so the value keeps precision only to the minute, in UTC.
   */
  static Calendar createCalendar(final int year, final int month, final int day, final int hour,
      final int minute) {
    final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    cal.set(Calendar.YEAR, year);
    cal.set(Calendar.MONTH, month);
    cal.set(Calendar.DATE, day);
    cal.set(Calendar.HOUR_OF_DAY, hour);
    cal.set(Calendar.MINUTE, minute);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    return cal;
  }

  /**
   * A new Builder bound to this format gathers the fields. An IOException from the stream becomes
   * a SeosException that carries the data in hex, while cast and field errors pass through
   * unchanged.
   */
  final Metadata parseContent(final byte[] data) {
    ASN1InputStream metadataInput = null;
    final Metadata.Builder builder = new Metadata.Builder(this);
    try {
      metadataInput = new ASN1InputStream(data);
      DERTaggedObject taggedObject;

      // readObject returns null at the end of the data, which ends the loop; an element that is
      // not a tagged object fails the cast.
      while ((taggedObject = (DERTaggedObject) metadataInput.readObject()) != null) {
        // Because fields are implicitly tagged, the content is taken as an octet string whatever
        // type was written.
        final DEROctetString derOctetString = (DEROctetString) taggedObject.getObject();
        readMetadataField(builder, taggedObject, derOctetString);
      }
    } catch (IOException e) {
      throw new SeosException(
          "Failed to read metadata from stream, data: " + HexUtils.toHex(data), e);
    } finally {
      if (metadataInput != null) {
        try {
          metadataInput.close();
        } catch (IOException e) {
          // Do nothing.
        }
      }
    }
    return builder.build();
  }

  private void readMetadataField(final Metadata.Builder builder,
      final DERTaggedObject taggedObject,
      final DEROctetString derOctetString) {
    // Subtracting the offset maps the stored tag back to the field tag, e.g. under SEOS_TSM a
    // stored 2 becomes 3, the label.
    switch (taggedObject.getTagNo() - this.tagOffset) {
      case MetadataFormat.OID_TAG:
        builder.withOid(derOctetString.getOctets());
        break;
      case MetadataFormat.CREDENTIAL_TYPE_TAG:
        builder.withCredentialType(Metadata.CredentialType.parse(derOctetString.getOctets()));
        break;
      case MetadataFormat.EXTERNAL_ID_TAG:
        builder.withExternalId(visibleStringValue(derOctetString));
        break;
      case MetadataFormat.LABEL_TAG:
        builder.withLabel(visibleStringValue(derOctetString));
        break;
      case MetadataFormat.BEGIN_DATE_TAG:
        builder.withBeginDate(parseDate(derOctetString));
        break;
      case MetadataFormat.END_DATE_TAG:
        builder.withEndDate(parseDate(derOctetString));
        break;
      case MetadataFormat.CONFIG_URL_TAG:
        builder.withConfigUrl(Strings.fromByteArray(derOctetString.getOctets()));
        break;
      case MetadataFormat.ISSUER_TAG:
        builder.withIssuer(visibleStringValue(derOctetString));
        break;
      case MetadataFormat.TYPE_TAG:
        builder.withType(visibleStringValue(derOctetString));
        break;
      case MetadataFormat.CARD_NUMBER_TAG:
        builder.withCardNumber(visibleStringValue(derOctetString));
        break;
      // Any other tag becomes an additional field; a tag above 0x1F, or one seen twice, makes
      // withAdditionalField throw.
      default:
        builder.withAdditionalField(taggedObject.getTagNo() - this.tagOffset,
                                    derOctetString.getOctets());
    }
  }

  /**
   * Empty content means no date. Otherwise the text is tried as UTCTime first and then as a
   * US-style date; if both fail, an IllegalArgumentException is thrown.
   */
  private Calendar parseDate(final DEROctetString derOctetString) {
    if (derOctetString.getOctets().length == 0) {
      return null;
    }
    final String time = new String(derOctetString.getOctets(), CHARSET);
    try {
      return parseDerUtcTime(new DERUTCTime(time));
    } catch (Exception e) {
      // Not a UTC time; fall back to a US-style date format
      try {
        // Hours use hh, which runs 1 to 12, together with the AM/PM marker, e.g. "3/05/2020
        // 01:30:00 PM". The parsed date uses UTC.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("M/dd/yyyy hh:mm:ss aa",
            Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        final Date parsedDate = dateFormat.parse(time);
        final Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTime(parsedDate);
        return c;
      } catch (ParseException e2) {
        throw new IllegalArgumentException(e2);
      }
    }
  }

  private String visibleStringValue(final DEROctetString data) {
    return Strings.fromByteArray(data.getOctets());
  }

  private Calendar parseDerUtcTime(final DERUTCTime derUtcTime) {
    final String time = derUtcTime.getTime();
    // Reads two-digit fields from the front of the time string, which starts yyMMddHHmm; for
    // 200305133000 this gives year 2020, month index 2 (March), day 5 and time 13:30. The year is
    // always placed in 2000 to 2099.
    final int year = nextInt(time, 0) + 2000;
    final int month = nextInt(time, 2) - 1; // Offset due to Calendar months beginning at 0
    final int day = nextInt(time, 4);
    final int hour = nextInt(time, 6);
    final int minute = nextInt(time, 8);
    return createCalendar(year, month, day, hour, minute);
  }

  /**
   * Parses the two characters starting at pos as a decimal int.
   */
  private int nextInt(final String time, final int pos) {
    return Integer.parseInt(time.substring(pos, pos + DER_UTC_TIME_FIELD_LENGTH));
  }

  /**
   * True only for tags 0x00 to 0x09.
   */
  static boolean isReservedTag(final int tag) {
    return RESERVED_TAGS.contains(tag);
  }
}
