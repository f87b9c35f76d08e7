/*
 * Builds the admin SVM proxy on top of CachingControllerProxy. addDataLoaders registers one loader
 * per ControllerResource, and initialLoad runs the base load and then extra MCC steps. getResource
 * names the resource that covers a given refreshable child object. Loaders receive the
 * preferences, the controller factory or the base class's data cache, so they share the cache the
 * proxy uses. On an MCC system the initial load fetches cluster peers and then the SVM list before
 * it visits each data SVM connection.
 */
package com.soltevo.offtap3.internal.ontap.proxy;

import com.soltevo.offtap3.ControllerResource;
import com.soltevo.offtap3.FcpAdapter;
import com.soltevo.offtap3.Refreshable;
import com.soltevo.offtap3.Resource;
import com.soltevo.offtap3.factories.DataLoader;
import com.soltevo.offtap3.factories.DataLoaderException;
import com.soltevo.offtap3.internal.CachingControllerProxy;
import com.soltevo.offtap3.internal.ontap.InternalZapiHandler;
import com.soltevo.offtap3.internal.ontap.MCCManager;
import com.soltevo.offtap3.internal.ontap.controller.AdminSvmImpl;
import com.soltevo.offtap3.internal.ontap.dataloader.AdminSvmClusterStatusDataLoader;
import com.soltevo.offtap3.internal.ontap.dataloader.AdminSvmClusterStatusMessageDataLoader;
import com.soltevo.offtap3.internal.ontap.dataloader.AdminSvmFcpAdapterDataLoader;
import com.soltevo.offtap3.internal.ontap.dataloader.AdminSvmLicenseDataLoader;
import com.soltevo.offtap3.internal.ontap.dataloader.AdminSvmSpaceUsageDataLoader;
import com.soltevo.offtap3.internal.ontap.dataloader.AdminSvmZapiAccessPermissionsDataLoader;
import com.soltevo.offtap3.internal.ontap.dataloader.ClusterPeerDataLoader;
import com.soltevo.offtap3.internal.ontap.dataloader.NetworkPortsDataLoader;
import com.soltevo.offtap3.internal.ontap.dataloader.SnmpHostDataLoader;
import com.soltevo.offtap3.internal.ontap.dataloader.SvmAggregateDataLoader;
import com.soltevo.offtap3.internal.ontap.dataloader.SvmInterfaceDataLoader;
import com.soltevo.offtap3.internal.ontap.dataloader.SvmSystemModelDataRefresher;
import com.soltevo.offtap3.internal.ontap.dataloader.SvmsDataLoader;
import com.soltevo.offtap3.internal.ontap.dataloader.volume.VersionDataLoader;
import com.soltevo.offtap3.internal.ontap.dataloader.volume.VolumeMaximumDataLoader;
import com.soltevo.offtap3.ontap.AdminSvm;
import com.soltevo.offtap3.ontap.Aggregate;
import com.soltevo.offtap3.ontap.ClusterPeer;
import com.soltevo.offtap3.ontap.DataSvm;
import com.soltevo.offtap3.ontap.NaElement;
import com.soltevo.offtap3.ontap.NetworkPort;

import java.util.Collections;

public class AdminSvmProxy extends CachingControllerProxy<AdminSvm, AdminSvmImpl, NaElement, InternalZapiHandler> {

	
	@Override
	protected void addDataLoaders() {
		
		// Each resource here gets its own loader instance. SvmsDataLoader is the only one given
		// the controller factory, and the aggregate and network-port loaders also receive the
		// proxy's data cache.
		addDataLoader(ControllerResource.svms, new SvmsDataLoader(getOfftapPreferences(), getControllerFactory()));
		addDataLoader(ControllerResource.aggregates, new SvmAggregateDataLoader(getOfftapPreferences(), getDataCache()));
		addDataLoader(ControllerResource.interfaces, new SvmInterfaceDataLoader(getOfftapPreferences()));
		addDataLoader(ControllerResource.snmp, new SnmpHostDataLoader(getOfftapPreferences()));
		addDataLoader(ControllerResource.licenses, new AdminSvmLicenseDataLoader());
		addDataLoader(ControllerResource.cluster_status, new AdminSvmClusterStatusDataLoader());
		addDataLoader(ControllerResource.cluster_state_reason, new AdminSvmClusterStatusMessageDataLoader());
		addDataLoader(ControllerResource.fcp, new AdminSvmFcpAdapterDataLoader(getOfftapPreferences()));
		addDataLoader(ControllerResource.permissions, new AdminSvmZapiAccessPermissionsDataLoader());
		addDataLoader(ControllerResource.cluster_peers, new ClusterPeerDataLoader());
		addDataLoader(ControllerResource.volume_maximums, new VolumeMaximumDataLoader());
		addDataLoader(ControllerResource.version, new VersionDataLoader());
		addDataLoader(ControllerResource.network_ports, new NetworkPortsDataLoader(getDataCache()));
		addDataLoader(ControllerResource.space_usage, new AdminSvmSpaceUsageDataLoader(getOfftapPreferences()));
		addDataLoader(ControllerResource.system_model, new SvmSystemModelDataRefresher());
		
	}

	@Override
	protected void initialLoad() throws DataLoaderException {
		// The base load runs before the MCC check below, so whatever it fills in is already
		// present when isMcc() is read.
		super.initialLoad();
		
		if (getProxiedObject().isMcc()) { // MCC: look up the MCC thread for each SVM connection
			
			// load all cluster peers once up front
			executeDataLoader(DataLoader.LoadType.initial, Collections.singleton(ControllerResource.cluster_peers));
			
			// asks once for list of VServers
			executeDataLoader(DataLoader.LoadType.initial, Collections.singleton(ControllerResource.svms));

			// trigger every data SVM
			for (DataSvm dataSvm : getProxiedObject().getDataSvms().values()) {
				// The loop reads getDataSvms() only after the cluster_peers and svms loads above,
				// each limited to that one resource by Collections.singleton. The value returned
				// by each lookup is discarded, so only the call's effect inside MCCManager counts.
				MCCManager.getInstance().getMCCSlapperThreadCanBeNull(dataSvm.getConnection());
			}

			// The admin SVM's own connection gets the same lookup after all data SVMs, again with
			// the result discarded. On a non-MCC system none of these steps run and only the base
			// load happens.
			MCCManager.getInstance().getMCCSlapperThreadCanBeNull(getProxiedObject().getConnection());

		}



	}

	@Override
	protected Resource getResource(Refreshable refreshable) {
		// The checks run in order and the first matching type wins: an object that were both an
		// FcpAdapter and an Aggregate would map to fcp. Any other refreshable returns null.
		if (refreshable instanceof FcpAdapter)
			return ControllerResource.fcp;
		if (refreshable instanceof ClusterPeer)
			return ControllerResource.cluster_peers;
		if (refreshable instanceof Aggregate)
			return ControllerResource.aggregates;
		if (refreshable instanceof NetworkPort)
			return ControllerResource.network_ports;
		return null;
	}

}
