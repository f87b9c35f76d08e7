package com.soltevo.offtap;
import com.soltevo.offtap.data.NtapAdminVServer;
import com.soltevo.offtap.data.NtapClusterPeer;
import com.soltevo.offtap.data.NtapConnectionInfo;
import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapDataVServer;
import com.soltevo.offtap.data.NtapDataVServerPeer;
import com.soltevo.offtap.data.NtapDataset;
import com.soltevo.offtap.data.NtapExportRule;
import com.soltevo.offtap.data.NtapFiler;
import com.soltevo.offtap.data.NtapLun;
import com.soltevo.offtap.data.NtapProvisioningPolicy;
import com.soltevo.offtap.data.NtapQosThroughput;
import com.soltevo.offtap.data.NtapStorageService;
import com.soltevo.offtap.data.NtapVServer;
import com.soltevo.offtap.data.NtapVersion;
import com.soltevo.offtap.data.NtapVolume;
import com.soltevo.offtap.utils.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import netapp.manage.NaAPIFailedException;
import netapp.manage.NaAuthenticationException;
import netapp.manage.NaProtocolException;
import netapp.manage.NaServer;

import org.apache.log4j.Logger;

/**
 * Entry point that resolves a controller ID to its model object and sends each request to the
 * matching helper. Most operations have separate paths for NtapFiler and vserver types. The
 * dataset, LUN and volume methods at the end do not use the controller registry. Each of those
 * builds a DFM connection from the given connection info on every call.
 */
public class ControllerManager {
	private static Logger logger = Logger.getLogger(ControllerManager.class);

	final ControllerUtil controllerUtil;
	private SnapshotUtil snapshotUtil;
	private ExportUtil exportUtil;
	private VolumeUtil volumeUtil;
	private ScsiUtil scsiUtil;
	private ClusterUtil clusterUtil;
	private DfmUtil dfmUtil;
	private NetworkUtil networkUtil;
	private VServerUtil vserverUtil;
	private QosUtil qosUtil;
	private AggregateUtil aggrUtil;

	/**
	 * Live controllers keyed by ID. Every per-controller operation below looks its target up here.
	 * The same map is passed to initializeVServer, so that call works on the shared registry
	 * rather than a copy.
	 */
	private final ConcurrentHashMap<String, NtapController> controllers = new ConcurrentHashMap<String, NtapController>();

	/**
	 * Retrieves the list of export rules of a cluster mode data vserver.
	 *
	 * @param controllerId ID of filer
	 * @return list of exports rules
	 *
	 * @throws NaAuthenticationException authentication failures
	 * @throws NaAPIFailedException ZAPI request failures
	 * @throws NaProtocolException protocol failures (e.g HTTP failure)
	 * @throws IOException IO errors
	 */
	public List<NtapExportRule> getExportRules(String controllerId)
			throws NaAuthenticationException, NaAPIFailedException,
			NaProtocolException, IOException {
		logger.debug("getExportRules: begin");
		List<NtapExportRule> exportRules = new ArrayList<NtapExportRule>();
		NtapDataVServer controller = demandCModeDataVS(controllerId);
		// Unlike the QoS calls, export rules use the data vserver's own connection. The list
		// returned is whatever exportUtil returns.
		exportRules = this.exportUtil.getExportRules(controller, controllerUtil.getNaServer(controller));
		logger.debug("getExportRules: end");
		return exportRules;
	}

