/*
 * Builds the data SVM proxy. addDataLoaders registers a loader for each controller resource a data
 * SVM offers, from licenses and volumes to LUNs, SnapMirror, QoS and peers. getResource maps a
 * refreshable child object back to the resource whose loader refreshes it. Loaders that take them
 * get the preferences and the base class's data cache, which ties them to the cache the proxy
 * uses. No initial-load step is added, so loading follows the base class alone.
 */
package com.soltevo.offtap3.internal.ontap.proxy;

import com.soltevo.offtap3.CifsShare;
import com.soltevo.offtap3.ControllerResource;
import com.soltevo.offtap3.FcInterface;
import com.soltevo.offtap3.IpInterface;
import com.soltevo.offtap3.IscsiAdapter;
import com.soltevo.offtap3.IscsiConnection;
import com.soltevo.offtap3.OfftapPreferences;
import com.soltevo.offtap3.Refreshable;
import com.soltevo.offtap3.Resource;
import com.soltevo.offtap3.internal.CachingControllerProxy;
import com.soltevo.offtap3.internal.ontap.InternalZapiHandler;
import com.soltevo.offtap3.internal.ontap.controller.DataSvmImpl;
import com.soltevo.offtap3.internal.ontap.dataloader.ControllerRootVolumeDataLoader;
import com.soltevo.offtap3.internal.ontap.dataloader.DataSvmCifsSharesDataLoader;
import com.soltevo.offtap3.internal.ontap.dataloader.DataSvmExportPolicyDataLoader;
import com.soltevo.offtap3.internal.ontap.dataloader.DataSvmIGroupDataLoader;
import com.soltevo.offtap3.internal.ontap.dataloader.DataSvmIscsiDataLoader;
import com.soltevo.offtap3.internal.ontap.dataloader.DataSvmLicenseDataLoader;
import com.soltevo.offtap3.internal.ontap.dataloader.DataSvmPortSetDataLoader;
import com.soltevo.offtap3.internal.ontap.dataloader.DataSvmProtocolDataLoader;
import com.soltevo.offtap3.internal.ontap.dataloader.DataSvmQosPolicyGroupDataLoader;
import com.soltevo.offtap3.internal.ontap.dataloader.DataSvmSpaceUsageDataLoader;
import com.soltevo.offtap3.internal.ontap.dataloader.DataSvmUnixUserAndGroupDataLoader;
import com.soltevo.offtap3.internal.ontap.dataloader.DataSvmVolumeDataLoader;
import com.soltevo.offtap3.internal.ontap.dataloader.DataSvmZapiAccessPermissionsDataLoader;
import com.soltevo.offtap3.internal.ontap.dataloader.SvmAggregateDataLoader;
import com.soltevo.offtap3.internal.ontap.dataloader.SvmInterfaceDataLoader;
import com.soltevo.offtap3.internal.ontap.dataloader.SvmPeerDataLoader;
import com.soltevo.offtap3.internal.ontap.dataloader.SvmSystemModelDataRefresher;
import com.soltevo.offtap3.internal.ontap.dataloader.lun.DataSvmLunDataLoader;
import com.soltevo.offtap3.internal.ontap.dataloader.lun.LunBindingsDataLoader;
import com.soltevo.offtap3.internal.ontap.dataloader.snapmirror.DataSvmSnapMirrorRelationDataLoader;
import com.soltevo.offtap3.internal.ontap.dataloader.volume.VersionDataLoader;
import com.soltevo.offtap3.internal.ontap.dataloader.volume.VolumeMaximumDataLoader;
import com.soltevo.offtap3.ontap.Aggregate;
import com.soltevo.offtap3.ontap.CModeLun;
import com.soltevo.offtap3.ontap.CModeSnapMirrorRelation;
import com.soltevo.offtap3.ontap.CModeVolume;
import com.soltevo.offtap3.ontap.DataSvm;
import com.soltevo.offtap3.ontap.ExportPolicy;
import com.soltevo.offtap3.ontap.LunBinding;
import com.soltevo.offtap3.ontap.NaElement;
import com.soltevo.offtap3.ontap.OntapIGroup;

public class DataSvmProxy extends CachingControllerProxy<DataSvm, DataSvmImpl, NaElement, InternalZapiHandler> {

