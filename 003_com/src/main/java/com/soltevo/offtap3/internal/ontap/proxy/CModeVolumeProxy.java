/*
 * Builds the cluster-mode volume proxy of type VOLUME. One main loader serves most volume
 * resources, separate loaders handle qtree and snapshot data, and methods are mapped to resources
 * through their VolumeLoader annotation. getResource chooses which resource refreshes a child
 * object such as a dedupe, qtree, export or snapshot.
 */
package com.soltevo.offtap3.internal.ontap.proxy;

import com.soltevo.offtap3.ProxyType;
import com.soltevo.offtap3.Refreshable;
import com.soltevo.offtap3.Resource;
import com.soltevo.offtap3.UnixPermission;
import com.soltevo.offtap3.VolumeLoader;
import com.soltevo.offtap3.VolumeResource;
import com.soltevo.offtap3.internal.CachingOfftapProxy;
import com.soltevo.offtap3.internal.ontap.InternalZapiHandler;
import com.soltevo.offtap3.internal.ontap.dataloader.volume.CModeVolumeDataLoader;
import com.soltevo.offtap3.internal.ontap.dataloader.volume.CModeVolumeExportDataLoader;
import com.soltevo.offtap3.internal.ontap.dataloader.volume.CModeVolumeSnapshotDataLoader;
import com.soltevo.offtap3.internal.ontap.volume.CModeVolumeImpl;
import com.soltevo.offtap3.ontap.CModeDedupe;
import com.soltevo.offtap3.ontap.CModeVolume;
import com.soltevo.offtap3.ontap.Export;
import com.soltevo.offtap3.ontap.NaElement;
import com.soltevo.offtap3.ontap.Qtree;
import com.soltevo.offtap3.ontap.Snapshot;

import java.lang.reflect.Method;

public class CModeVolumeProxy extends CachingOfftapProxy<NaElement, InternalZapiHandler, CModeVolume, CModeVolumeImpl> {

	public CModeVolumeProxy() {
		super(ProxyType.VOLUME);
	}

	@Override
	protected void addDataLoaders() {
		
		
		
		// One CModeVolumeDataLoader instance is registered under sixteen resources, from id
		// through security, so all of them are served by the same object with its cache and
		// preferences.
		CModeVolumeDataLoader mainDataLoader = new CModeVolumeDataLoader(getDataCache(), getOfftapPreferences());
        addDataLoader(VolumeResource.id, mainDataLoader);
        addDataLoader(VolumeResource.state, mainDataLoader);
        addDataLoader(VolumeResource.inode, mainDataLoader);
        addDataLoader(VolumeResource.striping, mainDataLoader);
        addDataLoader(VolumeResource.space, mainDataLoader);
        addDataLoader(VolumeResource.sis, mainDataLoader);
        addDataLoader(VolumeResource.vm_align, mainDataLoader);
        addDataLoader(VolumeResource.auto_size, mainDataLoader);
        addDataLoader(VolumeResource.performance, mainDataLoader);
        addDataLoader(VolumeResource.language, mainDataLoader);
        addDataLoader(VolumeResource.clone, mainDataLoader);
        addDataLoader(VolumeResource.qos, mainDataLoader);
        addDataLoader(VolumeResource.snapshot_autodelete, mainDataLoader);
        addDataLoader(VolumeResource.snapdir, mainDataLoader);
        addDataLoader(VolumeResource.exports, mainDataLoader);
        addDataLoader(VolumeResource.security, mainDataLoader);
	        
        // The qtree resource gets its own CModeVolumeExportDataLoader and snapshots get a
        // CModeVolumeSnapshotDataLoader. Both also receive the proxy's data cache.
        addDataLoader(VolumeResource.qtree, new CModeVolumeExportDataLoader(getOfftapPreferences(), getDataCache()));        
        
        addDataLoader(VolumeResource.snapshots, new CModeVolumeSnapshotDataLoader(getDataCache(), getOfftapPreferences()));
        
        

	}
	
	@Override
	protected Resource getResourceAnnotation(Method m) {
		// A method without a VolumeLoader annotation maps to null; otherwise value() gives the
		// volume resource.
		VolumeLoader annotation = m.getAnnotation(VolumeLoader.class);
		return annotation == null ? null : annotation.value();
	}




	@Override
	protected Resource getResource(Refreshable refreshable) {
		// Children are matched in order and the first match wins. A CModeDedupe refreshes through
		// sis and a UnixPermission through security, both handled by the main loader. A Qtree or
		// an Export both go to qtree, and anything else returns null.
		if (refreshable instanceof CModeDedupe)
			return VolumeResource.sis;
		if (refreshable instanceof UnixPermission)
			return VolumeResource.security;
		if (refreshable instanceof Qtree || refreshable instanceof Export)
			return VolumeResource.qtree;
		if (refreshable instanceof Snapshot)
			return VolumeResource.snapshots;
		if (refreshable instanceof UnixPermission)
			return VolumeResource.security;
		return null;
	}

}
