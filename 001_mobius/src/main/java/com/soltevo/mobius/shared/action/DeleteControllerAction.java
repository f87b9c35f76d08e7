/*
 * Sends a set of controllers and a server description to the handler that deletes them, and is
 * typed to reply with a DeleteControllerActionResult. Equality and hashing look only at the
 * controller set, so two actions naming the same controllers for different servers compare equal.
 */
package com.soltevo.mobius.shared.action;

import com.gwtplatform.dispatch.shared.UnsecuredActionImpl;
import com.soltevo.mobius.shared.RHEVServerInfo;
import com.soltevo.mobius.shared.data.ProvisioningController;

import java.util.Iterator;
import java.util.Set;

/**
 * This class is used to get the actionresult on the service to be executed in the
 * client side
 *
 */
public class DeleteControllerAction extends UnsecuredActionImpl<DeleteControllerActionResult> {
	private Set<ProvisioningController> controllers;
	private RHEVServerInfo serverInfo;

	@SuppressWarnings("unused")
	private DeleteControllerAction() {}

	/**
	 * Action to delete controllers in the dashboard. 
	 * @param controllers
	 * @param serverInfo
	 */
	public DeleteControllerAction(Set<ProvisioningController> controllers, RHEVServerInfo serverInfo) {
		this.controllers = controllers;
		this.serverInfo = serverInfo;
	}

	/**
	 * @return the controllers
	 */
	public Set<ProvisioningController> getControllers() {
		return controllers;
	}
	
	/**
	 * @return the RHEVServerInfo
	 */
	public RHEVServerInfo getServerInfo() {
		return serverInfo;
	}

	@Override
	public boolean equals(Object obj) {
		// Null or an object of another type falls back to the inherited equals; otherwise two null
		// sets count as equal, and a non-null other set must equal this one.
		if ((obj == null) || (!(obj instanceof DeleteControllerAction))) {
			return super.equals(obj);
		} else {
			Set<ProvisioningController> otherControllers = ((DeleteControllerAction) obj).getControllers();
			if ((otherControllers == null) && (controllers == null)) {
				return true;
			} else if ((otherControllers != null) && otherControllers.equals(controllers)) {
				return true;
			}
			return false;
		}
	}

	@Override
	public int hashCode() {
		// A set's hash is the sum of its elements' hashes, so the result does not depend on
		// iteration order; a null set gives the fixed value 31.
		if (controllers != null) {
			return controllers.hashCode();
		}
		return 31;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		Iterator<ProvisioningController> itr = controllers.iterator();
		while (itr.hasNext()) {
			ProvisioningController controller = itr.next();
			builder.append(controller.toString() + '\n');
		}
		return builder.toString();
	}
}
