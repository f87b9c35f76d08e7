package com.soltevo.mobius.shared.action;

import com.gwtplatform.dispatch.shared.UnsecuredActionImpl;
import com.soltevo.mobius.shared.RHEVServerInfo;
import com.soltevo.mobius.shared.util.Utils;

/**
 * Get the latest data of a given provisioning controller 
 * used to find the latest container info, etc.
 */
public class RefreshControllerAction extends UnsecuredActionImpl<RefreshControllerActionResult> {
  /* Data members. */
  private String controllerId;
  /**
   * Takes part in equality and hashCode but is not printed by toString.
   */
  private RHEVServerInfo serverInfo;
  
  /*
   * Required for GWT serialization only
   */
  @SuppressWarnings("unused")
  private RefreshControllerAction() { }
  
  /**
   * Refresh the the controller with the matching controllerId.
   * @param controllerId of the controller to refresh.
   */
  public RefreshControllerAction(String controllerId, RHEVServerInfo serverInfo) {
    this.controllerId = controllerId;
    this.serverInfo = serverInfo;
  }

  /**
   * Get the controllerId of the controller to refresh
   * @return the controllerId
   */
  public String getControllerId() {
    return controllerId;
  }

  /**
   * @return the serverInfo
   */
  public RHEVServerInfo getServerInfo() {
    return serverInfo;
  }

  
  /**
   * Two actions are equal only when both controllerId and serverInfo match.
   */
  @Override
	public boolean equals(Object obj)
	{
		if (obj == null || !(obj instanceof RefreshControllerAction))
		{
			return false;
		}
		
		RefreshControllerAction otherAction = (RefreshControllerAction) obj;
		
		if (!Utils.eq(otherAction.controllerId, controllerId)) return false;
		if (!Utils.eq(otherAction.serverInfo, serverInfo)) return false;
		

		return true;
	}

	@Override
	public int hashCode()
	{
		// Seed 50 plus each field's hash, with 0 for a null field, so both null gives 50. The sum
		// may wrap past the int range.
		int hashCode = 50;
		hashCode += controllerId == null ? 0 : controllerId.hashCode();
		hashCode += serverInfo == null ? 0 : serverInfo.hashCode();
		return hashCode;
	}
  
  
  //-------------------------------------------------------------------------- 
  /**
   * @return helpful string information.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();

    // Produces, for example, "RefreshControllerAction [Controller Id: c1]".
    sb.append("RefreshControllerAction [");
	sb.append("Controller Id: ");
	sb.append(controllerId);
	sb.append(']');
	return sb.toString();
  } 
}
