package com.assaabloy.seos.access.domain;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.util.SeosException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DEROctetString;

/**
 * Container for endpoint parameters.
 */
public final class EndpointParameters extends SeosObjectBase {

    public static final SeosTag ENDPOINT_PARAM_TAG = new SeosTag(0xff44);

    private static final byte PERSONALIZED = (byte) 0x81;

    private static final int VERSION_SNAPSHOT_FILTER = 0x80;

    private static final int VERSION_BUILD_NUMBER_FILTER = 0x7f;

    private static final int VERSION_MINOR_FILTER = 0x0f;

    private static final int HALF_BYTE_IN_BITS = 4;

    private static final int BYTES_IN_INTEGER = 4;

    private static final int DEBUG_FIELD_LENGTH = 2;

    private static final int EXTENDED_DEBUG_FIELD_LENGTH = 4;

    // plain objects
    private byte[] snmpEngineId;
    private byte[] snmpUserName;
    private boolean snmpUserStatus;

    // from debug object
    private String seosAppletVersion;
    private String fileSystemAppletVersion;
    private String toolsAppletVersion;
    private String javaCardVersion;
    private String optionFlags;
    private Integer allocatedFileSystemSize;
    private Integer currentTopOfFileSystem;
    private Integer snmpBufferSize;
    private Integer remainingEpromSize;
    private Integer remainingTransientObjectSpace;

