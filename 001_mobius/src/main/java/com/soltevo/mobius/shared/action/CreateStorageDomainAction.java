/*
 * Dispatch action that carries a domain provisioning model and the server info to the server side,
 * whose result gives the new domain's name. As an UnsecuredActionImpl it is sent without a
 * security token. The private no-argument constructor is used only by serialization, and the
 * values are fixed once built.
 */
package com.soltevo.mobius.shared.action;

import com.gwtplatform.dispatch.shared.UnsecuredActionImpl;
import com.soltevo.mobius.shared.DomainProvisioningModel;
import com.soltevo.mobius.shared.RHEVServerInfo;
import com.soltevo.mobius.shared.util.Utils;

/**
 * Provisions a new storage domain as described by the model.
 */
public class CreateStorageDomainAction extends UnsecuredActionImpl<CreateStorageDomainActionResult> {
	private DomainProvisioningModel domainProvisioningModel;
	private RHEVServerInfo serverInfo;

	/**
	 * For serialization only.
	 */
	@SuppressWarnings("unused")
	private CreateStorageDomainAction() {
	}

	public CreateStorageDomainAction(DomainProvisioningModel domainProvisioningModel, RHEVServerInfo serverInfo) {
		this.domainProvisioningModel = domainProvisioningModel;
		this.serverInfo = serverInfo;
	}

	/**
	 * @return the domainProvisioningModel
	 */
	public DomainProvisioningModel getDomainProvisioningModel() {
		return domainProvisioningModel;
	}

	/**
	 * @return the serverInfo
	 */
	public RHEVServerInfo getServerInfo() {
		return serverInfo;
	}

	@Override
	public String toString() {
		// The model and the server info are shown through their own toString, and
		// Utils.getSimpleName supplies the class name.
		return Utils.getSimpleName(CreateStorageDomainAction.class) + ": domainProvisioningModel = " + domainProvisioningModel + ", serverInfo = " + serverInfo;
	}
}
