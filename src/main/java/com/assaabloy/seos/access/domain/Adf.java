package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.HashAlgorithm;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.internal.util.DataValidator;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.util.SeosConstants;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The class represents an Applet Data File (ADF). An Adf contains one or more SeosObject(s) (such as keysets
 * and encoded data). Objects can be added by constructing a Builder and build the Adf object.
 *
 */
public final class Adf {
    /**
     * Outer tag that wraps all objects in the application management request.
     */
    private static final SeosTag AMR_TAG = new SeosTag(0x61);
    /** Tag length for AMR objects size, if needed to calculate their position in ADF */
    private static final int AMR_TL_SIZE = 4;
    /**
     * The mask value 0xC000 is subtracted from a terminal key tag to give the tag that its AKE put
     * rule is stored under.
     */
    private static final int DF_TO_1F_FILTER = 0xC000; //1100

    private final Oid oid;
    private final Diversifier diversifier;

    /**
     * The order is priority first, then tag number. Objects that compare equal are kept only once,
     * so two objects with the same priority and tag number collapse to one.
     */
    private final Set<WritableSeosObject> seosObjects = new TreeSet<>(new SeosTagAmrComparator());
    private SymmetricKeyPair kekKeyPair;

    /**
     * Constructs an Adf
     * @param oid OID of this Adf
     * @param diversifier Diversifier
     * @param seosObjects SEOS objects (data and keys) to be included in ADF
     * @param getPermissions GET access rules
     * @param putPermissions PUT access rules
     */
    Adf(Oid oid, Diversifier diversifier, Collection<WritableSeosObject> seosObjects, AccessListObject getPermissions, AccessListObject putPermissions) {
        DataValidator.notNull(oid, "oid");
        DataValidator.notNull(diversifier, "diversifier");
        DataValidator.notNull(getPermissions, "Get Permissions");
        DataValidator.notNull(putPermissions, "Put Permissions");

        this.oid = oid;
        this.diversifier = diversifier;

        // The OID, diversifier and both access lists are always added here, whatever the builder
        // held.
        this.seosObjects.add(oid);
        this.seosObjects.add(diversifier);
        this.seosObjects.addAll(seosObjects);
        this.seosObjects.add(getPermissions);
        this.seosObjects.add(putPermissions);
    }

    /**
     * Constructs an Adf. Useful when restoring an Adf from storage.
     *
     * @param adfDto Source data of ADF
     * @param keyProtectionUnwrapProvider Provider for unwrapping keys
     */
    public Adf(AdfDto adfDto, KeyProtectionUnwrapProvider keyProtectionUnwrapProvider) {
        Map<Integer,WritableSeosObject> objects = adfDto.deserialize(keyProtectionUnwrapProvider);

        DataValidator.containsKey(objects, Oid.ENABLED_OID_TAG.tag(), "ADF", "OID");
        DataValidator.containsKey(objects, Diversifier.DIVERSIFIER_TAG.tag(), "ADF", "Diversifier");


        this.oid = (Oid)objects.get(Oid.ENABLED_OID_TAG.tag());
        this.diversifier = (Diversifier)objects.get(Diversifier.DIVERSIFIER_TAG.tag());
        // The values are restored from the DTO, so the access lists come from the stored entries
        // rather than from a builder.
        this.seosObjects.addAll(objects.values());
    }


    /**
     * Serializes the ADF in the form of an ADF dto.
     *
     * @param keyProtectionProvider Keys used to protect keysets
     * @param encryptionAlgorithm Encryption algorithm used by SEOS
     * @param hashAlgorithm Hash/mac algorithm used by SEOS
     *
     * @return Serialized ADF
     */
    public final AdfDto serialize(KeyProtectionWrapProvider keyProtectionProvider, EncryptionAlgorithm encryptionAlgorithm, HashAlgorithm hashAlgorithm) {
        return AdfDto.serialize(this, keyProtectionProvider, oid, diversifier, encryptionAlgorithm, hashAlgorithm);
    }