	/**
	 * Create an export rule within the given parameters on a cluster mode data vserver.
	 *
	 * @param controllerId ID of filer
	 * @param policyName The name of the exports policy to which the rule will be added.
	 * @param clientMatch The host(s) for which the rule applies.
	 * @param roRule The read-only access rule.
	 * @param rwRule The read-write access rule.
	 * @param allowSetUid Whether setuid-related bits are allowed.
	 * @param allowDeviceCreation Whether the creation of special devices in the volume is allowed.
	 * @param protocol The protocols for which the rule applies.
	 * @param anonymousUserId A user ID to be granted permissions.
	 * @param superUserSecurity The security flavors to be granted root access.
	 * @param ruleIndex The index in the exports policy at which the rule will be added.
	 *
	 * @throws NaAuthenticationException authentication failures
	 * @throws NaAPIFailedException ZAPI request failures
	 * @throws NaProtocolException protocol failures (e.g HTTP failure)
	 * @throws IOException IO errors
	 */
	public void createExportPolicyRule(String controllerId, String policyName, String clientMatch,
			String roRule, String rwRule, boolean allowSetUid, boolean allowDeviceCreation, String protocol,
			String anonymousUserId, String superUserSecurity, int ruleIndex)
					throws NaAuthenticationException, NaAPIFailedException,
					NaProtocolException, IOException {
		logger.debug("createExportPolicyRule: begin");
		// The data vserver's own connection is used here, so the rule is created in the context of
		// that vserver.
		NtapDataVServer controller = demandCModeDataVS(controllerId);
		this.exportUtil.createExportPolicyRule(controller, controllerUtil.getNaServer(controller), policyName, clientMatch, roRule, rwRule, allowSetUid, allowDeviceCreation, protocol, anonymousUserId, superUserSecurity, ruleIndex);
		logger.debug("createExportPolicyRule: end");
	}

	/**
	 * Destroy an export rule from an exports policy of a cluster mode data vserver.
	 *
	 * @param controllerId ID of filer
	 * @param policyName The name of the exports policy from which the rule will be removed.
	 * @param ruleIndex The index of the rule.
	 *
	 * @throws NaAuthenticationException authentication failures
	 * @throws NaAPIFailedException ZAPI request failures
	 * @throws NaProtocolException protocol failures (e.g HTTP failure)
	 * @throws IOException IO errors
	 */
	public void destroyExportPolicyRule(String controllerId, String policyName, int ruleIndex)
			throws NaAuthenticationException, NaAPIFailedException,
			NaProtocolException, IOException {
		logger.debug("destroyExportPolicyRule: begin");
		NtapDataVServer controller = demandCModeDataVS(controllerId);
		this.exportUtil.destroyExportPolicyRule(controller, controllerUtil.getNaServer(controller), policyName, ruleIndex);
		logger.debug("destroyExportPolicyRule: end");
	}

	public void createQosPolicyWithMaxAndMinThroughput(String controllerId, String policyName, NtapQosThroughput maxThroughput, NtapQosThroughput minThroughput)
			throws IOException, NaAuthenticationException, NaProtocolException, NaAPIFailedException {
		NtapDataVServer vserver = checkQosSupport(controllerId);
		// QoS calls go through the admin vserver's connection, not the data vserver's own.
		// checkQosSupport has already ensured the admin vserver is not null.
		NaServer naServer = controllerUtil.getNaServer(vserver.getAdminVServer());

		// Every QoS entry point sanitizes the name the same way, so create, assign and delete all
		// refer to the same policy for the same input name.
		policyName = sanitizePolicyName(policyName);

		// Passes max before min, matching this method's own parameter order, even though the
		// called method's name lists min first. Swapping these would silently exchange the limits.
		this.qosUtil.createQosPolicyWithMinAndMaxThroughput(vserver, naServer, policyName, maxThroughput.toONTAPResolution(), minThroughput.toONTAPResolution());
	}

	public void createQosPolicyWithMaxThroughput(String controllerId, String policyName, NtapQosThroughput maxThroughput)
			throws IOException, NaAuthenticationException, NaProtocolException, NaAPIFailedException {
		NtapDataVServer vserver = checkQosSupport(controllerId);
		NaServer naServer = controllerUtil.getNaServer(vserver.getAdminVServer());

		policyName = sanitizePolicyName(policyName);

		this.qosUtil.createQosPolicyWithMaxThroughput(vserver, naServer, policyName, maxThroughput.toONTAPResolution());
	}

	public void createQosPolicyWithMinThroughput(String controllerId, String policyName, NtapQosThroughput minThroughput)
			throws IOException, NaAuthenticationException, NaProtocolException, NaAPIFailedException{
		NtapDataVServer vserver = checkQosSupport(controllerId);
		NaServer naServer = controllerUtil.getNaServer(vserver.getAdminVServer());

		policyName = sanitizePolicyName(policyName);

		this.qosUtil.createQosPolicyWithMinThroughput(vserver, naServer, policyName, minThroughput.toONTAPResolution());
	}

