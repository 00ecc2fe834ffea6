/*
 * Converts an Adf's objects to and from a list of tag/value entries, with the keys of symmetric
 * keysets passed one by one through a key protection provider. serialize walks the Adf's objects
 * in the Adf's own sorted order, notifies AdfAware objects, and emits a keyset entry or a data
 * entry for each. deserialize reverses this: it unwraps keyset keys into a GenericKeysetObject and
 * hands every other entry to the first registered parser that accepts its tag.
 */
package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.HashAlgorithm;
import com.assaabloy.seos.access.crypto.SymmetricKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds ADF data in a debug friendly form.
 *
 */
public class AdfDto {
    private static final List<Parsable> PARSERS = ParserFactory.registeredParsers();
    private List<AdfDtoEntry> entries = new ArrayList<>();

    private AdfDto() {

    }

    AdfDto(List<AdfDtoEntry> entries) {
        this.entries.addAll(entries);
    }

    /**
     * Gets the list of entries in this AdfDto
     * @return entries
     */
    public List<AdfDtoEntry> getEntries() {
        return this.entries;
    }

    /**
     * Sets the Entries in this AdfDto, usually used for serialization frameworks (e.g. jersey)
     *
     * @param entries Entries to store
     */
    public void setEntries(List<AdfDtoEntry> entries) {
        this.entries = entries;
    }


    static AdfDto serialize(Adf adf, KeyProtectionWrapProvider keyProtectionProvider, Oid oid,
                            Diversifier diversifier, EncryptionAlgorithm encryptionAlgorithm, HashAlgorithm hashAlgorithm) {
        List<AdfDtoEntry> entries = new ArrayList<>();
        for (WritableSeosObject seosObject : adf.getSeosObjects()) {
            if (seosObject instanceof AdfAware) {
                ((AdfAware) seosObject).writtenTo(oid, diversifier, encryptionAlgorithm, hashAlgorithm, 0);
            }

            if (seosObject instanceof SymmetricKeysetObject) {
                SymmetricKeysetObject keySetObject = (SymmetricKeysetObject)seosObject;

                // Only the AES_128 keys of the keyset are taken, and each one is protected
                // separately.
                List<SymmetricKey> keysToProtect = keySetObject.keys(EncryptionAlgorithm.AES_128);
                List<AdfKeysetProtectedKey> protectedKeys = new ArrayList<>(keysToProtect.size());

                for(SymmetricKey key : keysToProtect) {
                    protectedKeys.add(keyProtectionProvider.protect(key));
                }

                entries.add(AdfDtoEntry.keyset(keySetObject.seosTag(), keySetObject.getKeyFlags().encode(), protectedKeys));
            } else {
                byte[] seosObjectData = seosObject.seosData();
                // An object whose encoded data is empty is dropped unless writeEmpty is set; for
                // example, an AccessListObject with no rules encodes to zero bytes and produces no
                // entry.
                if (seosObject.writeEmpty() || seosObjectData.length > 0) {
                    entries.add(AdfDtoEntry.data(seosObject.seosTag(), seosObjectData));
                }
            }
        }

        return new AdfDto(entries);
    }

    Map<Integer,WritableSeosObject> deserialize(KeyProtectionUnwrapProvider unwrapProvider) {
        Map<Integer,WritableSeosObject> objectMap = new HashMap<>();
        for (AdfDtoEntry entry : entries) {
            WritableSeosObject object;
            if (entry.getType() == AdfDtoEntry.Type.KEYSET) {
                List<SymmetricKey> keys = new ArrayList<>(entry.getKeys().size());
                List<AdfKeysetProtectedKey> protectedKeys = entry.getKeys();

                for(AdfKeysetProtectedKey key : protectedKeys) {
                    keys.add(unwrapProvider.unwrap(key));
                }

                // The entry's hex value holds the encoded keyset flags, which are parsed according
                // to their key type.
                object = new GenericKeysetObject(KeyNumber.fromSeosTag(entry.seosTag()), parseKeysetFlags(entry.getValue()), keys);
            } else {
                object = (WritableSeosObject)parseEntry(entry);
            }

            // The map is keyed by the full tag value because the Adf constructor looks up the OID
            // and the diversifier by tag(); a second entry with the same tag throws.
            final int tagNumber = object.seosTag().tag();

            if (objectMap.containsKey(tagNumber)) {
                throw new IllegalArgumentException("Tag number " + tagNumber + " already exists in this ADF");
            }

            objectMap.put(tagNumber, object);
        }

        return objectMap;
    }

    private KeysetFlags parseKeysetFlags(byte[] flags) {
        // Authentication and AKE authentication flags share one parser; any other key type throws.
        switch(KeysetFlags.getKeyType(flags)) {
            case PRIVACY_KEY:
                return PrivacyKeysetFlags.fromKeysetData(flags);
            case AUTHENTICATION_KEY:
            case AUTHENTICATION_KEY_AKE:
                return AuthenticationKeysetFlags.fromKeysetData(flags);
            case SHARED_SECRET:
                return SharedSecretKeysetFlags.fromKeysetData(flags);
            default:
                throw new IllegalStateException("Unknown keyset flag type");
        }
    }

    private SeosObject parseEntry(AdfDtoEntry entry) {

        for (Parsable parser : PARSERS) {
            // The entry's own tag is passed as both object tag and parent tag, and the first
            // parser in registration order that accepts it is used.
            if (parser.canParse(entry.seosTag(), entry.seosTag(), entry.getValue())) {
                return parser.parse(entry.seosTag(), entry.seosTag(), entry.getValue());
            }
        }

        throw new IllegalStateException("No parser available for object tag: " + entry.seosTag().toHexString());
    }
}
