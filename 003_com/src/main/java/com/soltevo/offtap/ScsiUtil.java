/*
 * Reads and changes the SCSI side of storage controllers: igroups, FC and iSCSI adapters with
 * their connected initiators, FC interfaces, iSCSI connections and sessions, and the iSCSI and FCP
 * services. Each method builds an NaElement request, sends it through invokeZAPI and copies
 * response fields into data objects that are stored on the NtapFiler or vserver passed in. Methods
 * come in pairs: the NtapFiler (7-mode) forms make one list-info call, while the vserver (C-mode)
 * forms loop over get-iter pages by sending back each response's next-tag. Calls that change the
 * controller call blastCacheValues after they succeed, and most igroup changes end with
 * repopulateIGroup. That call re-reads only the touched igroup into the controller's map, which is
 * why createIGroup can return its result by a map lookup.
 */
package com.soltevo.offtap;

import com.soltevo.offtap.data.NtapAdapter;
import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapDataVServer;
import com.soltevo.offtap.data.NtapFcInterface;
import com.soltevo.offtap.data.NtapFcpAdapter;
import com.soltevo.offtap.data.NtapFiler;
import com.soltevo.offtap.data.NtapIGroup;
import com.soltevo.offtap.data.NtapISCSIConnection;
import com.soltevo.offtap.data.NtapISCSISession;
import com.soltevo.offtap.data.NtapVServer;
import com.soltevo.offtap.data.NtapVersion;
import com.soltevo.offtap.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import netapp.manage.NaAPIFailedException;
import netapp.manage.NaElement;
import netapp.manage.NaServer;

/**
 * Hands the shared ControllerUtil and preferences to BaseControllerUtil. The controllerUtil
 * reference is read here for invokeZAPI, iteratorSize and controllerManager.
 */
class ScsiUtil extends BaseControllerUtil {
	ScsiUtil(ControllerUtil controllerUtil, OfftapPreferences prefs) {
		super(controllerUtil, prefs);
	}

	/**
	 * Full refresh: passing a null name makes populateIGroup build a fresh map, so igroups the
	 * filer no longer reports are dropped instead of kept.
	 */
	void populateIGroups(NtapFiler filer, NaServer naServer) throws NaAPIFailedException {
		populateIGroup(filer, naServer, null);
	}

	/**
	 * Populates the igroups of a 7-mode filer. A null igroup name refreshes all igroups.
	 * @param filer the filer to populate
	 * @param naServer
	 * @param iGroupName (null-OK) The igroup name to get.
	 * @throws NaAPIFailedException
	 */
	void populateIGroup(NtapFiler filer, NaServer naServer, String iGroupName) throws NaAPIFailedException {
		logger.debug("populateIGroup (7-mode): start");
		// With a name given, the filer's existing map is reused, so only that igroup's entry is
		// replaced and every other cached igroup stays as it was.
		Map<String, NtapIGroup> iGroups = filer.getIGroups();

		NaElement xi = new NaElement("igroup-list-info");
		if (iGroupName != null) {
			xi.addNewChild("initiator-group-name", iGroupName);
		} else {
			// With no name, a new empty map replaces the cached one at the end, which also removes
			// deleted igroups.
			iGroups = new HashMap<String, NtapIGroup>();
		}
		// A single call with no paging: all igroups, or the one named, come back in one response
		// under initiator-groups.
		NaElement xo = controllerUtil.invokeZAPI(filer, naServer, xi, 600000L);
		for (NaElement iGroupInfo: ControllerUtil.getChildren(xo.getChildByName("initiator-groups").getChildren())) {
			NtapIGroup iGroup = new NtapIGroup();
			iGroup.setName(iGroupInfo.getChildContent("initiator-group-name"));
			iGroup.setProtocol(iGroupInfo.getChildContent("initiator-group-type"));
			iGroup.setOsType(iGroupInfo.getChildContent("initiator-group-os-type"));
			iGroup.setAluaEnabled(Boolean.parseBoolean(iGroupInfo.getChildContent("initiator-group-alua-enabled")));
			iGroup.setPortsetName(iGroupInfo.getChildContent("initiator-group-portset-name"));
			Set<String> initiators = new HashSet<String>();
			// The initiator-info check comes before the loop, so an igroup with no initiators gets
			// an empty set rather than an iteration over a childless element.
			if (iGroupInfo.getChildByName("initiators").getChildContent("initiator-info") != null) {
				for (NaElement el1: ControllerUtil.getChildren(iGroupInfo.getChildByName("initiators").getChildren())) {
					String iname = el1.getChildContent("initiator-name");
					if (iname != null) {
						initiators.add(iname);
					}
				}
			}
			iGroup.setInitiatorIds(initiators);
			int lunId;
			// A missing lun-id is stored as -1, so it can be told apart from a real LUN id of 0,
			// which is also getChildIntValue's default.
			if (iGroupInfo.getChildContent("lun-id") != null) {
				lunId = iGroupInfo.getChildIntValue("lun-id",0);
			} else {
				lunId = -1;
			}
			iGroup.setLunId(lunId);
			// Entries are keyed by igroup name, so a repeated name in the response keeps the last
			// one parsed.
			iGroups.put(iGroup.getName(), iGroup);
		}
		// The map is set back even when it was reused in place, so both branches end with the
		// filer holding the current map.
		filer.setIGroups(iGroups);
		logger.debug("populateIGroup (7-mode): done");
	}

