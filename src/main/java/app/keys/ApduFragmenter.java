package app.keys;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.keys.ProfileFragment.FragmentType;

/**
 * Splits APDUs into BLE profile fragments sized to the current ATT_MTU, and parses received
 * fragments. Each fragment is one header byte followed by a body.
 */
public class ApduFragmenter {

    private static final Logger log = LoggerFactory.getLogger(ApduFragmenter.class);

    /**
     * Minimal accepted ATT_MTU
     */
    public static final int MIN_MTU = 23;
    /**
     * Maximum accepted ATT_MTU
     */
    public static final int MAX_MTU = 517;
    /**
     * Size of the Attribute Protocol (ATT) header, subtracted from the MTU.
     */
    public static final int ATT_HEADER_SIZE = 3;
    /**
     * The length of the header in all fragments
     */
    public static final int HEADER_LENGTH = 1;

    /**
     * The maximum size for the Fragment body. This is the MTU size
     * subtracted by the ATT header.
     */
    private int maxBodySize;

    /**
     * The maximum number of bytes that an APDU can be chunked into.
     * This calculated by subtracting the fragment header length from
     * the maximum size for the Fragment body
     */
    private int maxChunkSize;

    /**
     * Starts at the minimum MTU so the sizes are valid before any MTU is negotiated.
     */
    public ApduFragmenter() {
        setMtu(MIN_MTU);
    }

    /**
     * Set the current ATT_MTU. The <code>mtu</code> have to be in between
     * <code>MIN_MTU (23)</code> and <code>MAX_MTU (517)</code>, otherwise an
     * IllegalArgumentException is thrown. The <code>mtu</code> is decreased
     * by the 3-byte ATT header to get the maximum fragment body size.
     *
     * @param mtu the current ATT_MTU.
     * @see #MIN_MTU
     * @see #MAX_MTU
     */
    public void setMtu(int mtu) {
        if (mtu < MIN_MTU || mtu > MAX_MTU) {
            throw new IllegalArgumentException("Illegal MTU size: " + mtu);
        }
        // Example: MTU 23 gives body 20 and chunk 19; MTU 517 gives body 514 and chunk 513.
        maxBodySize = mtu - ATT_HEADER_SIZE;
        maxChunkSize = maxBodySize - HEADER_LENGTH;
    }

    /**
     * Split an APDU into profile fragments. The parameter <code>apdu</code>
     * is split into N <code>fragment</code>s so that sequence of fragments
     * can be sent over BLE. The fragment type of the first fragment in the
     * sequence (except for the only fragment in case 1 fragment sequence) is
     * <code>INITIAL</code> and the fragment type of the last fragment in the
     * sequence is <code>FINAL</code>. All fragments in between have fragment
     * type <code>INTERMEDIATE</code>.
     *
     * @param apdu the APDU to send over BLE
     * @return a list of profile fragments containing data from the <code>apdu</code>
     * parameter.
     */
    public List<ProfileFragment> splitApdu(byte[] apdu) {
        List<ProfileFragment> fragments = new ArrayList<>();

        // An empty APDU yields no chunks, so the result is an empty list, not a STAND_ALONE
        // fragment.
        List<byte[]> chunks = splitChunks(apdu, maxChunkSize);
        int totalFragments = chunks.size();

        // A single chunk goes out as STAND_ALONE with remaining 0 and carries the whole APDU
        // array.
        if (totalFragments == 1) {
            fragments.add(new ProfileFragment(FragmentType.STAND_ALONE, 0, apdu));
        } else {
            for (int i = 0; i < totalFragments; i++) {
                if (i == 0) {
                    // remaining counts the fragments still to come. Example: a 50-byte APDU at MTU
                    // 23 gives chunks of 19, 19 and 12 with remaining 2, 1 and 0.
                    int remaining = totalFragments - 1;
                    fragments.add(new ProfileFragment(FragmentType.INITIAL, remaining, chunks.get(i)));
                } else if (i == totalFragments - 1) {
                    fragments.add(new ProfileFragment(FragmentType.FINAL, 0, chunks.get(i)));
                } else {
                    int remaining = totalFragments - 1 - i;
                    fragments.add(new ProfileFragment(FragmentType.INTERMEDIATE, remaining, chunks.get(i)));
                }
            }
        }

        return fragments;
    }

