package com.soltevo.mobius.server.domain;

import com.google.inject.Inject;
import com.soltevo.mobius.client.ByteConverter;
import com.soltevo.mobius.server.ControllerManagerInstance;
import com.soltevo.mobius.server.i18n.MessageKey;
import com.soltevo.mobius.server.i18n.Messages;
import com.soltevo.mobius.server.persistence.UserPreferencesDAO;
import com.soltevo.mobius.server.rhev.RHEVConnectionException;
import com.soltevo.mobius.server.rhev.RHEVConnectionManager;
import com.soltevo.mobius.server.tasks.RollbackAction;
import com.soltevo.mobius.server.tasks.RollbackFailedException;
import com.soltevo.mobius.server.tasks.Task;
import com.soltevo.mobius.server.tasks.Transactional;
import com.soltevo.mobius.server.util.EmsLogUtil;
import com.soltevo.mobius.server.util.VSCException;
import com.soltevo.mobius.shared.DomainProvisioningModel;
import com.soltevo.mobius.shared.RHEVServerInfo;
import com.soltevo.mobius.shared.UserPreferences;
import com.soltevo.mobius.shared.data.DataCenterDto;
import com.soltevo.mobius.shared.data.HostDto;
import com.soltevo.mobius.shared.data.ProvisioningController;
import com.soltevo.mobius.shared.data.StorageDomainDto;
import com.soltevo.mobius.shared.util.NetworkUtil;
import com.soltevo.mobius.shared.util.Utils;
import com.soltevo.mobius.shared.volume.StorageDomainType;
import com.soltevo.offtap.ControllerManager;
import com.soltevo.offtap.NtapVolumeSpec;
import com.soltevo.offtap.SecurityStyle;
import com.soltevo.offtap.SpaceReserve;
import com.soltevo.offtap.data.NtapAggregate;
import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapDataVServer;
import com.soltevo.offtap.data.NtapExport;
import com.soltevo.offtap.data.NtapExportRule;
import com.soltevo.offtap.data.NtapFiler;
import com.soltevo.offtap.data.NtapInterface;
import com.soltevo.offtap.data.NtapUnixGroup;
import com.soltevo.offtap.data.NtapUnixUser;
import com.soltevo.offtap.data.NtapVServer;
import com.soltevo.offtap.data.NtapVolume;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import netapp.manage.NaAPIFailedException;
import netapp.manage.NaAuthenticationException;
import netapp.manage.NaProtocolException;

import org.apache.http.client.ClientProtocolException;
import org.ovirt.engine.sdk.Api;
import org.ovirt.engine.sdk.decorators.DataCenter;
import org.ovirt.engine.sdk.decorators.DataCenterStorageDomain;
import org.ovirt.engine.sdk.decorators.Host;
import org.ovirt.engine.sdk.decorators.HostNIC;
import org.ovirt.engine.sdk.decorators.Hosts;
import org.ovirt.engine.sdk.decorators.StorageDomain;
import org.ovirt.engine.sdk.decorators.VM;
import org.ovirt.engine.sdk.decorators.VMDisk;
import org.ovirt.engine.sdk.entities.Action;
import org.ovirt.engine.sdk.entities.IP;
import org.ovirt.engine.sdk.entities.Storage;
import org.ovirt.engine.sdk.exceptions.ServerException;

public class StorageDomainUtil extends Transactional {
	/**
	 * Example: String.format(NAME_FORMAT, "sd", 3) gives "sd_03".
	 */
	public static final String NAME_FORMAT = "%s_%02d";
	public static final String IP_ADDRESS_REGEX="(^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$)";


	// A helper class for retrieving all the parts that array together to make a volume.
	public static class VolumeInfo {
		private StorageDomainDto storageDomainDto;
		private String volumeName;
		private NtapController controller;

		protected VolumeInfo() {
		}

		public VolumeInfo(StorageDomainDto storageDomainDto, String volumeName, NtapController controller) {
			this.storageDomainDto = storageDomainDto;
			this.volumeName = volumeName;
			this.controller = controller;
		}

		public StorageDomainDto getStorageDomainDto() {
			return storageDomainDto;
		}

		/**
		 * Reads the controller's volume map on every call. The result follows later cache
		 * refreshes and is null if the volume is not cached.
		 */
		public NtapVolume getVolume() {
			return controller.getVolumes().get(volumeName);
		}

		public String getVolumeName() {
			return volumeName;
		}

		public NtapController getController() {
			return controller;
		}
	}

	public enum StorageObject {
		VOLUME, QTREE, PATH
	}
	private static final Logger logger = Logger.getLogger(StorageDomainUtil.class.getName());
	private static String className = StorageDomainUtil.class.getSimpleName();
	/**
	 * Guice fills these static fields only when it performs static injection for this class. Until
	 * then they are null.
	 */
	@Inject private static ControllerManagerInstance cmi;
	@Inject private static UserPreferencesDAO userPreferencesDAO;
	@Inject private static RHEVConnectionManager connectionManager;
	/**
	 * Read once, when the instance is built, from the statically injected DAO. Static injection
	 * must therefore run before any constructor call, or this line throws NullPointerException.
	 * Later preference changes are not seen through this field; destroyStorageDomain rereads the
	 * DAO instead.
	 */
	private final UserPreferences userPreferences = userPreferencesDAO.getPreferences();

	// default vdsm user and group
	public static final String VDSM_GROUP_NAME = "vdsm";
	public static final int VDSM_GROUP_ID = 36;
	public static final String VDSM_USER_NAME = "vdsm";
	public static final int VDSM_USER_ID = 36;

	public static final String DEFAULT_UNIX_PERMISSIONS = "0755";

	public static final String FILER_SD_DIR = "storagedomain"; // name of directory for storage

	public static final int MAX_HOSTS_RETURNED = 10000;

	public static final int MAX_DATACENTERS_RETURNED = 10000;

	private final Api rhevApi;

	public StorageDomainUtil(RHEVServerInfo serverInfo) throws RHEVConnectionException {
		rhevApi = connectionManager.createConnection(serverInfo);
	}

	public StorageDomainUtil(Api rhevApi) {
		this.rhevApi = rhevApi;
	}