	public void assignQosPolicyToFile(String controllerId, String policyName, String volumeName, String path)
			throws IOException, NaAuthenticationException, NaProtocolException, NaAPIFailedException {
		NtapDataVServer vserver = checkQosSupport(controllerId);
		NaServer naServer = controllerUtil.getNaServer(vserver.getAdminVServer());

		policyName = sanitizePolicyName(policyName);

		this.qosUtil.assignQosPolicyToFile(vserver, naServer, policyName, volumeName, path);
	}

	public void removeQosPolicyFromFile(String controllerId, String volumeName, String path)
			throws IOException, NaAuthenticationException, NaProtocolException, NaAPIFailedException {
		// Removal assigns the policy name "none". That name still goes through
		// assignQosPolicyToFile, so it is sanitized and QoS support is checked like any other
		// name.
		assignQosPolicyToFile(controllerId, "none", volumeName, path);
	}

	public void deleteQosPolicy(String controllerId, String policyName)
			throws IOException, NaAuthenticationException, NaProtocolException, NaAPIFailedException {
		NtapDataVServer vserver = checkQosSupport(controllerId);
		NaServer naServer = controllerUtil.getNaServer(vserver.getAdminVServer());

		policyName = sanitizePolicyName(policyName);

		this.qosUtil.deleteQosPolicy(vserver, naServer, policyName);
	}

	/**
	 * Returns the data vserver only when QoS can be used: the controller exists, it is an
	 * NtapDataVServer, it has an admin vserver, and that admin vserver's version passes
	 * atLeastSN(). Every failure is an unchecked UnsupportedOperationException rather than one of
	 * the declared Na exceptions. Any registered controller that is not an NtapDataVServer reaches
	 * the last branch.
	 */
	private NtapDataVServer checkQosSupport(String controllerId) {
		// ConcurrentHashMap rejects null keys, so a null controllerId throws NullPointerException
		// here rather than the "not found" error.
		NtapController controller = controllers.get(controllerId);
		if (controller instanceof NtapDataVServer) {
			NtapDataVServer vserver = (NtapDataVServer) controller;
			NtapAdminVServer adminVServer = vserver.getAdminVServer();

			if (adminVServer == null) {
				throw new UnsupportedOperationException("Controller (" + controllerId +
						") is a direct connect vserver.  Cluster admin vserver access is required " +
						"to create QoS policies.");
			}

			// The version comes from the admin vserver, which is why the null check above must run
			// first.
			NtapVersion version = NtapVersion.create(adminVServer);
			if (!version.atLeastSN()) {
				throw new UnsupportedOperationException("Controller (" + controllerId +
						") had a version of '" + version + "' and QoS Policies only exist on 8.2 cDOT or higher");
			}

			return vserver;
		} else if (controller == null) {
			throw new UnsupportedOperationException("Controller (" + controllerId + ") not found");
		} else {
			throw new UnsupportedOperationException("Controller (" + controllerId +
					") was 7-mode, and QoS Policies only exist on 8.2 cDOT or higher");
		}
	}

	/**
	 * Replaces every non-alphanumeric character with an underscore, puts "N" in front of a leading
	 * underscore, then cuts the name to 127 characters. For example, "gold tier!" becomes
	 * "gold_tier_", and "-fast" becomes "_fast" and then "N_fast". The prefix is added before the
	 * length cut, so the result never exceeds 127 characters. A 127-character input that starts
	 * with a non-alphanumeric character loses its last character to make room for the "N".
	 */
	public String sanitizePolicyName(String policyName) {
		// convert anything non-alphanumeric to an underscore
		policyName = StringUtils.replaceNonAlphanumerics(policyName, "_");

		// avoid a leading underscore by prefixing "N"
		if (policyName.startsWith("_")) {
			policyName = "N" + policyName;
		}

		// no more than 127 chars
		if (policyName.length() > 127) {
			policyName = policyName.substring(0, 127);
		}

		return policyName;
	}

