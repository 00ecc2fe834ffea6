package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.util.SeosException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A class representing the SEOS get and put permissions. Supports querying and setting permissions
 * to SEOS objects contained in an aID.
 *
 *
 */
public final class AccessListObject extends WritableSeosObjectBase {
    /**
     * Specifies which type of access the object relates to
     */
    public enum AccessType {
        /** Object applies to read access */
        GET(new SeosTag(0xFF6E)),
        /** Object applies to write access */
        PUT(new SeosTag(0xFF6F));

        private SeosTag seosTag;

        AccessType(SeosTag seosTag) {
            this.seosTag = seosTag;
        }

        /**
         * Returns the seos tag for the type of access object
         *
         * @return Tag for the object
         */
        public final SeosTag seosTag() {
            return seosTag;
        }
    }

    /**
     * Rules are keyed by the tag with its constructed bit cleared, so a primitive and a
     * constructed form of the same tag share one entry and the later one replaces the earlier.
     */
    private final Map<Integer, AccessRule> accessRules = new HashMap<>();
    private final AccessType type;

    /**
     * Constructs Access List object
     *
     * @param type Get or put
     */
    public AccessListObject(AccessType type) {
        this(type, Collections.<AccessRule>emptyList());
    }

    AccessListObject(AccessType type, List<AccessRule> accessRules) {
        // Data bytes are empty because seosData() builds the content from the rules each time it
        // is called.
        super(type.seosTag(), new byte[0], false, AmrObjectPriority.ACCESS_LIST_PRIORITY);
        this.type = type;

        for (AccessRule accessRule : accessRules) {
            // A later rule for the same cleared tag overwrites an earlier one; unlike Builder,
            // this constructor does not reject duplicates.
            this.accessRules.put(accessRule.getTag().tagClearConstructed(), accessRule);
        }
    }

    /**
     * Specifies which type of access the object relates to.
     *
     * @return GET/PUT access
     */
    public final AccessType getType() {
        return type;
    }

    /**
     * Use this method to get the permissions associated with a certain SEOS object.
     *
     * @param tag Object to get permissions for
     * @return List of permissions
     */
    public final List<? extends Permission> getPermissionsForTag(SeosTag tag) {
        // Lookup uses the cleared-constructed key, so a tag passed in either form finds the same
        // rule.
        if(accessRules.containsKey(tag.tagClearConstructed())) {
            return accessRules.get(tag.tagClearConstructed()).getPermissions();
        }
        // A tag with no rule gives a new empty list rather than null, and changes to it are not
        // stored.
        return new ArrayList<>();
    }

    /**
     * Use to grant a certain SEOS object permissions.
     *
     * @param seosTag Tag of object to grant permissions to
     * @param permissions List of Permissions to grant
     */
    public final void setPermissionsForTag(SeosTag seosTag, List<Permission> permissions) {
        // Replaces any existing rule for the tag. AccessRule sorts the given list in place, so the
        // caller's list is reordered and must be modifiable.
        accessRules.put(seosTag.tagClearConstructed(), new AccessRule(seosTag, permissions));
    }

    /**
     * Used by ADF to write the permissions into the TLV format used by SEOS.
     *
     * @return Byte array containing the get or put permissions
     */
    @Override
    public final byte[] seosData() {
        FluentOutputStream out = new FluentOutputStream();
        // Rules are written sorted by tag
        List<AccessRule> rules = new ArrayList<>(accessRules.values());

        // The sort uses the full tag() value while the map key is the cleared form, so the order
        // follows the tags as stored in each rule.
        Collections.sort(rules, new Comparator<AccessRule>() {
            public int compare(AccessRule accessRule, AccessRule accessRule2) {
                Integer value1 = accessRule.getTag().tag();
                Integer value2 = accessRule2.getTag().tag();
                return value1.compareTo(value2);
            }
        });

        for (AccessRule accessRule : rules) {
            // Rules with no permissions encode to zero bytes, so they drop out of the output
            // entirely.
            out.write(accessRule.encode());
        }

        return out.toByteArray();
    }

    /**
     * Builder helper class for getting permission objects
     *
     */
    static class Builder {
        private AccessType accessType;
        private List<AccessRule> accessRules = new ArrayList<>();

        public Builder(AccessType accessType) {
            this.accessType = accessType;
        }

        public Builder addAccessRules(Collection<AccessRule> accessRules) {
            for (AccessRule accessRule : accessRules) {
                addAccessRule(accessRule);
            }
            return this;
        }

        public Builder addAccessRule(AccessRule accessRule) {
            // AccessRule.equals compares cleared-constructed tags, so this also rejects the other
            // form of the same tag.
            if (this.accessRules.contains(accessRule)) {
                throw new IllegalArgumentException("Permissions has already been defined for tag "
                        + accessRule.getTag().toHexString());
            }
            this.accessRules.add(accessRule);
            return this;
        }

        public List<AccessRule> accessRules() {
            // Returns the live list, which copy() passes on to a new builder.
            return accessRules;
        }

        public AccessListObject build() {
            return new AccessListObject(accessType, accessRules);
        }
    }

    static class Parser implements Parsable<AccessListObject> {

        public AccessListObject parse(SeosTag objectTag, SeosTag parentTag, byte[] objectData) {
            SeosInputStream inputStream = new SeosInputStream(objectData);

            List<AccessRule> parsedRules = new ArrayList<>();
            try {
                SeosObject seosObject;

                // Reads one TLV after another until the stream returns null; each TLV is one rule
                // whose value bytes are its permissions.
                while((seosObject = inputStream.readRawObject()) != null) {
                    parsedRules.add(new AccessRule(seosObject.seosTag(), parsePermissions(seosObject.seosData())));
                }
            } catch (IOException iOException) {
                throw new SeosException("Failed to parse access rules", iOException);
            }

            // Every tag other than GET is treated as PUT; canParse only accepts those two tags.
            return new AccessListObject(getAccessType(objectTag), parsedRules);
        }

        public boolean canParse(SeosTag tag, SeosTag parentTag, byte[] data) {
            return tag.equals(AccessType.GET.seosTag()) || tag.equals(AccessType.PUT.seosTag());
        }

        private AccessType getAccessType(SeosTag objectTag) {
            if (objectTag.equals(AccessType.GET.seosTag())) {
                return AccessType.GET;
            }

            return AccessType.PUT;
        }

        private List<Permission> parsePermissions(byte[] permissionAccess) {
            List<Permission> parsedPermissions = new ArrayList<>();
            for (int i = 0; i < permissionAccess.length; i++) {
                parsedPermissions.add(parsePermission(permissionAccess[i]));
            }
            return parsedPermissions;
        }

        private Permission parsePermission(byte permissionByte) {
            Permission permission;
            try {
                // Each byte is tried as an interface permission first; a byte not found there is
                // read as a key permission.
                permission = InterfacePermission.parseValue(permissionByte);
            } catch (EnumConstantNotPresentException e) {
                permission = KeyPermission.fromData(permissionByte);
            }
            return permission;
        }
    }
}
