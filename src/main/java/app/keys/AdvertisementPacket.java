/*
 * Packs opening types, a lock flag and RSSI thresholds into short byte arrays, and reads received
 * bytes back into an AdvertisementPacket. parse checks a two-byte little-endian marker and a
 * version nibble, then hands the buffer to readBody to decode the state byte and RSSI values. Any
 * mismatch or thrown exception yields the caller's defaultPacket. The three public uuid helpers
 * all delegate to uuidFromString, which merges a company identifier into the low bits of a base
 * UUID.
 */
package app.keys;

import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.RssiConfiguration;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

public class AdvertisementPacket {
    /**
     * Compared after Short.reverseBytes, so the payload must start low byte first: 302 is 0x012E,
     * sent as the bytes 0x2E, 0x01.
     */
    public static final short MAGIC = 302;
    private static final byte EXTENDED_BIT = 64;
    private static final byte[] ZERO_UUID_SUFFIX = new byte[]{0, 0, 0};
    private static final byte PAD = -16;
    private static final int HEADER_LENGTH = 4;
    private static final byte LOCK_BIT = -128;
    public static final byte NONE = 0;
    private Set<OpeningType> openingTypes;
    private RssiConfiguration rssiConfiguration;
    private byte version = NONE;
    private boolean extended = false;

    public static UUID uuidOf(String uuid, int cid) {
        return uuidFromString(uuid, cid);
    }

    public static UUID uuidFor(String uuid, int cid) {
        return uuidFromString(uuid, cid);
    }

    public static UUID buildUuid(String uuid, int cid) {
        return uuidFromString(uuid, cid);
    }

    /**
     * Returns three bytes: 18, the OR of every opening type's bit mask, and companyIdentifier.
     * ByteArrayOutputStream.write keeps only the low 8 bits, so 0x1234 is written as 0x34.
     */
    public static byte[] serializeHeader(Set<OpeningType> openingTypes, int companyIdentifier) {
        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        byte openingTypeByte = NONE;
        Iterator iterator = openingTypes.iterator();

        while(iterator.hasNext()) {
            OpeningType ot = (OpeningType)iterator.next();
            openingTypeByte = (byte)(openingTypeByte | ot.supportedBitMask());
        }

        bas.write(18);
        bas.write(openingTypeByte);
        bas.write(companyIdentifier);
        return bas.toByteArray();
    }

    /**
     * Returns five bytes, or six when extended: a leading 20 or 21, the state byte, then pair,
     * unlock and lock RSSI, and location RSSI only if extended. Each keeps its low 8 bits, so -70
     * becomes 0xBA.
     */
    public static byte[] serialize(Set<OpeningType> openingTypes, int pairRssi, int unlockRssi, int lockRssi, int locationRssi, boolean extended, boolean locked, boolean useExtendedBitForNonExtendedPackets) {
        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        byte stateByte = NONE;
        if (!locked) {
            stateByte = LOCK_BIT;
        }

        if (useExtendedBitForNonExtendedPackets) {
            stateByte = (byte)(stateByte | EXTENDED_BIT);
        }

        Iterator iterator = openingTypes.iterator();

        while(iterator.hasNext()) {
            OpeningType ot = (OpeningType)iterator.next();
            stateByte = (byte)(stateByte | ot.supportedBitMask());
        }

        bas.write(extended ? 21 : 20);
        bas.write(stateByte);
        bas.write(pairRssi);
        bas.write(unlockRssi);
        bas.write(lockRssi);
        if (extended) {
            bas.write(locationRssi);
        }

        return bas.toByteArray();
    }

    public AdvertisementPacket(byte version, int pairRssi, int unlockRssi, int lockRssi, int locationRssi, boolean extended, Set<OpeningType> openingTypes) {
        this.version = version;
        this.extended = extended;
        this.openingTypes = openingTypes;
        this.rssiConfiguration = new RssiConfiguration(pairRssi, unlockRssi, lockRssi, locationRssi);
    }

    public boolean supportsOpeningType(OpeningType openingType) {
        return this.openingTypes.contains(openingType);
    }

    public byte getVersion() {
        return this.version;
    }

    /**
     * Maps 1 to V1, 0 to V0 and any other byte to V1NA; parse only builds version 1, but the
     * constructor accepts any value.
     */
    public ProtocolVersion getProtocolVersion() {
        if (this.version == 1) {
            return ProtocolVersion.V1;
        } else {
            return this.version == 0 ? ProtocolVersion.V0 : ProtocolVersion.V1NA;
        }
    }

    public boolean isExtended() {
        return this.extended;
    }

    public RssiConfiguration getRssiConfiguration() {
        return this.rssiConfiguration;
    }

    /**
     * A null or too-short array, or a state byte with no opening-type bits, ends in a caught
     * exception and returns defaultPacket.
     */
    public static AdvertisementPacket parse(byte[] bytes, AdvertisementPacket defaultPacket) {
        try {
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            if (Short.reverseBytes(buffer.getShort()) == MAGIC) {
                // The version is the high nibble of the third byte; for 0x1F it is 1, and anything
                // but 1 falls through to defaultPacket.
                byte protocolVersion = (byte)((buffer.get() & -16) >>> 4);
                if (protocolVersion == 1) {
                    return readBody(buffer, protocolVersion);
                }
            }

            return defaultPacket;
        } catch (Exception e) {
            return defaultPacket;
        }
    }

    /**
     * Appends the hex text of ZERO_UUID_SUFFIX before parsing, then ORs cid into the low half; cid
     * is widened to long first, so a negative value sets every upper bit of that half.
     */
    private static UUID uuidFromString(String uuid, Integer cid) {
        UUID baseUuid = UUID.fromString(uuid + HexUtils.toHex(ZERO_UUID_SUFFIX));
        long lsb = baseUuid.getLeastSignificantBits() | (long)cid;
        return new UUID(baseUuid.getMostSignificantBits(), lsb);
    }

    private static AdvertisementPacket readBody(ByteBuffer buffer, byte protocolVersion) {
        Set<OpeningType> openingTypes = new HashSet();
        byte stateByte = buffer.get();
        // A clear 0x80 bit marks the packet as extended; each opening type whose mask overlaps the
        // state byte is added.
        boolean extended = (stateByte & -128) == 0;
        OpeningType[] types = OpeningType.values();
        int length = types.length;

        for(int i = 0; i < length; ++i) {
            OpeningType ot = types[i];
            if ((stateByte & ot.supportedBitMask()) != 0) {
                openingTypes.add(ot);
            }
        }

        byte pairRssi = buffer.get();
        byte unlockRssi = buffer.get();
        // Pair and unlock RSSI are required; lock RSSI falls back to 0 and location RSSI to -75
        // when the buffer ends before them.
        byte lockRssi = 0;
        byte locationRssi = -75;
        if (buffer.hasRemaining()) {
            lockRssi = buffer.get();
            if (buffer.hasRemaining()) {
                locationRssi = buffer.get();
            }
        }

        // EnumSet.copyOf throws on an empty HashSet, which is how a state byte without
        // opening-type bits reaches parse's catch.
        return new AdvertisementPacket(protocolVersion, pairRssi, unlockRssi, lockRssi, locationRssi, extended, EnumSet.copyOf(openingTypes));
    }
}
