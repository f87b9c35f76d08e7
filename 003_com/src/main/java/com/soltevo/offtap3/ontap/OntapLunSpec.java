/*
 * Adds ONTAP-specific LUN settings to the generic LunSpec, and the Builder setters correspond to
 * these getters.
 */
package com.soltevo.offtap3.ontap;

import com.soltevo.offtap3.LunSpec;

/**
 * This is a plain vanilla LUN specification object
 *
 */
public interface OntapLunSpec extends LunSpec {

    OntapVolume getVolume();

    String getType();

    SpaceReserve getSpaceReserve();

    String getComment();

    /**
     * A boxed Integer, so it can be null; it is set through prefixSize, whose parameter is named
     * skippedBytes.
     */
    Integer getPrefixSize();

    String getLunClass();

    boolean getSpaceAllocation();

    interface Builder extends LunSpec.Builder {

        Builder spaceReserve(SpaceReserve spaceReserve);

        Builder comment(String comment);

        Builder prefixSize(Integer skippedBytes);

        Builder spaceAllocation(boolean thinProvision);

        Builder lunClass(String lunClass);

        OntapLunSpec build();
    }
}
