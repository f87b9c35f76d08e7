package com.soltevo.mobius.shared.action;

import com.gwtplatform.dispatch.shared.UnsecuredActionImpl;
import com.soltevo.mobius.shared.RHEVServerInfo;
import com.soltevo.mobius.shared.data.DedupAction;
import com.soltevo.mobius.shared.util.Utils;

import java.io.Serializable;

/**
 * Data members for modifying deduplication settings for a volume under a
 * storage domain
 */
public class ModifyDedupAction extends UnsecuredActionImpl<ModifyDedupActionResult> implements Serializable {
	/**
	 * Fixed version ID for Java serialization of this action.
	 */
	private static final long serialVersionUID = -6064394434731791233L;
	/* Serialized. */
	private DedupAction action;
	/**
	 * Together with volumeName, this picks the single volume the dedup action is applied to.
	 */
	private String controllerId;
	private String volumeName;
	private RHEVServerInfo serverInfo;
	
	/**
	 * For serialization only
	 */
	protected ModifyDedupAction() {
	}
	
	/**
	 * Construct the ModifyDedupAction.
	 * @param action - what to do with the dedup
	 * @param controllerId - filer to change
	 * @param volumeName - volume to change deduplication on
	 * @param serverInfo - RHEV server information
	 */
	public ModifyDedupAction(DedupAction action, String controllerId,
			String volumeName, RHEVServerInfo serverInfo) {
		this.action = action;
		this.controllerId = controllerId;
		this.volumeName = volumeName;
		this.serverInfo = serverInfo;
	}
	
	/**
	 * Which action should be performed {@link DedupAction}
	 * @return the action
	 */
	public DedupAction getAction() {
		return action;
	}
	
	/**
	 * To identify the storage controller
	 * @return the controllerId
	 */
	public String getControllerId() {
		return controllerId;
	}
	
	/**
	 * The specific volume for the storage domain
	 * @return the volume name
	 */
	public String getVolumeName() {
		return volumeName;
	}
	
	/**
	 * @return the serverInfo
	 */
	public RHEVServerInfo getServerInfo() {
		return serverInfo;
	}
	
	/**
	 * Equality covers action, controller ID and volume name only. Actions that differ only in
	 * serverInfo compare equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ModifyDedupAction) {
			ModifyDedupAction other = (ModifyDedupAction) obj;
			if (Utils.eq(other.action, action)
					&& Utils.eq(other.controllerId, controllerId)
					&& Utils.eq(other.volumeName, volumeName)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Seed 39 plus the hash of each non-null field, using the same fields as equals. All
		// fields null gives 39.
		int hash = 39;
		if (action != null) {
			hash += action.hashCode();
		}
		if (controllerId != null) {
			hash += controllerId.hashCode();
		}
		if (volumeName != null) {
			hash += volumeName.hashCode();
		}
		return hash;
	}
	
	@Override
	public String toString() {
		// serverInfo is left out of the text.
		StringBuilder builder = new StringBuilder();
		builder.append("Action = ");
		builder.append(action);
		builder.append(", controller id = ");
		builder.append(controllerId);
		builder.append(", volume name = ");
		builder.append(volumeName);
		return builder.toString();
	}
}
