/*
 * Manages vservers on a cluster through management API requests. Create, start, stop, rename and
 * destroy each build one request element and send it through the inherited invokeZAPI. After a
 * successful call they call blastCacheValues and log; on failure they log and rethrow a wrapped
 * NaAPIFailedException. The name/state lookup and the single-vserver check page through
 * vserver-get-iter by copying each reply's next-tag into the next request. The NDMP helpers run
 * CLI commands through system-cli and parse the text output, and populateVServerPeers collects
 * peer records and stores them on the data vserver.
 */
package com.soltevo.offtap;

import com.soltevo.offtap.data.NtapAdminVServer;
import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapDataVServer;
import com.soltevo.offtap.data.NtapDataVServerPeer;
import com.soltevo.offtap.data.NtapVServer;
import com.soltevo.offtap.data.NtapVersion;
import com.soltevo.offtap.utils.Pair;
import com.soltevo.offtap.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import netapp.manage.NaAPIFailedException;
import netapp.manage.NaElement;
import netapp.manage.NaServer;

/**
 * Relies on members reached through BaseControllerUtil: invokeZAPI, blastCacheValues, logger,
 * makeNaAPIFailedException, and the controllerUtil and prefs handed to the super constructor.
 */
class VServerUtil extends BaseControllerUtil {

