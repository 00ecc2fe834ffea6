/*
 * Holds a server instance identifier and environment code decoded from a DER-encoded ASN.1
 * sequence, together with the format version. parse accepts only version 1 and reports any other
 * version, as well as read errors, as ApiException. EMPTY stands for absent metadata.
 */
package app.keys;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.seos.access.domain.SeosTag;

import java.io.IOException;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;

public class ServerMetadata {

    public static final SeosTag TAG = new SeosTag(0xFF01);
    /**
     * A sentinel value: isPresent compares by identity, so only this exact instance counts as
     * absent.
     */
    public static final ServerMetadata EMPTY = new ServerMetadata(1, null, -1);

    private final int version;
    private final String identifier;
    private final int environmentCode;

    public ServerMetadata(int version, String identifier, int environmentCode) {
        this.version = version;
        this.identifier = identifier;
        this.environmentCode = environmentCode;
    }

    public static ServerMetadata parse(byte[] arBytes) {
        try {
            ASN1InputStream aIn = new ASN1InputStream(arBytes);
            ASN1Sequence asn1Sequence = (ASN1Sequence) aIn.readObject();
            Enumeration<?> enumeration = asn1Sequence.getObjects();
            int version = ((ASN1Integer) enumeration.nextElement()).getValue().intValue();
            if (version == 1) {
                // The identifier is the decimal string of the second integer read as unsigned; for
                // example, the value 42 gives the text 42.
                String serverInstanceId = String.valueOf(((ASN1Integer) enumeration.nextElement()).getPositiveValue());
                // getPositiveValue reads the integer as unsigned, and intValue then keeps only its
                // low 32 bits.
                int environmentCode = ((ASN1Integer) enumeration.nextElement()).getPositiveValue().intValue();
                return new ServerMetadata(version, serverInstanceId, environmentCode);
            } else {
                throw new ApiException(InternalErrorCode.INTERNAL_ERROR, "Failed to parse server metadata, unknown version: " + version);
            }
        } catch (IOException e) {
            throw new ApiException(InternalErrorCode.INTERNAL_ERROR, e, "Failed to parse server metadata");
        }
    }

    public boolean isPresent() {
        // A separately built instance with the same field values as EMPTY still reports itself as
        // present.
        return this != EMPTY;
    }

    public String getIdentifier() {
        return identifier;
    }

    public int getEnvironmentCode() {
        return environmentCode;
    }

    public int getVersion() {
        return version;
    }
}