	public void updateAggregates(String controllerId)
			throws NaAuthenticationException, NaAPIFailedException,
			NaProtocolException, IOException {
		logger.debug("updateAggregates: begin");
		NtapController controller = demandController(controllerId);

		// Controllers that are neither NtapFiler nor NtapVServer fall through both checks, so
		// nothing is refreshed and no error is raised.
		if (controller instanceof NtapFiler) {
			this.aggrUtil.populateAggregates((NtapFiler)controller, controllerUtil.getNaServer(controller));
		}
		else if (controller instanceof NtapVServer) {
			this.aggrUtil.populateAggregates((NtapVServer)controller, controllerUtil.getNaServer(controller));
		}
		logger.debug("updateAggregates: finish");
	}

	public void updateAggregate(String controllerId, String aggrName)
			throws NaAuthenticationException, NaAPIFailedException,
			NaProtocolException, IOException {
		updateAggregate(controllerId, aggrName, Collections.<String>emptySet());
	}

	/**
	 * elementsToRetrieve is only used for vservers; the filer path ignores it. The two-argument
	 * overload passes an empty set.
	 */
	public void updateAggregate(String controllerId, String aggrName, Set<String> elementsToRetrieve)
			throws NaAuthenticationException, NaAPIFailedException,
			NaProtocolException, IOException {
		logger.debug("updateAggregate " + aggrName);
		NtapController controller = demandController(controllerId);
		if (controller instanceof NtapFiler)
			this.aggrUtil.populateAggregate((NtapFiler)controller, controllerUtil.getNaServer(controller), aggrName);
		else if (controller instanceof NtapVServer)
			this.aggrUtil.populateAggregate((NtapVServer) controller, controllerUtil.getNaServer(controller), aggrName, elementsToRetrieve);
		logger.debug("updateAggregate: finish");
	}

	public void updateIGroups(String controllerId)
			throws NaAuthenticationException, NaAPIFailedException,
			NaProtocolException, IOException {
		logger.debug("updateIGroups: begin");
		NtapController controller = demandDataController(controllerId);

		// If the controller matches neither type, this method does nothing.
		if (controller instanceof NtapFiler) {
			this.scsiUtil.populateIGroups((NtapFiler)controller, controllerUtil.getNaServer(controller));
		} else if (controller instanceof NtapDataVServer) {
			this.scsiUtil.populateIGroups((NtapDataVServer)controller, controllerUtil.getNaServer(controller));
		}
		logger.debug("updateIGroups: finish");
	}

	public void updateVServerAttributes(String controllerId, String vserverName)
			throws NaAuthenticationException, NaAPIFailedException,
			NaProtocolException, IOException {
		logger.debug("updateVServerAttributes: begin");
		NtapVServer controller = demandCModeController(controllerId);

		// The registry map is passed in together with the vserver name, so initializeVServer can
		// read or change the shared set of controllers.
		this.controllerUtil.initializeVServer(controller, controllerUtil.getNaServer(controller), false, controllers, vserverName);
		logger.debug("updateVServerAttributes: finish");
	}

	public void updateIGroup(String controllerId, String iGroupName)
			throws NaAuthenticationException, NaAPIFailedException,
			NaProtocolException, IOException {
		logger.debug("updateIGroup: " + iGroupName);
		NtapController controller = demandDataController(controllerId);

		if (controller instanceof NtapFiler) {
			this.scsiUtil.populateIGroup((NtapFiler)controller, controllerUtil.getNaServer(controller), iGroupName);
		} else if (controller instanceof NtapDataVServer) {
			this.scsiUtil.populateIGroup((NtapDataVServer)controller, controllerUtil.getNaServer(controller), iGroupName);
		}
		logger.debug("updateIGroup: finish");
	}

	public void updateVolumes(String controllerId)
			throws NaAuthenticationException, NaAPIFailedException,
			NaProtocolException, IOException {
		logger.debug("updateVolumes: begin");
		NtapController controller = demandDataController(controllerId);

		if (controller instanceof NtapFiler) {
			this.volumeUtil.populateVolumes((NtapFiler)controller, controllerUtil.getNaServer(controller));
		} else if (controller instanceof NtapDataVServer) {
			this.volumeUtil.populateVolumes((NtapDataVServer)controller, controllerUtil.getNaServer(controller));
		}
		logger.debug("updateVolumes: finish");
	}

