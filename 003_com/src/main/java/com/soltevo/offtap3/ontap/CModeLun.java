package com.soltevo.offtap3.ontap;

import com.soltevo.offtap3.LunLoader;
import com.soltevo.offtap3.LunResource;

/**
 * This is a abstract representation of a C-Mode LUN.
 */
public interface CModeLun extends OntapLun {
    QosPolicyGroup getQosPolicyGroup();

    /**
     * Typed as DataSvm here, narrower than the inherited controller type.
     */
    DataSvm getController();

    void setSpaceAllocation(boolean enabled);

    long getCreationTimestamp();

    boolean isSpaceAlloc();

    /**
     * Overrides OntapLun's getter so the value loads from the LUN geometry resource.
     */
    @Override
    @LunLoader(LunResource.geometry)
    long getMaxResizeSize();

    LunBinding bind(String hostName);

    void unBind(String hostName);

    String getLunClass();

    /**
     * Force a new read of the settings from the filer.
     * @return this object, with new values
     */
    CModeLun refresh();
}
