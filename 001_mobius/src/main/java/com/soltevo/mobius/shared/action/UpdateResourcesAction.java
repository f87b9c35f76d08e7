package com.soltevo.mobius.shared.action;

import com.gwtplatform.dispatch.shared.UnsecuredActionImpl;
import com.soltevo.mobius.shared.RHEVServerInfo;
import com.soltevo.mobius.shared.util.Utils;

import java.util.Set;

import javax.validation.constraints.NotNull;

/**
 * Update the resources that can be utilized by a controller.
 */
public class UpdateResourcesAction extends UnsecuredActionImpl<UpdateResourcesActionResult> {
	/* Serialized. */
	@NotNull
	private Set<String> usableInterfaces;
	@NotNull
	private Set<String> usableAggregates;
	@NotNull
	private Set<String> usableVolumes;
	@NotNull
	private String controllerId;
	private boolean locked;
	private RHEVServerInfo serverInfo;
	
	/**
	 * For GWT serialization
	 */
	@SuppressWarnings("unused")
	private UpdateResourcesAction() {
		// controllerId, locked and serverInfo stay at field defaults. A fresh instance breaks the
		// @NotNull constraints until serialization fills it.
		this.usableInterfaces = null;
		this.usableAggregates = null;
		this.usableVolumes = null;
	}
	
	/**
	 * Refresh the the controller <tt>controllerId</tt> with the new list
	 * of usableInterfaces, usableAggregates, and usableVolumes.  The controller
	 * option "locked" should be updated as well.
	 * @param controllerId - of the controller being changed.  
	 * @param usableInterfaces - interfaces the controller can utilize.
	 * @param usableVolumes - volumes that the controller can utilize
	 * @param usableAggregates - aggregates that the controller can utilize
	 * @param locked - whether the controller is locked and cannot provision  
	 * @param serverInfo - the RHEV server connection information.
	 */
	public UpdateResourcesAction(@NotNull String controllerId,
			@NotNull Set<String> usableInterfaces,	@NotNull Set<String> usableVolumes, 
			@NotNull Set<String> usableAggregates, boolean locked, RHEVServerInfo serverInfo) {	
		// Sets are kept by reference. The parameter order is interfaces, volumes, aggregates,
		// which differs from the field order.
		this.usableInterfaces = usableInterfaces;
		this.usableAggregates = usableAggregates;
		this.usableVolumes = usableVolumes;
		this.controllerId = controllerId;
		this.locked = locked;
		this.serverInfo = serverInfo;
	}
	
	/**
	 * @return the usableInterfaces
	 */
	public Set<String> getUsableInterfaces() {
		return usableInterfaces;
	}

	/**
	 * @return the usableAggregates
	 */
	public Set<String> getUsableAggregates() {
		return usableAggregates;
	}

	/**
	 * @return the usableVolumes
	 */
	public Set<String> getUsableVolumes() {
		return usableVolumes;
	}

	/**
	 * @return the controllerId
	 */
	public String getControllerId() {
		return controllerId;
	}

	/**
	 * @return the locked
	 */
	public boolean isLocked() {
		return locked;
	}

	/**
	 * @return the serverInfo
	 */
	public RHEVServerInfo getServerInfo() {
		return serverInfo;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof UpdateResourcesAction) {
			UpdateResourcesAction other = (UpdateResourcesAction) obj;
			// All six fields, including locked and serverInfo, must match.
			if (Utils.eq(other.usableAggregates, usableAggregates)
					&& Utils.eq(other.usableInterfaces, usableInterfaces)
					&& Utils.eq(other.usableVolumes, usableVolumes)
					&& Utils.eq(other.controllerId, controllerId)
					&& Utils.eq(other.locked, locked)
					&& Utils.eq(other.serverInfo, serverInfo)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Seed 23 plus each field's hash, with 1 for a null field and 1 when locked. serverInfo is
		// left out. All null and unlocked gives 23 + 4 = 27.
		int hashCode = 23;
		hashCode += controllerId == null ? 1 : controllerId.hashCode();
		hashCode += usableInterfaces == null ? 1 : usableInterfaces.hashCode();
		hashCode += usableVolumes == null ? 1 : usableVolumes.hashCode();
		hashCode += usableAggregates == null ? 1 : usableAggregates.hashCode(); 
		hashCode += locked ? 1 : 0;
		return hashCode;
	}
  
	@Override
	public String toString() {
		// Prints only the three sets. controllerId, locked and serverInfo are left out.
		StringBuilder builder = new StringBuilder();
		builder.append("UpdateResourcesAction [");
		builder.append("\n    Usable Interfaces: " + (usableInterfaces == null ? "null" :
			usableInterfaces.toString()));
		builder.append("\n    Usable Aggregates: " + (usableAggregates == null ? "null" : 
			usableAggregates.toString()));
		builder.append("\n    Usable Volumes: " 
				+ (usableVolumes == null ? "null" : usableVolumes.toString()) + ']');
		return builder.toString(); 
	}
}