	/**
	 * Full refresh of a vserver's igroups, done the same way as the filer form: the null name
	 * forces a new map.
	 */
	void populateIGroups(NtapDataVServer dataVServer, NaServer naServer) throws NaAPIFailedException {
		populateIGroup(dataVServer, naServer, null);
	}
	/**
	 * Populates the igroups of a vserver.
	 * Calling this method with null indicates a desire to completely refresh.
	 * @param dataVServer the vserver to populate
	 * @param naServer
	 * @param iGroupName (null-OK)The igroup name to get.
	 * @throws NaAPIFailedException
	 */
	void populateIGroup(NtapDataVServer dataVServer, NaServer naServer, String iGroupName) throws NaAPIFailedException {
		logger.debug("populateIGroup (C-mode): start. iGroupName (null OK): " + iGroupName + " vServer:" + dataVServer.getName());
		// Null name means a new map that fully replaces the old one. A given name merges into the
		// existing map so that the other igroups survive a single-igroup refresh.
		Map<String, NtapIGroup> iGroups = iGroupName == null ? new HashMap<String, NtapIGroup>() : dataVServer.getIGroups();

		NaElement xo;
		String nextTag = null;
		// Paging loop. Each pass builds a new request, sends back the previous response's next-tag
		// and stops when no next-tag is returned. For example, a first page that returns tag t1 is
		// followed by a second request carrying tag t1.
		do {
			NaElement xi = new NaElement("igroup-get-iter");
			// A named refresh narrows the iteration with a query on initiator-group-name instead
			// of fetching every igroup and filtering locally.
			if (iGroupName != null) {
				NaElement query = new NaElement("query");
				NaElement igroupInfo = new NaElement("initiator-group-info");
				igroupInfo.addNewChild("initiator-group-name", iGroupName);
				query.addChildElem(igroupInfo);
				xi.addChildElem(query);
			}
			// max-records is sent only when the shared iteratorSize is positive. Otherwise the
			// page size is left to the server.
			if (controllerUtil.iteratorSize > 0L) {
				xi.addNewChild("max-records", ""+controllerUtil.iteratorSize);
			}
			if(nextTag != null) {
				xi.addNewChild("tag", nextTag);
			}
			xo = controllerUtil.invokeZAPI(dataVServer, naServer, xi, 600000L);
			NaElement attributesList = xo.getChildByName("attributes-list");
			// A response with no attributes-list, which is what an empty result gives, ends the
			// loop at once. Whatever was parsed from earlier pages is still stored below.
			if (attributesList == null) {
				break;
			}
			for (NaElement iGroupInfo: ControllerUtil.getChildren(attributesList.getChildren())) {
				NtapIGroup iGroup = new NtapIGroup();
				iGroup.setName(iGroupInfo.getChildContent("initiator-group-name"));
				iGroup.setProtocol(iGroupInfo.getChildContent("initiator-group-type"));
				iGroup.setOsType(iGroupInfo.getChildContent("initiator-group-os-type"));
				iGroup.setUuid(iGroupInfo.getChildContent("initiator-group-uuid"));
				iGroup.setAluaEnabled(Boolean.parseBoolean(iGroupInfo.getChildContent("initiator-group-alua-enabled")));
				iGroup.setPortsetName(iGroupInfo.getChildContent("initiator-group-portset-name"));
				Set<String> initiators = new HashSet<String>();
				NaElement initiatorsList = iGroupInfo.getChildByName("initiators");
				// Unlike the 7-mode form, a missing initiators element is tolerated here, and the
				// igroup gets an empty initiator set.
				if (initiatorsList != null && initiatorsList.getChildContent("initiator-info") != null) {
					for (NaElement el1: ControllerUtil.getChildren(initiatorsList.getChildren())) {
						String iname = el1.getChildContent("initiator-name");
						if (iname != null) {
							initiators.add(iname);
						}
					}
				}
				iGroup.setInitiatorIds(initiators);
				int lunId;
				// As in the 7-mode form, -1 marks an absent lun-id so it is not confused with LUN
				// 0.
				if (iGroupInfo.getChildContent("lun-id") != null) {
					lunId = iGroupInfo.getChildIntValue("lun-id",0);
				} else {
					lunId = -1;
				}
				iGroup.setLunId(lunId);
				iGroups.put(iGroup.getName(), iGroup);
	  		}
			// A null next-tag ends the loop. A non-null one makes the next pass request the
			// following page.
			nextTag = xo.getChildContent("next-tag");
		} while (nextTag != null);
		dataVServer.setIGroups(iGroups);
		logger.debug("populateIGroup (C-mode): done. iGroupName (null OK): " + iGroupName + " vServer: " + dataVServer.getName() + " dataVServer.iGroups: " + dataVServer.getIGroups().size());
	}

	/**
	 * Fills a 7-mode filer's FCP adapter list, with each adapter's connected initiator port names
	 * attached.
	 */
	void populateFcAdapters(NtapFiler controller, NaServer naServer) throws NaAPIFailedException {
		logger.debug("getFcAdapters: start " + controller);
		// Returns without calling the API, and without touching the stored adapters, when the
		// filer reports FCP disabled.
		if (!controller.isFcpEnabled()) {
			logger.warn("Not populating FC adapters because FCP is disabled");
			return;
		}
		NaElement xi = new NaElement("fcp-adapter-list-info");
		NaElement xo = null;
		// Initiators are fetched before the adapter list so each adapter can be matched to its
		// initiator set by adapter name as it is built.
		Map<String, Set<String>> initiators = getFcpInitiators(controller, naServer);
		xo = invokeZAPI(controller, naServer, xi, 21L*60L*1000L);

		if (xo != null) {
			// Assumes the fcp-config-adapters element is present whenever a response object comes
			// back.
			List<NaElement> adaptersInfo = getChildren(xo.getChildByName("fcp-config-adapters").getChildren());
			List<NtapFcpAdapter> adapterList = new ArrayList<NtapFcpAdapter>();
			for (NaElement element: adaptersInfo) {
				NtapFcpAdapter a = new NtapFcpAdapter();
				a.setName(element.getChildContent("adapter"));
				a.setPort(element.getChildContent("port-name"));
				a.setState(element.getChildContent("state"));
				// Adapters with no entry in the initiator map keep whatever initiator value
				// NtapFcpAdapter starts with, because setInitiators is not called for them.
				if (initiators.containsKey(a.getName())) {
					a.setInitiators(initiators.get(a.getName()));
				}
				a.setLastUpdate(new Date());
				adapterList.add(a);
				logger.debug("getFcAdapters: " + controller + " added " + a);
			}
			// The whole adapter list is replaced, so an adapter that has gone away from the
			// response disappears from the filer.
			controller.setFcpAdapters(adapterList);
		} else {
			logger.error("getFcAdapters: " + controller + " fcAdapters returned null.");
		}
	}

	/**
	 * Builds a map from each FCP adapter name to the set of port names of the initiators connected
	 * to it, read in one call.
	 */
	Map<String, Set<String>> getFcpInitiators(NtapFiler controller, NaServer naServer) throws NaAPIFailedException {
		logger.debug("getFcpInitiators: start " + controller);
		Map<String, Set<String>> returnMe = new HashMap<String, Set<String>>();
		NaElement xi = new NaElement("fcp-adapter-initiators-list-info");
		NaElement xo = null;

		xo = invokeZAPI(controller, naServer, xi, 21L*60L*1000L);

		if (xo != null) {
			// The first fcp-adapter-initiators-info child is checked before iterating, so a
			// response with no adapters yields an empty map.
			if (xo.getChildByName("fcp-adapters").getChildContent("fcp-adapter-initiators-info") != null) {
				for (NaElement element: getChildren(xo.getChildByName("fcp-adapters").getChildren())) {
					String adapter = element.getChildContent("adapter");
					Set<String> portNames = new HashSet<String>();
					// An adapter with no connected initiators still gets an entry, mapped to an
					// empty set.
					if (element.getChildByName("fcp-connected-initiators").getChildContent("fcp-connected-initiator-info") != null) {
						for (NaElement el1: getChildren(element.getChildByName("fcp-connected-initiators").getChildren())) {
							if (el1.getChildContent("port-name") != null) {
								portNames.add(el1.getChildContent("port-name"));
							}
						}
					}
					// Keyed by adapter name, so a repeated adapter name keeps the set from the
					// last entry.
					returnMe.put(adapter, portNames);
				}
			}
		} else {
			logger.error("getFcpInitiators: " + controller + " fcAdapters returned null.");
		}
		logger.debug("getFcpInitiators: returning " + returnMe.size());
		return returnMe;
	}
	/*
fcp-adapter-get-iter

Gets the Fcp adapters. The following information is returned for each Fcp adapter:

adapter
    Name of associated Fcp adapter.  
port-name
    Port name.  
state
    state of adapter.  
	 */
	void populateFcAdapters(NtapVServer controller, NaServer naServer) throws NaAPIFailedException {
		logger.debug("getFcAdapters: start " + controller);
		String nextTag = null;
		// The list is created once, outside the paging loop, so adapters from every page build up
		// into one list.
		List<NtapFcpAdapter> adapterList = new ArrayList<NtapFcpAdapter>();
		do {
			NaElement xi = new NaElement("fcp-adapter-get-iter");
			NaElement xo = null;
			// The initiator map is fetched again on every page. Each fetch pages through all
			// initiators itself, so the lookup always covers every adapter.
			Map<String, Set<String>> initiators = getFcpInitiators(controller, naServer);
			if(nextTag != null) {
				xi.addNewChild("tag", nextTag);
			}
			xo = invokeZAPI(controller, naServer, xi, 21L*60L*1000L);

			// hasRecords gates parsing of attributes-list. When it is false, this page adds
			// nothing and an error is logged.
			if (hasRecords(xo)) {
				List<NaElement> adaptersInfo = getChildren(xo.getChildByName("attributes-list").getChildren());
				for (NaElement element: adaptersInfo) {
					NtapFcpAdapter a = new NtapFcpAdapter();
					a.setName(element.getChildContent("adapter"));
					a.setPort(element.getChildContent("port-name"));
					a.setState(element.getChildContent("state"));
					if (initiators.containsKey(a.getName())) {
						a.setInitiators(initiators.get(a.getName()));
					}
					a.setLastUpdate(new Date());
					adapterList.add(a);
					logger.debug("getFcAdapters: " + controller + " added " + a);
				}
				// The growing list is stored after every page that has records, so the vserver
				// holds adapters from all pages read so far.
				controller.setFcpAdapters(adapterList);
			} else {
				logger.error("getFcAdapters: " + controller + " fcAdapters returned null.");
			}
			// A null next-tag ends paging. Otherwise the next pass asks for the following page.
			nextTag = xo.getChildContent("next-tag");
        } while (nextTag != null);
	}

