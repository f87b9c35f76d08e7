package com.soltevo.offtap3.ontap;

import com.soltevo.offtap3.Refreshable;

/**
 * Binding of a LUN to a protocol endpoint. DataSvm.getLunBindings() returns these.
 */
public interface LunBinding extends Refreshable {

    /**
     * Specifies whether the NAA-103 identifier is optimal for this LUN.
     *
     * @return true if the LUN is optimal
     */
    boolean isOptimal();

    /**
     * Specifies the path where the LUN has been mapped to.
     *
     * @return the LUN path
     */
    String getProtocolEndpointPath();

    /**
     * Specifies the number of accesses to the LUN.
     *
     * @return number of accesses to the LUN
     */
    int getRefCount();

    /**
     * Secondary LUN identifier of this binding.
     */
    long getSecondaryLunId();

    /**
     * Name of the SVM that owns this binding.
     */
    String getvServer();

    /**
     * Path of the virtual volume in this binding.
     */
    String getVvolPath();

    /**
     * Returns this binding with current data.
     */
    LunBinding refresh();
}
