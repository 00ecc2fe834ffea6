/*
 * Lists applications on the card. createCommand sends a list ADF APDU whose flags choose metadata
 * and changed-only listing, with the TLV-encoded OID selector as its data. parseResponse walks the
 * returned objects into a map from each OID to its metadata, or to null when there is none.
 * Parsing expects a sequence of OIDs, each optionally followed by one Metadata object.
 */
package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.domain.Metadata;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.domain.SeosInputStream;
import com.assaabloy.seos.access.domain.SeosObject;
import com.assaabloy.seos.access.util.SeosException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

class ListADFCommand implements Command<Map<Oid, Metadata>> {

    /**
     * An OID over an empty byte array; Commands passes it as the selector when all applications
     * are listed.
     */
    final static Oid SELECT_ALL_OID = new Oid(new byte[0]);
    private final Oid oidSelector;
    private final boolean includeMetadata;
    private final boolean onlyChangedAdfs;

    ListADFCommand(Oid oidSelector, boolean includeMetadata, boolean onlyChangedAdfs) {
        this.oidSelector = oidSelector;
        this.includeMetadata = includeMetadata;
        this.onlyChangedAdfs = onlyChangedAdfs;
    }

    @Override
    public ApduCommand createCommand(SelectionResult selectionResult) {
        ApduCommand listAdfCommand = SeosApduFactory.listAdfCommand(includeMetadata, onlyChangedAdfs);
        listAdfCommand.setData(oidSelector.tlvEncode());
        return listAdfCommand;
    }

    @Override
    public boolean supportsSecureMessaging() {
        return false;
    }

    @Override
    public Map<Oid, Metadata> parseResponse(byte[] data) {

        try {
            Map<Oid, Metadata> oidMetadata = new HashMap<>();

            SeosInputStream inputStream = new SeosInputStream(data);

            SeosObject nextObject = inputStream.readObject();

            // One object of lookahead: after each OID the next object is read. If metadata was
            // requested and that object is Metadata, it is paired with the OID and skipped;
            // otherwise it becomes the next OID. For example, OID A, Metadata M, OID B gives {A=M,
            // B=null}.
            while(nextObject != null) {

                SeosObject followingObject = inputStream.readObject();

                if(includeMetadata && followingObject instanceof Metadata) {
                    oidMetadata.put((Oid)nextObject, (Metadata)followingObject);

                    nextObject = inputStream.readObject();
                } else {
                    oidMetadata.put((Oid)nextObject, null);

                    nextObject = followingObject;

                }
            }

            return oidMetadata;
        } catch (IOException e) {
            throw new SeosException("Failed to parse data", e);
        }
    }

    @Override
    public String toString() {
        return "List ADFs {" +
                "oidSelector=" + oidSelector +
                ", includeMetadata=" + includeMetadata +
                ", onlyChangedAdfs=" + onlyChangedAdfs +
                '}';
    }
}
