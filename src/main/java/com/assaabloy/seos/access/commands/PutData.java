/*
 * Builds a put-data APDU that writes one object to the card. createCommand first passes the
 * current selection's ADF, diversifier and algorithms to AdfAware objects, then places the
 * object's TLV encoding in the command data. protect lets a key-encryption key pair wrap
 * KeysetObject contents, which only affects the bytes sent if it runs before createCommand encodes
 * the object.
 */
package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.domain.AdfAware;
import com.assaabloy.seos.access.domain.KeysetObject;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.domain.WritableSeosObject;

/**
 * Puts an Object onto the SEOS filesystem
 */
class PutData extends VoidResultCommand implements KekProtected {
    private final WritableSeosObject seosObject;

    PutData(WritableSeosObject seosObject) {
        this.seosObject = seosObject;
    }

    @Override
    public ApduCommand createCommand(SelectionResult selectionResult) {
        ApduCommand putPlainDataCommand;

        // The selection details are set on the object before tlvEncode, so the encoding can depend
        // on the selected ADF and its algorithms.
        if (seosObject instanceof AdfAware) {
            ((AdfAware) seosObject).writtenTo(selectionResult.selectedAdf(),
                    selectionResult.diversifier(),
                    selectionResult.encryptionAlgorithm(),
                    selectionResult.hashAlgorithm(),
                    5);
        }

        putPlainDataCommand = SeosApduFactory.putDataCommand();
        // The command data is the object's full TLV encoding, produced at the time createCommand
        // is called.
        putPlainDataCommand.setData(seosObject.tlvEncode());
        return putPlainDataCommand;
    }

    @Override
    public String toString() {
        return "Put Data {"
                + "tag=" + seosObject.seosTag().toHexString()
                + '}';
    }

    @Override
    public void protect(SymmetricKeyPair kekKeyPair) {
        // Only KeysetObject content is wrapped with the KEK; any other object is left unchanged.
        if (seosObject instanceof KeysetObject) {
            ((KeysetObject) seosObject).protectWithKek(kekKeyPair);
        }
    }
}
