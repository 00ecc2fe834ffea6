package com.assaabloy.seos.access.domain;

/**
 * The Permission interface describes file permissions that can be applied to an ADF. This interface is common to all ADF permissions and types, such as e.g.
 * data file permissions or AccessList permissions.
 */
public interface Permission {

    /**
     * Returns the data reference qualifier byte that is used to identify this Permission.
     */
    byte dataReferenceQualifier();
}
