/*
 * Fixed permissions for the contact interface, the contactless interface or both, each tied to one
 * data reference qualifier byte; parseValue maps a byte back to its constant.
 */
package com.assaabloy.seos.access.domain;

public enum InterfacePermission implements Permission {

    ALWAYS_ACCESS_CONTACT((byte) 0xA1),
    ALWAYS_ACCESS_CONTACTLESS((byte) 0xA2),
    ALWAYS_ACCESS((byte) 0xA3);

    private byte dataReferenceQualifier;

    InterfacePermission(byte dataReferenceQualifier) {
        this.dataReferenceQualifier = dataReferenceQualifier;
    }

    @Override
    public final byte dataReferenceQualifier() {
        return dataReferenceQualifier;
    }

    static InterfacePermission parseValue(byte data) {
        for (InterfacePermission interfaceAccess : values()) {
            if (interfaceAccess.dataReferenceQualifier == data) {
                return interfaceAccess;
            }
        }
        // Reached for any byte other than the three qualifiers; the message shows the byte as
        // signed decimal, so 0xB0 appears as -80.
        throw new EnumConstantNotPresentException(InterfacePermission.class,
                "Missing permission with data reference qualifier: " + data);
    }
}