    /**
     * Wrap an EndOfTransactionFragment into a single EXTENSION profile fragment
     * whose body is the result code followed by the payload data.
     *
     * @param fragment containing the payload to transfer
     * @return {@link List} containing only one ProfileFragment,
     * equivalent to <code>EndOfTransactionFragment</code>
     */
    public List<ProfileFragment> splitExtension(EndOfTransactionFragment fragment) {
        // A null payload is allowed; the check applies only to a present payload.
        if (fragment.getPayload() != null && fragment.getPayload().length > maxChunkSize - 1) {
            throw new IllegalArgumentException("Fragment body max size exceeded. Allowed: " + (maxChunkSize - 1) + ", recieved: " + fragment.getPayload().length);
        }
        // The body is the result code followed by the payload; a null payload gives a one-byte
        // body.
        return Collections.singletonList(
                new ProfileFragment(FragmentType.EXTENSION, 1,
                        prependByte(fragment.getPayload(), fragment.getResultCode())));
    }

    /**
     * Parse a byte array containing a profile fragment. It matches the raw
     * <code>fragment</code> and returns ProfileFragment.
     *
     * @param fragment the raw profile fragment.
     * @return the parsed ProfileFragment
     * @see ProfileFragment
     */
    public ProfileFragment parseFragment(byte[] fragment) {
        // The limit covers the whole raw fragment, header included. splitApdu output fits it: one
        // header byte plus at most maxChunkSize.
        if (fragment.length > maxBodySize) {
            throw new IllegalArgumentException("Fragment body max size exceeded. Allowed: " + maxBodySize + ", recieved: " + fragment.length);
        }

        // An empty array passes the size check and then fails here with
        // ArrayIndexOutOfBoundsException. Five count bits allow at most 31.
        FragmentType fragmentType = FragmentType.fromHeaderByte(fragment[0]);
        // The low five bits of the header hold the remaining fragment count
        byte remaining = (byte) (fragment[0] & 0x1f);

        // A header-only fragment parses to an empty body instead of failing.
        byte[] data = fragment.length > HEADER_LENGTH ?
                Arrays.copyOfRange(fragment, HEADER_LENGTH, fragment.length) : new byte[0];

        return new ProfileFragment(fragmentType, remaining, data);
    }

    private List<byte[]> splitChunks(byte[] data, int chunkSize) {
        List<byte[]> result = new ArrayList<>();
        ByteArrayInputStream bais = new ByteArrayInputStream(data);

        // Each pass takes at most chunkSize bytes, so only the last chunk can be shorter.
        // ByteArrayInputStream returns every byte asked for when that many are available, so the
        // check below guards only against a short read.
        while (bais.available() > 0) {
            byte[] buffer = new byte[Math.min(chunkSize, bais.available())];
            int readData = bais.read(buffer, 0, buffer.length);

            if (readData == buffer.length) {
                result.add(buffer);
            } else {
                throw new IllegalStateException("Failed to read bytes from input stream while splitting APDU");
            }
        }

        return result;
    }

    /**
     * Returns the current maximum body size used by {@link #parseFragment}.
     * The maximum body size is calculated by subtracting ATT header (3 bytes)
     * from currently used MTU size.
     *
     * @return ATT_MTU-3
     */
    public int getMaxBodySize() {
        return maxBodySize;
    }

    /**
     * The byte goes first, followed by the array. Example: array {0x01, 0x02} with byte 0x00 gives
     * {0x00, 0x01, 0x02}.
     */
    private static byte[] prependByte(byte[] array, byte b) {
        if (array == null) {
            return new byte[]{b};
        }

        byte[] result = new byte[array.length + 1];
        System.arraycopy(array, 0, result, 1, array.length);
        result[0] = b;
        return result;
    }
}