	/**
	 * C-mode version of the adapter-to-initiator-port-names map. It uses the paged
	 * fcp-initiator-get-iter call and merges every page into one map.
	 */
	Map<String, Set<String>> getFcpInitiators(NtapVServer controller, NaServer naServer) throws NaAPIFailedException {
		logger.debug("getFcpInitiators (cmode): start " + controller);
		Map<String, Set<String>> returnMe = new HashMap<String, Set<String>>();
		NaElement xo = null;
		String nextTag = null;
		do {
			NaElement xi = new NaElement("fcp-initiator-get-iter");
			if(nextTag != null) {
				xi.addNewChild("tag", nextTag);
			}

			xo = invokeZAPI(controller, naServer, xi, 21L*60L*1000L);

			if (hasRecords(xo)) {
				// Checks for a fcp-adapter-initiators-info child inside attributes-list before
				// iterating, so records of another shape add nothing to the map.
				if (xo.getChildByName("attributes-list").getChildContent("fcp-adapter-initiators-info") != null) {
					for (NaElement element: getChildren(xo.getChildByName("attributes-list").getChildren())) {
						String adapter = element.getChildContent("adapter");
						Set<String> portNames = new HashSet<String>();
						if (element.getChildByName("fcp-connected-initiators").getChildContent("fcp-connected-initiator-info") != null) {
							for (NaElement el1: getChildren(element.getChildByName("fcp-connected-initiators").getChildren())) {
								if (el1.getChildContent("port-name") != null) {
									portNames.add(el1.getChildContent("port-name"));
								}
							}
						}
						// A later page that repeats an adapter name replaces that adapter's set
						// instead of merging into it.
						returnMe.put(adapter, portNames);
					}
				}
			} else {
				logger.error("getFcpInitiators: " + controller + " fcAdapters returned null.");
			}
			// Paging ends when the response carries no next-tag.
			nextTag = xo.getChildContent("next-tag");
		} while (nextTag != null);
		logger.debug("getFcpInitiators: returning " + returnMe.size());
		return returnMe;
	}

	/**
	 * Fills a 7-mode filer's iSCSI adapter list, with each adapter's connected initiator names
	 * attached.
	 */
	void populateIscsiAdapters(NtapFiler controller, NaServer naServer) throws NaAPIFailedException {
		logger.debug("populateIscsiAdapters (7-mode): start " + controller);
		// Returns without any API call when the filer reports iSCSI disabled, leaving the stored
		// adapters unchanged.
		if (!controller.isIscsiEnabled()) {
			logger.debug("not discovering iSCSI adapters because iSCSI is disabled for " + controller);
			return;
		}
		NaElement xi = new NaElement("iscsi-adapter-list-info");
		NaElement xo = null;
		// Initiators are fetched first and matched to adapters by the adapter's name field.
		Map<String, Set<String>> initiators = getIscsiInitiators(controller, naServer);

		xo = invokeZAPI(controller, naServer, xi, 21L*60L*1000L);

		if (xo != null) {
			List<NaElement> adaptersInfo = getChildren(xo.getChildByName("iscsi-config-adapters").getChildren());
			List<NtapAdapter> adapterList = new ArrayList<NtapAdapter>();
			for (NaElement element: adaptersInfo) {
				NtapAdapter a = new NtapAdapter();
				// iSCSI adapters are identified by the name child, not adapter as in the FCP
				// response, and the same value is the key into the initiator map.
				a.setName(element.getChildContent("name"));
				a.setState(element.getChildContent("state"));
				if (initiators.containsKey(a.getName())) {
					a.setInitiators(initiators.get(a.getName()));
				}
				a.setLastUpdate(new Date());
				adapterList.add(a);
				logger.debug("populateIscsiAdapters (7-mode): " + controller + " added " + a);
			}
			// The list replaces the filer's stored iSCSI adapters as a whole.
			controller.setIscsiAdapters(adapterList);
		} else {
			logger.error("populateIscsiAdapters (7-mode): " + controller + " fcAdapters returned null.");
		}
	}

	/**
	 * Maps each iSCSI adapter name to the names of its connected initiators.
	 */
	Map<String, Set<String>> getIscsiInitiators(NtapFiler controller, NaServer naServer) throws NaAPIFailedException {
		logger.debug("getIscsiInitiators: start " + controller);
		Map<String, Set<String>> returnMe = new HashMap<String, Set<String>>();
		NaElement xi = new NaElement("iscsi-adapter-initiators-list-info");
		NaElement xo = null;

		xo = invokeZAPI(controller, naServer, xi, 21L*60L*1000L);

		if (xo != null) {
			// The first iscsi-adapter-initiators-info child is checked before iterating, so a
			// response without adapters returns an empty map.
			if (xo.getChildByName("iscsi-adapters").getChildContent("iscsi-adapter-initiators-info") != null) {
				for (NaElement element: getChildren(xo.getChildByName("iscsi-adapters").getChildren())) {
					String adapter = element.getChildContent("name");
					Set<String> portNames = new HashSet<String>();
					if (element.getChildByName("iscsi-connected-initiators").getChildContent("iscsi-connected-initiator-info") != null) {
						for (NaElement el1: getChildren(element.getChildByName("iscsi-connected-initiators").getChildren())) {
							// Collects initiator-name values, where the FCP form collects
							// port-name values, so the sets hold iSCSI initiator names.
							if (el1.getChildContent("initiator-name") != null) {
								portNames.add(el1.getChildContent("initiator-name"));
							}
						}
					}
					// Adapters with no connected initiators are still added, mapped to an empty
					// set.
					returnMe.put(adapter, portNames);
				}
			}
		} else {
			logger.error("getIscsiInitiators: " + controller + " fcAdapters returned null.");
		}
		logger.debug("getIscsiInitiators: returning " + returnMe.size());
		return returnMe;
	}