    /**
     * Converts the ADF objects to a format that can be used when posting an application to an active ID using the ApplicationManagement class.
     * @param encryptionAlgorithm  Encryption algorithm used by SEOS
     * @param hashAlgorithm Hash/mac algorithm used by SEOS
     * @param offset Offset added to the position of each object in the data
     *
     * @return Byte array with serialized data
     */
    public final byte[] toApplicationManagementRequestData(EncryptionAlgorithm encryptionAlgorithm, HashAlgorithm hashAlgorithm, int offset) {
        SeosOutputStream out = new SeosOutputStream();

        // Objects are visited in comparator order, and each position is worked out from the bytes
        // already written.
        for (WritableSeosObject seosObject : this.seosObjects) {
            if (seosObject instanceof AdfAware) {
                ((AdfAware) seosObject).writtenTo(oid, diversifier, encryptionAlgorithm, hashAlgorithm, out.size() + AMR_TL_SIZE + offset);
            }
            if (isKekProtected() && (seosObject instanceof KeysetObject)) {
                ((KeysetObject) seosObject).protectWithKek(kekKeyPair);
            }
            out.writeSeosObject(seosObject);
        }

        byte[] data = out.toByteArray();

        // The outer length is always written as two bytes.
        return new FluentOutputStream().write(AMR_TAG.toBytes()).writeLength(data.length, 2).write(data)
                .toByteArray();
    }

    /**
     * Returns the OID residing in the Adf
     * @return OID
     */
    public final Oid getOid() {
        return this.oid;
    }

    /**
     * Returns the Diversifier residing in the Adf
     * @return Diversifier
     */
    public final Diversifier getDiversifier() {
        return this.diversifier;
    }

    /**
     * Returns all SeosObject(s) in the ADF, including oid and diversifier
     *
     * @return Unmodifiable set of objects
     */
    public final Set<WritableSeosObject> getSeosObjects() {
        return Collections.unmodifiableSet(this.seosObjects);
    }

    /**
     * Protects this ADF with a symmetric kek. Keysets are protected with it when the ADF is
     * converted by toApplicationManagementRequestData.
     *
     * @param kekKeyPair Kek for protecting the ADF
     */
    public final void protectWith(SymmetricKeyPair kekKeyPair) {
        DataValidator.notNull(kekKeyPair, "kekKeyPair");
        this.kekKeyPair = kekKeyPair;
    }

    private boolean isKekProtected() {
        return this.kekKeyPair != null;
    }

    /**
     * This class may be used to construct an Adf
     *
     */
    public static final class Builder {
        /**
         * Keyed by tagNumber(); Adf and AdfDto key their objects by the full tag() value instead.
         */
        private final Map<Integer, WritableSeosObject> seosObjectMap = new HashMap<>();
        private Oid oid;
        private Diversifier diversifier;

        private final AccessListObject.Builder getPermissionsBuilder = new AccessListObject.Builder(AccessListObject.AccessType.GET);
        private final AccessListObject.Builder putPermissionsBuilder = new AccessListObject.Builder(AccessListObject.AccessType.PUT);

        private Builder(Oid oid, Diversifier diversifier, Map<Integer,WritableSeosObject> seosObjectMap,
                        AccessListObject.Builder seosGetAccessRulesListBuilder, AccessListObject.Builder seosPutAccessRulesListBuilder)
        {
            this.oid = oid;
            this.diversifier = diversifier;
            this.seosObjectMap.putAll(seosObjectMap);
            // Rules are copied into fresh builders, but the rule objects themselves are shared
            // with the source builder.
            this.getPermissionsBuilder.addAccessRules(seosGetAccessRulesListBuilder.accessRules());
            this.putPermissionsBuilder.addAccessRules(seosPutAccessRulesListBuilder.accessRules());
        }

        /**
         * Constructs a Builder
         */
        public Builder() {

        }

        /**
         * Copies the builder, enabling different Adf to be constructed, when only a few differ
         * @return A copied builder
         */
        public final Builder copy() {
            return new Builder(oid, diversifier, seosObjectMap, getPermissionsBuilder, putPermissionsBuilder);
        }

        /**
         * Builds the ADF, adds keys and files before calling. Verifies that an OID and a
         * diversifier are present.
         *
         * @return a fully built Adf
         */
        public final Adf build() {
            // Throws if the OID or diversifier was never set, because the Adf constructor rejects
            // null for both.
            return new Adf(oid, diversifier, seosObjectMap.values(), getPermissionsBuilder.build(), putPermissionsBuilder.build());
        }

        /**
         * Sets the OID of the ADF
         * @param oid Oid for the ADF
         * @return builder
         */
        public final Builder withOid(Oid oid) {
            this.oid = oid;
            return this;
        }

        /**
         * Sets the diversifier of the ADF
         * @param diversifier Diversifier for the ADF
         * @return builder
         */
        public final Builder withDiversifier(Diversifier diversifier) {
            this.diversifier = diversifier;
            return this;
        }

