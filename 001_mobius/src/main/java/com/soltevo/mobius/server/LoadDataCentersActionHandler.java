/*
 * Builds the data center, cluster and host tree from RHEV's host list. When the action carries a
 * VM or template id, the data center of that object's cluster becomes a filter, and only clusters
 * in it are kept. Clusters and data centers are fetched once per UUID and cached. DTOs are created
 * as first needed. A host is attached only if it is up, its address is not IPv6, and its data
 * center passes supportsNfs. Afterwards cleanClusters and then cleanDataCenters prune empty
 * branches; the order matters because removing clusters can leave a data center empty.
 */
package com.soltevo.mobius.server;

import com.google.inject.Inject;
import com.gwtplatform.dispatch.server.ExecutionContext;
import com.gwtplatform.dispatch.server.actionhandler.ActionHandler;
import com.soltevo.mobius.shared.RHEVServerInfo;
import com.soltevo.mobius.shared.VSCActionException;
import com.soltevo.mobius.shared.action.LoadDataCentersAction;
import com.soltevo.mobius.shared.action.LoadDataCentersActionResult;
import com.soltevo.mobius.shared.data.ClusterDto;
import com.soltevo.mobius.shared.data.DataCenterDto;
import com.soltevo.mobius.shared.data.HostDto;
import com.soltevo.mobius.shared.data.HostInterface;
import com.soltevo.mobius.shared.util.NetworkUtil;
import com.soltevo.mobius.shared.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.ovirt.engine.sdk.Api;
import org.ovirt.engine.sdk.decorators.Cluster;
import org.ovirt.engine.sdk.decorators.Host;
import org.ovirt.engine.sdk.decorators.HostNIC;
import org.ovirt.engine.sdk.decorators.Template;
import org.ovirt.engine.sdk.decorators.VM;
import org.ovirt.engine.sdk.entities.DataCenter;
import org.ovirt.engine.sdk.entities.Version;

/**
 * Handler for LoadDataCenters actions.
 */
