/*
 * Queries storage controllers over ZAPI and copies what they report into the model objects:
 * cluster health and alerts, licenses, disk or volume based capacity, HA and partner state,
 * iSCSI/FCP/NFS availability, version data, autosupport settings, job completion, user
 * capabilities and MetroCluster mode. Most methods build an NaElement request, send it through
 * invokeZAPI, read named children of the reply and set fields on the controller passed in. Many of
 * them log failures and fall back to a default value instead of throwing. Paged queries resend the
 * request with the reply's next-tag until no tag comes back. Two static maps, shared by every
 * instance, hold the last MetroCluster mode seen for each admin vserver id and when it was
 * recorded.
 */
package com.soltevo.offtap;

import com.soltevo.offtap.data.NtapAdminVServer;
import com.soltevo.offtap.data.NtapClusterPeer;
import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapDataVServer;
import com.soltevo.offtap.data.NtapFiler;
import com.soltevo.offtap.data.NtapNFSInfo;
import com.soltevo.offtap.data.NtapNodeVServer;
import com.soltevo.offtap.data.NtapVServer;
import com.soltevo.offtap.data.NtapVersion;
import com.soltevo.offtap.data.NtapVolume;
import com.soltevo.offtap.exception.FlexCloneNotLicensedException;
import com.soltevo.offtap.utils.OntapVersionGuesser;
import com.soltevo.offtap.utils.Pair;
import com.soltevo.offtap.utils.Utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import netapp.manage.NaAPIFailedException;
import netapp.manage.NaAuthenticationException;
import netapp.manage.NaElement;
import netapp.manage.NaProtocolException;
import netapp.manage.NaServer;

/**
 * Works through the controllerUtil and prefs passed to BaseControllerUtil, and calls
 * controllerUtil's clone, scsi, cifs and export helpers for the probes those need.
 */
class ClusterUtil extends BaseControllerUtil {

	/**
	 * Static, so a mode recorded by one instance is visible to all of them; keyed by admin vserver
	 * id, the value is the last local or remote mode string, or "not-reachable" when the reply
	 * carried no mode.
	 */
	private static ConcurrentHashMap<String, String> adminVsToKnownMccMode = new ConcurrentHashMap<>();
	/**
	 * Epoch milliseconds of the last update for the same key; it is written on every update,
	 * including those where the mode was null.
	 */
	private static ConcurrentHashMap<String, Long> adminVsToKnownMccModeDate = new ConcurrentHashMap<>();
	
	ClusterUtil(final ControllerUtil controllerUtil, final OfftapPreferences prefs) {
		super(controllerUtil, prefs);
	}
	
	/**
	 * Reads attributes/diagnosis-status/status from diagnosis-status-get. Any exception, including
	 * a null element along that path, sets the state to "unknown", so the admin vserver always
	 * ends up with a value.
	 */
	protected void populateClusterStatus(final NtapAdminVServer adminVServer, final NaServer naServer) {		
		try {	
			NaElement result = controllerUtil.invokeZAPI(adminVServer, naServer, new NaElement("diagnosis-status-get"), 1260000L);
			String clusterStatus= result.getChildByName("attributes").getChildByName("diagnosis-status").getChildContent("status");
			adminVServer.setClusterState(clusterStatus);	
		}	
		catch (Exception e) {
			logger.error("Error retrieving cluster status for admin vserver.", e);
			adminVServer.setClusterState("unknown");
		}	
	}	
	
	/**
	 * Collects every diagnosis alert across all pages into strings of the form "SubSystem:
	 * name(id)" and joins them with commas, e.g. two alerts give "SubSystem: a(1),SubSystem:
	 * b(2)". A failure on any page sets the reason to an empty string and drops the pages already
	 * read.
	 */
	protected void populateClusterStatusMessages(final NtapAdminVServer adminVServer, final NaServer naServer) {	
		try {	
			String nextTag = null;	
			final List<String> messages = new ArrayList<String>();	
			// The first request carries no tag; each later request carries the next-tag of the
			// previous reply, and the loop stops when a reply has none.
			do {	
				NaElement xi = new NaElement("diagnosis-alert-get-iter");	
				NaElement xo = null;	
				if (nextTag != null) {	
					xi.addNewChild("tag", nextTag);	
				}	
				xo = controllerUtil.invokeZAPI(adminVServer, naServer, xi, 1260000L);	
				// num-records falls back to 0 when absent, so an empty page skips attributes-list,
				// which may not be present.
				Integer records = xo.getChildIntValue("num-records", 0);	
				if (records > 0) {	
					List<NaElement> diagInfo = ControllerUtil.getChildren(xo.getChildByName("attributes-list").getChildren());		
					for (NaElement element : diagInfo) {	
						StringBuilder statusReason = new StringBuilder();	
						statusReason.append("SubSystem: ");	
						statusReason.append(element.getChildContent("subsystem"));	
						statusReason.append("(");	
						statusReason.append(element.getChildContent("alert-id"));	
						statusReason.append(")");	
						messages.add(statusReason.toString());	
					}	
				}	
				nextTag = xo.getChildContent("next-tag");	
			} while (nextTag != null);	
			adminVServer.setClusterStateReason(Utils.join(messages, ","));	
		}	
		catch (Exception e) {	
			logger.error("Error retrieving cluster status error messages for admin vserver.", e);	
			adminVServer.setClusterStateReason("");	
		}	
	}	
	
	/**	
	 * Attempt to read the system model from the node info; any failure is ignored.	
	 * 	
	 * @param server	
	 * @param naServer	
	 */	
	void attemptToLoadSystemModel(final NtapVServer server, final NaServer naServer) {	
		// The request is built outside the try, but every later failure, any Throwable, is
		// swallowed and leaves the model unchanged.
		final NaElement xi = new NaElement("system-get-node-info-iter");		
		try {	
			NaElement xo = controllerUtil.invokeZAPI(server, naServer, xi, 1260000L);		
			final NaElement attributesList = xo.getChildByName("attributes-list");	
			if (attributesList == null) {	
				return;	
			}	
			final List<NaElement> systemInfo = ControllerUtil.getChildren(attributesList.getChildren());			
			// The model is set once per node entry, so when the reply lists several nodes, the
			// last one's model is what remains.
			for (final NaElement systems : systemInfo) {				
				server.setModel(systems.getChildContent("system-model"));	
			}		
		}	
		catch (Throwable t) {		
		}	
	}	
	
	/**
	 * For entries that carry a service name, it is added only when is-licensed parses as true.
	 * Entries without a service name add their package name in lower case, whether or not it is
	 * licensed.
	 */
	Set<String> getLicenses(final NtapFiler controller, final NaServer naServer) throws NaAPIFailedException {
		logger.debug("getLicenses: " + controller + " gathering license information");
		final Set<String> licenses = new HashSet<String>();
		String licenseZapi = "license-list-info";
		
		//if we have not gotten the controller version yet, do it now
		if (controller.getVersion() == null) {
			logger.warn("trying to get licenses before the version.  Stop and get the version.");
			// NtapVersion below reads the version stored on the controller, so it has to be
			// populated before the license API can be chosen.
			populateSystemInfo(controller, naServer);
		}

		NtapVersion ntapVersion = new NtapVersion(controller);		
		// Versions at or beyond atLeastSN use license-v2-list-info; older ones keep
		// license-list-info.
		if (ntapVersion.atLeastSN()) {
			licenseZapi = "license-v2-list-info";
		}

		NaElement result = invokeZAPI(controller, naServer, new NaElement(licenseZapi), 1260000L);
		List<NaElement> licenseInfos = getChildren(result.getChildByName("licenses").getChildren());
		for (NaElement licenseInfo : licenseInfos) {
			String service = licenseInfo.getChildContent("service");
			if (service != null) {
				if (Boolean.parseBoolean(licenseInfo.getChildContent("is-licensed"))) {
					licenses.add(service);
				}
			} else {
				if (licenseInfo.getChildContent("package") != null) {
					licenses.add(licenseInfo.getChildContent("package").toLowerCase());
				}
			}
		}
		
		return licenses;
		
	}
	
	
	/**
	 * Adds every entry's service name, or its package name when there is no service, without
	 * checking is-licensed and without changing case, unlike the filer variant.
	 */
	Set<String> getLicenses(final NtapVServer vserver, final NaServer naServer) throws NaAPIFailedException {
		logger.debug("populateLicenses(cmode): " + vserver + " gathering license information");
		final Set<String> licenses = new HashSet<String>();
				
		NtapVersion ntapVersion = new NtapVersion(vserver);		
		NaElement result = null;
		if (ntapVersion.atLeastSN()) {
			result = invokeZAPI(vserver, naServer, new NaElement("license-v2-list-info"), 1260000L);				
		} else {
			// Before atLeastSN, interim-license-list-get is tried first. Any Throwable from it
			// falls back to license-v2-list-info, and a failure of that call propagates.
			try {
				result = invokeZAPI(vserver, naServer, new NaElement("interim-license-list-get"), 1260000L);
			}
			catch(Throwable t) {
				result = invokeZAPI(vserver, naServer, new NaElement("license-v2-list-info"), 1260000L);
			}
		}

		List<NaElement> licenseInfos = getChildren(result.getChildByName("licenses").getChildren());
		for (NaElement licenseInfo : licenseInfos) {
			String service = licenseInfo.getChildContent("service");
			if (service == null) {				
				service = licenseInfo.getChildContent("package");
			} 
			licenses.add(service);
		}
		
		return licenses;
		
	}
	