	/**
	 * Reads a vserver's FC logical interfaces in one non-paged call and stores them on the
	 * vserver.
	 */
	void populateFcInterfaces(NtapDataVServer dataVServer, NaServer naServer) throws NaAPIFailedException {
		logger.debug("populateFcInterfaces (c-mode): start");
		NaElement xo;
		try {
			xo = invokeZAPI(dataVServer, naServer, new NaElement("fcp-interface-get-iter"), 21L*60L*1000L);
			// When hasRecords is false, only an error is logged and setFcInterfaces is not called,
			// so the previous list stays.
			if (hasRecords(xo)) {
				List<NaElement> adaptersInfo = getChildren(xo.getChildByName("attributes-list").getChildren());
				List<NtapFcInterface> adapterList = new ArrayList<NtapFcInterface>();
				for (NaElement element: adaptersInfo) {
					NtapFcInterface a = new NtapFcInterface();
					a.setCurrentNode(element.getChildContent("current-node"));
					a.setCurrentPort(element.getChildContent("current-port"));
					a.setInterfaceName(element.getChildContent("interface-name"));
					a.setNodeName(element.getChildContent("node-name"));
					a.setPortAddress(element.getChildContent("port-address"));
					a.setPortName(element.getChildContent("port-name"));
					// The vserver name in each record is passed with the vserver's id through
					// MCCManager's getVserverNameMightBeFailedOver, and its result is what gets
					// stored.
					a.setVserverName(MCCManager.getInstance(controllerUtil.controllerManager).getVserverNameMightBeFailedOver(dataVServer.getId(), element.getChildContent("vserver")));
					adapterList.add(a);
					logger.debug("getFcAdapters: " + dataVServer + " added " + a);
				}
				// Replaces the vserver's FC interface list only when records came back.
				dataVServer.setFcInterfaces(adapterList);
			} else {
				logger.error("populateFcInterfaces: " + dataVServer + "  returned null.");
			}
		} catch (NaAPIFailedException ex) {
			// API failures are logged and not rethrown, so callers see a normal return and the
			// stored interfaces are left as they were.
			logger.error("Failed to get fcp interfaces", ex);
		}
		logger.debug("populateFcInterfaces (c-mode): end");
	}

	/**
	 * Replaces a 7-mode filer's iSCSI connection list with the current one read in a single call.
	 */
	void populateISCSIConnections(NtapFiler controller, NaServer naServer) throws NaAPIFailedException {
		logger.debug("Enter populateISCSIConnections");
		NaElement xo = null;
		// Returns before any call when iSCSI is disabled. The stored connections are not cleared
		// in that case.
		if (!controller.isIscsiEnabled()) {
			logger.debug("not discovering iSCSI connections because iSCSI is disabled for " + controller);
			return;
		}
		// The list starts empty and is always stored at the end, so a swallowed failure or a
		// response without entries clears the filer's connections.
		List<NtapISCSIConnection> connections = new ArrayList<NtapISCSIConnection>();

		NaElement xi = new NaElement("iscsi-connection-list-info");

		try {
			xo = invokeZAPI(controller, naServer, xi, 21L*60L*1000L);
		} catch (NaAPIFailedException e) {
			// Errno 13005 is logged and not rethrown: xo stays null, and the controller's
			// connection list is replaced with an empty one. Other failures are rethrown.
			if (e.getErrno() == 13005 ) {
				logger.info("populateISCSIConnections: Unable to retrieve iscsi connection information for " + controller);
			} else {
				throw e;
			}
		}

		if (xo != null) {
			// A missing iscsi-connection-list-entries element leaves the list empty instead of
			// failing.
			if(xo.getChildByName("iscsi-connection-list-entries") != null) {
				for (NaElement connectInfo: getChildren(xo.getChildByName("iscsi-connection-list-entries").getChildren())) {
					NtapISCSIConnection connection = new NtapISCSIConnection();
					// Missing numeric fields default to 0 for ids and ports, so a zero cannot be
					// told apart from an absent value.
					connection.setConnectionId(connectInfo.getChildLongValue("connection-id", 0));
					connection.setConnectionState(connectInfo.getChildContent("connection-state"));
					connection.setHasSession(Boolean.parseBoolean(connectInfo.getChildContent("has-session")));
					connection.setLastUpdate(new Date());
					connection.setLocalInterface(connectInfo.getChildContent("interface-name"));
					connection.setLocalIp(connectInfo.getChildContent("local-ip-address"));
					connection.setLocalPort(connectInfo.getChildIntValue("local-ip-port",0));
					connection.setRemoteIpAddress(connectInfo.getChildContent("remote-ip-address"));
					connection.setRemotePort(connectInfo.getChildIntValue("remote-ip-port",0));
					connection.setSessionId(connectInfo.getChildLongValue("session-id",0));

					connections.add(connection);
				}
				
			}
		}
		controller.setIscsiConnections(connections);
		logger.debug("populateISCSIConnections: done");
	}

	/**
	 * Paged C-mode form. It collects connections from every page into one list and stores it once
	 * after the loop.
	 */
	void populateISCSIConnections(NtapVServer controller, NaServer naServer) throws NaAPIFailedException {
		logger.debug("Enter populateISCSIConnections (cmode)");
		NaElement xo = null;
		List<NtapISCSIConnection> connections = new ArrayList<NtapISCSIConnection>();
		String nextTag = null;
		do {
			NaElement xi = new NaElement("iscsi-connection-get-iter");
			if(nextTag != null) {
				xi.addNewChild("tag", nextTag);
			}	
			// xo is reset before each call so that a swallowed 13005 failure leaves it null
			// instead of leaving the previous page's response in place.
			xo = null;
			try {
				// This call uses the invokeZAPI form without a timeout argument, unlike most calls
				// in this class.
				xo = invokeZAPI(controller, naServer, xi);
			} catch (NaAPIFailedException e) {
				// Only errno 13005 is logged and absorbed. Any other failure propagates and leaves
				// the vserver's stored connections untouched.
				if (e.getErrno() == 13005 ) {
					logger.info("populateISCSIConnections (cmode): Unable to retrieve iscsi connection information for " + controller);
				} else {
					throw e;
				}
			}
			if (xo != null) {
				// Pages without an attributes-list add nothing but do not stop paging on their
				// own.
				if(xo.getChildByName("attributes-list") != null) {
					for (NaElement connectInfo: getChildren(xo.getChildByName("attributes-list").getChildren())) {
						NtapISCSIConnection connection = new NtapISCSIConnection();
						connection.setConnectionId(connectInfo.getChildLongValue("connection-id", 0));
						connection.setConnectionState(connectInfo.getChildContent("connection-state"));
						connection.setHasSession(Boolean.parseBoolean(connectInfo.getChildContent("has-session")));
						connection.setLastUpdate(new Date());
						connection.setLocalInterface(connectInfo.getChildContent("interface-name"));
						connection.setLocalIp(connectInfo.getChildContent("local-ip-address"));
						connection.setLocalPort(connectInfo.getChildIntValue("local-ip-port",0));
						connection.setRemoteIpAddress(connectInfo.getChildContent("remote-ip-address"));
						connection.setRemotePort(connectInfo.getChildIntValue("remote-ip-port",0));
						connection.setSessionId(connectInfo.getChildLongValue("session-id",0));

						connections.add(connection);
					}
				}
			}
			// A page failing with errno 13005 leaves xo null, which ends the loop. Connections from
			// earlier pages are still stored.
			nextTag = xo != null ? xo.getChildContent("next-tag") : null;
        } while (nextTag != null);
		// Stored once, after all pages, so the vserver never holds a partly built list while
		// paging runs.
		controller.setIscsiConnections(connections);
		logger.debug("populateISCSIConnections (cmode): done");
	}

	/**
	 * Renames an igroup. It does not update the cached igroup map itself.
	 */
	void igroupRename(NtapDataVServer dataVServer, NaServer naServer, String oldName, String newName) throws NaAPIFailedException {
		NaElement xi = new NaElement("igroup-rename");
		xi.addNewChild("initiator-group-name", oldName);
		xi.addNewChild("initiator-group-new-name", newName);

		try {
			invokeZAPI(dataVServer, naServer, xi, 0L);
			// Cache values for igroup are blasted only after the rename call succeeds.
			blastCacheValues("igroup");
			logger.info("Renamed igroup " + oldName + " to " + newName + ".");
		} catch (NaAPIFailedException e) {
			logger.error("igroupRename: " + dataVServer + " Unable to igroupRename.", e);
			// Logs and then rethrows a wrapped exception, so callers always see the failure.
			throw makeNaAPIFailedException("igroupRename: " + dataVServer + " Unable to igroupRename.", e);
		}
	}

