/*
 * Registers the cluster-mode SnapMirror relation loaders for policy, schedule and status on top of
 * SnapMirrorRelationProxy.
 */
package com.soltevo.offtap3.internal.ontap.proxy;

import com.soltevo.offtap3.SnapMirrorResource;
import com.soltevo.offtap3.internal.ontap.dataloader.snapmirror.CModeSnapMirrorPolicyDataLoader;
import com.soltevo.offtap3.internal.ontap.dataloader.snapmirror.CModeSnapMirrorScheduleDataLoader;
import com.soltevo.offtap3.internal.ontap.dataloader.snapmirror.CModeSnapMirrorStatusDataLoader;
import com.soltevo.offtap3.internal.ontap.snap.CModeSnapMirrorRelationImpl;
import com.soltevo.offtap3.ontap.CModeSnapMirrorRelation;

public class CModeSnapMirrorRelationProxy extends SnapMirrorRelationProxy<CModeSnapMirrorRelation, CModeSnapMirrorRelationImpl> {

	@Override
	protected void addDataLoaders() {
		
		// The policy and schedule loaders get the preferences and the shared data cache, while the
		// status loader below takes no arguments. Each of the three resources has its own loader
		// instance.
		addDataLoader(SnapMirrorResource.policy, 
				new CModeSnapMirrorPolicyDataLoader(getOfftapPreferences(), getDataCache()));
		addDataLoader(SnapMirrorResource.schedule, 
				new CModeSnapMirrorScheduleDataLoader(getOfftapPreferences(), getDataCache()));
		addDataLoader(SnapMirrorResource.status, 
				new CModeSnapMirrorStatusDataLoader());
	}


}
