/*
 * Memory quota object under tag DF6D that holds a size as a two-byte value. The constructor
 * encodes the size and then checks that it lies in 0 to 65535. Parser turns the stored bytes back
 * into a MemoryQuota.
 */
package com.assaabloy.seos.access.domain;

import com.assaabloy.mobilekeys.common.tools.ByteUtils;
import com.assaabloy.seos.access.internal.util.DataValidator;

import java.nio.ByteBuffer;

public final class MemoryQuota extends WritableSeosObjectBase {

  public static final SeosTag MEMORY_QUOTA_TAG = new SeosTag(0xdf6D);
  private static final int UNSIGNED_SHORT_MAX_VALUE = 65535;

  private int size;

  public MemoryQuota(final int size) {
    super(MEMORY_QUOTA_TAG,
      ByteUtils.shortToByteArray((short) size),
      false,
      AmrObjectPriority.RESERVED_TAGS_PRIORITY);
    // The range is the unsigned 16-bit span that the two-byte encoding can carry; the check comes
    // after super() because Java requires the super call first.
    DataValidator.between(size, 0, UNSIGNED_SHORT_MAX_VALUE, "Size");
    this.size = size;
  }

  public final int size() {
    return size;
  }

  @Override
  public final String toString() {
    return "MemoryQuota{"
      + "size=" + size
      + '}';
  }

  static class Parser implements Parsable<MemoryQuota> {

    @Override
    public MemoryQuota parse(final SeosTag tag, final SeosTag ignored, final byte[] data) {
      // Left-pads the stored bytes with zeros to four bytes and reads them as a big-endian int,
      // e.g. {0x01, 0x00} becomes 00 00 01 00, which gives 256.
      final ByteBuffer b = ByteBuffer.wrap(ByteUtils.join(new byte[4-data.length], data));
      return new MemoryQuota(b.getInt());
    }

    @Override
    public boolean canParse(final SeosTag tag, final SeosTag ignored, final byte[] data) {
      return tag.equals(MEMORY_QUOTA_TAG);
    }

  }

}