	/**
	 * Create a new NFS storage domain.
	 *
	 * @param storageDomainSpec
	 *          {@link DomainProvisioningModel} to define the parameters required for provisioning the new storage domain.
	 * @return String representing the name of the newly created storage domain.
	 */
	public String createStorageDomain(DomainProvisioningModel storageDomainSpec) throws Exception {
		// get task for adding log message
		Task createStorageDomainTask = new Task("Create Storage Domain", "Create the storage domain " + storageDomainSpec.getDomainName(), rhevApi);
		createStorageDomainTask.logMessage("Beginning provisioning task for storage domain " + storageDomainSpec.getDomainName());
		try {
			ProvisioningController controller = storageDomainSpec.getActiveController();
			// With a vFiler, the volume is created on the physical controller that hosts it and
			// then moved into the vFiler. Otherwise both are the same controller.
			ProvisioningController physicalController = controller.isVFiler() ? storageDomainSpec.getController() : controller;

			// The passed-in controllers are swapped for the manager's copies, by id, so the calls
			// below use its current state.
			controller = cmi.getController(controller.getId());
			physicalController = cmi.getController(physicalController.getId());

			// Thin provisioning means no space reserve; otherwise space is reserved for the whole
			// volume.
			SpaceReserve spaceReserve = storageDomainSpec.isThinProvision() ? SpaceReserve.none : SpaceReserve.volume;

			final StringBuilder emsMessage = new StringBuilder();
			emsMessage.append("Provisioning new Storage Domain: " + storageDomainSpec.getDomainName());
			emsMessage.append(" aggregate: " + storageDomainSpec.getAggregate().getName());
			emsMessage.append(" sdSizeInMB: " + ByteConverter.toMB(storageDomainSpec.getDomainSize()));
			emsMessage.append(" autoGrow: " + storageDomainSpec.isAutoGrow());
			// -1 marks values that do not apply when auto grow is off.
			emsMessage.append(" growIncrement:" + (storageDomainSpec.isAutoGrow() ? storageDomainSpec.getGrowIncrement() : -1));
			emsMessage.append(" maxGrowSize: " + (storageDomainSpec.isAutoGrow() ? storageDomainSpec.getMaxGrowSize() : -1));
			emsMessage.append(" thinProvision: " + storageDomainSpec.isThinProvision());
			emsMessage.append(" RHEV Data Center: " + storageDomainSpec.getDataCenter().getName());
			emsMessage.append(" Protocol: " + storageDomainSpec.getProtocol().toString());
			EmsLogUtil.logToEms(cmi.getControllerManager(), controller.getId(), emsMessage.toString());

			// The size goes down as whole megabytes in an int.
			String newDomainName = createNFSStorageDomain(storageDomainSpec.getDomainName(), (int) ByteConverter.toMB(storageDomainSpec.getDomainSize()),
					controller, physicalController, storageDomainSpec.isAutoGrow(), storageDomainSpec.getGrowIncrement(), storageDomainSpec.getMaxGrowSize(),
					storageDomainSpec.getAggregate().getName(), spaceReserve, storageDomainSpec.getDataCenter(), storageDomainSpec.getHost(),
					storageDomainSpec.getDomainType(), storageDomainSpec.getRhevEngineHost(), createStorageDomainTask);

			createStorageDomainTask.logMessage("Provisioning task for storage domain " + newDomainName + " completed.");
			return newDomainName;
		} catch (Exception e) {
			createStorageDomainTask.logErrMessage("Provisioning task for storage domain " + storageDomainSpec.getDomainName() + " failed. Error message: " + e.getMessage());
			throw e;
		}
	}

	public String createNFSStorageDomain(String sdName, int sdSize, ProvisioningController controller,
			ProvisioningController physicalController, boolean isAutoGrow, long growIncrement, long maxGrowSize, String aggrName,
			SpaceReserve spaceReserve, DataCenterDto dataCenter, HostDto mountHost, StorageDomainType domainType, String rhevEngineHost, Task createStorageDomainTask) throws Exception {
		logger.entering(className, "createNFSStorageDomain", new Object[] { sdName, sdSize, controller, physicalController, isAutoGrow, growIncrement, maxGrowSize, aggrName,
				spaceReserve });
		// 1. create flex vol
		logger.info("About to create FlexVol for NFS Storage Domain");
		ControllerManager controllerManager = cmi.getControllerManager();

		// The junction path "/" + sdName is the same path getExportPath(name, true) builds for
		// cluster controllers.
		NtapVolumeSpec ntapVolSpec = new NtapVolumeSpec.Builder(sdName, aggrName, sdSize).spaceReserve(spaceReserve).securityStyle(SecurityStyle.unix)
				.junctionPath("/" + sdName).build();
		// The volume name returned here is the one used from now on. The rollback below is
		// registered only once the volume exists, so every later step has a rollback that destroys
		// it.
		String newSDName = controllerManager.createVolume(physicalController.getId(), ntapVolSpec);
		createStorageDomainTask.logMessage("Configuring NetApp volume for new storage domain " + sdName);

		// setup rollback to remove volume if these actions fail.
		createStorageDomainTask.addRollbackAction(new VolumeRollbackAction(physicalController.getId(), newSDName));

		// Enable deduplication if the preference is set
		if (userPreferences.isVolumeDedupeEnabled()) {
			controllerManager.setVolumeSis(physicalController.getId(), newSDName, true, true, true);
		}

		// Set snapshot reserve
		controllerManager.setVolumeSnapReserve(physicalController.getId(), newSDName, userPreferences.getVolumeSnapReserve());

		if (isAutoGrow) {
			// The grow increment and maximum arrive in bytes and are handed to the controller in
			// MB.
			controllerManager.setVolumeAutoSize(physicalController.getId(), newSDName, ByteConverter.toMB(growIncrement), ByteConverter.toMB(maxGrowSize), isAutoGrow);
		}

		// Turn OFF atime-update if the preference is set
		if (userPreferences.isNoATimeUpdate()) {
			controllerManager.setVolumeOptions(physicalController.getId(), newSDName, new String[][] { { "no_atime_update", "on" } });
		}
		// If skipping creation of snapshots, set the nosnap option on the volume
		if (userPreferences.isNoSnap()) {
			controllerManager.setVolumeOptions(physicalController.getId(), newSDName, new String[][] { { "nosnap", "on" } });
		}

		// If vfiler serving to hypervisor, add volume to vfiler
		if (controller.isVFiler()) {
			// The volume is moved by its created name, then the vFiler's cached copy of it is
			// refreshed.
			controllerManager.addToVFiler(physicalController.getId(), controller.getName(), newSDName);
			controllerManager.updateVolume(controller.getId(), newSDName);
		}

		// 2. export volume
		configureVolumeForNFS(rhevApi, controller.getModel(), newSDName, dataCenter, mountHost, domainType, rhevEngineHost, createStorageDomainTask);

		logger.exiting(className, "createNFSStorageDomain", newSDName);
		return newSDName;
	}