	public void updateInterfaces(String controllerId)
			throws NaAuthenticationException, NaAPIFailedException,
			NaProtocolException, IOException {
		// A null IP address is passed through unchanged to populateInterfaces.
		updateInterfaces(controllerId, null);
	}

	public void updateInterfaces(String controllerId, String ipAddress)
			throws NaAuthenticationException, NaAPIFailedException,
			NaProtocolException, IOException {
		logger.debug("updateInterfaces: begin");
		NtapVServer controller = demandCModeController(controllerId);
		this.networkUtil.populateInterfaces(controller, controllerUtil.getNaServer(controller), ipAddress);

		logger.debug("updateInterfaces: finish");
	}

	/**
	 * Moves a volume to another aggregate.
	 *
	 * @param controllerId Id of the controller on which the volumes lie.
	 * @param volumeName Name of the volume to be moved.
	 * @param destinationAggr Name of the aggregate to which the volume is meant to be moved to.
	 * @param spinUntilComplete Whether to wait until the move operation is complete.
	 */
	public void moveVolume(String controllerId, String volumeName, String destinationAggr,
			boolean spinUntilComplete)
					throws NaAuthenticationException, NaAPIFailedException,
					NaProtocolException, IOException {
		logger.debug("moveVolume: begin");
		// The move runs through the admin vserver's connection. The data vserver's name is passed
		// along so the volume is looked up within that vserver.
		NtapController controller = demandCModeDataVS(controllerId);

		String vserverName = ((NtapDataVServer)controller).getName();
		NtapAdminVServer adminVS = controllerUtil.getNtapAdminVServer(controller);
		NaServer naServer = controllerUtil.getNaServer(adminVS);

		this.volumeUtil.moveVolume(adminVS, naServer, vserverName, volumeName, destinationAggr, spinUntilComplete);

		logger.debug("moveVolume: finish");
	}

	public boolean isVolumeMoving(String controllerId, String volumeName)
			throws NaAuthenticationException, NaAPIFailedException,
			NaProtocolException, IOException {
		logger.debug("isVolumeMoving: begin");
		NtapController controller = demandCModeDataVS(controllerId);

		// Like moveVolume, this goes through the admin vserver's connection. Only the volume name
		// is passed, not the vserver name.
		NtapAdminVServer adminVS = controllerUtil.getNtapAdminVServer(controller);
		NaServer naServer = controllerUtil.getNaServer(adminVS);
		return this.volumeUtil.isVolumeMoving(adminVS, naServer, volumeName);
	}

	public void updateSnapshots(String controllerId)
			throws NaAuthenticationException, NaAPIFailedException,
			NaProtocolException, IOException {
		// Volumes are refreshed first, so the snapshot pass runs after the volume list has been
		// updated. A failure there stops the method before any snapshots are read.
		updateVolumes(controllerId);

		NtapController controller = demandController(controllerId);

		if (controller instanceof NtapFiler) {
			snapshotUtil.populateSnapshots((NtapFiler)controller, controllerUtil.getNaServer(controller));
		} else {
			snapshotUtil.populateSnapshots((NtapVServer)controller, controllerUtil.getNaServer(controller));
		}
	}

	public void updateVolume(String controllerId, String volumeName)
			throws NaAuthenticationException, NaAPIFailedException,
			NaProtocolException, IOException {
		updateVolume(controllerId, volumeName, Collections.<String>emptySet());
	}

	/**
	 * elementsToRetrieve only reaches the NtapDataVServer path; the NtapFiler call does not take
	 * it.
	 */
	public void updateVolume(String controllerId, String volumeName, Set<String> elementsToRetrieve)
			throws NaAuthenticationException, NaAPIFailedException,
			NaProtocolException, IOException {
		logger.debug("updateVolume " + volumeName);
		NtapController controller = demandDataController(controllerId);
		if (controller instanceof NtapFiler)
			this.volumeUtil.populateVolume((NtapFiler)controller, controllerUtil.getNaServer(controller), volumeName);
		else if (controller instanceof NtapDataVServer)
			this.volumeUtil.populateVolume((NtapDataVServer) controller, controllerUtil.getNaServer(controller), volumeName, elementsToRetrieve);
		logger.debug("updateVolume: finish");
	}

