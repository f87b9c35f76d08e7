package com.soltevo.offtap3.ontap;

import com.soltevo.offtap3.Viewable;

/**
 * This represents information about the failover state of a cluster.
 */
public interface ClusterFailoverInfo extends Viewable {
    /**
     * State is a raw string, not an enum.
     */
    String getState();

    /**
     * Name of partner node.
     * @return name of partner node
     */
    String getPartnerName();

    String getCurrentMode();

    String getCfMode();
}
