package com.soltevo.offtap3.ontap;

import com.soltevo.offtap3.IGroupSpec;

/**
 * OntapIGroupSpec, specifies if the igroup is ALUA enabled
 */
public interface OntapIGroupSpec extends IGroupSpec {

    /**
     * @return true if the igroup is ALUA enabled
     */
    boolean getWantsAlua();

    /**
     * When true, an existing igroup name is not deleted when a host moves to another igroup. The
     * value is set through Builder.keepName().
     */
    boolean getKeepName();

    /**
     * Adds ALUA and keep-name options to the generic igroup builder.
     */
    interface Builder extends IGroupSpec.Builder {

        /**
         * Specifies if the igroup is ALUA enabled
         *
         * @param wantsAlua true if the igroup is alua enabled
         * @return this
         */
        Builder wantsAlua(boolean wantsAlua);

        /**
         * If a host is already mapped to igroup A and is to be mapped to igroup B, the old name has to be deleted
         * and a new igroup B has to be created
         *
         * @param keepName true if the old name should not be deleted
         * @return this
         */
        Builder keepName(boolean keepName);

        /**
         * The result can be passed to OntapDataController.createIGroup(), which validates the
         * name.
         */
        OntapIGroupSpec build();
    }
}
