/*
 * Pairs a SEOS tag with an optional selector and turns the pair into the encoded data for a GET
 * request through tagDescriptor. With no selector that data is a taglist object; with a selector
 * it is an extended header list. The constants fix the tag for each predefined object kind, and
 * the two OTP entries also fix a selector, while keysetObject and dataObject build instances for a
 * given key number or caller tag. The type parameter only names the response type a caller parses;
 * nothing in this class reads it.
 */
package com.assaabloy.seos.access.commands;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.seos.access.domain.AccessListObject;
import com.assaabloy.seos.access.domain.AdfChangedFlag;
import com.assaabloy.seos.access.domain.AuthenticationInfo;
import com.assaabloy.seos.access.domain.DataObject;
import com.assaabloy.seos.access.domain.EndpointParameters;
import com.assaabloy.seos.access.domain.KeyNumber;
import com.assaabloy.seos.access.domain.KeysetObject;
import com.assaabloy.seos.access.domain.LastAccessedDisabledAdf;
import com.assaabloy.seos.access.domain.MemoryQuota;
import com.assaabloy.seos.access.domain.Metadata;
import com.assaabloy.seos.access.domain.Otp;
import com.assaabloy.seos.access.domain.OtpCounter;
import com.assaabloy.seos.access.domain.OtpValue;
import com.assaabloy.seos.access.domain.SeosHotp;
import com.assaabloy.seos.access.domain.SeosTag;

/**
 * Identifies a SEOS object by tag and optional selector.
 *
 * @param <T> response data type to parse
 */
public class SeosObjects<T> {

    /**
     * GET {@link MemoryQuota}.
     */
    public static final SeosObjects<MemoryQuota> ADF_MEMORY_QUOTA =
            new SeosObjects<>(MemoryQuota.MEMORY_QUOTA_TAG);

    /**
     * GET {@link AccessListObject} with GET permissions.
     */
    public static final SeosObjects<AccessListObject> GET_PERMISSIONS =
            new SeosObjects<>(AccessListObject.AccessType.GET.seosTag());

    /**
     * GET {@link AccessListObject} with PUT permissions.
     */
    public static final SeosObjects<AccessListObject> PUT_PERMISSIONS =
            new SeosObjects<>(AccessListObject.AccessType.PUT.seosTag());

    /**
     * GET {@link AuthenticationInfo}.
     */
    public static final SeosObjects<AuthenticationInfo> LAST_AUTHENTICATION_INFO =
            new SeosObjects<>(AuthenticationInfo.AUTHENTICATION_INFO_TAG);

    /**
     * GET {@link Metadata}.
     */
    public static final SeosObjects<Metadata> METADATA =
            new SeosObjects<>(Metadata.METADATA_TAG);

    /**
     * GET {@link EndpointParameters}.
     */
    public static final SeosObjects<EndpointParameters> ENDPOINT_PARAMETERS =
            new SeosObjects<>(EndpointParameters.ENDPOINT_PARAM_TAG);

    /**
     * GET {@link LastAccessedDisabledAdf}.
     */
    public static final SeosObjects<LastAccessedDisabledAdf> LAST_ACCESSED_DISABLED_ADF =
            new SeosObjects<>(LastAccessedDisabledAdf.LAST_ACCESSED_DISABLED_ADF_TAG);

    /**
     * Querying OTP value.
     */
    public static final SeosObjects<OtpValue> OTP_VALUE = new SeosObjects<>(Otp.OTP_TAG, Otp.NEXT_OTP_VALUE_SELECTOR);

    /**
     * Querying OTP counter value.
     */
    public static final SeosObjects<OtpCounter> OTP_COUNTER_VALUE = new SeosObjects<>(Otp.OTP_TAG, Otp.COUNTER_VALUE_SELECTOR);

    /**
     * Querying Seos HOTP.
     */
    @Deprecated
    public static final SeosObjects<SeosHotp> SEOS_HOTP = new SeosObjects<>(SeosHotp.HOTP_TAG);

    /**
     * Querying Adf Changed Flag for ADF.
     */
    public static final SeosObjects<AdfChangedFlag> ADF_CHANGED_FLAG = new SeosObjects<>(AdfChangedFlag.ADF_CHANGED_FLAG);

    private final SeosTag tag;
    private final byte[] selector;

    /**
     * Uses the key number's own tag with no selector. It calls the constructor directly, so it
     * skips the reserved-range check that dataObject applies.
     */
    public static SeosObjects<KeysetObject> keysetObject(KeyNumber keyNumber) {
        return new SeosObjects<>(keyNumber.seosTag());
    }

    /**
     * Only caller-chosen tags are checked against the reserved range. The predefined constants
     * call the constructor directly and are not checked. A rejected tag fails here, before any
     * command is built.
     */
    public static SeosObjects<DataObject> dataObject(SeosTag tag) {
        if (tag.isInSeosReservedRange()) {
            throw new IllegalArgumentException("Proprietary tag range (primitive DF30 - DF7F and constructed FF30 - FF7F) is reserved for internal use");
        }
        return new SeosObjects<>(tag);
    }

    /**
     * Applies the same range check as the one-argument form, but the selector makes tagDescriptor
     * choose the extended header list encoding.
     */
    public static SeosObjects<DataObject> dataObject(SeosTag tag, byte[] selector) {
        if (tag.isInSeosReservedRange()) {
            throw new IllegalArgumentException("Proprietary tag range (primitive DF30 - DF7F and constructed FF30 - FF7F) is reserved for internal use");
        }
        return new SeosObjects<>(tag, selector);
    }

    SeosObjects(SeosTag tag, byte[] selector) {
        this.tag = tag;
        this.selector = ArrayUtils.copy(selector);
    }

    SeosObjects(SeosTag tag) {
        this(tag, null);
    }

    /**
     * A null selector is the only switch between the two encodings. For example, METADATA yields a
     * taglist object holding just its tag. OTP_VALUE carries NEXT_OTP_VALUE_SELECTOR and yields an
     * extended header list of tag, selector length and selector.
     */
    TagDescriptor tagDescriptor() {
        if (selector == null) {
            return TagDescriptor.taglistObject(tag);
        }
        return TagDescriptor.extendedHeaderList(tag, selector);
    }

}
