/*
 * Assembles the parsers that turn tagged Seos data into domain objects; each call builds a new
 * list holding a new instance of every parser, in a fixed order.
 */
package com.assaabloy.seos.access.domain;

import java.util.ArrayList;
import java.util.List;

class ParserFactory {

    static List<Parsable> registeredParsers() {
        List<Parsable> parsables = new ArrayList<>();
        parsables.add(new Metadata.Parser());
        parsables.add(new Oid.Parser());
        parsables.add(new Diversifier.Parser());
        parsables.add(new EndpointParameters.Parser());
        parsables.add(new AuthenticationInfo.Parser());
        parsables.add(new SeosHotp.Parser());
        parsables.add(new AccessListObject.Parser());
        parsables.add(new PlainPrivacyKeysetObject.Parser());
        parsables.add(new PlainAuthenticationKeysetObject.Parser());
        parsables.add(new AkeKeysetObject.Parser());
        parsables.add(new LastAccessedDisabledAdf.Parser());
        parsables.add(new MemoryQuota.Parser());
        parsables.add(new AdfChangedFlag.Parser());
        // The OtpValue and OtpCounter parsers also require a matching nested tag, so they sit
        // before Otp.OtpParser, which accepts any OTP_TAG data; a caller walking the list in order
        // meets the narrower checks first.
        parsables.add(new OtpValue.Parser());
        parsables.add(new OtpCounter.Parser());
        parsables.add(new DataObject.Parser());
        parsables.add(new Otp.OtpParser());
        parsables.add(new SessionKeyDerivationMethodMarker.Parser());
        return parsables;
    }
}
