package com.soltevo.mobius.shared.action;

import com.gwtplatform.dispatch.shared.ActionImpl;
import com.soltevo.mobius.shared.RHEVServerInfo;
import com.soltevo.mobius.shared.data.DataCenterDto;
import com.soltevo.mobius.shared.util.Utils;

/**
 * Action for loading a list of storage domains from a Data center.  The controller is used to
 * know which storage domains to filter out from the list.
 * <p>
 * If <tt>includeIsoExport</tt> is true, then this action will also return
 * NetApp iso storage domains and export storage domains.
 */
public class LoadStorageDomainsAction extends ActionImpl<LoadStorageDomainsActionResult> {
	/* Serialized */
	private RHEVServerInfo serverInfo;
	/**
	 * Domains are loaded for this data center and filtered by controllerId. Both are null after
	 * the serialization constructor.
	 */
	private DataCenterDto dataCenter;
	private String controllerId;
	/**
	 * The serialization constructor leaves this false, while the three-argument constructor sets
	 * it true.
	 */
	private boolean includeIsoExport;
	
	/**
	 * Default constructor, required for GWT serialization for the BeanMapper
	 */
	@SuppressWarnings("unused")
	protected LoadStorageDomainsAction() {
		serverInfo = null;
		dataCenter = null;
		controllerId = null;
	}
	
	/**
	 * Invoke the action to load a list of StorageDomains that match the controller and
	 * data center.
	 * @param serverInfo to connect to.
	 * @param dataCenter a list of the storage domains will be returned for.
	 * @param controllerId to filter on.
	 * @param includeIsoExport true if ISO and Export storgaedomains need to be included in the list.
	 */
	public LoadStorageDomainsAction(RHEVServerInfo serverInfo, DataCenterDto dataCenter, 
			String controllerId, boolean includeIsoExport) {
		this.serverInfo = serverInfo;
		this.dataCenter = dataCenter;
		this.controllerId = controllerId;
		this.includeIsoExport = includeIsoExport;
	}

	/**
	 * Invoke the action to load a list of StorageDomains that match the controller and
	 * data center.  NetApp ISO storage domains are returned by default  
	 * @param serverInfo to connect to.
	 * @param dataCenter a list of the storage domains will be returned for.
	 * @param controllerId to filter on.
	 */
	public LoadStorageDomainsAction(RHEVServerInfo serverInfo, DataCenterDto dataCenter, 
			String controllerId) {
		this.serverInfo = serverInfo;
		this.dataCenter = dataCenter;
		this.controllerId = controllerId;
		// Omitting the flag means ISO and export domains are included.
		this.includeIsoExport = true;
	}
	
	/**
	 * @return the serverInfo
	 */
	public RHEVServerInfo getServerInfo() {
		return serverInfo;
	}
	
	/**
	 * @return the dataCenter to load storage domains for
	 */
	public DataCenterDto getDataCenter() {
		return dataCenter;
	}
	
	/**
	 * This is the controller being used to filter on.
	 * @return the controller id being used.
	 */
	public String getControllerId() {
		return controllerId;
	}
	
	/**
	 * Used to determine whether ISO and export storage domains should be returned in the list
	 * @return true if iso and export domains should be returned.
	 */
	public boolean getIncludeIsoExport()
	{
		return includeIsoExport;
	}
		
	/**
	 * This class extends ActionImpl rather than UnsecuredActionImpl, but this override still
	 * reports the action as unsecured.
	 */
	@Override
	public boolean isSecured() {
		return false;
	}
	
	@Override
	public String toString() {
		// Prints all four fields. dataCenter and serverInfo print through their own toString.
		return Utils.getSimpleName(LoadStorageDomainsAction.class)
				+ ": serverInfo = " + serverInfo
				+ ", dataCenter = " + dataCenter
				+ ", controller ID = " + controllerId
				+ ", includeIsoExport = " + includeIsoExport; 
	}
}