public class LoadDataCentersActionHandler extends BaseRHEVActionHandler
		implements ActionHandler<LoadDataCentersAction, LoadDataCentersActionResult> {
	private static final String className = LoadDataCentersActionHandler.class.getSimpleName();
	private static final Logger logger = Logger.getLogger(LoadDataCentersActionHandler.class.getName());

	@Inject
	public LoadDataCentersActionHandler() {
	}

	@Override
	public LoadDataCentersActionResult execute(LoadDataCentersAction action, ExecutionContext context)
			throws VSCActionException {
		logger.entering(className, "execute", action);

		RHEVServerInfo serverInfo = action.getServerInfo();
		// A VM or template id as a string. When it is empty, no data center filter is applied.
		String vmContext = action.getVMContext();

		try {
			Api rhevApi = getRhevApi(serverInfo);

			String dataCenterFilterId = null;
			if (!Utils.isEmpty(vmContext)) {
				// isTemplate decides whether the id is looked up as a template or as a VM. Both
				// paths resolve the cluster and then its data center id. If that cluster has no
				// data center, the filter stays null and no filtering happens.
				if (action.isTemplate()) {
					// Get the VM template from RHEV
					Template temp = rhevApi.getTemplates().get(UUID.fromString(vmContext));
					// Get the cluster for the template.
					Cluster cluster = rhevApi.getClusters()
							.get(UUID.fromString(temp.getCluster().getId()));
					if (cluster.getDataCenter() != null) {
						dataCenterFilterId = cluster.getDataCenter().getId();
					}
				} else {
					// Get the VM from RHEV.
					VM vm = rhevApi.getVMs().get(UUID.fromString(vmContext));
					// Get the cluster for the VM.
					Cluster cluster = rhevApi.getClusters()
							.get(UUID.fromString(vm.getCluster().getId()));					
					
					if (cluster.getDataCenter() != null) {
						dataCenterFilterId = cluster.getDataCenter().getId();
					}
				}
			}
			
			// Two caches of SDK entities keyed by UUID avoid repeated RHEV lookups, and two maps
			// of DTOs keyed by id string hold the tree being built.
			Map<String, ClusterDto> clusterMap = new HashMap<String, ClusterDto>();
			Map<UUID, org.ovirt.engine.sdk.entities.Cluster> populatedClusterMap = new HashMap<UUID, org.ovirt.engine.sdk.entities.Cluster>();
			Map<String, DataCenterDto> dataCenterMap = new HashMap<String, DataCenterDto>();
			Map<UUID, DataCenter> populatedDataCenterMap = new HashMap<UUID, DataCenter>();
						
			
			for (Host host : rhevApi.getHosts().list()) {
			    HostDto hostDto = new HostDto();
                hostDto.setName (host.getName());
                hostDto.setId(host.getId());
                // Data center -> cluster -> host.
                UUID clusterId = UUID.fromString(host.getCluster().getId());
                // Only clusters that pass the filter are cached. Each host in a rejected cluster
                // therefore fetches that cluster from RHEV again.
                org.ovirt.engine.sdk.entities.Cluster cluster = populatedClusterMap.get(clusterId);
                if (cluster == null) {
                    cluster = rhevApi.getClusters().get(clusterId);
                    // With filter "dc1", a cluster in "dc2" or one with no data center causes the
                    // host to be skipped.
                    if (dataCenterFilterId != null && (cluster.getDataCenter() == null
                            || !dataCenterFilterId.equals(cluster.getDataCenter().getId()))) {
                        continue;
                    }
                    populatedClusterMap.put(clusterId, cluster);
                }
                // NICs are listed before the data center check, so hosts dropped later still cost
                // one NIC listing each.
                List<HostInterface> nics = new ArrayList<HostInterface>();
                for (HostNIC nic : host.getHostNics().list()) {
                    HostInterface intf = new HostInterface(nic.getIp().getAddress(),nic.getIp().getNetmask());
                    nics.add(intf);
                }
                hostDto.setNics(nics);

                // A cached cluster without a data center can only occur when there is no filter,
                // because the filter rejects such clusters. The host is dropped.
                if (cluster.getDataCenter() == null) {
                    continue;
                }
                UUID dataCenterId = UUID.fromString(cluster.getDataCenter().getId());
                DataCenter dataCenter = populatedDataCenterMap.get(dataCenterId);
                if (dataCenter == null) {
                    dataCenter = rhevApi.getDataCenters().get(dataCenterId);
                    populatedDataCenterMap.put(dataCenterId, dataCenter);
                }

                // The product version is queried again for every host that reaches this point.
                if (supportsNfs(rhevApi, dataCenter)) {
                    DataCenterDto dataCenterDto = dataCenterMap.get(dataCenter.getId());
                    if (dataCenterDto == null) {
                        dataCenterDto = new DataCenterDto();
                        dataCenterDto.setName(dataCenter.getName());
                        dataCenterDto.setId(dataCenter.getId());

                        dataCenterMap.put(dataCenterDto.getId(), dataCenterDto);
                    }

                    // Cluster and data center DTOs are created even if this host is not up later.
                    // That is why the empty-branch cleanup runs afterwards.
                    ClusterDto clusterDto = clusterMap.get(cluster.getId());
                    if (clusterDto == null) {
                        clusterDto = new ClusterDto();
                        clusterDto.setName(cluster.getName());
                        clusterDto.setId(cluster.getId());
                        dataCenterDto.addCluster(clusterDto);
                        clusterDto.setDataCenter(dataCenterDto);
                        clusterMap.put(clusterDto.getId(), clusterDto);
                    }

                    // The state is compared case-sensitively with "up", and the host is linked
                    // both ways into its cluster and its data center.
                    if (host.getStatus().getState().equals("up")) {
                        if (!NetworkUtil.isIpv6(host.getAddress())) {
                            hostDto.setCluster(clusterDto);
                            clusterDto.addHost(hostDto);
                            hostDto.setDataCenter(dataCenterDto);
                            dataCenterDto.addHost(hostDto);
                        }
                    }
                }
            }

			cleanClusters(clusterMap);
			cleanDataCenters(dataCenterMap);
			
			LoadDataCentersActionResult result = new LoadDataCentersActionResult(
					new ArrayList<DataCenterDto>(dataCenterMap.values()));
			logger.exiting(className, "execute", result);
			return result;
			
		} catch (Exception e) {
			VSCActionException actionExc = new VSCActionException(e);
			logger.throwing(className, "execute", e);
			throw actionExc;
		}
	}

	/**
	 * For major version 3 with minor version at most 3, such as 3.2, only data centers with
	 * storage type "nfs" qualify; a 3.2 "iscsi" data center returns false. Any other version, or a
	 * null version, accepts every data center.
	 */
	private boolean supportsNfs(Api rhevApi, DataCenter dataCenter) {
		Version version = rhevApi.getProductInfo().getVersion();
		if (version != null && version.getMajor() == 3
				&& version.getMinor() <= 3) {
			return "nfs".equals(dataCenter.getStorageType());
		} else {
			return true;
		}
	}

	/**
	 * Removing through the iterator avoids ConcurrentModificationException. Detaching the cluster
	 * from its data center lets cleanDataCenters see that data center as empty.
	 */
	private void cleanClusters(Map<String, ClusterDto> clusterMap) {
		Iterator<String> keyIter = clusterMap.keySet().iterator();
		while (keyIter.hasNext()) {
			String key = keyIter.next();
			ClusterDto cluster = clusterMap.get(key);
			if (cluster.getHosts().isEmpty()) {
				keyIter.remove();
				cluster.getDataCenter().removeCluster(cluster);
			}
		}
	}

	/**
	 * Because cleanClusters ran first, every data center that remains holds at least one cluster
	 * with a host.
	 */
	private void cleanDataCenters(Map<String, DataCenterDto> dataCenterMap) {
		Iterator<String> keyIter = dataCenterMap.keySet().iterator();
		while (keyIter.hasNext()) {
			String key = keyIter.next();
			DataCenterDto dataCenter = dataCenterMap.get(key);
			if (dataCenter.getClusters().isEmpty()) {
				keyIter.remove();
			}
		}
	}

	/**
	 * The call only reads data, so there is nothing to reverse.
	 */
	@Override
	public void undo(LoadDataCentersAction action, LoadDataCentersActionResult result,
			ExecutionContext context) throws VSCActionException {
		// Don't undo
	}

	public Class<LoadDataCentersAction> getActionType() {
		return LoadDataCentersAction.class;
	}

}