    /**
     * Gives each iSCSI initiator access through the listed interfaces by running a console command
     * on 7-mode. There is one CLI call per initiator, and all interfaces go in that call.
     */
    void addInterfacesToIscsiInitiators(NtapFiler filer, NaServer naServer, Set<String> iscsiInitiators, List<String> interfaceNames) throws NaAPIFailedException {
        logger.debug("addInterfacesToIscsiInitiators: 7-mode (begin)");
    	// in 7-mode, use console command to add the interfaces to the initiator's access list
    	// iscsi interface accesslist add -f initiator interface
    	for (String init: iscsiInitiators) {
    		StringBuilder sb = new StringBuilder();
            NaElement xi = new NaElement("system-cli");
            xi.addNewChild("priv", "admin");
            NaElement xa = new NaElement("args");
            // Defaults to the caller's NaServer. Only a vfiler with a known physical filer
            // switches to that physical filer's connection.
            NaServer localNaServer = naServer;
            // For a vfiler, the command is run on the physical filer wrapped in vfiler run with
            // the vfiler's name, so it applies in the vfiler's context.
            if (filer.isVfiler() && filer.getPhysicalFiler() != null) {
            	try {
            		// If building the physical filer's NaServer fails, the error is only logged.
            		// The vfiler prefix is still added and the caller's NaServer is used.
            		localNaServer = getNaServer(filer.getPhysicalFiler());
            	} catch (Exception ex) {
            		logger.error("Failed to build naServer for the physical filer", ex);
            	}
                xa.addNewChild("arg", "vfiler");
                xa.addNewChild("arg", "run");
                xa.addNewChild("arg", filer.getName());
            }
            // Example: initiator init1 with interfaces e0a and e0b gives the args iscsi interface
            // accesslist add -f init1 e0a e0b, with vfiler run name in front for a vfiler.
            xa.addNewChild("arg", "iscsi");
            xa.addNewChild("arg", "interface");
            xa.addNewChild("arg", "accesslist");
            xa.addNewChild("arg", "add");
            xa.addNewChild("arg", "-f");
            xa.addNewChild("arg", init);
            sb.append(init);
    		for (String usable: interfaceNames) {
    			xa.addNewChild("arg", usable);
    			sb.append(" " + usable);
    		}
        	
            // sb collects only the initiator and interface names for this debug line. It is not
            // sent.
            logger.debug("addInterfacesToIscsiInitiators will submit:" + sb.toString());
            xi.addChildElem(xa);
            try {
                // The target filer object is passed with localNaServer, which may be the physical
                // filer's connection.
                NaElement xo = invokeZAPI(filer, localNaServer, xi, 0L);
                // Caches are blasted before the CLI result code is checked, so they are dropped
                // even when the command reports failure.
                blastCacheValues("iscsi");
                blastCacheValues("igroup");
                // A cli-result-value other than 1 is raised as a failure, which stops the loop.
                // This includes the 0 default used when the value is missing.
                int rc = xo.getChildIntValue("cli-result-value",0);
                String output = xo.getChildContent("cli-output");
                if (rc != 1) {
                    logger.error(String.format("Unable to add interfaces to iscsi initiators. rc = %s. output = %s",  rc, output));
                    throw makeNaAPIFailedException(String.format("Unable to add interfaces to iscsi initiators. rc = %s. output = %s",  rc, output));
                }
            } catch (Exception ex) {
                // The exception thrown for a bad result code is also caught here and wrapped a
                // second time, so every failure leaves with this message.
                logger.error("Failed to add interfaces to iscsi initiators.", ex);
                throw makeNaAPIFailedException("Failed to add interfaces to iscsi initiators.", ex);
            }
    	}
        logger.debug("addInterfacesToIscsiInitiators: 7-mode (end)");
    }

    /**
     * C-mode form. It makes one iscsi-interface-accesslist-add call for each initiator and
     * interface pair.
     */
    void addInterfacesToIscsiInitiators(NtapDataVServer dataVServer, NaServer naServer, Set<String> iscsiInitiators, List<String> interfaceNames) throws NaAPIFailedException {
        logger.debug("addInterfacesToIscsiInitiators: c-mode (begin)");
        // in c-mode, use ontapi iscsi-interface-accesslist-add for each initiator, for each interface
        for (String init: iscsiInitiators) {
            // Example: 2 initiators and 3 interfaces give 6 calls. The first failure stops the
            // rest, and pairs already added stay added.
            for (String interfaceName: interfaceNames) {
                NaElement xi = new NaElement("iscsi-interface-accesslist-add");
                xi.addNewChild("initiator", init);
                xi.addNewChild("interface-name", interfaceName);
    
                try {
                    invokeZAPI(dataVServer, naServer, xi, 0L);
                    // Both iscsi and igroup caches are blasted after each successful pair, not
                    // once at the end.
                    blastCacheValues("iscsi");
                    blastCacheValues("igroup");
                    logger.debug("Added interface " + interfaceName + " to iscsi initiator " + init);
                } catch (Exception ex) {
                    logger.error("Failed to add interface " + interfaceName + " to iscsi initiator " + init, ex);
                    throw makeNaAPIFailedException("Failed to add interface " + interfaceName + " to iscsi initiator " + init, ex);
                }
            }
        }
        logger.debug("addInterfacesToIscsiInitiators: c-mode (end)");
    }

    /**
     * Get iscsi session info from 7-mode.  Return a list of iscsi session objects.
     * @param filer filer to run the query on
     * @param naServer naServer to run the query with
     * @return List of iscsi session objects
     * @throws NaAPIFailedException
     */
    List<NtapISCSISession> getIscsiSessions(NtapFiler filer, NaServer naServer) throws NaAPIFailedException {
        logger.debug("getIscsiSessions: 7-mode (begin)");
        List<NtapISCSISession> returnMe = new ArrayList<NtapISCSISession>();
        NaElement xi = new NaElement("iscsi-session-list-info");
        try {
            // One non-paged call returns every session on the filer.
            NaElement xo = invokeZAPI(filer, naServer, xi, 0L);
            // Assumes iscsi-session-list-entries is present in every response. A missing element
            // fails inside the try and is rethrown wrapped.
            List<NaElement> sessionInfoList = getChildren(xo.getChildByName("iscsi-session-list-entries").getChildren());
            for (NaElement sessionInfo: sessionInfoList) {
                String nodename = sessionInfo.getChildContent("initiator-nodename");
                String alias = sessionInfo.getChildContent("initiator-alias");
                List<NtapISCSIConnection> iscsiConnections = new ArrayList<NtapISCSIConnection>();
                // The first connection entry is checked before iterating, so a session with no
                // connections gets an empty list.
                if (sessionInfo.getChildByName("iscsi-session-connection-list-entries").getChildContent("iscsi-session-connection-list-entry-info") != null) {
                    for (NaElement entryInfo: getChildren(sessionInfo.getChildByName("iscsi-session-connection-list-entries").getChildren())) {
                        NtapISCSIConnection connection = new NtapISCSIConnection();
                        // Each connection parsed from a session is marked as having a session, and
                        // only its local interface name is filled in.
                        connection.setHasSession(true);
                        connection.setLocalInterface(entryInfo.getChildContent("interface-name"));
                        iscsiConnections.add(connection);
                    }
                }
                NtapISCSISession iscsiSession = new NtapISCSISession();
                iscsiSession.setInitiatorNodeName(nodename);
                iscsiSession.setInitiatorAlias(alias);
                iscsiSession.setIscsiConnections(iscsiConnections);
                returnMe.add(iscsiSession);
            }
        } catch (Exception e) {
            // Any failure, including a parsing error, is logged and wrapped as
            // NaAPIFailedException with the original message appended.
            logger.error("Unable to getIscsiSessions.", e);
            throw makeNaAPIFailedException("Unable to getIscsiSessions: " + e.getMessage(), e);
        }
        logger.debug("getIscsiSessions: 7-mode (end): " + returnMe);
        return returnMe;
    }
    