	VServerUtil(ControllerUtil controllerUtil, OfftapPreferences prefs) {
		super(controllerUtil, prefs);
	}

	
	/**
	 * The root volume is named from the vserver name plus "_rootvol", so "vs1" gets "vs1_rootvol"
	 * on aggregate aggrName, with a "file" name-server switch and unix security style.
	 */
	void createVServer( NtapVServer dataVServer, NaServer naServer, String vServerName, String aggrName) throws NaAPIFailedException {
		NaElement xi = new NaElement("vserver-create"); //$NON-NLS-1$
		xi.addNewChild("vserver-name", vServerName); //$NON-NLS-1$
		xi.addNewChild("root-volume", vServerName + "_rootvol"); //$NON-NLS-1$ //$NON-NLS-2$
		xi.addNewChild("root-volume-aggregate", aggrName); //$NON-NLS-1$
		NaElement nsSwitch = new NaElement("name-server-switch"); //$NON-NLS-1$
		nsSwitch.addNewChild("nsswitch", "file"); //$NON-NLS-1$ //$NON-NLS-2$
		xi.addChildElem(nsSwitch);
		xi.addNewChild("root-volume-security-style", "unix"); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			invokeZAPI(dataVServer, naServer,xi,0L);
			// Runs only after invokeZAPI returned without throwing, with one prefix for vservers
			// and one for volumes, since a new vserver also adds a root volume.
			blastCacheValues("vserver-"); //$NON-NLS-1$
			blastCacheValues("volume-"); //$NON-NLS-1$
			logger.info("Create vServer " + vServerName + "."); //$NON-NLS-1$ //$NON-NLS-2$

		} catch (NaAPIFailedException e) {
			logger.error("createVolume: " + dataVServer + " Unable to create volume.", e); //$NON-NLS-1$ //$NON-NLS-2$
			throw makeNaAPIFailedException( "Failed to createVServer " + vServerName, e ); //$NON-NLS-1$
		}
	}


	/**
	 * Returns the operational state (the B half of the pair), or null when no vserver name
	 * matched.
	 */
	String getVServerStateWithMinimalTimeout(NtapVServer adminVs,  NaServer naServer,  String vServerName) throws NaAPIFailedException {
		Pair<String,String> pair = getVServerNameAndStateWithMinimalTimeout(adminVs, naServer, vServerName);
		if (pair != null )
			return pair.getB();
		else
			return null;
	}


	/**
	 * Returns the name as the controller reports it, which can differ from vServerName by a "-mc"
	 * part, or null when nothing matched.
	 */
	String getVServerNameWithMinimalTimeout(NtapVServer adminVs,  NaServer naServer,  String vServerName) throws NaAPIFailedException {
		Pair<String,String> pair = getVServerNameAndStateWithMinimalTimeout(adminVs, naServer, vServerName);
		if (pair != null )
			return pair.getA();
		else
			return null;
	}

	/**
	 * Pages through all vservers asking only for name and operational state, and returns the first
	 * whose name matches vServerName once every "-mc" is removed from both. It returns null for a
	 * null reply, a reply without attributes-list, or when all pages are read without a match.
	 * Each page is sent with short timeouts from prefs.
	 */
	Pair<String,String> getVServerNameAndStateWithMinimalTimeout(NtapVServer adminVs,  NaServer naServer,  String vServerName) throws NaAPIFailedException {
		boolean moreToProcess = false;
		NaElement xi = new NaElement("vserver-get-iter");
		List<NaElement> vServerInfoList;
		try {
			do {
				// max-records is added only once, and only when iteratorSize is positive;
				// otherwise the controller picks the page size.
				if( controllerUtil.iteratorSize > 0 && xi.getChildByName("max-records") == null ) {
					xi.addNewChild("max-records", ""+controllerUtil.iteratorSize );
				}
				NaElement desiredAttributes = new NaElement("desired-attributes");
				NaElement desiredVServerInfo = new NaElement("vserver-info");
				desiredVServerInfo.addChildElem(new NaElement("vserver-name"));
				desiredVServerInfo.addChildElem(new NaElement("operational-state"));
				// A new desired-attributes element is built on every pass but is attached only on
				// the first pass, so later pages reuse the first one.
				if (xi.getChildByName("desired-attributes") == null)
					xi.addChildElem(desiredAttributes);
				desiredAttributes.addChildElem(desiredVServerInfo);

				// For a HelpfulNaServer, the connection timeout, the minimal invocation timeout
				// and no-retry are set on the shared naServer, and this method does not restore
				// them afterwards.
				if( naServer instanceof HelpfulNaServer )
				{
					((HelpfulNaServer)naServer).setZapiConnectionTimeout(prefs.getZapiConnectionTimeout());
					((HelpfulNaServer)naServer).setZapiTimeout(prefs.getZapiInvocationMinimalTimeout());
					((HelpfulNaServer)naServer).setAllowRetry(false);
				}

				NaElement xo = invokeZAPI(adminVs, naServer, xi, 600000L);
				if (xo == null)
					return null;
				NaElement attributesList = xo.getChildByName("attributes-list"); //$NON-NLS-1$
				if (attributesList == null)
					return null;
				vServerInfoList = ControllerUtil.getChildren(attributesList.getChildren());
				for (NaElement vServerInfo: vServerInfoList ) {
					String state = vServerInfo.getChildContent("operational-state");
					String name = vServerInfo.getChildContent("vserver-name");

					// compare the names while ignoring any "-mc" part
					if( vServerName.replaceAll("-mc", "").equals(name.replaceAll("-mc", "")) )
					{
						return new Pair<String,String>(name, state);
					}
				}
				// A reply without next-tag ends the loop; otherwise its tag is copied into the
				// request, replacing the previous tag, so the next pass fetches the next page.
				if (xo.getChildContent("next-tag") == null) { 
					moreToProcess = false;
				} else {
					moreToProcess = true;
					if (xi.getChildByName("tag") != null ) {
						xi.getChildByName("tag").setContent(xo.getChildContent("next-tag"));
					}
					else {
						xi.addNewChild("tag", xo.getChildContent("next-tag"));
					}
				}
			} while (moreToProcess);
		} catch (NaAPIFailedException e) {
			throw makeNaAPIFailedException( "Could not get vserver state with minimal timeout " + vServerName, e ); //$NON-NLS-1$
		}        		
		return null;
	}

	/**
	 * Same pattern as createVServer: invoke, then blastCacheValues with the "vserver" prefix and
	 * log; failures are logged and rethrown wrapped.
	 */
	void startVServer( NtapAdminVServer dataVServer, NaServer naServer, String vServerName) throws NaAPIFailedException {
		NaElement xi = new NaElement("vserver-start"); //$NON-NLS-1$
		xi.addNewChild("vserver-name", vServerName); //$NON-NLS-1$
		try {
			invokeZAPI(dataVServer, naServer,xi,0);
			blastCacheValues("vserver"); //$NON-NLS-1$
			logger.info("Started vServer " + vServerName + "."); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (NaAPIFailedException e) {
			logger.error("startVServer: " + dataVServer + " Unable to start vserver.", e); //$NON-NLS-1$ //$NON-NLS-2$
			throw makeNaAPIFailedException( "Failed to startVServer " + vServerName, e ); //$NON-NLS-1$
		}
	}

	

	/**
	 * Renames oldName to newName. On failure the wrapped exception message names the vserver
	 * object rather than the two names.
	 */
	void vserverRename( NtapAdminVServer dataVServer, NaServer naServer, String oldName, String newName) throws NaAPIFailedException {
		NaElement xi = new NaElement("vserver-rename"); //$NON-NLS-1$
		xi.addNewChild("vserver-name", oldName); //$NON-NLS-1$
		xi.addNewChild("new-name", newName); //$NON-NLS-1$
		try {
			invokeZAPI(dataVServer, naServer,xi,0);
			blastCacheValues("vserver"); //$NON-NLS-1$
			logger.info("Renamed vserver " + oldName + " to " + newName + "."); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (NaAPIFailedException e) {
			logger.error("vserverRename: " + dataVServer + " Unable to vserverRename.", e); //$NON-NLS-1$ //$NON-NLS-2$
			throw makeNaAPIFailedException( "vserverRename: " + dataVServer + " Unable to vserverRename.", e ); //$NON-NLS-1$
		}
	}


	void stopVServer( NtapAdminVServer dataVServer, NaServer naServer, String vServerName) throws NaAPIFailedException {
		NaElement xi = new NaElement("vserver-stop"); //$NON-NLS-1$
		xi.addNewChild("vserver-name", vServerName); //$NON-NLS-1$
		try {
			invokeZAPI(dataVServer, naServer,xi,0);
			blastCacheValues("vserver"); //$NON-NLS-1$
			logger.info("Stopped vServer " + vServerName + "."); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (NaAPIFailedException e) {
			logger.error("stopVServer: " + dataVServer + " Unable to stop vserver.", e); //$NON-NLS-1$ //$NON-NLS-2$
			throw makeNaAPIFailedException( "Failed to stopVServer " + vServerName, e ); //$NON-NLS-1$
		}
	}	

	/**
	 * Unlike the other operations, this passes an empty prefix to blastCacheValues.
	 */
	void destroyVServer( NtapVServer dataVServer, NaServer naServer, String vServerName) throws NaAPIFailedException {
		NaElement xi = new NaElement("vserver-destroy"); //$NON-NLS-1$
		xi.addNewChild("vserver-name", vServerName); //$NON-NLS-1$
		try {
			invokeZAPI(dataVServer, naServer,xi,0);
			blastCacheValues(""); //$NON-NLS-1$
			logger.info("Create vServer " + vServerName + "."); //$NON-NLS-1$ //$NON-NLS-2$

		} catch (NaAPIFailedException e) {
			logger.error("createVolume: " + dataVServer + " Unable to create volume.", e); //$NON-NLS-1$ //$NON-NLS-2$
			throw makeNaAPIFailedException( "Failed to createVServer " + vServerName, e ); //$NON-NLS-1$
		}
	}	

	/**
	 * Generate the ndmp password for the given user on an admin vserver
	 * @param controller the controller
	 * @param naServer the server
	 * @param user the user
	 * @return the password, null if the controller is not an admin vserver or no password was found,
	 *         or "changeMe" on versions without the generate-password command
	 * @throws NaAPIFailedException 
	 */
	String adminVServerPassword( NtapController controller, NaServer naServer, String user ) throws NaAPIFailedException
	{
		// Non-admin controllers get null without any request being sent.
		if( !( controller instanceof NtapAdminVServer ) ) {
			return null;
		}
		String adminVServerName;
		String retVal = null;
		NtapVersion version = NtapVersion.create(controller);
		// Only a controller that is also an NtapVServer and passes atLeastSN runs the CLI command;
		// every other admin controller gets the literal "changeMe".
		if( controller instanceof NtapVServer && version.atLeastSN() )
		{
			adminVServerName = controller.getName();
		} else {
			return "changeMe";
		}
		// Each word of "vserver services ndmp generate-password -vserver <name> -user <user>" goes
		// into its own arg element.
		NaElement xi = new NaElement("system-cli");
		xi.addNewChild("priv", "admin");
		NaElement xa = new NaElement("args");
		NaServer localNaServer = naServer;
		xa.addNewChild("arg","vserver");
		xa.addNewChild("arg","services");
		xa.addNewChild("arg","ndmp");
		xa.addNewChild("arg","generate-password");
		xa.addNewChild("arg", "-vserver");
		xa.addNewChild("arg", adminVServerName);
		xa.addNewChild("arg", "-user");
		xa.addNewChild("arg", user);
		xi.addChildElem(xa);
		try
		{
			NaElement xo = invokeZAPI(controller, localNaServer, xi, 0);
			// status
			int rc = xo.getChildIntValue("cli-result-value",0);
			String output = xo.getChildContent("cli-output");
			// Only a cli-result-value of 1 counts as success; any other value is logged and the
			// method returns null without throwing.
			if( rc != 1 )
			{
				logger.error(String.format("Unable to get ndmp password on vserver. rc = %s. output = %s",rc,output));
			}
			else if( output != null && output.length() > 0 )
			{
				int ind = output.indexOf("Password");
				if( ind != -1 )
				{
					// Skips the 8 letters of "Password" plus two more characters, e.g. "Password:
					// abc123\n" gives "abc123" after trim. If "Password" is absent, retVal stays
					// null.
					retVal = output.substring(ind+10).trim();
					retVal = retVal.trim();
				}
			}
		}
		catch (Exception e)
		{
			logger.error("Unable to get ndmp password on vserver. - " + e.getMessage(),e);
			throw makeNaAPIFailedException("Unable to get ndmp password on vserver. - " + e.getMessage(), e);
		}

		return retVal;			
	}
	
	/**
	 * check to see if NDMP is configured in node-scope mode, vserver aware mode
	 * @param controller the admin vserver
	 * @param naServer the server
	 * @return true if NDMP is configured in vserver aware mode, null if the output was empty
	 * @throws NaAPIFailedException
	 */
	
	Boolean isNDMPConfiguredInVserverAwareMode(NtapAdminVServer controller, NaServer naServer) throws NaAPIFailedException
	{
		Boolean toReturn = null;
		
		NaElement xi = new NaElement("system-cli");
		xi.addNewChild("priv", "admin");
		NaElement xa = new NaElement("args");
		NaServer localNaServer = naServer;
		// The whole command is sent as a single arg, unlike the split args in
		// adminVServerPassword.
		xa.addNewChild("arg","system service ndmp node-scope-mode status");
		xi.addChildElem(xa);
		try
		{
			NaElement xo = invokeZAPI(controller, localNaServer, xi, 1260000L);
			// status
			int rc = xo.getChildIntValue("cli-result-value",0);
			String output = xo.getChildContent("cli-output");
			if( rc != 1 )
			{
				logger.error(String.format("Unable to get ndmp node-scope-mode status. rc = %s. output = %s", rc,output));
				// This exception is caught by the catch below and wrapped again, so callers see
				// the outer message.
				throw makeNaAPIFailedException("isNDMPConfiguredInVserverAwareMode: System-cli Zapi failed with rc:" + rc + output);
			}
			else if( StringUtils.isReal(output) )
			{
				// "is disabled." in the node-scope-mode status means vserver-aware mode, so true.
				// Any other real output gives false, and output rejected by isReal leaves null.
				if (output.contains("is disabled.") ) {
					toReturn = true;
				}
				else {
					toReturn = false;
				}
			}
		}
		catch (Exception e)
		{
			logger.error("Unable to get ndmp node-scope-mode status on vserver. - " + e.getMessage(),e);
			throw makeNaAPIFailedException("Unable to get ndmp node-scope-mode status on vserver. - " + e.getMessage(), e);
		}

		return toReturn;
	}
	

	/**
	 * just does a quick check to see if there is only 1 vserver.
	 * @param vserver the vserver
	 * @param naServer naServer object
	 * @return true if only 1 vserver, false if multiple
	 */
	boolean isStraightVServer( NtapVServer vserver, NaServer naServer )
	{
		// Node-type vservers and cluster or data vservers are counted separately but summed at the
		// end; other types are ignored.
		int vServerCount = 0;
		int nodeCount = 0;
		NaElement xi = new NaElement("vserver-get-iter"); //$NON-NLS-1$
		NaElement xo = null;
		boolean moreToProcess = true;
		do {
			if( controllerUtil.iteratorSize > 0 && xi.getChildByName("max-records") == null ) { //$NON-NLS-1$
				xi.addNewChild("max-records", ""+controllerUtil.iteratorSize ); //$NON-NLS-1$
			}

			xo = null;
			try {
				// A failed call is swallowed and leaves xo null, which logs an error and ends
				// paging with the counts gathered so far.
				xo = invokeZAPI(vserver, naServer, xi);
			} catch (NaAPIFailedException e) {
			}
			if (xo != null) {
				NaElement attributesList = xo.getChildByName("attributes-list"); //$NON-NLS-1$
				if (attributesList == null) {
					break;
				}
				List<NaElement> vServerInfoList = ControllerUtil.getChildren(attributesList.getChildren());
				logger.debug("isStraightVServer: " + vserver + " has "+vServerInfoList.size()+" Vservers" ); //$NON-NLS-1$
				for (NaElement vServerInfo: vServerInfoList ) {
					String strType = vServerInfo.getChildContent("vserver-type");
					if ("node".equals(strType))
					{
						nodeCount++;
					}
					else if ("cluster".equals(strType))
					{
						vServerCount++;
					}
					else if ("data".equals(strType))
					{
						// uh oh... this is not straight line vserver
						vServerCount++;						
					}
				}
				if (xo.getChildContent("next-tag") == null) { //$NON-NLS-1$
					moreToProcess = false;
				} else {
					moreToProcess = true;
					if (xi.getChildByName("tag") != null ) {
						xi.getChildByName("tag").setContent(xo.getChildContent("next-tag")); //$NON-NLS-1$ //$NON-NLS-2$
					}
					else {
						xi.addNewChild("tag", xo.getChildContent("next-tag")); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			} else {
				logger.error("isStraightVServer: " + vserver + " vserver-get-iter returned null"); //$NON-NLS-1$
				moreToProcess = false;
			}
		} while(moreToProcess);
		logger.debug("isStraightVServer: done " + vserver); //$NON-NLS-1$
		// For example, one cluster vserver alone gives 1 and returns true, while a cluster vserver
		// plus a data vserver gives 2 and returns false. Zero, as after a failed first call, also
		// returns true.
		if (nodeCount + vServerCount <= 1)
			return true; // straight line... could have nodes I guess		
		return false;
	}

	/**
	 * Populate the vserver peers of the given data vserver.
	 * @param dataVServer
	 * @param naServer
	 */
	public void populateVServerPeers(NtapDataVServer dataVServer,NaServer naServer) {

		// Collected across all pages and set on dataVServer at the end, even after an Exception;
		// in that case it holds the peers read before the failure.
		List<NtapDataVServerPeer> peerList = new ArrayList<NtapDataVServerPeer>();

		try{
			// get peer list 
			String nextTag = null;
			List<NaElement> results = new ArrayList<NaElement>();
			do
			{
				// A fresh request is built on each pass, carrying only the tag from the previous
				// reply.
				NaElement xi = new NaElement("vserver-peer-get-iter");
				NaElement xo = null;		

				if (nextTag != null) {
					xi.addNewChild("tag", nextTag);
				}

				xo = controllerUtil.invokeZAPI(dataVServer, naServer, xi, false, 1260000L );

				// Pages with num-records of 0 are skipped; otherwise attributes-list must be
				// present, or the resulting exception ends the loop through the catch.
				Integer records = xo.getChildIntValue("num-records", 0);
				if (records > 0) 
				{
					List<NaElement> peerInfo = ControllerUtil.getChildren(xo.getChildByName("attributes-list").getChildren()); //$NON-NLS-1$
					for (NaElement element:peerInfo) 
					{
						NtapDataVServerPeer peer = new NtapDataVServerPeer();
						peer.setVServerPeerCluster(element.getChildContent("peer-cluster"));
						peer.setPeerVServerState(element.getChildContent("peer-state"));
						peer.setPeerVServerName(element.getChildContent("peer-vserver"));
						peerList.add(peer);
						logger.debug("Adding the following peer " + peer.getPeerVServerName() + " to the on dataVServer " + dataVServer);
					}
				}
				// get the next tag
				nextTag = xo.getChildContent("next-tag");
			} while (nextTag != null);


		} catch (Exception e) {
			logger.error("Error retrieving cluster peer status for admin vserver.", e);
		}
		dataVServer.setDataVServerPeers(peerList);
	}
}
