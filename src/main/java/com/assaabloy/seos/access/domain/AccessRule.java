package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.internal.util.DataValidator;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A class representing a list of permissions for a specific SEOS tag.
 *
 */
final class AccessRule {
    private final SeosTag tag;
    private final List<? extends Permission> permissions;

    /**
     * Constructs an Access List object
     *
     * @param tag SEOS tag of object
     * @param permissions Permissions for the SEOS tag
     */
    AccessRule(SeosTag tag, List<? extends Permission> permissions) {
        DataValidator.notNull(tag, "seosTag");
        DataValidator.notNull(permissions, "permissions");
        this.tag = tag;
        this.permissions = permissions;
        // Sorts the caller's list in place, so an unmodifiable list such as
        // Collections.emptyList() with more than one element, or an immutable list, would throw
        // here.
        Collections.sort(this.permissions, new PermissionComparator());

    }

    /**
     * Returns the encoded TLV data
     *
     * @return TLV data
     */
    final byte[] encode() {
        // An empty rule writes nothing, so no TLV with zero length is ever produced.
        if (permissions.isEmpty()) {
            return new byte[0];
        }

        FluentOutputStream out = new FluentOutputStream()
                .write(tag.tagDataClearedConstructed())
                .writeLength((byte)permissions.size());

        for (Permission p : permissions) {
            out.write(p.dataReferenceQualifier());
        }

        return out.toByteArray();
    }

    /**
     * Returns the SEOS tag for the object associated with the permissions
     *
     * @return SEOS tag
     */
    final SeosTag getTag() {
        return tag;
    }

    /**
     * Returns the list of permissions for the object on this particular tag.
     *
     * @return List of permissions
     */
    final List<? extends Permission> getPermissions() {
        return permissions;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        AccessRule that = (AccessRule)obj;

        //Only store one rule per tag
        if (this.tag.tagClearConstructed() != that.tag.tagClearConstructed()) {
            return false;
        }

        return true;
    }

    @Override
    public final int hashCode() {
        return tag.hashCode();
    }

    private static class PermissionComparator implements Comparator<Permission> {
        /**{@inheritDoc}*/
        @Override
        public int compare(Permission permission1, Permission permission2) {
            // Masking with 0xFF compares qualifiers as unsigned, so 0x80 and above sort after
            // 0x7F.
            Integer value1 = 0xFF & permission1.dataReferenceQualifier();
            Integer value2 = 0xFF & permission2.dataReferenceQualifier();
            return value1.compareTo(value2);
        }
    }
}