    /**
     * Get iscsi session info from c-mode vserver.  Return a list of iscsi session objects.
     * @param dataVServer dataVServer to run the query on
     * @param naServer naServer to run the query with
     * @return List of iscsi session objects
     * @throws NaAPIFailedException
     */
    List<NtapISCSISession> getIscsiSessions(NtapDataVServer dataVServer, NaServer naServer) throws NaAPIFailedException {
        logger.debug("getIscsiSessions: c-mode (begin)");
        List<NtapISCSISession> returnMe = new ArrayList<NtapISCSISession>();
        String nextTag = null;
        // Paging loop as in the igroup query: max-records comes from iteratorSize when it is
        // positive, and the next-tag is sent back on each following request.
        do{
        	NaElement xi = new NaElement("iscsi-session-get-iter");
    		if (controllerUtil.iteratorSize > 0L) {
    			xi.addNewChild("max-records", ""+controllerUtil.iteratorSize);
    		}
    		if(nextTag != null) {
    			xi.addNewChild("tag", nextTag);
    		}
    		
    		NaElement xo = invokeZAPI(dataVServer, naServer, xi, 0L);
    		NaElement attributesList = xo.getChildByName("attributes-list");
    		// No attributes-list means no more records. The loop breaks and the sessions gathered
    		// so far are returned.
    		if (attributesList == null) {
    			break;
    		}
            List<NaElement> sessions = getChildren(xo.getChildByName("attributes-list").getChildren());
            for (NaElement sessionInfo: sessions) {
                String nodename = sessionInfo.getChildContent("initiator-nodename");
                String alias = sessionInfo.getChildContent("initiator-alias");
                List<NtapISCSIConnection> iscsiConnections = new ArrayList<NtapISCSIConnection>();
                // Unlike the 7-mode form, a missing iscsi-session-connection-list-entries element
                // is not guarded here.
                if (sessionInfo.getChildByName("iscsi-session-connection-list-entries").getChildContent("iscsi-session-connection-list-entry-info") != null) {
                    for (NaElement entryInfo: getChildren(sessionInfo.getChildByName("iscsi-session-connection-list-entries").getChildren())) {
                        NtapISCSIConnection connection = new NtapISCSIConnection();
                        // Connections here record only the interface name. hasSession is not set,
                        // unlike the 7-mode form.
                        connection.setLocalInterface(entryInfo.getChildContent("interface-name"));
                        iscsiConnections.add(connection);
                    }
                }
                NtapISCSISession iscsiSession = new NtapISCSISession();
                iscsiSession.setInitiatorNodeName(nodename);
                iscsiSession.setInitiatorAlias(alias);
                iscsiSession.setIscsiConnections(iscsiConnections);
                returnMe.add(iscsiSession);
            }
            // Paging stops when the response has no next-tag. Failures from invokeZAPI propagate
            // unwrapped.
            nextTag = xo.getChildContent("next-tag");
        } while (nextTag != null);
        
        logger.debug("getIscsiSessions: c-mode (end): " + returnMe);
        return returnMe;
    }
    
	/**
	 * Adds a single initiator to an igroup.
	 * @param controller controller to run on
	 * @param naServer naServer to run with
	 * @param iGroupName is the name of the igroup to work on.
	 * @param initiator initiator to add to the igroup
	 * @throws NaAPIFailedException
	 */
	void addToIGroup(NtapController controller, NaServer naServer, String iGroupName, String initiator) throws NaAPIFailedException {
		// Wraps the single initiator in a one-element list so that the list form does the work and
		// the repopulation.
		addToIGroup(controller, naServer, iGroupName, Utils.toList(new String[]{initiator}));
	}
	
	/**
	 * Adds a list of initiators to an igroup.
	 * @param controller controller to run on
	 * @param naServer naServer to run with
	 * @param iGroupName is the name of the igroup to work on.
	 * @param initiator initiators to add to the igroup
	 * @throws NaAPIFailedException
	 */
	void addToIGroup(NtapController controller, NaServer naServer, String iGroupName, List<String> initiator) throws NaAPIFailedException {
		// One igroup-add call per initiator. The first failure stops the loop, and earlier
		// additions are not undone.
		for (String currInitiator: initiator) {
	        logger.debug("addToIGroup named " + iGroupName + " initiator named " + initiator);
	
	        NaElement xi = new NaElement("igroup-add");
	        xi.addNewChild("initiator", currInitiator);
	        xi.addNewChild("initiator-group-name", iGroupName);
	
	        try {
	            invokeZAPI(controller, naServer, xi, 0L);
	            // The igroup cache is blasted after each successful add.
	            blastCacheValues("igroup");
	        } catch (Exception ex) {
	            logger.error("Failed to add initiator " + initiator + " to the igroup " + iGroupName + ".", ex);
	            throw makeNaAPIFailedException("Failed to add initiator " + initiator + " to the igroup " + iGroupName + ".", ex);
	        }
		}
        // The igroup is re-read only once, after all adds succeed. A failure skips the re-read, so
        // the cached igroup may not show adds that did go through.
        repopulateIGroup(controller, naServer, iGroupName);
    }
	
    /**
     * Chooses the 7-mode or C-mode populateIGroup by runtime type. Any NtapController that is not
     * an NtapFiler is cast to NtapDataVServer, so callers must pass one of those two.
     */
    private void repopulateIGroup(NtapController controller, NaServer naServer, String iGroupName) throws NaAPIFailedException {
        if (controller instanceof NtapFiler) {
        	// Passing the igroup name makes populateIGroup update just that entry in the existing
        	// map.
        	populateIGroup((NtapFiler) controller, naServer, iGroupName);
        } else {
        	populateIGroup((NtapDataVServer) controller, naServer, iGroupName);
        }
    }
    
    /**
     * Removes each listed initiator with its own igroup-remove call, then re-reads the igroup
     * once, as addToIGroup does.
     */
    void removeFromIGroup(NtapController controller, NaServer naServer, String iGroupName, List<String> initiator, boolean force) throws NaAPIFailedException {
    	for (String currInitiator: initiator) {
	        logger.debug("addToIGroup named " + iGroupName + " initiator named " + initiator);
	
	        NaElement xi = new NaElement("igroup-remove");
	        xi.addNewChild("initiator", currInitiator);
	        xi.addNewChild("initiator-group-name", iGroupName);
	        // force is sent only when true. When it is false, the request omits it.
	        if (force) {
	        	xi.addNewChild("force", "true");
	        }
	
	        try {
	            invokeZAPI(controller, naServer, xi, 0L);
	            blastCacheValues("igroup");
	        } catch (Exception ex) {
	            logger.error("Failed to remove initiator " + initiator + " to the igroup " + iGroupName + ".", ex);
	            throw makeNaAPIFailedException("Failed to remove initiator " + initiator + " to the igroup " + iGroupName + ".", ex);
	        }
    	}
        // Skipped when any removal throws, so the cached igroup can still list initiators that
        // were already removed.
        repopulateIGroup(controller, naServer, iGroupName);
    }
    