	@Override
	protected void addDataLoaders() {
		
		// The preferences are read once and passed to the loaders that take them; space_usage
		// further down calls getOfftapPreferences() again directly.
		OfftapPreferences prefs = getOfftapPreferences();

		addDataLoader(ControllerResource.licenses, new DataSvmLicenseDataLoader());
		addDataLoader(ControllerResource.port_sets, new DataSvmPortSetDataLoader(prefs, getDataCache()));
		// SvmAggregateDataLoader is the same loader class the admin SVM proxy registers for its
		// aggregates resource.
		addDataLoader(ControllerResource.aggregates, new SvmAggregateDataLoader(prefs, getDataCache()));
		addDataLoader(ControllerResource.volumes, new DataSvmVolumeDataLoader(prefs));
		addDataLoader(ControllerResource.interfaces, new SvmInterfaceDataLoader(prefs));
		// LUNs and LUN bindings are separate resources with separate loaders, and getResource
		// keeps them apart: a CModeLun refreshes luns and a LunBinding refreshes lun_bindings.
		addDataLoader(ControllerResource.luns, new DataSvmLunDataLoader(prefs));
		addDataLoader(ControllerResource.lun_bindings, new LunBindingsDataLoader(prefs));
		addDataLoader(ControllerResource.igroups, new DataSvmIGroupDataLoader(prefs));

        addDataLoader(ControllerResource.cifs_shares, new DataSvmCifsSharesDataLoader());
        
        // A single protocol loader instance answers both protocols and vstorage_status, so those
        // two resources are served by one object.
        DataSvmProtocolDataLoader protocolDataLoader = new DataSvmProtocolDataLoader();
		addDataLoader(ControllerResource.protocols, protocolDataLoader);
		addDataLoader(ControllerResource.vstorage_status, protocolDataLoader);
		
		// The SnapMirror, QoS and SVM peer loaders also take the data cache. Of the loaders below,
		// only space_usage takes an argument (the preferences); the rest are built with none.
		addDataLoader(ControllerResource.snapmirror, new DataSvmSnapMirrorRelationDataLoader(prefs, getDataCache()));
		addDataLoader(ControllerResource.qos, new DataSvmQosPolicyGroupDataLoader(prefs, getDataCache()));
		addDataLoader(ControllerResource.root_volume, new ControllerRootVolumeDataLoader());
		addDataLoader(ControllerResource.svm_peers, new SvmPeerDataLoader(prefs, getDataCache()));
		addDataLoader(ControllerResource.export_policies, new DataSvmExportPolicyDataLoader());
		addDataLoader(ControllerResource.unix_users_groups, new DataSvmUnixUserAndGroupDataLoader());
		addDataLoader(ControllerResource.iscsi, new DataSvmIscsiDataLoader());
		// volume_maximums, version and system_model use the same loader classes as the admin SVM
		// proxy, each as a fresh instance.
		addDataLoader(ControllerResource.volume_maximums, new VolumeMaximumDataLoader());
		addDataLoader(ControllerResource.version, new VersionDataLoader());
		addDataLoader(ControllerResource.permissions, new DataSvmZapiAccessPermissionsDataLoader());
		addDataLoader(ControllerResource.space_usage, new DataSvmSpaceUsageDataLoader(getOfftapPreferences()));
		addDataLoader(ControllerResource.system_model, new SvmSystemModelDataRefresher());
		
		
		
		
	}

	@Override
	protected Resource getResource(Refreshable refreshable) {
		// The tests run in order and the first match wins. Both iSCSI types map to iscsi and both
		// interface types map to interfaces. A refreshable of any type not listed returns null, so
		// resources such as qos, svm_peers or port_sets are never chosen here.
		if (refreshable instanceof CModeSnapMirrorRelation)
			return ControllerResource.snapmirror;
		if (refreshable instanceof IscsiAdapter || refreshable instanceof IscsiConnection)
			return ControllerResource.iscsi;
		if (refreshable instanceof OntapIGroup)
			return ControllerResource.igroups;
		if (refreshable instanceof ExportPolicy)
			return ControllerResource.export_policies;
		if (refreshable instanceof CModeLun)
			return ControllerResource.luns;
		if (refreshable instanceof LunBinding)
			return ControllerResource.lun_bindings;
		if (refreshable instanceof CifsShare)
			return ControllerResource.cifs_shares;
		if (refreshable instanceof Aggregate)
			return ControllerResource.aggregates;
		if (refreshable instanceof FcInterface || refreshable instanceof IpInterface)
			return ControllerResource.interfaces;
		// CModeVolume is tested last, so a volume object that also matched an earlier type would
		// map to that earlier resource instead.
		if (refreshable instanceof CModeVolume)
			return ControllerResource.volumes;
		
		
		return null;
	}

}