	public void resizeStorageDomain(String domainId, long bytes) throws ServerException, IOException, NaAuthenticationException, NaAPIFailedException, NaProtocolException {
		logger.entering(className, "resizeStorageDomain", new Object[] { domainId, bytes });
		Task resizeTask = new Task("Resize Storage Domain", "Resize storage domain with ID " + domainId, rhevApi);
		resizeTask.logMessage("Resize task for storage domain started.");
		try {
			VolumeInfo info = getVolumeForStorageDomainId(domainId, rhevApi);

			// can't find volume for requested domain id.
			if (info == null) {
				throw new RuntimeException("Unable to find volume info for domain '" + domainId + "'");
			}

			ControllerManager controllerManager = cmi.getControllerManager();

			EmsLogUtil.logToEms(controllerManager, info.controller.getId(), "Resizing Storage Domain " + info.storageDomainDto.getName());

			// new size is passed to the controller in MB.
			controllerManager.resizeVolume(info.controller.getId(), info.getVolumeName(), Long.toString(ByteConverter.toMB(bytes)));
			// The cached volume and controller are refreshed so later lookups see the new size.
			controllerManager.updateVolume(info.controller.getId(), info.getVolumeName());
			cmi.updateController(info.controller.getId());
			resizeTask.logMessage("Resize task for storage domain " + info.getStorageDomainDto().getName() + " completed.");
		} catch (Exception e) {
			logger.throwing(className, "resizeStorageDomain", e);
			resizeTask.logErrMessage("Resize task failed. Error message: " + e.getMessage());
			throw e;
		}
		logger.exiting(className, "resizeStorageDomain");
		return;
	}

	public void destroyStorageDomain(String domainId) throws ClientProtocolException, ServerException, IOException, NaAuthenticationException, NaAPIFailedException, NaProtocolException, VSCException {
		logger.entering(className, "destroyStorageDomain", domainId);
		Task destroyTask = new Task("Destroy Storage Domain", "Destroy Storage Domain with ID " + domainId, rhevApi);
		destroyTask.logMessage("Destroy Storage Domain task started");
		try {
			ControllerManager controllerManager = cmi.getControllerManager();

			// Need to find the volume that matches this storage domain.
			VolumeInfo info = getVolumeForStorageDomainId(domainId, rhevApi);

			// getVolumeForStorageDomainId already refreshes once when the volume is missing. This
			// is a second full refresh before giving up.
			if (info == null) {
				// volume may not be cached, perform a refresh of controller information.
				cmi.getDiscoveredControllers(true);
				info = getVolumeForStorageDomainId(domainId, rhevApi);

				if (info == null) {
					// well and truly unable to get volume information.
					throw new VSCException(Messages.getString(MessageKey.volumeInfoUnavailable));
				}
			}
			StorageDomain sd = rhevApi.getStorageDomains().get(UUID.fromString(domainId));
			// The search result is narrowed below to VMs with at least one disk on this domain id.
			// Each VM is kept once, even when it has several such disks.
			List<VM> vmList = rhevApi.getVMs().list("storage.name=" + info.getStorageDomainDto().getName(), false, MAX_HOSTS_RETURNED);
			List<VM> vmsToDelete = new ArrayList<VM>();
			for (VM vm : vmList) {
				for (VMDisk vmDisk : vm.getDisks().list()) {
					for (org.ovirt.engine.sdk.entities.StorageDomain diskSD : vmDisk.getStorageDomains().getStorageDomains()) {
						if (diskSD.getId().equals(domainId) && !vmsToDelete.contains(vm)) {
							vmsToDelete.add(vm);
						}
					}
				}
			}

			destroyTask.logMessage("Shutting down existing virtual machines on storage domain " + info.getVolumeName() + ".");
			// Running VMs are stopped before the domain is deactivated. They are removed from RHEV
			// only after the domain itself has been deleted.
			for (VM vm : vmsToDelete) {
				if (!vm.getStatus().getState().equals("down")) {
					logger.finer("Stopping VM " + vm.getName());
					vm.stop(new Action());
				}
			}

			// deactivate the storage domain in its data center before deleting it.
			DataCenterStorageDomain sdDc = getDataCenterSDForStorageDomainId(domainId);
			if (sdDc != null) {
				logger.finer("Preparing to delete datacenter SD from datacenter... id = " + sdDc.getId());
				Action deactivateAction = new Action();
				sdDc.deactivate(deactivateAction);
				logger.finer("Datacenter SD removal successful.");
			}

			org.ovirt.engine.sdk.entities.StorageDomain refSD = new org.ovirt.engine.sdk.entities.StorageDomain();
			Hosts hosts = rhevApi.getHosts();
			List<Host> hostList = hosts.list();
			Host host = null;
			// The last host in the list that passes isSetStorageManager is used for the delete
			// request. If none passes, no host is set.
			for (Host h : hostList) {
				if (h.isSetStorageManager())
					host = h;
			}
			if (host != null) {
				logger.finer("Setting host to " + host.getName());
				org.ovirt.engine.sdk.entities.Host refHost = new org.ovirt.engine.sdk.entities.Host();
				refHost.setName(host.getName());
				refSD.setHost(refHost);
				sd.setHost(host);
			}

			refSD.setDestroy(true);
			logger.finer("Deleting storage domain...");
			destroyTask.logMessage("Deleting storage domain " + info.getVolumeName() + " and associated virtual machines from RHEV.");
			sd.delete(refSD, null, "");

			for (VM vm : vmsToDelete) {
				logger.finer("Removing VM " + vm.getName());
				Action vmAction = new Action();
				vmAction.setForce(true);
				vmAction.setVm(vm);
				try {
					vm.delete(vmAction, null, "");
				} catch (ServerException e) {
					// the VM may already be gone; ignore "not found".
					if (e.getCode() != 404) {
						throw e;
					}
				}
			}

			// destroy volume on filer.
			destroyTask.logMessage("Destroying volume " + info.getVolumeName() + " on controller " + info.getController().getName() + ".");
			EmsLogUtil.logToEms(controllerManager, info.controller.getId(), "Destroying volume " + info.getVolumeName());

			// Preferences are read fresh here. With isOnlyOffline set, the volume is taken offline
			// and kept rather than destroyed.
			if (userPreferencesDAO.getPreferences().isOnlyOffline()) {
				controllerManager.offlineVolume(info.controller.getId(), info.getVolumeName());
			} else {
				controllerManager.destroyVolume(info.controller.getId(), info.getVolumeName());
			}
			controllerManager.updateController(info.controller.getId());
		} catch (Exception e) {
			destroyTask.logMessage("Destroy storage domain task failed. Error message: " + e.getMessage());
			throw e;
		}
		logger.exiting(className, "destroyStorageDomain");
		return;
	}