	/**
	 * Sets the igroup's alua attribute and then refreshes the igroup from the controller.
	 */
	void setAluaEnabled(NtapController controller, NaServer naServer, String iGroupName, boolean enabled) throws NaAPIFailedException {
		// When the controller version passes atLeastLB, nothing is sent, no cache is blasted and
		// the igroup is not repopulated.
		if (NtapVersion.create(controller).atLeastLB()) {
			return;
		}
		logger.info("About to set igroup attribute alua to " + enabled + " on " + iGroupName);
		NaElement xi = new NaElement("igroup-set-attribute");
		xi.addNewChild("initiator-group-name", iGroupName);
		xi.addNewChild("attribute", "alua");
		xi.addNewChild("value", String.valueOf(enabled));
		invokeZAPI(controller, naServer, xi, 0L);
		blastCacheValues("igroup");
		// The re-read picks up the new alua value in the cached igroup.
		repopulateIGroup(controller, naServer, iGroupName);

	}
	
    /**
     * Delegates with changeIgroupName true, so an ALUA request first tries the name with an _alua
     * suffix.
     */
    NtapIGroup createIGroup(NtapController controller, NaServer naServer, final String igroupName, String protocol, String os, boolean wantALUA) throws NaAPIFailedException {
        logger.debug("createIgroup: " + igroupName + " " + protocol.toString() + " "+ os + " alua: " + wantALUA);
        return createIGroup(controller, naServer, igroupName, protocol, os, wantALUA, true);
    }
    
	/**
	 * Creates an igroup under a name not present in the controller's cached map, applies ALUA,
	 * re-reads the new igroup and returns it from the map.
	 */
	NtapIGroup createIGroup(NtapController controller, NaServer naServer, String igroupName, String protocol, String os, boolean wantALUA, boolean changeIgroupName) throws NaAPIFailedException {
        logger.debug("createIgroup: " + igroupName + " " + protocol.toString() + " "+ os + " alua: " + wantALUA);
        // First, if ALUA is wanted and renaming is allowed, try <igroup>_alua
        String newName = igroupName;
        if (wantALUA && changeIgroupName) {
        	newName = igroupName + "_alua";
        }
        int iNum = 0;
        // Then, if we get a collision, go for <igroup>XXXX where XXXX is [0-9]{4} zero-padded
        while (controller.getIGroups().containsKey(newName)) {
        	iNum++;
        	newName = String.format("%s%04d", igroupName, iNum);
        }
        igroupName = newName;
        logger.info("About to create igroup " + igroupName);
        NaElement xi = new NaElement("igroup-create");
        xi.addNewChild("initiator-group-name", igroupName);
        xi.addNewChild("os-type", os);
        // Any protocol other than iscsi, compared without regard to case, creates an fcp igroup.
        if (protocol.equalsIgnoreCase("iscsi"))
            xi.addNewChild("initiator-group-type", "iscsi");
        else
            xi.addNewChild("initiator-group-type", "fcp");

        try {
            invokeZAPI(controller, naServer, xi, 0L);
            blastCacheValues("igroup");
        } catch (Exception e) {
            logger.error("Failed to create igroup " + igroupName + " type " + os + ".", e);
            throw makeNaAPIFailedException("Failed to create igroup " + igroupName + " type " + os + "." + e.getMessage(), e);
        }
        // ALUA is applied after creation. The errnos 9104, 9105, 9010 and 13005 only log a
        // warning, so the new igroup is kept and returned without ALUA.
        try {
        	setAluaEnabled(controller, naServer, igroupName, wantALUA);
        } catch (NaAPIFailedException e) {
        	if (e.getErrno() == 9104) {
        		logger.warn("Unable to enable ALUA.  " + e.getMessage());
        	} else if (e.getErrno() == 9105) {
        		logger.warn("Unable to enable ALUA.  " + e.getMessage());
        	} else if (e.getErrno() == 9010) {
        		logger.warn("Unable to enable ALUA.  " + e.getMessage());
        	} else if (e.getErrno() == 13005) {
        		logger.warn("Unable to enable ALUA.  " + e.getMessage());
        	} else {
        		// Any other API errno turns into a wrapped failure, although the igroup has
        		// already been created.
        		throw makeNaAPIFailedException("Unable to enable ALUA.  " + e.getMessage());
        	}
        } catch (Exception e) {
        		throw makeNaAPIFailedException("Unable to enable ALUA.  " + e.getMessage(), e);
        }
        
        // The map lookup after the re-read returns the newly created igroup. It returns null if
        // the re-read did not find that name.
        repopulateIGroup(controller, naServer, igroupName);
        return controller.getIGroups().get(igroupName);
    }
	
	/**
	 * Creates an igroup with exactly the requested name when possible. If the name is already
	 * taken, it falls back to createIGroup's numbered names without the _alua suffix.
	 */
	NtapIGroup createIGroupWithName(NtapController controller, NaServer naServer, final String igroupName, String protocol, String os, boolean wantALUA) throws NaAPIFailedException {
        logger.debug("createIgroup: " + igroupName + " " + protocol.toString() + " "+ os);
        NtapIGroup newIgroup = null;
        String finalIgroupName;
        // A name already in the cached map goes straight to the suffixed path, which sets ALUA and
        // repopulates on its own.
        if (controller.getIGroups().containsKey(igroupName)) {
        	logger.info("Igroup already exists with name : " + igroupName);
        	newIgroup = createIGroup(controller, naServer, igroupName, protocol, os, wantALUA, false);
        } else {
            logger.info("About to create igroup " + igroupName);
            NaElement xi = new NaElement("igroup-create");
            xi.addNewChild("initiator-group-name", igroupName);
            xi.addNewChild("os-type", os);
            if (protocol.equalsIgnoreCase("iscsi"))
                xi.addNewChild("initiator-group-type", "iscsi");
            else
                xi.addNewChild("initiator-group-type", "fcp");

            try {
                invokeZAPI(controller, naServer, xi, 0L);
                blastCacheValues("igroup");
            } catch (NaAPIFailedException naException) {
            	logger.error("NaAPIFailedException : Failed to create igroup" + igroupName + " type " + os + "." + naException.getMessage() , naException);
            	// Only errno 9004 whose message says the initiator group already exists is
            	// recovered from. Every other API error is rethrown wrapped.
            	if ( naException.getErrno() == 9004 && naException.getMessage().contains("Initiator group already exists") ) {
                	// Initiator group already exists, create a new one with a suffix.
            		logger.info("Going to create Igroup with suffix.");
            		// Loads the existing igroup into the cached map first, so that createIGroup's
            		// collision check sees it and picks a free numbered name.
            		repopulateIGroup(controller, naServer, igroupName);
            		newIgroup = createIGroup(controller, naServer, igroupName, protocol, os, wantALUA, false);
            	} else {
            		throw makeNaAPIFailedException("Failed to create igroup " + igroupName + " type " + os + "." + naException.getMessage(), naException);
            	}
            } catch (Exception e) {
                logger.error("Failed to create igroup " + igroupName + " type " + os + ".", e);
                throw makeNaAPIFailedException("Failed to create igroup " + igroupName + " type " + os + "." + e.getMessage(), e);
            }
        }
        
        // newIgroup is null on the direct-creation path. Its name is used when the fallback
        // created one, and the requested name is used if that lookup returned nothing.
        finalIgroupName = newIgroup == null ? igroupName : newIgroup.getName();
        logger.debug("Igroup created with name : " + finalIgroupName);
        // On the fallback paths this sets ALUA a second time on the igroup createIGroup already
        // handled. The same four errnos are only logged.
        try {
        	setAluaEnabled(controller, naServer, finalIgroupName, wantALUA);
        } catch (NaAPIFailedException e) {
        	if (e.getErrno() == 9104) {
        		logger.warn("Unable to enable ALUA.  " + e.getMessage());
        	} else if (e.getErrno() == 9105) {
        		logger.warn("Unable to enable ALUA.  " + e.getMessage());
        	} else if (e.getErrno() == 9010) {
        		logger.warn("Unable to enable ALUA.  " + e.getMessage());
        	} else if (e.getErrno() == 13005) {
        		logger.warn("Unable to enable ALUA.  " + e.getMessage());
        	} else {
        		throw makeNaAPIFailedException("Unable to enable ALUA.  " + e.getMessage());
        	}
        } catch (Exception e) {
        		throw makeNaAPIFailedException("Unable to enable ALUA.  " + e.getMessage(), e);
        }
        
        // Re-reads the final igroup so the returned object reflects its current attributes.
        repopulateIGroup(controller, naServer, finalIgroupName);
        return controller.getIGroups().get(finalIgroupName);
    }