	/**
	 * Probes FlexClone by asking cloneUtil to clone one path under /vol/foo to another.
	 * FlexCloneNotLicensedException leaves the set empty. NaAPIFailedException means the clone was
	 * refused for another reason, which counts as licensed. A clone that returns normally also
	 * leaves the set empty, and other exceptions propagate.
	 */
	Set<String> getLicenses(final NtapDataVServer vserver, final NaServer naServer) throws NaAPIFailedException {
		logger.debug("Determining licenses for data vserver.");
		Set<String> licenses = new HashSet<String>();
		try { 
			logger.debug("Submitting dummy clone request to test if FlexClone is licensed.");
			controllerUtil.cloneUtil.clone(vserver, naServer, "/vol/foo/EvTxT0q2rq43fnWums1Pq5uZHTcpMd1G", "/vol/foo/eZnEMmrRC4tB7sAjyv2sLByHNgTjFWz", false, null, false, null, null, false, false);

		} catch (FlexCloneNotLicensedException e) {
			logger.debug("FlexCloneNotLicensedException caught. Skipping adding FlexClone to license list.");
		} catch (NaAPIFailedException e) {
			logger.debug("FlexClone failed because the file to clone doesn't exist. Adding FlexClone to license list.");
			licenses.add("flexclone");
		}		
		return licenses;
	}

	/**
	 * Only atLeastSN versions are handled: the package goes in a license-v2-delete request. Any
	 * Throwable from it is logged and not rethrown, so the caller cannot tell a failed delete from
	 * a successful one. Older versions throw at once.
	 */
	void deleteLicense(NtapVServer vserver, NaServer naServer, String licensedPackage) throws NaAPIFailedException {
		
		logger.debug("deleteLicense(cmode): " + vserver + " package: " + licensedPackage);

		NtapVersion ntapVersion = new NtapVersion(vserver);
		NaElement result = null;
		if (ntapVersion.atLeastSN()) {
			try {
				NaElement xi = new NaElement("license-v2-delete");
				
				NaElement license = new NaElement("package", licensedPackage);
				xi.addChildElem(license);

				result = invokeZAPI(vserver, naServer, xi, 0L);					
				// Runs only after the delete call returned, passing the "license-" prefix to
				// blastCacheValues.
				blastCacheValues("license-");
			}
			catch(Throwable t) {
				logger.error("Failed : deleteLicense(cmode): " + vserver + " package: " + licensedPackage);
			}	
		} else {		
			throw makeNaAPIFailedException("Failed : deleteLicense(cmode): " + vserver + " package: " + licensedPackage + "license delete not supported");
		}
	}
	

	/**
	 * All codes travel in one license-v2-add request, each as a license-code-v2 child of codes; an
	 * empty list sends an empty codes element. Failure handling matches deleteLicense: logged on
	 * atLeastSN, an exception on older versions.
	 */
	void addLicenses(NtapVServer vserver, NaServer naServer, List<String> licenses) throws NaAPIFailedException {
		
		logger.debug("addLicenses(cmode): " + vserver + " licenses: " + licenses);

		NtapVersion ntapVersion = new NtapVersion(vserver);
		NaElement result = null;
		if (ntapVersion.atLeastSN()) {
			try {
				NaElement xi = new NaElement("license-v2-add");
				
				NaElement codes = new NaElement("codes");
				for(String license : licenses) {
					NaElement licenseCode = new NaElement("license-code-v2", license);
					codes.addChildElem(licenseCode);
				}				
				xi.addChildElem(codes);

				result = invokeZAPI(vserver, naServer, xi, 0L);
				// Reached only when the add call returned without throwing.
				blastCacheValues("license-");
			}
			catch(Throwable t) {
				logger.error("Failed : addLicenses(cmode): " + vserver + " licenses: " + licenses);
			}	
		} else {		
			throw makeNaAPIFailedException("Failed : addLicenses(cmode): " + vserver + " licenses: " + licenses + "license add not supported");
		}
	}
	
	/**
	 * Follows attributes/cluster-identity-info/cluster-uuid from cluster-identity-get. A reply
	 * missing either element fails with a null dereference, not with NaAPIFailedException.
	 */
	String getClusterId(NtapVServer vserver, NaServer naServer) throws NaAPIFailedException {
		logger.debug("getClusterId (c-mode): " + vserver);
		NaElement result = invokeZAPI(vserver, naServer, new NaElement("cluster-identity-get"), 1260000L);
		NaElement attributes = result.getChildByName("attributes");
		NaElement info = attributes.getChildByName("cluster-identity-info");
		return info.getChildContent("cluster-uuid");
	}	
	
