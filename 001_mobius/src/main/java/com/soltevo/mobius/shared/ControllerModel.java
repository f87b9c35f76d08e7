package com.soltevo.mobius.shared;

import com.soltevo.mobius.shared.data.DataCenterDto;
import com.soltevo.mobius.shared.data.ProvisioningController;
import com.soltevo.mobius.shared.util.Utils;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;

/**
 * A base class for models that refer to a storage controller and a virtual
 * storage controller.
 * 
 */
public abstract class ControllerModel extends ViolationCacheModel implements
		Summarizable {
	private static final long serialVersionUID = 7871492787832154931L;
	
	/**
	 * The core storage controller associated with this model. The object
	 * reference should never leave the server; for exchanging with the client,
	 * only the id should be passed.
	 */
	@NotNull(message = "{noController}")
	protected transient ProvisioningController controller;
	protected String controllerId;
	public static final String CONTROLLER_KEY = "controller";
	
	/**
	 * The virtual storage controller associated with this model. The object
	 * reference should never leave the server; for exchanging with the client,
	 * only the id should be passed.
	 */
	protected transient ProvisioningController vController;
	protected String vControllerId;
	public static final String V_CONTROLLER_KEY = "vController";
	

	/**
	 * The set of data centers that can be associated with this model, based on
	 * the storage controller selected.
	 */
	protected transient List<DataCenterDto> dataCenters;
	
	/**
	 * Indicate if we need a refresh of the data
	 */
	protected transient boolean needRefresh = true;
	
	public ControllerModel() {}

	/**
	 * Controllers and ids are copied by reference. The data-center list is copied into a new list,
	 * but its elements are shared.
	 */
	public ControllerModel(ControllerModel original) {
		this.controller = original.controller;
		this.controllerId = original.controllerId;
		this.vController = original.vController;
		this.vControllerId = original.vControllerId;
		if(original.dataCenters != null) {
			this.dataCenters = new ArrayList<DataCenterDto>(original.dataCenters);
		}
	}

	public ProvisioningController getVController() {
		return vController;
	}

	public String getVControllerId() {
		return vControllerId;
	}
	
	/**
	 * Keeps vControllerId in step with the transient reference in the same way.
	 */
	public void setVController(ProvisioningController vController) {
		this.vController = vController;
		this.vControllerId = vController == null ? null : vController.getId();
	}

	public ProvisioningController getController() {
		return controller;
	}

	public String getControllerId() {
		return controllerId;
	}

	/**
	 * Keeps controllerId in step with the transient reference, so the id still identifies the
	 * controller after the reference is dropped.
	 */
	public void setController(ProvisioningController controller) {
		this.controller = controller;
		this.controllerId = controller == null ? null : controller.getId();
	}

	public boolean isNeedRefresh() {
		return needRefresh;
	}

	public void setNeedRefresh(boolean needRefresh) {
		this.needRefresh = needRefresh;
	}

	/**
	 * The virtual controller takes precedence whenever one is set.
	 */
	public ProvisioningController getActiveController() {
		return getVController() == null ? getController() : getVController();
	}

	/**
	 * Works from the ids alone, so it still gives an answer where the transient references are
	 * absent.
	 */
	public String getActiveControllerId() {
		return vControllerId == null ? controllerId : vControllerId;
	}

	public List<DataCenterDto> getDataCenters() {
		return dataCenters;
	}

	public void setDataCenters(List<DataCenterDto> dataCenters) {
		this.dataCenters = dataCenters;
	}
	
	/**
	 * Compares both the transient references and their ids. Field-level equality is left to
	 * subclasses, which also call this method.
	 */
	public boolean equals(Object obj) {
		
		if(obj instanceof ControllerModel) {
			ControllerModel m = (ControllerModel)obj;
			if(Utils.eq(m.controller, controller) && Utils.eq(m.vController, vController) 
					&& Utils.eq(m.dataCenters, dataCenters) && Utils.eq(m.controllerId, controllerId)
					&& Utils.eq(m.vControllerId, vControllerId)) {
				return true;
			}
		}
		return false;
	}
}