    /**
     * Destroys an igroup and drops it from the cached map without re-reading from the controller.
     */
    void destroyIGroup(NtapController controller, NaServer naServer, String igroupName, boolean force) throws NaAPIFailedException {
        logger.info("Removing igroup (7mode) " + igroupName);
        NaElement xi = new NaElement("igroup-destroy");
        xi.addNewChild("initiator-group-name", igroupName);
        // force is included only when true.
        if (force) {
        	xi.addNewChild("force", "true");
        }
        // If the call fails, the exception propagates before the cache is blasted or the map entry
        // is removed, so the cached igroup stays.
        invokeZAPI(controller, naServer, xi, 0L);
        blastCacheValues("igroup");
        // now go remove it from the controller
        controller.getIGroups().remove(igroupName);
    }

    /**
     * Sets the vserver's iSCSI node name and treats setting the same name again as success.
     */
    void setIscsiNodeName(NtapDataVServer dataVServer, NaServer naServer, String iscsiName) throws NaAPIFailedException {
        NaElement xi = new NaElement("iscsi-node-set-name");
        xi.addNewChild("node-name", iscsiName);
        String message = "Setting iscsi node name to be " + iscsiName;

        try {
            invokeZAPI(dataVServer, naServer, xi, 0L);
            blastCacheValues("iscsi-");
            logger.info(message);
        } catch (Exception ex) {
            // A failure whose text says the name equals the current target name returns quietly,
            // without blasting the cache or logging.
            if (ex.toString().contains("Specified target name is same as current target name")) {
                return;
            }
            logger.error("Failed to " + message, ex);
            throw makeNaAPIFailedException(message + " Error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Stops the vserver's iSCSI service and blasts cache values under the iscsi- key when the stop
     * succeeds. Any failure is wrapped and rethrown.
     */
    void disableISCSI(NtapDataVServer dataVServer, NaServer naServer) throws NaAPIFailedException {
        NaElement xi = new NaElement("iscsi-service-stop");
        String message = "Disabled ISCSI on " + dataVServer;

        try {
            invokeZAPI(dataVServer, naServer, xi, 0L);
            blastCacheValues("iscsi-");
            logger.info(message);
        } catch (Exception ex) {
            logger.error("Failed to " + message, ex);
            throw makeNaAPIFailedException(message + " Error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Creates the vserver's iSCSI service, or starts it when the service already exists.
     */
    void enableISCSI(NtapDataVServer dataVServer, NaServer naServer) throws NaAPIFailedException {
        NaElement xi = new NaElement("iscsi-service-create");
        String message = "Enabled ISCSI on " + dataVServer;

        try {
            invokeZAPI(dataVServer, naServer, xi, 0L);
            blastCacheValues("iscsi-");
            logger.info(message);
        } catch (Exception ex) {
            // A create failure mentioning exists is taken to mean the service is already
            // configured, so a service start is tried instead. Other create failures are rethrown
            // wrapped.
            if (ex.getMessage() != null && ex.getMessage().contains("exists")) {
                xi = new NaElement("iscsi-service-start");
                try {
                    invokeZAPI(dataVServer, naServer, xi, 0L);
                } catch (Exception ex2) {
                    if (ex2 instanceof NaAPIFailedException) {
                        NaAPIFailedException netappAtempt = (NaAPIFailedException) ex2;
                        // A start that fails with errno 13013 and already started only logs a
                        // warning, and the method goes on as if it succeeded.
                        if (netappAtempt.getErrno() == 13013 && ex2.getMessage() != null &&
                                ex2.getMessage().contains("already started")) {
                            logger.warn("ISCSI Service on " + dataVServer + " has already been started");
                        } else {
                            throw makeNaAPIFailedException(message + " Error: " + ex.getMessage(), ex);
                        }
                    } else {
                        throw makeNaAPIFailedException(message + " Error: " + ex.getMessage(), ex);
                    }

                }
                // Reached after a successful start or an already-started warning. The cache is
                // blasted and success is logged in either case.
                blastCacheValues("iscsi-");
                logger.info(message);
            } else {
                throw makeNaAPIFailedException(message + " Error: " + ex.getMessage(), ex);
            }
        }
    }

    /**
     * Creates the vserver's FCP service, or starts it when it already exists, in the same way as
     * enableISCSI.
     */
    void enableFCP(NtapDataVServer dataVServer, NaServer naServer) throws NaAPIFailedException {
        NaElement xi = new NaElement("fcp-service-create");
        String message = "Enabled FCP on " + dataVServer;

        try {
            invokeZAPI(dataVServer, naServer, xi, 0L);
            blastCacheValues("fcp-");
            logger.info(message);
        } catch (Exception ex) {
            // Only a create failure mentioning exists leads to the start attempt.
            if (ex.getMessage() != null && ex.getMessage().contains("exists")) {
                xi = new NaElement("fcp-service-start");
                try {
                    invokeZAPI(dataVServer, naServer, xi, 0L);
                } catch (Exception ex2) {
                    // Any start failure is rethrown. There is no already-started tolerance here,
                    // unlike the iSCSI form.
                    throw makeNaAPIFailedException(message + " Error: " + ex.getMessage(), ex);
                }
                blastCacheValues("fcp-");
                logger.info(message);
            } else {
                throw makeNaAPIFailedException(message + " Error: " + ex.getMessage(), ex);
            }
        }
    }

    /**
     * Returns the distinct names of the interfaces that carry an iSCSI portal on a 7-mode filer.
     */
    Set<String> getPortalInterfaceNames(NtapFiler filer, NaServer naServer) throws NaAPIFailedException {
    	// Collects the names of the interfaces that have an iscsi portal
    	logger.debug("getPortalList: ");
    	Set<String> returnMe = new HashSet<String>();
        NaElement xi = new NaElement("iscsi-portal-list-info");
        
        try {
            NaElement xo = invokeZAPI(filer, naServer, xi, 600000L);
            // Assumes iscsi-portal-list-entries exists. A missing element is caught below and
            // wrapped as a failure.
            List<NaElement> portals = getChildren(xo.getChildByName("iscsi-portal-list-entries").getChildren());
            if (portals != null) {
            	for(NaElement x: portals) {
                    // Assumes every portal has an interface-name child. A null content value is
                    // skipped on the next line.
                    String toAdd = x.getChildByName("interface-name").getContent();
            		// Set.add returns false for a name already collected, so each interface is
            		// logged once even when it has several portals.
            		if ((toAdd != null) && (returnMe.add(toAdd))) {
                    	logger.debug("getPortalList: " + toAdd + " has an iscsi portal");
            		}
            	}
            }
        } catch (Exception e) {
            logger.error("Failed to get portal list.", e);
            throw makeNaAPIFailedException("Failed to get portal list. error: " + e.getMessage(), e);
        }
        return returnMe;
    }
}