    /**
     * Expects four DER octet strings in order: engine id, user name, status and debug block. A
     * missing object or another type ends in a runtime failure, not a SeosException.
     */
    EndpointParameters(byte[] data) {
        super(ENDPOINT_PARAM_TAG, data);
        ASN1InputStream inputStream = null;
        try {
            inputStream = new ASN1InputStream(data);
            DEROctetString str = (DEROctetString) inputStream.readObject();
            snmpEngineId = str.getOctets();

            str = (DEROctetString) inputStream.readObject();
            snmpUserName = str.getOctets();

            str = (DEROctetString) inputStream.readObject();
            // Only the first status byte counts, and only 0x81 means active. An empty octet string
            // throws here.
            snmpUserStatus = str.getOctets()[0] == PERSONALIZED;

            str = (DEROctetString) inputStream.readObject();
            // The debug block is read as fixed 2-byte fields, except the 4-byte option flags.
            // Reordering these reads moves every later field.
            InputStream in = new ByteArrayInputStream(str.getOctets());

            toolsAppletVersion = extractVersionInfo(nextDebugDataPart(in, DEBUG_FIELD_LENGTH));
            fileSystemAppletVersion = extractVersionInfo(nextDebugDataPart(in, DEBUG_FIELD_LENGTH));
            seosAppletVersion = extractVersionInfo(nextDebugDataPart(in, DEBUG_FIELD_LENGTH));

            byte[] versionParts = nextDebugDataPart(in, DEBUG_FIELD_LENGTH);
            // The bytes are signed, so a value of 0x80 or more shows as a negative number.
            javaCardVersion = versionParts[0] + "." + versionParts[1];

            // A 4-byte field that fills all 32 bits reads as a negative int; toBinaryString still
            // prints all 32 digits.
            optionFlags = Integer.toBinaryString(toInt(nextDebugDataPart(in, EXTENDED_DEBUG_FIELD_LENGTH)));
            allocatedFileSystemSize = toInt(nextDebugDataPart(in ,DEBUG_FIELD_LENGTH));
            currentTopOfFileSystem = toInt(nextDebugDataPart(in, DEBUG_FIELD_LENGTH));
            snmpBufferSize = toInt(nextDebugDataPart(in, DEBUG_FIELD_LENGTH));
            remainingEpromSize = toInt(nextDebugDataPart(in, DEBUG_FIELD_LENGTH));
            remainingTransientObjectSpace = toInt(nextDebugDataPart(in, DEBUG_FIELD_LENGTH));
        } catch (IOException e) {
            throw new SeosException("Failed to read endpoint parameters from stream, data: " + HexUtils.toHex(data), e);
        } catch (InsufficientDataException e) {
            // debug data shorter than expected; remaining fields stay unset
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * @return simple network management protocol (SNMP) engine identifier
     */
    public final byte[] snmpEngineId() {
        return ArrayUtils.copy(snmpEngineId);
    }

    /**
     * @return simple network management protocol (SNMP) user name
     */
    public final byte[] snmpUserName() {
        return ArrayUtils.copy(snmpUserName);
    }

    /**
     * @return the user status, true if active
     */
    public final boolean snmpUserActive() {
        return snmpUserStatus;
    }

    /**
     * @return three digit SEOS applet version, major version is on 4 most significant bits, minor on
     *      remaining 4 bits
     */
    public final String seosAppletVersion() {
        return seosAppletVersion;
    }

    /**
     * @return three digit file system applet version, major version is on 4 most significant bits,
     *      minor on remaining 4 bits
     */
    public final String fileSystemAppletVersion() {
        return fileSystemAppletVersion;
    }

    /**
     * @return three digit tools applet version, major version is on 4 most significant bits, minor on
     *      remaining 4 bits
     */
    public final String toolsAppletVersion() {
        return toolsAppletVersion;
    }

    /**
     * @return JavaCard version
     */
    public final String javaCardVersion() {
        return javaCardVersion; // do not need to copy - immutable
    }

    /**
     * @return option flags as a binary string
     */
    public final String optionFlags() {
        return optionFlags; // do not need to copy - immutable
    }

    /**
     * @return amount of allocated memory in the persistent file system (bytes)
     */
    public final Integer allocatedFileSystemSize() {
        return allocatedFileSystemSize;
    }

    /**
     * @return current top of free space in the persistent file system (bytes)
     */
    public final Integer currentTopOfFileSystem() {
        return currentTopOfFileSystem;
    }

    /**
     * @return current size of the SNMP buffer (bytes)
     */
    public final Integer snmpBufferSize() {
        return snmpBufferSize;
    }

    /**
     * @return the amount of non-allocated persistent memory
     */
    public final Integer remainingEpromSize() { // do not need to copy - immutable
        return remainingEpromSize;
    }

    /**
     * @return the amount of transient memory
     */
    public final Integer remainingTransientObjectSpace() {
        return remainingTransientObjectSpace;
    }

    /**
     * A single read call; with a ByteArrayInputStream a short result means the data has run out,
     * and at end of stream it returns -1.
     */
    private byte[] nextDebugDataPart(InputStream in, int size) throws IOException {
        byte[] data = new byte[size];
        int read = in.read(data);
        if (read < size) {
            throw new InsufficientDataException();
        }
        return data;
    }

    /**
     * Example: bytes 0x12 0x85 give "1.2.5-SNAPSHOT"; the high bit of the second byte marks a
     * snapshot and the low 7 bits hold the build number.
     */
    private String extractVersionInfo(byte[] versionPart) {
        int major = ((versionPart[0] & 0xff) >>> HALF_BYTE_IN_BITS);
        int minor = (versionPart[0] & VERSION_MINOR_FILTER);
        int buildNo = (versionPart[1] & VERSION_BUILD_NUMBER_FILTER);
        boolean snapshot = (versionPart[1] & VERSION_SNAPSHOT_FILTER) != 0;
        return major + "." + minor + "." + buildNo + (snapshot ? "-SNAPSHOT" : "");
    }

    private static class InsufficientDataException extends RuntimeException {

    }

    /**
     * Big-endian, right-aligned into 4 bytes with zero high bytes, so 2-byte fields are never
     * negative; {0x01,0x00} gives 256. Input longer than 4 bytes throws.
     */
    static int toInt(byte[] byteData){
        byte[] endpointParameterBytes = new byte[BYTES_IN_INTEGER];
        System.arraycopy(byteData, 0, endpointParameterBytes, BYTES_IN_INTEGER - byteData.length, byteData.length);
        return ByteBuffer.wrap(endpointParameterBytes).getInt();
    }

    static class Parser implements Parsable<EndpointParameters> {

        @Override
        public EndpointParameters parse(SeosTag tag, SeosTag parentTag, byte[] data) {
            return new EndpointParameters(data);
        }

        @Override
        public boolean canParse(SeosTag tag, SeosTag parentTag, byte[] data) {
            return tag.equals(ENDPOINT_PARAM_TAG);
        }
    }


}
