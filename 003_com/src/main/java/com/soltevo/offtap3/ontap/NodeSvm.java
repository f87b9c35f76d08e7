package com.soltevo.offtap3.ontap;

import com.soltevo.offtap3.ControllerLoader;
import com.soltevo.offtap3.ControllerResource;
import com.soltevo.offtap3.HasFcpAdapters;
import com.soltevo.offtap3.HasParentController;
import com.soltevo.offtap3.Headroom;
import com.soltevo.offtap3.Size;

/**
 * Represents a Node SVM.
 *
 * This is a plain vanilla Node SVM without means of its own to expose any attributes.
 *
 */
public interface NodeSvm extends Svm, HasAsupInfo, HasCModeAggregates, HasFcpAdapters, HasParentController,
        HasNetworkPorts {

    /**
     * The APIs return "flashcache-card", e.g. "375GB Flash Cache". Here, an integer is extracted and
     * the size in GiB units is returned.
     *
     * @return the flash cache size
     */
    @ControllerLoader(ControllerResource.flash_cache)
    Size getFlashCacheCapacity();

    /**
     * Returns, in HA Mode, the partner; in HA Mode and if a partner is missing "none"; in stand-alone mode an empty
     * string.
     *
     * @return the HA partner (or none in case of failovers)
     */
    @ControllerLoader(ControllerResource.cf_info)
    String getPartner();

    /**
     * @return the HA mode as "STANDALONE", "HA" or another string
     */
    @ControllerLoader(ControllerResource.cf_info)
    String getHighAvailabilityMode();

    /**
     * @return the cluster status: "connected", "disconnected", "in_quorum", "not_in_quorum", "unknown" or another
     * string
     */
    @ControllerLoader(ControllerResource.cf_info)
    String getClusterStatus();

    /**
     * Narrows HasParentController to AdminSvm, the same narrowing as in DataSvm.
     */
    AdminSvm getParentController();

    /**
     * Obtain the root operational state. (Has severed links to SVM and LIF resources)
     *
     * @return true if the node is running
     */
    boolean isUp();

    /**
     * @return true if the node is a AFF
     */
    @ControllerLoader(ControllerResource.node_details)
    boolean isAllFlashOptimized();

    /**
     * @return the remote operations uptime in milliseconds
     */
    long getUptime();

    /**
     * Reboots this node.
     */
    void reboot();

    /**
     * Comes from a separate lun_maximums resource, not from node_details or cf_info.
     */
    @ControllerLoader(ControllerResource.lun_maximums)
    int getMaxLuns();

    /**
     * Has no loader annotation, unlike most getters on this node.
     */
    Headroom getHeadroom();
}