        /**
         * Adds an object to the ADF
         * @param seosObject Object to add
         * @param getPermissions GET permissions for the object
         * @param putPermissions PUT POST and DELETE access permissions
         *
         * @return builder
         */
        public final Builder withSeosObject(WritableSeosObject seosObject, List<? extends Permission> getPermissions, List<? extends Permission> putPermissions) {
            addSeosObject(seosObject, getPermissions, putPermissions);
            return this;
        }

        /**
         * Adds objects to the ADF
         * @param seosObjects Objects to add
         * @param getPermissions GET permissions for the objects
         * @param putPermissions PUT POST and DELETE access permissions
         *
         * @return builder
         */
        public final Builder withSeosObjects(List<? extends WritableSeosObject> seosObjects, List<Permission> getPermissions, List<Permission> putPermissions) {
            for (WritableSeosObject seosObject : seosObjects) {
                this.withSeosObject(seosObject, getPermissions, putPermissions);
            }
            return this;
        }

        /**
         *
         * @param seosTag SEOS tag of the object to set permissions for
         * @param getPermissions List of permissions to grant get access
         * @param putPermissions List of permissions to grant put/post/delete access
         *
         * @return builder
         */
        public final Builder withAdditionalAccessRights(SeosTag seosTag, List<? extends Permission> getPermissions, List<? extends Permission> putPermissions) {
            // Both lists get a rule even when one is empty; an empty rule is dropped when it is
            // encoded.
            getPermissionsBuilder.addAccessRule(new AccessRule(seosTag, getPermissions));
            putPermissionsBuilder.addAccessRule(new AccessRule(seosTag, putPermissions));
            return this;
        }

        public final Builder withTerminalAkeAccessRights(KeyNumber terminalKeyNumber, List<? extends Permission> putPermissions) {
            // Stored only in the PUT list; GET gets no entry for the terminal key.
            putPermissionsBuilder.addAccessRule(new AccessRule(new SeosTag(terminalKeyNumber.seosTag().tagClearConstructed() - DF_TO_1F_FILTER), putPermissions));
            return this;
        }

        public final Builder withCoreAdministrationPermissions(List<? extends Permission> putPermissions) {
            return withAdditionalAccessRights(SeosConstants.INS_CORE_ADMINISTRATION_PERMISSION_TAG, Collections.<Permission>emptyList(), putPermissions);
        }

        /**
         * Used to set permissions for adding and removing ADFs.
         *
         * @param putPermissions PUT permissions
         * @return builder
         */
        public final Builder withAdfManagementPermissions(List<Permission> putPermissions) {
            return withAdditionalAccessRights(SeosConstants.ADD_REMOVE_ADF_PERMISSION_TAG, Collections.<Permission>emptyList(), putPermissions);
        }

        private void addSeosObject(WritableSeosObject seosObject, List<? extends Permission> getPermissions, List<? extends Permission> putPermissions) {
            final int tagNumber = seosObject.seosTag().tagNumber();

            // The object check runs before any rule is added, but a duplicate rule can still throw
            // after the object is already in the map.
            verifyNoDuplicateObjects(tagNumber);
            seosObjectMap.put(tagNumber, seosObject);

            getPermissionsBuilder.addAccessRule(new AccessRule(seosObject.seosTag(), getPermissions));
            putPermissionsBuilder.addAccessRule(new AccessRule(seosObject.seosTag(), putPermissions));
        }

        private void verifyNoDuplicateObjects(final int tagNumber) {
            if (seosObjectMap.containsKey(tagNumber)) {
                throw new IllegalArgumentException("Tag number " + tagNumber + " already exists in this ADF");
            }
        }

    }

    private static class SeosTagAmrComparator implements Serializable, Comparator<WritableSeosObject> {
        private static final long serialVersionUID = 1L;

        /**{@inheritDoc}*/
        @Override
        public int compare(WritableSeosObject first, WritableSeosObject second) {
            // Tag number only breaks ties between objects of equal priority.
            if(first.amrObjectPriority().priority() == second.amrObjectPriority().priority()) {
                return Integer.valueOf(first.seosTag().tagNumber()).compareTo(Integer.valueOf(second.seosTag().tagNumber()));
            }

            return Integer.valueOf(first.amrObjectPriority().priority()).compareTo(second.amrObjectPriority().priority());
        }
    }
}