	/**
	 * Returns false when the controller has no license set. An exact match returns true at once.
	 * Otherwise both names are normalised, hyphens to underscores and upper case, and a license
	 * counts when it starts with the feature, e.g. feature "flex-clone" matches license
	 * "flex_clone_v2" because "FLEX_CLONE_V2" starts with "FLEX_CLONE".
	 */
	static boolean isLicensed(final NtapController controller, String feature) { 

		if (controller.getLicenses() != null) {
			if (controller.getLicenses().contains(feature)) return true;

			String originalFeature = feature;
			for(String curr :controller.getLicenses()) {
				String originalCurr = curr;
				curr = curr.replaceAll("-", "_");
				curr = curr.toUpperCase();

				// The feature is normalised again on each pass; the conversion is idempotent, so
				// each comparison sees the same value.
				feature = feature.replaceAll("-", "_");
				feature = feature.toUpperCase();

				if (curr.startsWith(feature)) {
					logger.debug("Considering " + originalCurr + " to be acceptable match for " + originalFeature);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Determine total storage capacity of a vserver from its data disks.
	 * 
	 * @param vserver
	 * @param naServer
	 */
	void populateSpaceTotals(final NtapVServer vserver, final NaServer naServer) {
		// Data vservers get their totals from their volumes; no disk query is sent.
		if (vserver instanceof NtapDataVServer) {
			calculateSpaceByVolumes(vserver);
			return;
		}

		NaElement xo;
		NaElement xi;
		List<NaElement> storageDiskInfoList;
		Boolean moreToProcess = false;

		xi = new NaElement("storage-disk-get-iter");
		NaElement query = null;
		// For a node vserver, the query keeps only disks whose home-node-name equals the node's
		// name; other vserver types send no query and get every disk.
		if (vserver instanceof NtapNodeVServer) {
			query = new NaElement("query");
			NaElement storageDiskInfo = new NaElement("storage-disk-info");
			NaElement queryDiskOwnerInfo = new NaElement("disk-ownership-info");
			queryDiskOwnerInfo.addNewChild("home-node-name", vserver.getName());
			storageDiskInfo.addChildElem(queryDiskOwnerInfo);
			query.addChildElem(storageDiskInfo);
			xi.addChildElem(query);
		}

		// Page size follows iteratorSize, capped at 2000: 5000 becomes 2000, 500 stays 500. At
		// zero or below, no max-records is sent and the server picks the size.
		if (controllerUtil.iteratorSize > 0) {
			long temporaryIteratorSize = controllerUtil.iteratorSize;
			if (temporaryIteratorSize > 2000) {
				temporaryIteratorSize = 2000;
			}
			xi.addNewChild("max-records", "" +temporaryIteratorSize);
		}

		xo = null;

		// Capacity is reset before summing, so repeated calls do not add to an earlier total.
		vserver.getUsage().setCapacity(0L);

		do {
			try {
				// A failed page ends the loop with an error log; capacity and free keep whatever
				// earlier pages added.
				xo = invokeZAPI(vserver, naServer, xi, 1260000L);
			} catch (NaAPIFailedException e) {
				xo = null;
			}
			logger.trace("populateSpaceTotals: " + xo);
			if(xo != null) {
				logger.trace("populateSpaceTotals: records=" + xo.getChildContent("num-records"));
				if (Integer.valueOf(xo.getChildContent("num-records")) == 0) {
					logger.warn("populateSpaceTotals: No disks found on " + vserver);
					moreToProcess = false;
				} else if (xo.getChildByName("attributes-list") != null) {
					storageDiskInfoList = ControllerUtil.getChildren(xo.getChildByName("attributes-list").getChildren());		
					for (NaElement storageDiskInfo : storageDiskInfoList) {
						NaElement raidInfo = storageDiskInfo.getChildByName("disk-raid-info");
						// Only disks whose RAID position is "data" add capacity, as
						// physical-blocks times 4096; e.g. 1000 blocks add 4,096,000. A missing
						// block count adds 0.
						if (raidInfo.getChildContent("position").equals("data")) {
							vserver.getUsage().setCapacity(
									vserver.getUsage().getCapacity()
									+ (raidInfo.getChildLongValue("physical-blocks", 0L) * 4096L));
							logger.trace("populateSpaceTotals: Found data disk " + storageDiskInfo.getChildContent("disk-name") + " size=" + (raidInfo.getChildLongValue("physical-blocks", 0L) * 4096L));
						}
					}

					// Free is recomputed after each page as capacity so far minus used, and used
					// is not set in this method.
					vserver.getUsage().setFree(vserver.getUsage().getCapacity() - vserver.getUsage().getUsed());

					if (xo.getChildContent("next-tag") == null) {
						moreToProcess = false;
					} else {
						moreToProcess = true;
						// The tag child is created on the first page that returns a next-tag and
						// overwritten on later pages, so the request never carries two tags.
						if(xi.getChildByName("tag") != null) {
							xi.getChildByName("tag").setContent(xo.getChildContent("next-tag"));
						} else {
							xi.addNewChild("tag", xo.getChildContent("next-tag"));
						}
					}
				} else {
					logger.trace("populateSpaceTotals: " + xo);
					moreToProcess = false;
				}
			} else {
				logger.error("populateSpaceTotals: " + vserver + " storage-disk-get-iter returned null.");				
				moreToProcess = false;
			}
		} while (moreToProcess);

		logger.debug("populateSpaceTotals: done " + vserver + " TotalCapacity=" + vserver.getUsage().getCapacity() + " UsedCapacity=" + vserver.getUsage().getUsed());

	}

	/**
	 * Non-vfilers sum the physical-space of disks that are both raid-state "present" and raid-type
	 * "data". vfilers take their totals from their volumes instead.
	 */
	void populateSpaceTotals(final NtapFiler filer, final NaServer naServer) {
		if (!filer.isVfiler()) {	
			logger.debug("populateSpaceTotals: start " + filer);
			try {
				NaElement result = invokeZAPI(filer, naServer, new NaElement("disk-list-info"), 1260000L);
				if (result != null) {
					List<NaElement> disksInfo = ControllerUtil.getChildren(result.getChildByName("disk-details").getChildren());
					// An empty disk list logs an error and leaves capacity and free untouched
					// rather than zeroing them.
					if (disksInfo.size() > 0) {
						filer.getUsage().setCapacity(0L);
						for (NaElement diskInfo : disksInfo) {
							if (diskInfo.getChildContent("raid-state").equals("present")
									&& diskInfo.getChildContent("raid-type").equals("data")) {
								filer.getUsage().setCapacity(filer.getUsage().getCapacity() + diskInfo.getChildLongValue("physical-space", 0L));
							}
						}
						// Free is updated only when some capacity was found, so a filer with no
						// counted data disks keeps its previous free value.
						if (filer.getUsage().getCapacity() > 0) {
							filer.getUsage().setFree(filer.getUsage().getCapacity() - filer.getUsage().getUsed());
						}
					} else {
						logger.error("populateSpaceTotals: " + filer + " no disks reported!");
					}
				}
			} catch (NaAPIFailedException e) {
				// Errno 13114 is logged as a warning and any other errno as an error; neither is
				// rethrown, and the done line still logs the current capacity.
				if (e.getErrno() == 13114) {
					logger.warn("populateSpaceTotals: " + filer + " Failed to get space totals. " + e.getMessage());
				} else {
					logger.error("populateSpaceTotals: " + filer + " Failed to get space totals. " + e.getMessage());
				}							
			}
			logger.debug("populateSpaceTotals: done " + filer + " TotalCapacity=" + filer.getUsage().getCapacity());
		} else {
			calculateSpaceByVolumes(filer);
		}
	}

	/**
	 * Sum the usage of the controller's volumes into its usage totals.
	 * 
	 * @param c
	 */
	protected void calculateSpaceByVolumes(NtapController c) {
		// Sums size total, size used and free space over every volume of the controller; with no
		// volumes all four totals become 0.
		Long totalAllocated = 0L, totalUsed = 0L, totalFree = 0L;
		for (NtapVolume vol : c.getVolumes().values()) {
			totalAllocated += vol.getSizeTotal();
			totalUsed += vol.getSizeUsed();
			totalFree += vol.getFreeSpace();
		}
		c.getUsage().setAllocated(totalAllocated);
		// Capacity is set equal to the allocated total, so for these controllers capacity means
		// the sum of volume sizes.
		c.getUsage().setCapacity(c.getUsage().getAllocated());
		c.getUsage().setUsed(totalUsed);
		c.getUsage().setFree(totalFree);
	}

	/**
	 * Retrieve node partner and own status from cluster for the node.
	 * 
	 * @param node
	 * @param naServer
	 */
	void populateClusterInfo(final NtapNodeVServer node, final NaServer naServer) {
		// Asks cf-get-partner for this node by name and, only when a partner name comes back
		// non-empty, sends a second cf-status request for the node's state. An API failure is
		// logged and leaves partner and status as they were.
		logger.debug("getClusterInfo: start " + node);
		try {			
			NaElement xi = new NaElement("cf-get-partner");
			xi.addNewChild("node", node.getName());
			NaElement	result = invokeZAPI(node, naServer, xi, 1260000L);
			if (!result.getChildContent("partner").isEmpty()) {
				node.setPartner(result.getChildContent("partner"));
				xi = new NaElement("cf-status");
				xi.addNewChild("node", node.getName());
				result = invokeZAPI(node, naServer, xi, 1260000L);
				node.setClusterStatus(result.getChildContent("state"));
			}
		} catch (NaAPIFailedException ex) {
			logger.error("getClusterInfo: " + node +" Failed to get cluster info. " + ex.getMessage());							
		}
	}

	/**
	 * Retrieve cf state, HA mode, partner name and FCP cf mode for the filer.
	 * 
	 * @param filer
	 * @param naServer
	 */
	void populateClusterInfo(final NtapFiler filer, final NaServer naServer) {
		// Three requests run in order: cf-status, then cf-get-partner, then fcp-get-cfmode. A
		// failure stops the rest, and fields already set keep their new values.
		logger.debug("populateClusterInfo: start " + filer);
		try {			
			NaElement	result = invokeZAPI(filer, naServer, new NaElement("cf-status"), 600000L);
			filer.setCfState(result.getChildContent("state"));
			filer.setHaMode(result.getChildContent("current-mode"));

			result = invokeZAPI(filer, naServer, new NaElement("cf-get-partner"), 600000L);
			filer.setPartnerName(result.getChildContent("partner"));

			result = invokeZAPI(filer, naServer, new NaElement("fcp-get-cfmode"), 600000L);
			filer.setCfMode(result.getChildContent("fcp-cfmode"));
		} catch (NaAPIFailedException ex) {
			// Errno 13114 is treated as a warning and clears the filer's error message; any other
			// errno marks the filer as having hit an error.
			if (ex.getErrno() == 13114) {
				logger.warn("populateClusterInfo: " + filer +" Failed to get cluster info. " + ex.getMessage());								
				filer.setErrorMessage(null);
			} else {
				logger.error("populateClusterInfo: " + filer +" Failed to get cluster info. " + ex.getMessage());
				filer.setErrorEncountered(true);				
			}
		}
	}

	/**
	 * Walks every cluster-peer-get-iter page and builds one NtapClusterPeer per entry. The list is
	 * assigned after the catch, so a failure on a later page still stores the peers read before
	 * it.
	 */
	void populateClusterPeers(final NtapAdminVServer adminVServer, final NaServer naServer) {	
		List<NtapClusterPeer> peerList = new ArrayList<NtapClusterPeer>();
		try {	
			String nextTag = null;	
			final List<String> messages = new ArrayList<String>();	
			do {	
				NaElement xi = new NaElement("cluster-peer-get-iter");	
				NaElement xo = null;	
				if (nextTag != null) {	
					xi.addNewChild("tag", nextTag);	
				}	
				// This call passes an extra false argument to invokeZAPI, unlike the other paged
				// calls in this class.
				xo = controllerUtil.invokeZAPI(adminVServer, naServer, xi, false, 1260000L);	
				Integer records = xo.getChildIntValue("num-records", 0);	
				if (records > 0) {	
					List<NaElement> peerInfo = ControllerUtil.getChildren(xo.getChildByName("attributes-list").getChildren());		
					for (NaElement element : peerInfo) {	
						NtapClusterPeer peer = new NtapClusterPeer();					
						peer.setAvailability(element.getChildContent("availability"));	
						peer.setName(element.getChildContent("cluster-name"));
						peer.setUuid((element.getChildContent("cluster-uuid")));
						// Each entry must carry a peer-addresses element; an entry without one
						// raises an exception that ends the paging with the peers gathered so far.
						peer.setAddress(element.getChildByName("peer-addresses").getChildContent("remote-inet-address"));
						peerList.add(peer);
						logger.debug("Adding the following peer " + peer.getName() + " to the adminvserver " + adminVServer);
					}
				}	
				nextTag = xo.getChildContent("next-tag");	
			} while (nextTag != null);	
		}	
		catch (Exception e) {	
			logger.error("Error retrieving cluster peer status for admin vserver.", e);	
		}
		adminVServer.setclusterPeers(peerList);
	}
	
	/**
	 * Each of the three service checks has its own try, so a failure marks only that service
	 * disabled and the next check still runs.
	 */
	void populateServices(final NtapFiler filer, final NaServer naServer) throws NaAPIFailedException {
		try {
			NaElement	xo = invokeZAPI(filer, naServer, new NaElement("iscsi-service-status"), 1260000L);
			if (Boolean.parseBoolean(xo.getChildContent("is-available"))) {
				filer.setIscsiEnabled(true);
				logger.info("initializeFiler: " + filer + " iscsi is licensed and enabled.");
			} else {
				filer.setIscsiEnabled(false);
				logger.warn("initializeFiler: " + filer + " iscsi is licensed BUT NOT enabled.");
			}					
		} catch (NaAPIFailedException ex) {
			logger.error("Failed to get the iscsi-service-status", ex);
			filer.setIscsiEnabled(false);
		}
		try {
			NaElement	xo = invokeZAPI(filer, naServer, new NaElement("fcp-service-status"), 1260000L);
			if (Boolean.parseBoolean(xo.getChildContent("is-available"))) {
				filer.setFcpEnabled(true);
				logger.info("initializeFiler: " + filer + " fcp is licensed and enabled.");
			} else {
				filer.setFcpEnabled(false);
				logger.warn("initializeFiler: " + filer + " fcp is licensed BUT NOT enabled.");
			}				
		} catch (NaAPIFailedException ex) {
			logger.error("Failed to get the fcp-service-status", ex);
			filer.setFcpEnabled(false);
		}
		try {
			NaElement	xo = invokeZAPI(filer, naServer, new NaElement("nfs-status"), 1260000L);
			if (Boolean.parseBoolean(xo.getChildContent("is-enabled"))) {
				filer.setNfsEnabled(true);
				logger.info("initializeFiler: " + filer + " nfs is licensed and enabled.");
			} else {
				filer.setNfsEnabled(false);
				logger.warn("initializeFiler: " + filer + " nfs is licensed BUT NOT enabled.");
			}				
		} catch (NaAPIFailedException ex) {
			logger.error("Failed to get the nfs-status", ex);
			filer.setNfsEnabled(false);
		}
	}

	/**
	 * Three independent checks, iSCSI, FCP and NFS, each under its own try; an API failure marks
	 * that service disabled and moves on.
	 */
	void populateServices(final NtapDataVServer dataVServer, final NaServer naServer) throws NaAPIFailedException {
		logger.debug("populateServices (c-mode): start");
		try {
			// iscsi
			NaElement	xo = invokeZAPI(dataVServer, naServer, new NaElement("iscsi-service-get-iter"), 1260000L);
			NaElement iscsiAttributesList = xo.getChildByName("attributes-list");
			if(iscsiAttributesList != null) {
				// Every service entry overwrites the flag, so when several entries are returned,
				// the last one decides; the node name is stored only for an available entry.
				for(NaElement iscsiServiceInfo : getChildren(iscsiAttributesList.getChildren())) {
					if (Boolean.parseBoolean(iscsiServiceInfo.getChildContent("is-available"))) {
						dataVServer.setIscsiEnabled(true);
						dataVServer.setiScsiNodeName(iscsiServiceInfo.getChildContent("node-name"));
						logger.info("populateServices: " + dataVServer + " iscsi is licensed and enabled.");
					} else {
						dataVServer.setIscsiEnabled(false);
						logger.warn("populateServices: " + dataVServer + " iscsi is licensed BUT NOT enabled.");
					}				
				}
			}
		} catch (NaAPIFailedException ex) {
			logger.error("Failed to get the iscsi service status", ex);
			dataVServer.setIscsiEnabled(false);
		}
		try {
			// fcp
			NaElement	xo = invokeZAPI(dataVServer, naServer, new NaElement("fcp-service-get-iter"), 1260000L);
			NaElement fcpAttributesList = xo.getChildByName("attributes-list");
			if (null != fcpAttributesList) {
				for (NaElement fcpServiceInfo : getChildren(fcpAttributesList.getChildren())) {
					if (Boolean.parseBoolean(fcpServiceInfo.getChildContent("is-available"))) {
						dataVServer.setFcpEnabled(true);
						// FC interfaces are loaded only when FCP is available; a
						// NaAPIFailedException from that load reaches the catch below and turns
						// FCP off again.
						controllerUtil.scsiUtil.populateFcInterfaces(dataVServer, naServer);
						logger.info("populateServices: " + dataVServer + " fcp is licensed and enabled.");
					} else {
						dataVServer.setFcpEnabled(false);
						logger.warn("populateServices: " + dataVServer + " fcp is licensed BUT NOT enabled.");
					}
				}
			}
		} catch (NaAPIFailedException ex) {
			logger.error("Failed to get the fcp service status", ex);
			dataVServer.setFcpEnabled(false);
		}
		try {
			// nfs
			NaElement	xo = invokeZAPI(dataVServer, naServer, new NaElement("nfs-service-get"), 1260000L);
			NaElement nfsAttributes = xo.getChildByName("attributes");
			if (nfsAttributes != null) {
				NaElement nfsServiceInfo = nfsAttributes.getChildByName("nfs-info");
				if (Boolean.parseBoolean(nfsServiceInfo.getChildContent("is-nfs-access-enabled"))) {
					dataVServer.setNfsEnabled(true);
				} else {
					dataVServer.setNfsEnabled(false);
				}
				// This info line is logged whether the access flag was true or false.
				logger.info("populateServices: " + dataVServer + " nfs is licensed and enabled.");
				NtapNFSInfo nfsInfo = new NtapNFSInfo();
				if (Boolean.parseBoolean(nfsServiceInfo.getChildContent("is-nfsv3-enabled"))) {
					nfsInfo.setNfsv3Enabled(true);
					logger.info("populateServices: " + dataVServer + " nfs v3 is enabled.");
				}
				// The v4.1 domain and name are copied only when v4.1 is enabled, and the pNFS flag
				// is checked only then too.
				if (Boolean.parseBoolean(nfsServiceInfo.getChildContent("is-nfsv41-enabled"))) {
					nfsInfo.setNfsv41Enabled(true);
					nfsInfo.setNfsv41ImplementationIdDomain(nfsServiceInfo.getChildContent("nfsv41-implementation-id-domain"));
					nfsInfo.setNfsv41ImplementationIdName(nfsServiceInfo.getChildContent("nfsv41-implementation-id-name"));
					if (Boolean.parseBoolean(nfsServiceInfo.getChildContent("is-nfsv41-pnfs-enabled"))) {
						nfsInfo.setNfsv41pNFSEnabled(true);
					}
					logger.info("populateServices: " + dataVServer + " nfs v41 is enabled. pNFS enable status=" + nfsInfo.isNfsv41pNFSEnabled());
				}
				dataVServer.setNfsInfo(nfsInfo);
			} else {
				dataVServer.setNfsEnabled(false);
				logger.warn("populateServices: " + dataVServer + " nfs is licensed BUT NOT enabled.");
			}
		} catch (NaAPIFailedException ex) {
			// a 15661 failure is reported as NFS not enabled rather than as an error
			if (ex.getMessage().contains("15661")) {
				logger.warn("populateServices: " + dataVServer + " nfs is licensed BUT NOT enabled.");
			} else {
				logger.error("Failed to get the nfs status", ex);
			}
			// Every NFS failure ends with NFS disabled; the message text decides only whether it
			// is logged as a warning or an error.
			dataVServer.setNfsEnabled(false);
		}
		logger.debug("populateServices (c-mode): end");
	}

	/**
	 * Sends system-get-version once, then hands the reply to the filer or vserver populateVersion,
	 * which store the raw string and return an NtapVersion.
	 */
	NtapVersion populateSystemInfo(final NtapController controller, final NaServer naServer) throws NaAPIFailedException {
		NaElement xi = new NaElement("system-get-version");
		NaElement xo = invokeZAPI(controller, naServer, xi, 1260000L);

		// Anything that is not an NtapFiler is cast to NtapVServer, so other controller types fail
		// with ClassCastException.
		if(controller instanceof NtapFiler) {
			return populateVersion((NtapFiler)controller, naServer, xo);
		} else {
			return populateVersion((NtapVServer)controller, xo);
		}
	}
	
	/**
	 * Stores the raw version string, reads the ONTAPI version onto the filer, then asks
	 * OntapVersionGuesser for a version from the string. The ONTAPI read has to come first because
	 * the fallback guess uses its minor version.
	 */
	NtapVersion populateVersion(final NtapFiler filer, final NaServer naServer, NaElement versionInfo) throws NaAPIFailedException {
		String xoVersion = null;
		if (versionInfo != null) {
			logger.trace("populateSystemInfo: " +filer.getName() + " " + versionInfo);
			xoVersion = versionInfo.getChildContent("version");
			logger.debug("populateSystemInfo: " + filer.getName() + " version returned from system-get-version: " + xoVersion);
			filer.setRawVersionString(xoVersion);

			//now get the ontapi version
			controllerUtil.clusterUtil.populateONTAPIVersion(filer, naServer);
			OntapVersionGuesser versionGuesser = controllerUtil.versionGuesser;
			String guessedVersion = OntapVersionGuesser.fromVersionString(xoVersion);

			//if we failed to get a version from the string, then try to get a clue from what we read from the system
			if(guessedVersion == null) {
				// Reached when the version string gave no result; the guess then rests on the
				// ONTAPI minor version read just above.
				logger.warn("Failed to determine version from '" + xoVersion + "'.  Reading system-ontapi-version...");
				versionGuesser = controllerUtil.versionGuesser;
				guessedVersion = OntapVersionGuesser.fromOntapiVersion(filer.getOntapiVersion().getMinorVersion());
				logger.warn("Guessed ONTAP version as " + guessedVersion + " given ontapi minor version of " + filer.getOntapiVersion().getMinorVersion());
			}

			// A guess from either source is stored on the filer, and the returned NtapVersion is
			// built from it.
			if (guessedVersion != null) {

				logger.info("populateSystemInfo: " + filer.getName() + " assigning version of '" +guessedVersion + "'");
				filer.setVersion(guessedVersion);
				return new NtapVersion(filer);
			}
		}

		// Reached when the reply was null or neither guess produced a version; it is logged and
		// then thrown.
		logger.error("Failed to determine version for 7-mode filer (" + filer + ") with version string: " + xoVersion);
		throw makeNaAPIFailedException("Failed to determine version for 7-mode filer (" + filer + ") with version string: " + xoVersion);
	}
	
	/**
	 * Unlike filers, vservers take generation, major and minor directly from
	 * version-tuple/system-version-tuple, and no guessing is involved. A reply without
	 * version-tuple throws as unsupported.
	 */
	NtapVersion populateVersion(final NtapVServer dataVServer, NaElement versionInfo) throws NaAPIFailedException {

		if (versionInfo != null) {
			logger.trace("populateSystemInfo: " + dataVServer + " " + versionInfo);
			logger.debug("populateSystemInfo: " + dataVServer + " version returned from system-get-version: " + versionInfo.getChildContent("version"));
			dataVServer.setRawVersionString(versionInfo.getChildContent("version"));
			// is-clustered is parsed as a boolean, so an absent value stores false.
			dataVServer.setVersionClustered(Boolean.parseBoolean(versionInfo.getChildContent("is-clustered")));
			if (versionInfo.getChildByName("version-tuple") != null) {
				dataVServer.setVersionGeneration(versionInfo.getChildByName("version-tuple").getChildByName("system-version-tuple").getChildContent("generation"));
				dataVServer.setVersionMajor(versionInfo.getChildByName("version-tuple").getChildByName("system-version-tuple").getChildContent("major"));
				dataVServer.setVersionMinor(versionInfo.getChildByName("version-tuple").getChildByName("system-version-tuple").getChildContent("minor"));
				return new NtapVersion(dataVServer);
			} else {
				throw makeNaAPIFailedException("populateSystemInfo: Unable to get version tuple, unsupported version.");
			}
		} else {
			throw makeNaAPIFailedException("populateSystemInfo: Unable to get version information.");
		}	
	}
	
	/**
	 * Opens its own NaServer for the controller, and any failure doing so is rethrown as
	 * NaAPIFailedException. Filers read the autosupport.enable option, where "on" in any case
	 * means enabled. Admin vservers send one autosupport-config-get per node, and "true" in any
	 * case means enabled. Other controller types are left untouched.
	 */
	void populateAsupInfo(NtapController controller) throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {
		NaServer naServer = null;
		try {
			naServer = getNaServer(controller);
		} catch (Exception e) {
			logger.error("updateControllerAsupInfo: Unable to get NaServer " + controller, e);
			throw makeNaAPIFailedException("updateControllerAsupInfo: Unable to get NaServer " + controller, e);
		}
		if(controller instanceof NtapFiler) {
			NaElement api = new NaElement("options-get");
			api.addNewChild("name", "autosupport.enable");
			NaElement result = invokeZAPI(controller, naServer, api, 1260000L);
			String asupStatus = result.getChildByName("value").getContent();
			if (asupStatus.equalsIgnoreCase("on")) {
				((NtapFiler)controller).setAsupEnabled(true);
			} else {
				((NtapFiler)controller).setAsupEnabled(false);
			}
		} else if(controller instanceof NtapAdminVServer) {
			for(NtapNodeVServer node : ((NtapAdminVServer)controller).getNodeVServers().values()) {
				NaElement api = new NaElement("autosupport-config-get");
				api.addNewChild("node-name", node.getName());
				// Each node is passed as the controller but shares the admin vserver's NaServer; a
				// failure for one node propagates and skips the remaining nodes.
				NaElement result = invokeZAPI(node, naServer, api, 1260000L);
				String asupStatus = result.getChildByName("attributes").getChildByName("autosupport-config-info").getChildByName("is-enabled").getContent();
				if (asupStatus.equalsIgnoreCase("true")) {
					node.setAsupEnabled(true);
				} else {
					node.setAsupEnabled(false);
				}
			}
		}
	}

	/**
	 * Queries system-node-get-iter filtered by node name and reads the first node-details-info.
	 * The flag is true only for the exact text "true"; a reply without attributes-list leaves it
	 * unchanged, and an API failure is logged and leaves it unchanged.
	 */
	void populateAffInfo(NtapNodeVServer node, NaServer naServer) {
		
		NaElement xi = new NaElement("system-node-get-iter");
		NaElement query = new NaElement("query");
		NaElement nodeDetails = new NaElement("node-details-info");
		nodeDetails.addNewChild("node", node.getName());
		query.addChildElem(nodeDetails);
		xi.addChildElem(query);
		
		try {
			NaElement xo = invokeZAPI(node, naServer, xi, 1260000L);
			if(xo != null && xo.getChildByName("attributes-list") != null) {
				NaElement details = xo.getChildByName("attributes-list").getChildByName("node-details-info");
				if(details != null && "true".equals(details.getChildContent("is-all-flash-optimized"))) {
					node.setAllFlashOptimized(true);
				} else {
					node.setAllFlashOptimized(false);
				}
			}
		} catch (NaAPIFailedException e) {
			logger.error("ZAPI failure trying to get all flash fas information for node: " + node.getName(), e);
			return;
		}
		
	}
	
	
	/**
	 * Sums capacity over the listed flash devices whose node child equals this node's name,
	 * skipping other nodes' devices and entries with no capacity, e.g. "512" and "1024" give 1536.
	 * No device info stores 0, and an API failure also stores 0.
	 */
	void populateFlashCacheInfo(NtapNodeVServer node, NaServer naServer) {
		NaElement api = new NaElement("flash-device-list-info");
		api.addNewChild("node", node.getName());
		try {
			NaElement result = invokeZAPI(node, naServer, api, 1260000L);
			NaElement deviceInfo = result.getChildByName("flash-device-info");
			int cacheCapacity = 0;
			if (deviceInfo != null) {
				List<NaElement> listOfDevices = deviceInfo.getChildren();

				for (NaElement device : listOfDevices) {
					String flashCacheNode = device.getChildByName("node").getContent();
					if (flashCacheNode.equals(node.getName())) {
						String flashCacheCapacity = device.getChildContent("capacity");
						if (flashCacheCapacity != null) {
							cacheCapacity = cacheCapacity + Integer.valueOf(flashCacheCapacity);
						} else {
							logger.debug("populateFlashCacheInfo: flashCacheCapacity was null, cacheCapacity was set to 0");
						}
					}
				}
			}
			// The total is stored even when it is 0, so a node without matching devices is reset
			// rather than left with an older value.
			node.setFlashCacheCapacity(cacheCapacity);
		} catch (NaAPIFailedException e) {
			logger.error("in populateFlashCacheInfo:" + e.getLocalizedMessage());
			logger.info("flash-device-list-info zapi was not found, cacheCapacity was set to 0");
			node.setFlashCacheCapacity(0);
		}

	}
	
	
	void populateHighAvailabilityMode(NtapNodeVServer node, NaServer naServer) {
	
		NaElement api = new NaElement("cf-status");
		api.addNewChild("node", node.getName());

		try {	
			NaElement result = invokeZAPI(node, naServer, api, 1260000L);
			String currentMode = result.getChildContent("current-mode");
			if(currentMode == null) {
				// no mode reported, default to ha
				currentMode = "ha";
			}
			// An explicit is-enabled of "false" overrides any reported mode with "non_ha"; an
			// absent is-enabled keeps the mode.
			if("false".equals(result.getChildContent("is-enabled"))) {
				currentMode = "non_ha";
			}
			node.setHighAvailabilityMode(currentMode);
		} catch (NaAPIFailedException e) {
			// Only this exact message text is mapped to "non_ha"; every other failure stores null
			// as the mode.
			if(e.getMessage().equals("Internal Error (errno=13114)")){
				logger.info("DOT version is below 8.2 and it's non_ha so get this exception");
				logger.info("in populateHighAvailabilityMode: " + e.getLocalizedMessage());
				node.setHighAvailabilityMode("non_ha");
			} else {
				logger.error("unknown reason for the exception in populateHighAvailabilityMode:"+ e.getLocalizedMessage());
				node.setHighAvailabilityMode(null);
			}
		}

	}
	
	/**
	 * Parses major and minor as integers onto the controller's ONTAPI version. Errno 13003 is
	 * rethrown with a privileges message, and every other errno is rethrown with a generic message
	 * that leaves out the original text.
	 */
	void populateONTAPIVersion(NtapController controller, NaServer naServer) throws NaAPIFailedException {
		NaElement xi = new NaElement("system-get-ontapi-version");
		int[] ontapiVer = new int[2];
		try {
			NaElement xo = invokeZAPI(controller, naServer, xi, 1260000L);
			ontapiVer[0] = Integer.parseInt(xo.getChildContent("major-version"));
			ontapiVer[1] = Integer.parseInt(xo.getChildContent("minor-version"));
			controller.getOntapiVersion().setMajorVersion(ontapiVer[0]);
			controller.getOntapiVersion().setMinorVersion(ontapiVer[1]);
			logger.debug("populateONTAPIVersion: ONTAPI version found to be: " + ontapiVer[0] + "." + ontapiVer[1]);
		} catch (NaAPIFailedException e) {
			if (e.getErrno() == 13003) {
				String errorMsg = "populateONTAPIVersion: " +controller + " insufficient privileges (system-get-ontapi-version)." + e.getMessage();
				logger.error(errorMsg);
				throw makeNaAPIFailedException(errorMsg);
			} else {
				String errorMsg = "populateONTAPIVersion: " + controller + " unspecified error.";
				logger.error(errorMsg);
				throw makeNaAPIFailedException(errorMsg);
			}
		}
	}

	/**
	 * Same as the five-argument form with sendError false, so it always returns the job state.
	 */
	public String blockUntilJobCompletion(final NaServer naServer, final long jobId, final int timeout, final int poll)
			throws NaAPIFailedException {
		return blockUntilJobCompletion(naServer, jobId, timeout, poll, false);
	}
	
	/**
	 * Polls job-completed-get-iter for this job id. A reply without attributes-list means the job
	 * has not finished yet, and the thread sleeps poll seconds before trying again. It returns the
	 * job state, or null when timeout seconds pass without a finished job.
	 */
	String blockUntilJobCompletion(final NaServer naServer, final long jobId, final int timeout, final int poll, final boolean sendError) throws NaAPIFailedException {
		logger.debug("Waiting " + timeout + " seconds for job: " + jobId + " to complete.");
		NaElement xi = new NaElement("job-completed-get-iter");
		NaElement query = new NaElement("query");
		NaElement jobInfoQuery = new NaElement("job-info");
		jobInfoQuery.addNewChild("job-id", String.valueOf(jobId));
		query.addChildElem(jobInfoQuery);
		xi.addChildElem(query);

		// Timeout and poll are in seconds; e.g. timeout 60 with poll 5 allows about twelve polls.
		// Because the deadline is checked only before each call, the last sleep can end past it.
		long expireTime = System.currentTimeMillis() + (timeout * 1000);
		String jobCompletionState = null, jobFailureError = null;

		boolean expired = false;
		while (jobCompletionState == null && System.currentTimeMillis() < expireTime) {
			// This overload takes no controller, only the NaServer, and the last argument is 0L.
			NaElement xo = invokeZAPI(naServer, xi, 0L);
			NaElement attributesList = xo.getChildByName("attributes-list");
			if (attributesList != null) {
				List<NaElement> jobInfos = getChildren(attributesList.getChildren());
				// The query is filtered to a single job id, so only the first entry is read.
				NaElement jobInfo = jobInfos.get(0);
				jobCompletionState = jobInfo.getChildContent("job-state");
				jobFailureError = jobInfo.getChildContent("job-completion");
				logger.info("Job (" + jobId + ") completed in state: " + jobCompletionState + " with message: " + jobInfo.getChildContent("job-completion"));
			} else {
				logger.info("Job (" + jobId + ") has not completed.  Waiting " + poll + " seconds before polling again.");
				try {
					Thread.sleep(poll * 1000);
				} catch (InterruptedException e) {
				}
			}
		}
		
		// With sendError, any state other than "success" is replaced by the job-completion text;
		// e.g. a state of "failure" returns that job's completion message.
		if(sendError && jobCompletionState != null && !jobCompletionState.equals("success")) {
			jobCompletionState = jobFailureError;
		}
		
		return jobCompletionState;
	}
	
	/**
	 * True only when the first useradmin-user-info name equals the username. Errno 13114 means the
	 * user is absent and returns false. Other API failures also end in false, while any non-API
	 * exception, such as a missing useradmin-users element, is rethrown as NaAPIFailedException.
	 */
	boolean useradminUserExists(final NtapFiler filer, final NaServer naServer, final String username) throws NaAPIFailedException {
		
		NaElement xi = new NaElement("useradmin-user-list");
		xi.addNewChild("user-name", username);
		
		try {
			//useradmin-user-list			
			NaElement	result = invokeZAPI(filer, naServer, xi, 600000L);

			NaElement userInfo = result.getChildByName("useradmin-users").getChildByName("useradmin-user-info");
			if (username.equals(userInfo.getChildContent("name"))) {
					return true;
			}
		}catch (NaAPIFailedException e) {
			if (e.getErrno() == 13114) {
				logger.info(username + " does not exist on " + filer);
				return false;
			}
		}
		catch (Exception ex) {
			logger.error("Failed to get the available zapis for user " + filer.getConnectUserName() + ".", ex);
			throw makeNaAPIFailedException("Failed to get the available zapis for user " + filer.getConnectUserName() + ex.getMessage(), ex);
		}
		return false;
	}


	/**
	 * Asks for the node's details through its admin vserver's NaServer; the node counts as up only
	 * when node-details-info contains node-uptime. An empty reply, an API failure or any other
	 * exception returns false.
	 */
	boolean isNodeUp(NtapNodeVServer controller) {

		logger.debug("Enter getUptime for node: " + controller.getName());

		NaElement xi = new NaElement("system-node-get-iter");
		NaElement query = new NaElement("query");
		NaElement nodeDetails = new NaElement("node-details-info");
		nodeDetails.addNewChild("node", controller.getName());
		query.addChildElem(nodeDetails);
		xi.addChildElem(query);

		try {
			NaServer naServer = getNaServer(controller.getAdminVServer());
			NaElement xo = invokeZAPI(controller, naServer, xi, 0L);
			if (xo != null && xo.getChildByName("attributes-list") != null) {
				NaElement details = xo.getChildByName("attributes-list").getChildByName("node-details-info");
				return (details != null && details.getChildByName("node-uptime") != null);
			}
		} catch (NaAPIFailedException e) {
			logger.error("ZAPI failure trying to get uptime for node: " + controller.getName(), e);
		}
		catch (Exception e) {
			logger.error("Unexpected error processing ZAPI result for node-uptime.  Assuming node is down: " + controller.getName(), e);
		}
		
		logger.debug("No uptime information found.  Assuming node is down: " + controller.getName());
		return false;		
	}	
	
	
	/**
	 * The user "root" gets the wildcard "*". A name containing a backslash is treated as a domain
	 * user: its SID and group map are fetched, and for each group whose domain user list contains
	 * the SID, that group's mapped value is added. Any other user gets the names of their allowed
	 * capabilities.
	 */
	Set<String>  getUserAvailableZapis(final NtapFiler filer, final NaServer naServer) throws NaAPIFailedException {
		Set<String> availableZapis = new HashSet<String>();
			
		if ("root".equals(filer.getConnectUserName())) {
			availableZapis.add("*");
		} else if (filer.getConnectUserName().contains("\\")) {
			// If we are in AD world, get zapis from domainuser of the groups the user belongs to.
			String sid = controllerUtil.cifsUtil.cifsLookup(filer, naServer);
			// The map is keyed by group name; the value added for a matching group is whatever
			// getUserGroups stored for that key.
			Map<String, String> groups = controllerUtil.exportUtil.getUserGroups(filer, naServer);
			NaElement xi;
			for (String group : groups.keySet()) {
				xi = new NaElement("useradmin-domainuser-list");
				xi.addNewChild("group-name", group);
				try {
					final NaElement xo = invokeZAPI(filer, naServer, xi, 600000L);
					for (final NaElement naSid : getChildren(xo.getChildByName("user-identifiers").getChildren())) {
						// The first matching identifier is enough for a group, so the loop stops
						// there.
						if (sid.equals(naSid.getContent())) {
							availableZapis.add(groups.get(group));
							break;
						}
					}
				}
				catch (Exception ex) {
					logger.error("Failed to get the domainuser list.", ex);
					throw makeNaAPIFailedException("Failed to get the domainuser list." + ex.getMessage(), ex);
				}
			}

		} else {	
			// If we are in the local user world
			NaElement xi = new NaElement("useradmin-user-list");
			xi.addNewChild("user-name", filer.getConnectUserName());
			xi.addNewChild("verbose", "true");
			try {
				//useradmin-user-list			
				NaElement	result = invokeZAPI(filer, naServer, xi, 600000L);

				NaElement userInfo = result.getChildByName("useradmin-users").getChildByName("useradmin-user-info");
				List<NaElement> capabilities = getChildren(userInfo.getChildByName("allowed-capabilities").getChildren());
				for (NaElement capability : capabilities) {
					availableZapis.add(capability.getChildContent("name"));
				}
			}
			catch (Exception ex) {
				logger.error("Failed to get the available zapis for user " + filer.getConnectUserName() + ".", ex);
				throw makeNaAPIFailedException("Failed to get the available zapis for user " + ex.getMessage(), ex);
			}
		}

		// The result is added to the filer's existing set, so entries from earlier calls stay.
		filer.getUserAvailableZapis().addAll(availableZapis);

		return availableZapis;
	}
	
	/**
	 * Sends metrocluster-get to the target admin vserver and returns a Pair holding either the
	 * source or the target admin vserver id, always with a null second part, or null when no entry
	 * gives a known mode. Each entry also records both sides' modes in the static maps and may
	 * notify MCC listeners.
	 */
	Pair<String, String> getMCCTargetForClusterMinimalTimeout(final NtapAdminVServer sourceAdminVs, final NtapAdminVServer targetAdminVs, final NaServer naServer) throws NaAPIFailedException {
		// The result is either the source admin vserver or the like-named target (DR) admin vserver
		final NaElement xi = new NaElement("metrocluster-get");
		try {
			// Connection and invocation timeouts come from prefs, and retries are turned off.
			// These settings stay on the passed NaServer after this method returns.
			if (naServer instanceof HelpfulNaServer) {
				((HelpfulNaServer) naServer).setZapiConnectionTimeout(prefs.getZapiConnectionTimeout());
				((HelpfulNaServer) naServer).setZapiTimeout(prefs.getZapiInvocationMinimalTimeout());
				((HelpfulNaServer) naServer).setAllowRetry(false);
			}
			final NaElement xo = invokeZAPI(targetAdminVs, naServer, xi, 600000L);
			if (xo == null) {
				return null;
			}
			NaElement attributesList = xo.getChildByName("attributes");
			if (attributesList == null) {
				return null;
			}
			// Each child of attributes is read as one local/remote mode pair.
			final List<NaElement> vServerInfoList = ControllerUtil.getChildren(attributesList.getChildren());			
			if (vServerInfoList != null) {
				boolean any = false;
				for (final NaElement vServerInfo : vServerInfoList) {
					any = true;
					String state = null;
					String remoteState = null;
					logger.debug("getMCCTargetForClusterMinimalTimeout - Preparing to process vServerInfo of " + vServerInfo);
					// A failure while reading the modes leaves them null, which is then recorded
					// as "not-reachable".
					try {
						state = vServerInfo.getChildContent("local-mode");
						remoteState = vServerInfo.getChildContent("remote-mode");
					} catch (Exception e) {
					}
					logger.debug("getMCCTargetForClusterMinimalTimeout - Values are now " + state + " and " + remoteState);
					boolean forceUpdate = false;
					// The compound |= evaluates its right side every time, so both the target's
					// local mode and the source's remote mode are always recorded. forceUpdate is
					// true when either side just moved from waiting_for_switchback to normal.
					forceUpdate |= updateAdminVsToKnownMccMode(targetAdminVs.getId(), state);
					forceUpdate |= updateAdminVsToKnownMccMode(sourceAdminVs.getId(), remoteState);
					logger.debug("getMCCTargetForClusterMinimalTimeout - overall map is now " + adminVsToKnownMccMode);
					try {
						// When the target reports switchover, the source is chosen only if its
						// remote mode is waiting_for_switchback or normal; otherwise the target is
						// chosen.
						if ("switchover".equals(state)) {
							if (remoteState != null && (remoteState.equals("waiting_for_switchback") || remoteState.equals("normal"))) {
								// remote side reports it is operational again, so use the source side
								return new Pair<String, String>(sourceAdminVs.getId(), null);
							} else {
								// target side is now acting on source's behalf as the source side is nonoperational.
								return new Pair<String, String>(targetAdminVs.getId(), null);
							}
						} else if ("normal".equals(state) || "waiting_for_switchback".equals(state)) {
							// i.e. only thing that works is the source side.
							return new Pair<String, String>(sourceAdminVs.getId(), null);
						}
					} finally {
						// The finally block runs before each return, so the switchback notice is
						// sent even when a target has already been chosen, with the source id as
						// old and the target id as new.
						if (forceUpdate) {
							// Notify listeners shortly after a switchback to normal mode
							final MCCSwitchEvent switchEvent = new MCCSwitchEvent();
							switchEvent.setOldControllerId(sourceAdminVs.getId());
							switchEvent.setNewControllerId(targetAdminVs.getId());
							MCCManager.getInstance(this.controllerUtil.controllerManager).notifyListenersInABit(switchEvent);
						}
					}
					// Unknown or missing mode: look at the next entry
				}
				if (!any) {
					logger.debug("getMCCTargetForClusterMinimalTimeout - got non-empty response, but had no child elements, functionally empty");
				}
				// Reached when the reply had no children or every entry had a mode other than
				// switchover, normal or waiting_for_switchback.
				return null;
			} else {
				logger.debug("getMCCTargetForClusterMinimalTimeout - got empty response");
				return null;
			}
		} catch (final NaAPIFailedException e) {
			// Only NaAPIFailedException is wrapped with the source name; other exceptions
			// propagate unchanged.
			throw makeNaAPIFailedException("Could not get MCCTargetForClusterMinimalTimeout with minimal timeout for " + sourceAdminVs, e);
		}
	}
	
	/**
	 * Records a mode for the key and returns true only for a change from "waiting_for_switchback"
	 * to "normal". A prior "not-reachable" followed by "normal" returns false, and so does a first
	 * sighting.
	 */
	private boolean updateAdminVsToKnownMccMode(final String controllerKey, final String state) { 
		String existingValue = adminVsToKnownMccMode.get(controllerKey);
		// The timestamp is updated before the null check, so an unreachable reading still
		// refreshes it.
		adminVsToKnownMccModeDate.put(controllerKey, System.currentTimeMillis());
		if (state != null) { 
			adminVsToKnownMccMode.put(controllerKey, state);
			if (existingValue != null) { 
				if (!existingValue.equals(state)) { 
					if (existingValue.equals("waiting_for_switchback") && state.equals("normal")) {
						return true;
					}
				}
			}
		} else { 
			// A null mode overwrites any earlier value with "not-reachable", so a later "normal"
			// after it does not count as a switchback.
			adminVsToKnownMccMode.put(controllerKey, "not-reachable");
		}
		return false;
	}
	
	/**
	 * Returns null for an id that has never been recorded.
	 */
	public String getMccState(final String controllerId) { 
		return adminVsToKnownMccMode.get(controllerId);
	}
	
	/**
	 * Milliseconds of the last update for the id, or null when it has never been recorded.
	 */
	public Long getMccStateDate(final String controllerId) { 
		return adminVsToKnownMccModeDate.get(controllerId);
	}
	

	/**
	 * Fills defaults before building the ems-autosupport-log request: a null or blank computer
	 * name becomes the local host name, or "unknown" when that lookup fails; a null event id
	 * becomes "0"; a null category becomes a single space. Any failure of the call is rethrown as
	 * NaAPIFailedException carrying the message.
	 */
	void emsLogger(NtapController controller, NaServer naServer, String message, String level, String app, String version, Boolean sendAlert, String computerName, String eventId, String category) throws NaAPIFailedException {

		if(null==computerName || computerName.trim().equals("")){
			try {
				InetAddress local = InetAddress.getLocalHost();
				computerName = local.getHostName();
			} catch(UnknownHostException e) {
				logger.error("Cannot find the local host address" + e.getMessage());
				computerName = "unknown";
			}
		}

		if(null==eventId){
			eventId = "0";
		}

		if(null==category){
			category = " ";
		}

		NaElement xi = new NaElement("ems-autosupport-log");

		// sendAlert is written as its Boolean text, "true" or "false".
		xi.addNewChild("auto-support", sendAlert.toString());
		xi.addNewChild("category", category);
		xi.addNewChild("computer-name", computerName);
		xi.addNewChild("event-description", message);
		xi.addNewChild("app-version", version);
		xi.addNewChild("event-id", eventId);
		xi.addNewChild("event-source", app);
		xi.addNewChild("log-level", level);

		logger.info("logging level " + level + " to EMS: " + message);

		try {
			invokeZAPI(controller, naServer, xi, 0L);
		} catch (Exception ex) {
			logger.error("Unable to add message to EMS on controller. " + message, ex);
			throw makeNaAPIFailedException("Unable to add message to EMS on controller. " + message, ex);
		}
	}

	/**
	 * Passes null computer name, event id and category so the full method applies its defaults.
	 */
	void emsLogger(NtapController controller, NaServer naServer, String message, String level, String app, String version, Boolean sendAlert) throws NaAPIFailedException {	
		logger.debug("Enter emsLogger: " + message + " level: " + level.toString());
		emsLogger(controller, naServer, message, level, app, version, sendAlert, null, null, null);
	}

	/**
	 * Sends two independent snmp-get requests for fixed object ids: the first value is stored as
	 * an integer global status, 0 when absent, and the second as the status message text. A failed
	 * request marks the controller as having hit an error and leaves that field unchanged.
	 */
	public void populateControllerStatus(final NtapController controller, final NaServer naServer) {
		logger.debug("getControllerStatus: start " + controller);
		NaElement	xi = new NaElement("snmp-get");
		NaElement	xo = null;
		xi.addNewChild("object-id", ".1.3.6.1.4.1.789.1.2.2.4.0");
		try {
			xo = invokeZAPI(controller, naServer, xi, 0L);
		} catch (NaAPIFailedException e) {
			controller.setErrorEncountered(true);
		}
		if(xo != null) {
			controller.setGlobalStatus(xo.getChildIntValue("value", 0));
			logger.debug("getControllerStatus: " + controller + " set status to " + controller.getGlobalStatus());
		}
		
		// The second request runs even when the first one failed.
		xi = new NaElement("snmp-get");
		xi.addNewChild("object-id", ".1.3.6.1.4.1.789.1.2.2.25.0");
		xo = null;
		try {
			xo = invokeZAPI(controller, naServer, xi, 0L);
		} catch (NaAPIFailedException e) {
			controller.setErrorEncountered(true);
		}
		if(xo != null) {
			controller.setGlobalStatusMessage(xo.getChildContent("value"));
			logger.debug("getControllerStatus: " + controller + " set status reason to " + controller.getGlobalStatusMessage());
		}
	}
	
	/**
	 * Replaces the filer's license set first, and that refresh can throw. Without a "cluster"
	 * license the result is true. With one, the result is false only when cf-status reports the
	 * service enabled and its state is not "CONNECTED". Any exception during that check leaves the
	 * result true.
	 */
	boolean isClusterOk(final NtapFiler filer, final NaServer naServer) throws NaAPIFailedException {
		
		logger.debug("Entering isClusterOk");
		boolean ok = true;
		filer.setLicenses(getLicenses(filer,naServer));

		// We want to see if the cluster service has been licensed
		if (filer.getLicenses().contains("cluster")) {
						
			// We want to find out if cluster is actively enabled
			try {
				NaElement xi = new NaElement("cf-status");
				NaElement xo = invokeZAPI(filer, naServer, xi, 600000L);
				xo.getChildContent("is-enabled");			
				
				// An absent or non-"true" is-enabled counts as not enabled and keeps the result
				// true.
				if (Boolean.parseBoolean(xo.getChildContent("is-enabled"))) {
					String state = xo.getChildContent("state");
					logger.info("Cluster is enabled and the state is " + state);
					if(state.equals("CONNECTED")){
						logger.info("isClusterOk: will return true.");
					} else {
						ok = false;
						logger.warn("isClusterOk: will return false.");
					}
				} else {
					logger.info("Cluster is not enabled. clusterOK status is set to true.");
				}
			} catch (Exception e) {
				logger.error("isClusterOk: caught excpetion.  clusterOK status is set to true.", e);
			} 
		} else {
			logger.info("cluster license was not present, clusterOK status is set to true.");
		}

		return ok;
	}
	
	/**
	 * True when vfiler-list-info succeeds and no listed vfiler is named "vfiler0", including a
	 * reply with no vfilers element; false when the call fails or "vfiler0" is listed.
	 */
	boolean isStraightVFiler(final NtapFiler filer, final NaServer naServer) {
		NaElement xi = new NaElement("vfiler-list-info");
		NaElement xo = null;
		
		boolean isDirectVfiler = true;
		try {
			// This overload takes no timeout argument, unlike the other calls in this class.
			xo = invokeZAPI(filer, naServer, xi);
		} catch (NaAPIFailedException e) {
			isDirectVfiler = false;
		}

		if(xo != null && xo.getChildByName("vfilers") != null) {
			List<NaElement> vFilers = ControllerUtil.getChildren(xo.getChildByName("vfilers").getChildren());
			if (vFilers != null) {
				for (NaElement vfiler : vFilers) {
					if("vfiler0".equals(vfiler.getChildContent("name"))){
						isDirectVfiler = false;
						break;
					}
				}
			}
		}
		return isDirectVfiler;
	}
}
