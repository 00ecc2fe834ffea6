package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.util.SeosException;

import java.io.IOException;

/**
 * Holds the OID of the last accessed ADF that was disabled.
 * <ul>
 *  <li>Object size: Size of the encoded ADF OID
 *  <li>Default value: Empty
 * </ul>
 */
public final class LastAccessedDisabledAdf extends SeosObjectBase {

  public static final SeosTag LAST_ACCESSED_DISABLED_ADF_TAG = new SeosTag(0xff45);

  private final Oid lastAccessedDisabledOid;

  LastAccessedDisabledAdf(final Oid lastAccessedDisabledOid) {
    super(LAST_ACCESSED_DISABLED_ADF_TAG,
      (lastAccessedDisabledOid != null) ? lastAccessedDisabledOid.tlvEncode() : new byte[0]);
    this.lastAccessedDisabledOid = lastAccessedDisabledOid;
  }

  /**
   * Returns the last accessed disabled OID.
   *
   * @return last accessed disabled OID
   */
  public final Oid lastAccessedDisabledOid() {
    return lastAccessedDisabledOid;
  }

  @Override
  public final String toString() {
    return "LastAccessedDisabledAdf{"
      + "lastAccessedDisabledOid=" + lastAccessedDisabledOid
      + '}';
  }

  static class Parser implements Parsable<LastAccessedDisabledAdf> {

    @Override
    public LastAccessedDisabledAdf parse(final SeosTag tag, final SeosTag ignored,
        final byte[] data) {
      // Null data yields an object holding a null OID rather than failing.
      if (data == null) {
        return new LastAccessedDisabledAdf(null);
      }
      final SeosInputStream stream = new SeosInputStream(data);
      final Oid oid;
      try {
        // The cast fails with ClassCastException, not SeosException, if the first object is not an
        // Oid.
        oid = (Oid) stream.readObject();
      } catch (IOException e) {
        throw new SeosException("Failed to parse OID", e);
      }
      return new LastAccessedDisabledAdf(oid);
    }

    @Override
    public boolean canParse(final SeosTag tag, final SeosTag ignored, final byte[] data) {
      // Matches on the tag alone; the data is not inspected.
      return tag.equals(LAST_ACCESSED_DISABLED_ADF_TAG);
    }

  }

}