	public void updateExports(String controllerId)
			throws NaAuthenticationException, NaAPIFailedException,
			NaProtocolException, IOException {
		logger.debug("updateExports: begin");
		NtapController controller = demandDataController(controllerId);

		if (controller instanceof NtapFiler) {
			this.exportUtil.populateExports((NtapFiler)controller, controllerUtil.getNaServer(controller));
		} else if (controller instanceof NtapDataVServer) {
			this.exportUtil.populateExports((NtapDataVServer)controller, controllerUtil.getNaServer(controller));
		}
		logger.debug("updateExports: finish");
	}

	public void updateAdapters(String controllerId)
			throws NaAuthenticationException, NaAPIFailedException,
			NaProtocolException, IOException {
		logger.debug("updateAdapters: begin");

		// Adapters are only read from 7-mode controllers.
		NtapFiler controller = demand7ModeController(controllerId);

		// Both adapter kinds use the same connection. If the FC call throws, the iSCSI adapters
		// are not refreshed.
		this.scsiUtil.populateFcAdapters(controller, controllerUtil.getNaServer(controller));
		this.scsiUtil.populateIscsiAdapters(controller, controllerUtil.getNaServer(controller));
		logger.debug("updateAdapters: finish");
	}

	/**
	 * Update and return the cluster peers.
	 */
	public List<NtapClusterPeer> getClusterPeers(String controllerId)
			throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		logger.debug("updating cluster peers (begin)");

		NtapController controller = demandCModeController(controllerId);
		// This connection is only used for an NtapAdminVServer. For a data vserver it is replaced
		// by the admin vserver's connection below.
		NaServer naServer = controllerUtil.getNaServer(controller);

