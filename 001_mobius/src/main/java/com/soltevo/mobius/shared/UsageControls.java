/*
 * Names the aggregates, interfaces and volumes of a controller that may be used, and holds a lock
 * flag. It can be sent by both Java and GWT RPC serialization and is stored inside
 * ControllerConfiguration. Each set starts empty rather than null. The setters replace a set
 * outright, and the getters return the stored set itself, so changes made through a getter alter
 * this object.
 */
package com.soltevo.mobius.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * The resources of a controller that may be used for provisioning, and whether it is locked.
 */
public class UsageControls implements Serializable, IsSerializable {
	private static final long serialVersionUID = -1524209730937430717L;

	/**
	 * Empty by default, but a setter may still store null, which the getter then returns.
	 */
	private Set<String> usableAggregateNames = new HashSet<String>();
	private Set<String> usableInterfaceNames = new HashSet<String>();
	private Set<String> usableVolumeNames = new HashSet<String>();
	private boolean locked;

	public Set<String> getUsableAggregateNames() {
		return usableAggregateNames;
	}

	public void setUsableAggregateNames(Set<String> usableAggregateNames) {
		this.usableAggregateNames = usableAggregateNames;
	}

	public Set<String> getUsableInterfaceNames() {
		return usableInterfaceNames;
	}

	public void setUsableInterfaceNames(Set<String> usableInterfaceNames) {
		this.usableInterfaceNames = usableInterfaceNames;
	}

	public Set<String> getUsableVolumeNames() {
		return usableVolumeNames;
	}

	public void setUsableVolumeNames(Set<String> usableVolumeNames) {
		this.usableVolumeNames = usableVolumeNames;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	@Override
	public String toString() {
		// Prints the lock flag and all three sets for logging.
		return "UsageControls [locked=" + locked + ", aggregates=" + usableAggregateNames + ", interfaces="
				+ usableInterfaceNames + ", volumes=" + usableVolumeNames + "]";
	}
}
