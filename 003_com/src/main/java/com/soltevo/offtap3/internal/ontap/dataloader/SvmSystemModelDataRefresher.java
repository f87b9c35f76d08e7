/*
 * On a refresh load, asks each node SVM reachable from the controller to refresh its system model.
 * Admin SVMs use their own node SVMs, and data SVMs without a direct connection go through their
 * parent controller. Other controllers and other load types do nothing and still return true.
 */
package com.soltevo.offtap3.internal.ontap.dataloader;

import com.soltevo.offtap3.ControllerResource;
import com.soltevo.offtap3.Resource;
import com.soltevo.offtap3.factories.DataLoader;
import com.soltevo.offtap3.factories.DataLoaderException;
import com.soltevo.offtap3.internal.AbstractDataLoader;
import com.soltevo.offtap3.internal.ontap.controller.AbstractOntapController;
import com.soltevo.offtap3.ontap.AdminSvm;
import com.soltevo.offtap3.ontap.DataSvm;
import com.soltevo.offtap3.ontap.NodeSvm;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

public class SvmSystemModelDataRefresher extends AbstractDataLoader<AbstractOntapController> {

	@SuppressWarnings("incomplete-switch")
	@Override
	protected boolean doLoad(AbstractOntapController controller, DataLoader.LoadType loadType, Set<Resource> resources) throws DataLoaderException {
		switch(loadType) {
		case refresh : 
			// Stays empty for controllers matching neither branch, so the loop does nothing.
			Collection<NodeSvm> nodeSvms = Collections.<NodeSvm>emptySet();
			if(controller instanceof AdminSvm) {
				nodeSvms = ((AdminSvm)controller).getNodeSvms().values();
			}else if(controller instanceof DataSvm && !((DataSvm)controller).isDirectConnection()) {
				nodeSvms = ((DataSvm)controller).getParentController().getNodeSvms().values();
			}
			for (NodeSvm nodeSvm : nodeSvms) {
				nodeSvm.refresh(ControllerResource.system_model);
			}
			break;
		}
		return true;
	}			
}