	public String getSnapshotPolicy() {
		// no snapshot policy when snapshot creation is skipped
		return userPreferences.isNoSnap() ? "none" : null;
	}

	public void configureVolumeForNFS(Api rhevApi, NtapController controller, String volName, DataCenterDto dataCenter, HostDto mountHost, StorageDomainType domainType,
			String rhevEngineHost,
			Task currentTask) throws Exception {
		logger.entering(className, "configureVolumeForNFS", new Object[] { rhevApi, controller });

		// get Hosts in data center
		List<Host> hosts = new ArrayList<Host>();
		// Hosts are limited to the target data center and to MAX_HOSTS_RETURNED.
		try {
			hosts.addAll(rhevApi.getHosts().list("datacenter = " + dataCenter.getName(), false, MAX_HOSTS_RETURNED));
		} catch (ServerException | IOException e) {
			rollback(currentTask, "Unable to retrieve host list.", e);
		}
		// get all Host nic networks
		Set<IP> hostNics = null;
		String ipAddressToUse = "";
		StorageDomainIpHash sdMountIpHash = null;
		try {
			// this is all host nics, not just storageManager
			hostNics = getAllHostNics(hosts);
			Set<String> allHostNets = getAllHostNets(hostNics);

			sdMountIpHash = new StorageDomainIpHash(rhevApi, cmi, controller, Utils.parseToSet(userPreferences.getNfsRestrictedMountNetworks()), Utils.parseToSet(userPreferences
					.getNfsMountNetworks()),
					allHostNets);
			// This is null for controllers without a home node, and nextBestIp receives it as is.
			String homeNodeName = getHomeNodeFromVolume(controller, volName);
			ipAddressToUse = sdMountIpHash.nextBestIp(homeNodeName);

			if (ipAddressToUse == null) {
				rollback(currentTask, Messages.getString(MessageKey.noMatchingNetworks));
			}
		} catch (Exception e) {
			rollback(currentTask, Messages.getString(MessageKey.noMatchingNetworks), e);
		}

		// ensure we have export policy rules configured at the cluster level that allows access to the volume
		try {
			// Only the presence of a rule under the "default" policy is checked, not what that
			// rule allows. Only NtapDataVServer controllers get this step.
			if (controller instanceof NtapDataVServer) {
				List<NtapExportRule> exportRules = cmi.getControllerManager().getExportRules(controller.getId());
				boolean isDefaultExportRuleConfigured = false;
				for (NtapExportRule exportRule : exportRules) {
					if ("default".equals(exportRule.getPolicyName())) {
						isDefaultExportRuleConfigured = true;
					}
				}
				if (!isDefaultExportRuleConfigured) {
					cmi.getControllerManager().createExportPolicyRule(controller.getId(), "default", "0.0.0.0/0", "any", "any", true, true, "any", "65534",
							"none", 1);
				}
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Failed to configure the default export policy for access", ex);
			rollback(currentTask, Messages.getString(MessageKey.defaultExportPolicyFailed), ex);
		}

		if (controller instanceof NtapFiler) {
			try {
				// set unix security style on the volume's qtree
				cmi.getControllerManager().setQtreeSecurity(controller.getId(), "/vol/" + volName, SecurityStyle.unix);

				// create storagedomain dir
				cmi.getControllerManager().mkdir(controller.getId(), getExportPath(volName, false), "777");
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "Failed to set qtree security", ex);
				rollback(currentTask, Messages.getString(MessageKey.qtreeSecurityFailed), ex);
			}
		}


		// export the volume to the hosts, limited by the restricted export
		// networks preference if it is set
		if (Utils.isEmpty(userPreferences.getNfsRestrictedExportNetworks())) {
			// export to all IPv4 addresses of the hosts
			Set<String> hostIps = getAllHostIps(hostNics);
			Iterator<String> iter = hostIps.iterator();
			while (iter.hasNext()) {
				if (!iter.next().matches(IP_ADDRESS_REGEX))
					iter.remove();
			}
			logger.fine("Export to (all) " + hostNics);
			try {
				exportVolume(controller, volName, hostIps, rhevEngineHost);
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "Failed to export volume", ex);
				rollback(currentTask, Messages.getString(MessageKey.exportVolumeFailed), ex);
			}
		} else {
			Set<String> volExportsList = new HashSet<String>();
			Set<String> nfsRestrictedExportNets = Utils.parseToSet(userPreferences.getNfsRestrictedExportNetworks());

			try {
				// only add the nics that are not listed explicitly based on their host
				// netmask
				logger.fine("Adding only host nics that are not in the restricted network list: " + userPreferences.getNfsRestrictedExportNetworks());

				for (Host host : hosts) {
					for (HostNIC hostNic : host.getHostNics().list()) {

						String hostNicNet = NetworkUtil.getCIDRAddress(hostNic.getIp().getAddress(), hostNic.getIp().getNetmask());
						// Networks are compared as whole strings. Entries in the restricted export
						// preference must be written in the same form NetworkUtil.getCIDRAddress
						// returns. Non-IPv4 addresses are skipped as well.
						if (!nfsRestrictedExportNets.contains(hostNicNet) && hostNic.getIp().getAddress().matches(IP_ADDRESS_REGEX)) {
							volExportsList.add(hostNic.getIp().getAddress());
						}
					}
				}

			} catch (ServerException | IOException e) {
				rollback(currentTask, Messages.getString(MessageKey.hostNetworkRetrieveFailed), e);
			}
			// An empty export list after filtering is treated as a failure rather than exporting
			// to nobody.
			if (volExportsList.isEmpty()) {
				rollback(currentTask, Messages.getString(MessageKey.hostAddressesEmpty));
			}
			logger.fine("Exporting to (restricted) " + volExportsList);
			try {
				exportVolume(controller, volName, volExportsList, rhevEngineHost);
			} catch (Exception ex) {
				rollback(currentTask, Messages.getString(MessageKey.exportVolumeFailed), ex);
			}
		}
		// create vdsm unix group + user
		try {
			if (controller instanceof NtapDataVServer) {
				boolean isRootUserConfigured = false;
				Map<String, NtapUnixGroup> groups = cmi.getControllerManager().getUnixGroups(controller.getId());
				Map<String, NtapUnixUser> users = cmi.getControllerManager().getUnixUsers(controller.getId());

				NtapUnixGroup vdsmGroup = getGroupById(groups, VDSM_GROUP_ID);

				if (vdsmGroup == null) {
					cmi.getControllerManager().createUnixGroup(controller.getId(), VDSM_GROUP_NAME, VDSM_GROUP_ID);
				}

				NtapUnixUser vdsmUser = getUserById(users, VDSM_USER_ID);

				if (vdsmUser == null) {
					cmi.getControllerManager().createUnixUser(controller.getId(), VDSM_USER_NAME, VDSM_USER_ID, VDSM_GROUP_ID);
				}

				// isRootUserConfigured is still false here, so this check always runs.
				if (!isRootUserConfigured) {
					isRootUserConfigured = users.containsKey("root");
				}


				if (!isRootUserConfigured) {
					// No root user exists on the vserver, so one is created with the lowest free
					// user id, as a member of the vdsm group.
					cmi.getControllerManager().createUnixUser(controller.getId(), "root", getAvailableUserId(users), VDSM_GROUP_ID);
				} else if (vdsmGroup != null && !vdsmGroup.getUsers().contains("root")) {
					// Root already exists, so it is added to the vdsm group if missing. vdsmGroup
					// is the value read before any group was created above.
					cmi.getControllerManager().addUserToGroup(controller.getId(), VDSM_GROUP_NAME, "root");
				}
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Failed to configure a unix user", ex);
			rollback(currentTask, Messages.getString(MessageKey.configureUnixUserFailed), ex);
		}

		String mountIp = ipAddressToUse;
		// optionally register the storage domain in RHEV using the host name
		// instead of the IP address.
		if (userPreferences.isMountUsingHostnameEnabled()) {
			try {
				String oldIpAddr = ipAddressToUse;
				// getCanonicalHostName returns the textual IP when the reverse lookup fails, which
				// is what the equality check below detects.
				ipAddressToUse = InetAddress.getByName(ipAddressToUse).getCanonicalHostName();

				if (oldIpAddr == null || oldIpAddr.equals(ipAddressToUse)) {
					// reverse lookup failed, the IP address is kept
					logger.fine("Reverse lookup for the IP address failed, continuing using IP Address");
				}
			} catch (Exception ex) {
				logger.info("Unable to get the hostname for ip address " + ipAddressToUse + " when configuring the NFS mount.");
			}
		}

		try {
			// Set volume permissions if Data ONTAP cluster
			if (controller instanceof NtapDataVServer) {
				// The volume root is set to 0755, owned by the vdsm user and group (36:36).
				cmi.getControllerManager().setVolumeUnixPermissions(controller.getId(), volName, DEFAULT_UNIX_PERMISSIONS, VDSM_USER_ID, VDSM_GROUP_ID);
			}
		} catch (NaAPIFailedException | NaAuthenticationException | NaProtocolException | IOException e) {
			rollback(currentTask, Messages.getString(MessageKey.permissionSetFailed));
		}
		// register storage domain in RHEV
		currentTask.logMessage("Registering new storage domain " + volName + " in RHEV.");
		try {
			// NtapVServer gets "/" + volName, the junction path set when the volume was created.
			// Other controllers get /vol/<volName>/storagedomain, the directory made for NtapFiler
			// above.
			registerDomainInRHEV(rhevApi, controller, volName, getExportPath(volName, controller instanceof NtapVServer), ipAddressToUse, dataCenter, mountHost, domainType,
					currentTask);
		} catch (ServerException e) {
			String detail = e.getDetail();
			String message;
			// The checks run in this order and ignore case. A detail mentioning both "iso" and
			// "export" therefore maps to the ISO message.
			if (detail.toLowerCase().contains("iso")) {
				message = Messages.getString(MessageKey.isoAlreadyExists);
			} else if (detail.toLowerCase().contains("export")) {
				message = Messages.getString(MessageKey.exportAlreadyExists);
			} else if (detail.toLowerCase().contains("storage domain cannot be reached")) {
				message = Messages.getString(MessageKey.networkErrorWhileRegistering);
			} else {
				message = Messages.getString(MessageKey.registerInRhevFailedWithReason, detail);
			}

			rollback(currentTask, message, e);
		} catch (IOException | VSCException e) {
			rollback(currentTask, Messages.getString(MessageKey.registerInRhevFailed), e);
		}
		// record the new mount on the chosen IP
		if (sdMountIpHash != null) {
			sdMountIpHash.incrementNfsMount(mountIp);
		}
		logger.exiting(className, "configureNFS");
	}