		// A data vserver without an admin vserver does not match here and ends in the exception
		// below.
		if (controller instanceof NtapDataVServer && ((NtapDataVServer)controller).getAdminVServer() != null) {
			// a data vserver's peer list is held by its admin vserver
			naServer = controllerUtil.getNaServer(((NtapDataVServer)controller).getAdminVServer());
			this.clusterUtil.populateClusterPeers(((NtapDataVServer)controller).getAdminVServer(), naServer);
			return ((NtapDataVServer)controller).getAdminVServer().getPeers();
		} else if (controller instanceof NtapAdminVServer) {
			NtapAdminVServer admin = (NtapAdminVServer)controller;
			this.clusterUtil.populateClusterPeers(admin, naServer);
			return admin.getPeers();
		} else {
			// The message embeds the controller's toString(), not its ID.
			throw new UnsupportedOperationException("Controller " + controller +
					" was not an instance of a NtapDataVServer or NtapAdminVServer. Could not find cluster peers.");
		}
	}

	public List<NtapDataVServerPeer> getVServerPeers(String controllerId)
			throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		logger.debug("updating vserver peers (begin)");

		// An NtapFiler can get through this lookup, but it still reaches the exception below,
		// because only data vservers have vserver peers.
		NtapController controller = demandDataController(controllerId);
		NaServer naServer = controllerUtil.getNaServer(controller);

		if (controller instanceof NtapDataVServer) {
			this.vserverUtil.populateVServerPeers(((NtapDataVServer)controller), naServer);
			return ((NtapDataVServer)controller).getDataVServerPeers();
		}
		else {
			throw new UnsupportedOperationException("Controller " + controller +
					" was not an instance of a NtapDataVServer. Could not find vserver peers.");
		}
	}

	/**
	 * A new DFM connection is set up from connectionInfo on each call. Nothing from the controller
	 * registry is involved.
	 */
	public Map<String, NtapProvisioningPolicy> getProvisioningPolicies(NtapConnectionInfo connectionInfo)
			throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		NaServer naServer = controllerUtil.setDfmNaServer(connectionInfo);
		return this.dfmUtil.getProvisioningPolicies(naServer);
	}

	public Map<String, NtapStorageService> getStorageServices(NtapConnectionInfo connectionInfo)
			throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		NaServer naServer = controllerUtil.setDfmNaServer(connectionInfo);
		return this.dfmUtil.getStorageServices(naServer);
	}

	/**
	 * Create a dataset through DFM.
	 *
	 * @return NtapDataset
	 */
	public NtapDataset createDataset(NtapConnectionInfo connectionInfo, String storageServiceNameOrId, String dsName,
			long sizeInMB, String owner, String description, String vFilerName)
					throws NaAuthenticationException, NaAPIFailedException, IOException, NaProtocolException {
		// The short overload passes null for initial and maximum snapshot space, protocol and
		// initiators. The full overload forwards each of those to DFM as given.
		return createDataset(connectionInfo, storageServiceNameOrId, dsName, sizeInMB, owner, description, null, null, null, null, vFilerName);
	}

	public NtapDataset createDataset(NtapConnectionInfo connectionInfo, String storageServiceNameOrId, String dsName,
			long sizeInMB, String owner, String description, Long initialSnapshotSpace, Long maxSnapshotSpace, String protocol, Set<String> initiators, String vFilerName)
					throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		NaServer naServer = controllerUtil.setDfmNaServer(connectionInfo);
		return this.dfmUtil.createDataset(naServer, storageServiceNameOrId, dsName, sizeInMB, owner, description,
				initialSnapshotSpace, maxSnapshotSpace, protocol, initiators, vFilerName);
	}

	public void destroyDataset(NtapConnectionInfo connectionInfo, String datasetId, boolean force)
			throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		NaServer naServer = controllerUtil.setDfmNaServer(connectionInfo);
		this.dfmUtil.destroyDataset(naServer, datasetId, force);
	}

	public boolean destroyDatasetMember(NtapConnectionInfo connectionInfo, String datasetId, String memberId)
			throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		NaServer naServer = controllerUtil.setDfmNaServer(connectionInfo);
		return this.dfmUtil.destroyDatasetMember(naServer, datasetId, memberId);
	}

	public NtapDataset getDataset(NtapConnectionInfo connectionInfo, String datasetId)
			throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		NaServer naServer = controllerUtil.setDfmNaServer(connectionInfo);
		return this.dfmUtil.getDataset(naServer, datasetId);
	}

	public void removeQtree(NtapConnectionInfo connectionInfo, String datasetId)
			throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		NaServer naServer = controllerUtil.setDfmNaServer(connectionInfo);
		this.dfmUtil.removeQtree(naServer, datasetId);
	}

	/**
	 * Get the IGroup name for a dataset.
	 */
	public String getIGroupName(NtapConnectionInfo connectionInfo, String datasetId)
			throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		NaServer naServer = controllerUtil.setDfmNaServer(connectionInfo);
		return this.dfmUtil.getIGroupName(naServer, datasetId);
	}

	/**
	 * Get LUNs through DFM.
	 *
	 * @return List<NtapLun>
	 */
	public List<NtapLun> getLuns(NtapConnectionInfo connectionInfo)
			throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		NaServer naServer = controllerUtil.setDfmNaServer(connectionInfo);
		return this.dfmUtil.getLuns(naServer, null);
	}

	public NtapLun getLun(NtapConnectionInfo connectionInfo, String volumeId)
			throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		NaServer naServer = controllerUtil.setDfmNaServer(connectionInfo);
		return this.dfmUtil.getLun(naServer, volumeId);
	}

	/**
	 * Get volumes through DFM.
	 *
	 * @return List<NtapVolume>
	 */
	public List<NtapVolume> getVolumes(NtapConnectionInfo connectionInfo)
			throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		NaServer naServer = controllerUtil.setDfmNaServer(connectionInfo);
		return this.dfmUtil.getVolumes(naServer, null);
	}

	public NtapVolume getVolume(NtapConnectionInfo connectionInfo, String datasetId)
			throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		NaServer naServer = controllerUtil.setDfmNaServer(connectionInfo);
		return this.dfmUtil.getVolume(naServer, datasetId);
	}
}
