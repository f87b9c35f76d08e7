/*
 * Declares a cluster's admin SVM by combining capability interfaces for data and node SVMs,
 * aggregates, SNMP hosts, performance objects, NDMP, FCP adapters and network ports with
 * cluster-level operations. ControllerLoader tags name the ControllerResource behind four members:
 * cluster state, its reason, child SVMs and cluster peers. Licenses, SVM creation and the MCC
 * switchover, switchback and heal actions carry no tag.
 */
package com.soltevo.offtap3.ontap;

import com.soltevo.offtap3.ControllerLoader;
import com.soltevo.offtap3.ControllerResource;
import com.soltevo.offtap3.HasFcpAdapters;
import com.soltevo.offtap3.internal.ontap.controller.HasChildOntapControllers;

import java.util.List;
import java.util.Map;

public interface AdminSvm extends Svm,
        HasChildOntapControllers,
        HasDataSvms, HasNodeSvms, HasCModeAggregates, HasSnmpHosts,
        HasPerformanceObjects, SupportsNdmp, HasFcpAdapters, HasNetworkPorts {

    @ControllerLoader(ControllerResource.cluster_status)
    String getClusterState();

    @ControllerLoader(ControllerResource.cluster_state_reason)
    String getClusterStateReason();

    /**
     * Narrows the inherited child-controller map to DataSvm values and tags it with the svms
     * resource.
     */
    @Override
    @ControllerLoader(ControllerResource.svms)
    Map<String, DataSvm> getChildControllers();

    DataSvm createSvm(String name, Aggregate rootAggregate);

    @ControllerLoader(ControllerResource.cluster_peers)
    List<ClusterPeer> getClusterPeers();

    String getNdmpPassword();

    Boolean isNdmpConfiguredInVserverAwareMode();

    void addLicenses(String... licenses);

    void deleteLicense(String name);

    String getMccState();

    /**
     * Boxed Long, like the Boolean above, so a caller that unboxes it has to allow for null.
     */
    Long getMccStateDate();

    void mccSwitchover();

    void mccSwitchback();

    void mccHealAggregates();
}