	private void exportVolume(NtapController controller, String volName, Set<String> volExportsList, String rhevEngineHost) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException,
			IOException {
		logger.entering(className, "exportVolume", new Object[] { controller, volName, volExportsList, rhevEngineHost });

		// add the engine host to the volume export list
		if (rhevEngineHost != null) {
			// The caller's set is modified in place: the engine host is added to it.
			volExportsList.add(rhevEngineHost);
		}

		// NtapVServer controllers export through a per-volume export policy. Other controllers
		// export /vol/<volName>/storagedomain directly.
		if (controller instanceof NtapVServer) {
			exportClusterVolume(controller.getId(), volName, volExportsList);
		} else {
			cmi.getControllerManager().exportVolume(controller.getId(), volName, getExportPath(volName, false), true, true, true, true, volExportsList);
		}

		logger.exiting(className, "exportVolume");
	}

	/**
	 * Exports a volume in an export policy generated using volName + sequential number. Each item in volExportList must be in CIDR or IPV4 format
	 */
	private void exportClusterVolume(String controllerId, String volName, Set<String> volExportsList) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		logger.entering(className, "exportClusterVolume", new Object[] { controllerId, volName, volExportsList });
		// create an export policy using the volume name and a sequential number
		int exportPolicyNameSuffix = 1;
		// The policy name is volName plus a number starting at 1. Example: volume sd1, with rules
		// already under sd11 and sd12, gets sd13. Only policy names that appear on existing rules
		// are seen.
		String exportPolicyName = volName + exportPolicyNameSuffix;
		// ensure that policy for a given volume does not exist
		List<NtapExportRule> rules = cmi.getControllerManager().getExportRules(controllerId);
		boolean validPolicyName = false;
		// Each bump restarts the scan over all rules, because the new name could match a rule
		// already passed. The loop ends because the rule list is finite.
		while (!validPolicyName) {
			validPolicyName = true;
			for (NtapExportRule rule : rules) {
				if (rule.getPolicyName().equals(exportPolicyName)) {
					validPolicyName = false;
					exportPolicyNameSuffix++;
					exportPolicyName = volName + exportPolicyNameSuffix;
					break;
				}
			}
		}
		cmi.getControllerManager().createExportPolicy(controllerId, exportPolicyName);
		for (String export : volExportsList) {
			cmi.getControllerManager().createExportPolicyRule(controllerId, exportPolicyName, export, "sys", "sys", true, true, "nfs", "65534", "sys", 1);

		}
		cmi.getControllerManager().setVolumeExportPolicy(controllerId, volName, exportPolicyName);
		logger.exiting(className, "exportClusterVolume");
	}

	/**
	 * Get the volume to which a storage domain belongs.
	 *
	 * @return {@link VolumeInfo} object or null if not found.
	 */
	public static VolumeInfo getVolumeForStorageDomainId(String storageDomainId, Api rhevApi) throws ClientProtocolException, ServerException, IOException {
		logger.entering(className, "getVolumeForStorageDomainId", storageDomainId);
		// find storage domain.
		List<? extends StorageDomain> storageDomains = rhevApi.getStorageDomains().list();
		StorageDomainDto storageDomainDto = null;
		for (StorageDomain storageDomain : storageDomains) {
			if (storageDomainId.equals(storageDomain.getId())) {
				storageDomainDto = dtoFromStorageDomain(storageDomain);
				break;
			}
		}

		// couldn't find matching domain, abort.
		if (storageDomainDto == null) {
			// The domain id is unknown to RHEV, so this returns null and no controller refresh is
			// attempted.
			return null;
		}
		VolumeInfo volInfo = getVolumeForStorageDomain(storageDomainDto);
		if (volInfo == null) {
			logger.fine("Didn't find Volume, trying a refresh of all controllers");
			// try a refreshed list of controllers, since the cached list may
			// not be up to date.
			cmi.getDiscoveredControllers(true);
			volInfo = getVolumeForStorageDomain(storageDomainDto);
		}
		logger.exiting(className, "getVolumeForStorageDomainId", volInfo);
		return volInfo;
	}

	public static VolumeInfo getVolumeForStorageDomain(StorageDomainDto storageDomainDto) {
		String sdPath = getIPv4Host(storageDomainDto.getAddress()) + storageDomainDto.getPath() + "/";

		List<NtapController> controllers = getControllersWithVolumes();

		for (NtapController controller : controllers) {
			for (NtapExport export : controller.getExports().values()) {
				for (NtapInterface intf : controller.getInterfaces().values()) {
					String uniqueness = intf.getIpAddress() + export.getExportPathname() + "/";
					if (sdPath.startsWith(uniqueness)) {
						return new VolumeInfo(storageDomainDto, export.getVolumeName(), controller);
					}
				}
			}
		}

		return null;
	}

	/**
	 * Returns the first data center attachment with this domain id, or null if the domain is
	 * attached to none.
	 */
	public DataCenterStorageDomain getDataCenterSDForStorageDomainId(String domainId) throws ClientProtocolException, ServerException, IOException {
		List<DataCenter> dataCenters = rhevApi.getDataCenters().list();
		DataCenterStorageDomain dcSd = null;
		for (DataCenter dc : dataCenters) {
			List<DataCenterStorageDomain> dcSds = dc.getStorageDomains().list();

			for (DataCenterStorageDomain dcSd2 : dcSds) {
				if (dcSd2.getId().equals(domainId)) {
					dcSd = dcSd2;
					return dcSd;
				}
			}

		}
		return dcSd;
	}

	/**
	 * Get the list of controllers on the system: all vfilers plus every physical controller that is not an admin vserver.
	 *
	 * @return A {@link List} of {@link NtapController} objects.
	 */
	public static List<NtapController> getControllersWithVolumes() {
		List<NtapController> controllers = new ArrayList<NtapController>();
		Map<String, ProvisioningController> discoveredControllers = cmi.getDiscoveredControllers();
		for (ProvisioningController pController : discoveredControllers.values()) {
			// add the controller's vFilers, if any
			if (pController.getVControllers() != null) {
				for (ProvisioningController vController : pController.getVControllers().values()) {
					controllers.add(vController.getModel());
				}
			}
			// vControllers were added above even when the parent is an admin vserver; only the
			// parent itself is skipped.
			if (!pController.isAdminVServer()) {
				controllers.add(pController.getModel());
			}
		}
		return controllers;
	}

	/**
	 * returns the lowest user ID not yet in use on a controller, stopping at the vdsm user ID
	 *
	 */
	private int getAvailableUserId(Map<String, NtapUnixUser> users) {
		Set<Integer> existingIds = new HashSet<Integer>();
		for (NtapUnixUser user : users.values()) {
			existingIds.add(user.getUserId());
		}

		int userId = 0;
		// Finds the lowest unused id starting at 0, capped at VDSM_USER_ID. Example: ids {0, 1, 2,
		// 5} give 3, and an empty map gives 0. If every id from 0 to 35 is taken, the loop stops
		// at 36 whether or not 36 is in use.
		while (existingIds.contains(userId) && userId != VDSM_USER_ID) {
			userId++;
		}

		return userId;
	}

	/**
	 * Returns the group with the specified id in the map of groups. Null if not found.
	 *
	 * @param groups
	 *          A map of names and groups to search
	 * @param id
	 *          id of group to find
	 * @return NtapUnixGroup for the group in question or null if not found.
	 */
	private NtapUnixGroup getGroupById(Map<String, NtapUnixGroup> groups, int id) {
		for (NtapUnixGroup group : groups.values()) {
			if (group.getId() == id) {
				return group;
			}
		}

		return null;
	}

	/**
	 * Returns the {@link NtapUnixUser} for the user in the specified {@link Map} of users.
	 *
	 * @param users
	 *          The {@link Map} of users
	 * @param id
	 *          The id of the user to be located
	 * @return {@link NtapUnixUser} object for the located user if found, null if not found.
	 */
	private NtapUnixUser getUserById(Map<String, NtapUnixUser> users, int id) {
		for (NtapUnixUser user : users.values()) {
			if (user.getUserId() == id) {
				return user;
			}
		}
		return null;
	}

	public static String getExportPath(String volumeName, boolean clusterMode) {
		if (clusterMode) {
			return "/" + volumeName;
		}

		return "/vol/" + volumeName + "/" + FILER_SD_DIR;
	}

	/**
	 * Register a new storage domain in RHEV.
	 *
	 * @param controller
	 *          The {@link NtapController} hosting the domain.
	 * @param volName
	 *          The name of the volume to be registered as a new domain.
	 * @param exportPath
	 *          The export path to the volume. 7Mode: /vol/VolumeName/SdDirectoryName, Cluster ONTAP: /{junction path}
	 */
	protected void registerDomainInRHEV(Api rhevApi, NtapController controller, String volName, String exportPath, String ipAddress, DataCenterDto dataCenterDto, HostDto mountHostDto,
			StorageDomainType domainType, Task currentTask) throws ServerException, IOException, VSCException {
		logger.entering(className, "registerDomainInRHEV", new Object[] { rhevApi, controller, volName, exportPath, ipAddress, dataCenterDto, mountHostDto, domainType });
		org.ovirt.engine.sdk.entities.StorageDomain storageDomain = new org.ovirt.engine.sdk.entities.StorageDomain();
		storageDomain.setName(volName);
		org.ovirt.engine.sdk.entities.Host host = new org.ovirt.engine.sdk.entities.Host();
		host.setId(mountHostDto.getId());
		storageDomain.setHost(host);
		storageDomain.setType(domainType.name());

		Storage storage = new Storage();
		storage.setAddress(ipAddress);
		storage.setType("nfs");
		// Mounts use NFS version 3.
		storage.setNfsVersion("v3");
		storage.setPath(exportPath);
		storageDomain.setStorage(storage);

		org.ovirt.engine.sdk.entities.DataCenter dataCenter = new org.ovirt.engine.sdk.entities.DataCenter();
		dataCenter.setId(dataCenterDto.getId());
		storageDomain.setDataCenter(dataCenter);

		storageDomain = rhevApi.getStorageDomains().add(storageDomain);

		if (storageDomain != null) {
			// Registered as soon as RHEV has the domain, so a failed attach or activate below can
			// still remove it.
			currentTask.addRollbackAction(new UnregisterSDRollbackAction(storageDomain.getId()));
			logger.finest("storage domain " + volName + " successfully registered. Attaching to data center " + dataCenterDto.getName());

			// The data center is looked up by name, not by the id set on the domain above.
			DataCenter realDataCenter = rhevApi.getDataCenters().get(dataCenterDto.getName());

			DataCenterStorageDomain newStorageDomain = realDataCenter.getStorageDomains().add(storageDomain);

			if (newStorageDomain == null) {
				throw new VSCException("Unable to register Storage Domain " + volName + " in RHEV server.");
			}
			// A null status skips activation, and an attachment that is already active is left
			// alone.
			if (newStorageDomain.getStatus() != null && !"active".equals(newStorageDomain.getStatus().getState())) {
				newStorageDomain.activate(new Action());
			}
		}
		logger.exiting(className, "registerDomainInRHEV");
	}

	/**
	 * List the IPs of all {@link HostNIC}s for each host provided.
	 */
	public static Set<IP> getAllHostNics(List<Host> hosts) {
		// A host whose NICs cannot be listed is logged and skipped. The result can therefore be
		// partial, and it is empty for an empty host list.
		logger.entering(className, "getAllHostNics", hosts);
		Set<IP> allHostNics = new HashSet<IP>();
		for (Host host : hosts) {
			try {
				for (HostNIC hostNic : host.getHostNics().list()) {
					allHostNics.add(hostNic.getIp());
				}
			} catch (ServerException | IOException e) {
				logger.log(Level.WARNING, "Unable to load host NICs from host " + host.getName(), e);
			}
		}
		logger.exiting(className, "getAllHostNics", allHostNics);

		return allHostNics;
	}

	/**
	 * Collapse CIDR prefixes down to only a network address / prefix length
	 */
	public static Set<String> getAllHostNets(Set<IP> hostNics) {
		Set<String> hostNets = new HashSet<String>();
		for (IP ip : hostNics) {
			// Each NIC is reduced to its network in CIDR form, so NICs on the same network
			// collapse into one entry.
			hostNets.add(NetworkUtil.getCIDRAddress(ip.getAddress(), ip.getNetmask()));
		}

		return hostNets;
	}

	/**
	 * Transforms a set of {@link IP} objects to a {@link Set} of non-empty host addresses.
	 *
	 * @param hostNics
	 *          a set of {@link IP} objects.
	 */
	private Set<String> getAllHostIps(Set<IP> hostNics) {
		Set<String> hostIps = new HashSet<String>();

		for (IP ip : hostNics) {
			// Empty addresses are dropped.
			if (!ip.getAddress().isEmpty()) {
				hostIps.add(ip.getAddress());
			}
		}

		return hostIps;
	}

	/**
	 * Gets the IPV4 address from a host name. If host name is already an IPV4 address the original host name is returned.
	 *
	 * @param hostname
	 *          host name to attempt to convert to an IPV4 address.
	 * @return An IPV4 address or original host name if an IPV4 address cannot be obtained.
	 */
	public static String getIPv4Host(String hostname) {
		// A null input gives "". An IPv4 literal is returned as is, without a lookup. A name that
		// cannot be resolved is returned unchanged after a warning.
		String ipv4Host = hostname;
		// only change it up if given hostname (ip address) is not IPv4
		if (hostname != null && !hostname.matches(IP_ADDRESS_REGEX)) {
			try {
				ipv4Host = InetAddress.getByName(hostname).getHostAddress();
			} catch (Exception e) {
				logger.log(Level.WARNING, "Unable to get IP for " + ipv4Host, e);
			}
		}

		return ipv4Host == null ? "" : ipv4Host;
	}

	/**
	 * retrieves 7Mode volume name from the path to the Storage Domain SD
	 */
	public static String get7ModeVolNameFromPath(String path) {
		// /vol/volName
		String volName = path.substring(5);

		// 7Mode:
		// /vol/volName/storagedomain
		int nextSlash = volName.indexOf('/');

		// After the 5-character "/vol/" prefix is stripped, everything from the next slash on is
		// cut. "/vol/sd1/storagedomain" and "/vol/sd1" both give "sd1". The path must be at least
		// 5 characters long.
		if (nextSlash > 0) {
			volName = volName.substring(0, nextSlash);
		}

		// TODO: cluster:
		// /volName

		return volName;
	}

	private String getHomeNodeFromAggr(NtapController controller, String aggrName) {
		String homeNodeName = null;
		// Only a NtapDataVServer yields a home node here. Any other controller, or a failed
		// refresh, gives null.
		if (controller instanceof NtapDataVServer) {
			try {
				// The aggregate is refreshed before it is read from the controller's cache.
				cmi.getControllerManager().updateAggregate(controller.getId(), aggrName);
				NtapAggregate aggr = controller.getAggregates().get(aggrName);
				homeNodeName = aggr.getHomeNodeName();
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "Failed to update the aggregate info", ex);
			}
		}
		return homeNodeName;
	}

	private String getHomeNodeFromVolume(NtapController controller, String volumeName) {
		// For an NtapFiler, getHomeNodeFromAggr always returns null, so only a NtapDataVServer can
		// yield a node name. Failures are logged and give null.
		if (controller instanceof NtapDataVServer
				|| controller instanceof NtapFiler) {
			try {
				cmi.getControllerManager().updateVolume(controller.getId(), volumeName);
				NtapVolume volume = controller.getVolumes().get(volumeName);
				return getHomeNodeFromAggr(controller, volume.getContainingAggregate());
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "Failed to update the volume/aggregate info", ex);
			}
		}
		return null;
	}

	protected Api getRHEVApi() {
		return rhevApi;
	}

	/**
	 * Rollback that destroys a newly created volume, retrying while the volume is busy.
	 *
	 */
	class VolumeRollbackAction extends RollbackAction {
		public static final int ROLLBACK_TRIES = 3;
		public static final int SECONDS_BETWEEN_TRIES = 5;
		public static final int VOLUME_BUSY_ERRNO = 13158;
		private final String controllerId;
		private final String volumeName;
		private final String className = VolumeRollbackAction.class.getSimpleName();

		public VolumeRollbackAction(String controllerId, String volumeName) {
			this.controllerId = controllerId;
			this.volumeName = volumeName;
		}

		@Override
		public void rollback() throws RollbackFailedException {
			logger.entering(className, "rollback", "controller = " + controllerId + ", volume = " + volumeName);
			tryRollback(1);
			logger.exiting(className, "rollback");
		}

		private void tryRollback(int currentTry) throws RollbackFailedException {
			logger.entering(className, "tryRollback", "current try = " + currentTry);
			try {
				// At most ROLLBACK_TRIES attempts are made, and only the volume-busy errno is
				// retried. Any other failure, or a busy volume on the last try, becomes
				// RollbackFailedException. The worst case is three attempts with two 5 second
				// waits.
				cmi.getControllerManager().destroyVolume(controllerId, volumeName);
			} catch (NaAuthenticationException | NaAPIFailedException | NaProtocolException | IOException e) {
				// allow for 3 tries only.
				if (currentTry < ROLLBACK_TRIES && e instanceof NaAPIFailedException && ((NaAPIFailedException) e).getErrno() == VOLUME_BUSY_ERRNO) {
					// the volume is busy, wait and try again
					try {
						logger.finest("Volume was busy, waiting " + SECONDS_BETWEEN_TRIES + " seconds for next attempt to rollback volume.");
						// An interrupt only shortens this wait; the retry below still runs.
						Thread.sleep(SECONDS_BETWEEN_TRIES * 1000);
					} catch (InterruptedException e1) {
						// we want to continue.
					}
					// Recursion depth is bounded by ROLLBACK_TRIES.
					tryRollback(currentTry + 1);
				} else {
					// otherwise, just quit
					RollbackFailedException rfe = new RollbackFailedException(e);
					logger.throwing(className, "tryRollback", rfe);
					throw rfe;
				}
			}
			logger.exiting(className, "tryRollback");
		}

		@Override
		public String getDescription() {
			return "Volume rollback for volume " + volumeName + " on controller with ID " + controllerId + ".";
		}
	}

	/**
	 * Rollback that removes a newly registered storage domain from RHEV.
	 *
	 */
	class UnregisterSDRollbackAction extends RollbackAction {
		private final String volumeId;
		private final String className = UnregisterSDRollbackAction.class.getSimpleName();

		public UnregisterSDRollbackAction(String volumeId) {
			this.volumeId = volumeId;
		}

		@Override
		public void rollback() throws RollbackFailedException {
			logger.entering(className, "rollback", "volume = " + volumeId);
			try {
				// volumeId holds the storage domain id returned when the domain was registered in
				// RHEV.
				StorageDomain sd = rhevApi.getStorageDomains().get(UUID.fromString(volumeId));
				Hosts hosts = rhevApi.getHosts();
				List<Host> hostList = hosts.list();
				Host host = null;
				for (Host h : hostList) {
					if (h.isSetStorageManager())
						host = h;
				}
				if (host != null) {
					logger.finer("Setting host to " + host.getName());
					sd.setHost(host);
				}
				// destroy and format are cleared before the domain is passed back as its own
				// delete request.
				sd.setDestroy(null);
				sd.setFormat(null);
				sd.delete(sd, null, "");
			} catch (ServerException | IOException e) {
				RollbackFailedException rfe = new RollbackFailedException(e);
				logger.throwing(className, "rollback", rfe);
				throw rfe;
			}
			logger.exiting(className, "rollback");
		}

		@Override
		public String getDescription() {
			return "Unregister storage domain rollback for volume " + volumeId + ".";
		}
	}

	public static StorageDomainDto dtoFromStorageDomain(StorageDomain domain) {
		StorageDomainDto dto = new StorageDomainDto();
		dto.setId(domain.getId());
		dto.setName(domain.getName());
		dto.setAddress(domain.getStorage().getAddress());
		dto.setPath(domain.getStorage().getPath());
		dto.setFreeSpace(domain.getAvailable());
		// Capacity is used plus available: 40 GB used and 60 GB available give 100 GB.
		dto.setCapacity(domain.getUsed() + domain.getAvailable());

		return dto;
	}

	protected static UserPreferencesDAO getUserPreferencesDAO() {
		return userPreferencesDAO;
	}

	public static ControllerManagerInstance getControllerManagerInstance() {
		return cmi;
	}

	protected static void setControllerManagerInstance(ControllerManagerInstance cmi) {
		StorageDomainUtil.cmi = cmi;
	}
}
