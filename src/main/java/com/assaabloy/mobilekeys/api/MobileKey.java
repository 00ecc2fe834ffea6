package com.assaabloy.mobilekeys.api;

import com.assaabloy.seos.access.domain.Metadata;
import com.assaabloy.seos.access.domain.Oid;

import java.util.Calendar;

/**
 * A Mobile Key represents the authorization to access a location with a smart phone.
 * <p>
 * It contains metadata that may be presented to the user, but should be regarded as an
 * opaque handle to be used for communication with the TSM and with the Mobile Keys API.
 *
 */
public class MobileKey {

    /**
     * One Time Passwords. These can be used with {@link MobileKeys#generateOtp(MobileKey)}
     */
    public static final String FEATURE_OTP = "OTP";

    /**
     * Every field is set once from the Oid and Metadata and never changes.
     */
    private final MobileKeyIdentifier identifier;
    private final boolean activated;
    private final String externalId;
    private final String label;
    private final Calendar beginDate;
    private final Calendar endDate;
    private final String configurationURL;
    private final String issuer;
    private final String type;
    private final String cardNumber;
    private final String readbackURL;
    private final Metadata metadata;

    public MobileKey(Oid oid, Metadata metadata) {
        identifier = new MobileKeyIdentifier(oid);
        activated = oid.active();
        beginDate = metadata.beginDate();
        cardNumber = metadata.cardNumber();
        configurationURL = metadata.configUrl();
        endDate = metadata.endDate();
        externalId = metadata.externalId();
        issuer = metadata.issuer();
        label = metadata.label();
        type = metadata.type();
        readbackURL = metadata.readbackUrl();
        // Kept so additional tagged fields can be read later.
        this.metadata = metadata;

    }

    @Override
    public String toString() {
        return "[identifier=" + identifier.value() + "] " +
                "[activated=" + activated + "] " +
                "[externalId=" + externalId + "] " +
                "[label=" + label + "] " +
                "[beginDate=" + beginDate + "] " +
                "[endDate=" + endDate + "] " +
                "[configurationURL=" + configurationURL + "] " +
                "[issuer=" + issuer + "] " +
                "[type=" + type + "]" +
                "[cardNumber=" + cardNumber + "]" +
                "[readbackURL=" + readbackURL + "]";
    }

    public MobileKeyIdentifier getIdentifier() {
        return identifier;
    }

    public boolean isActivated() {
        return activated;
    }

    public String getExternalId() {
        return externalId;
    }

    public String getLabel() {
        return label;
    }

    public String getIssuer() {
        return issuer;
    }

    public String getType() {
        return type;
    }

    public Calendar getBeginDate() {
        return beginDate;
    }

    public Calendar getEndDate() {
        return endDate;
    }

    public String getConfigurationURL() {
        return configurationURL;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getReadbackURL() {
        return readbackURL;
    }

    /**
     * Tags are passed straight to the metadata lookup.
     */
    public byte[] getAdditionalMetadata(int tag) {
        return metadata.additionalField(tag);
    }

    public String getAdditionalMetadataAsString(int tag) {
        return metadata.additionalFieldAsString(tag);
    }

    /**
     * Determine whether or not the MobileKey supports a given feature.
     *
     * @param feature the feature to check support for. All present constants are prefixed with FEATURE_.
     * @return true if the key supports the given feature
     */
    public boolean supportsFeature(String feature) {
        // A null feature is unsupported rather than an error.
        if (feature == null) {
            return false;
        }
        String type = getType();
        switch (feature) {
            case FEATURE_OTP:
                // OTP is supported only when the key type starts with "08"; a null type means not
                // supported.
                return type != null && type.startsWith("08");
            default:
                return false;
        }
    }

    /**
     * Two keys are equal when their toString output matches, so the identifier and all listed
     * metadata must match; hashCode is not overridden to agree.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        return toString().equals(o.toString());
    }
}
