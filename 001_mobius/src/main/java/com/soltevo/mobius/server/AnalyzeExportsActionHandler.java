/*
 * Compares the NFS exports on NetApp controllers with the hosts that RHEV data centers need for
 * their storage domains, and reports the needed changes without applying them. execute pairs each
 * storage domain with every controller interface whose IP equals the domain's storage host. It
 * also builds a list of host IPv4 addresses for each data center, and then hands both to
 * calculateExportUpdates. That method diffs 7-Mode export host lists or clustered export policy
 * rules, where a subnet rule can cover a host. Only domains with hosts to add or delete appear in
 * the result.
 */
package com.soltevo.mobius.server;

import com.google.inject.Inject;
import com.gwtplatform.dispatch.server.ExecutionContext;
import com.gwtplatform.dispatch.server.actionhandler.ActionHandler;
import com.gwtplatform.dispatch.shared.ActionException;
import com.soltevo.mobius.server.domain.StorageDomainUtil;
import com.soltevo.mobius.server.rhev.RHEVConnectionManager;
import com.soltevo.mobius.server.util.DtoUtils;
import com.soltevo.mobius.shared.UserPreferences;
import com.soltevo.mobius.shared.VSCActionException;
import com.soltevo.mobius.shared.action.AnalyzeExportsAction;
import com.soltevo.mobius.shared.action.AnalyzeExportsActionResult;
import com.soltevo.mobius.shared.data.UpdateExportDto;
import com.soltevo.mobius.shared.util.NetworkUtil;
import com.soltevo.mobius.shared.util.Utils;
import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapExport;
import com.soltevo.offtap.data.NtapExportRule;
import com.soltevo.offtap.data.NtapFiler;
import com.soltevo.offtap.data.NtapInterface;
import com.soltevo.offtap.data.NtapVolume;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import netapp.manage.NaAPIFailedException;
import netapp.manage.NaAuthenticationException;
import netapp.manage.NaProtocolException;

import org.apache.commons.net.util.SubnetUtils;
import org.ovirt.engine.sdk.Api;
import org.ovirt.engine.sdk.decorators.Cluster;
import org.ovirt.engine.sdk.decorators.DataCenter;
import org.ovirt.engine.sdk.decorators.DataCenterStorageDomain;
import org.ovirt.engine.sdk.decorators.Host;
import org.ovirt.engine.sdk.entities.IP;

public class AnalyzeExportsActionHandler implements ActionHandler<AnalyzeExportsAction, AnalyzeExportsActionResult> 
{
	private RHEVConnectionManager connectionManager;
	private ControllerManagerInstance cmi;
	/**
	 * Supplies the restricted export networks; host NICs on those networks are left out of the
	 * needed host lists.
	 */
	private UserPreferences prefs;
	private static final String className = AnalyzeExportsActionHandler.class.getSimpleName();
	private static final Logger logger = Logger.getLogger(AnalyzeExportsActionHandler.class.getName());
	/**
	 * When a 7-Mode export's read-write or root list holds this entry, every host is already
	 * admitted and no change is computed.
	 */
	private static final String ALL_HOSTS = "all-hosts";

	@Inject
	public AnalyzeExportsActionHandler(RHEVConnectionManager connectionManager, ControllerManagerInstance cmi, UserPreferences prefs) 
	{
		this.connectionManager = connectionManager;
		this.cmi = cmi;
		this.prefs = prefs;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public AnalyzeExportsActionResult execute(AnalyzeExportsAction action, ExecutionContext context)
			throws ActionException 
	{
		logger.entering(className, "execute", action);
		ArrayList<UpdateExportDto> updateExports = new ArrayList<UpdateExportDto>();
		try 
		{
			Api rhevApi = this.connectionManager.createConnection(action.getServerInfo());
			//Query the Appliance DB for all NetApp volumes in use as storage domains.
			List<DomainInfo> domainsToCheck = new ArrayList<DomainInfo>();
			List<NtapController> controllers = StorageDomainUtil.getControllersWithVolumes();
			//Query RHEV-M API for all data centers.
			List<DataCenter> dataCenters = rhevApi.getDataCenters().list();
			//Determine for each storage domain that intersects the domains and exports this 
			//application knows about.
			for (DataCenter dataCenter : dataCenters) 
			{
				List<DataCenterStorageDomain> storageDomains = dataCenter.getStorageDomains().list();
				for (DataCenterStorageDomain storageDomain : storageDomains) 
				{
					//Get host of storage domain.
					String ip = StorageDomainUtil.getIPv4Host(storageDomain.getStorage().getAddress());
					// Addresses without an IPv4 host are skipped. A domain is added once for each
					// interface, on any controller, whose IP equals that host, so one domain can
					// appear more than once.
					if (!Utils.isEmpty(ip)) 
					{
						for (NtapController controller : controllers) {
							for (NtapInterface intf : controller.getInterfaces().values()) 
							{
								if (ip.equals(intf.getIpAddress()))
									domainsToCheck.add(new DomainInfo(storageDomain, controller));
							}
						}
					}
				}
			}
			//Get the hosts on each data center
			Map<String, Cluster> clusters = new HashMap<String, Cluster>();
			Map<String, List<Host>> dataCenterHosts = new HashMap<String, List<Host>>();
			Map<String, List<String>> dataCenterIps = new HashMap<String, List<String>>();
			List<Host> hosts = rhevApi.getHosts().list();
			for (Host host : hosts) 
			{
				//Try and get the cluster from the cache if it is there to avoid extra
				//api calls later.
				Cluster cluster = clusters.get(host.getCluster().getId());
				if (cluster == null) 
				{
					cluster = rhevApi.getClusters().get(UUID.fromString(host.getCluster().getId()));
					clusters.put(host.getCluster().getId(), cluster);
				}
				
				// Hosts are grouped under the data center id of their cluster, which is the same
				// id storage domains are looked up by later.
				List<Host> dcHosts = dataCenterHosts.get(cluster.getDataCenter().getId());
				if (dcHosts == null)
					dcHosts = new ArrayList<Host>();

				dcHosts.add(host);
				dataCenterHosts.put(cluster.getDataCenter().getId(), dcHosts);
			}
			//Compile the data center hosts.
			for (String dataCenterId : dataCenterHosts.keySet()) 
			{
				List<Host> dcHosts = dataCenterHosts.get(dataCenterId);
				//Check all host NIC IPs
				Set<IP> hostNics = StorageDomainUtil.getAllHostNics(dcHosts);
				List<String> filteredHostIps = filterNics(hostNics, this.prefs);
				dataCenterIps.put(dataCenterId, filteredHostIps);
			}
			// Data centers without hosts have no entry, and calculateExportUpdates then treats
			// them as needing no hosts.
			updateExports = calculateExportUpdates(domainsToCheck, dataCenterIps, action.getRHEVMServer());
		} 
		catch (Exception e) 
		{
			logger.throwing(className, "execute", e);
			throw new VSCActionException(e);
		}
		logger.exiting(className, "execute", updateExports);
		return new AnalyzeExportsActionResult(updateExports);
	}
	
	/**
	 * Builds updates in the order of domainsToCheck. Pairs with no change, or with no matching
	 * export or volume, yield null and are dropped.
	 */
	private ArrayList<UpdateExportDto> calculateExportUpdates(List<DomainInfo> domainsToCheck, 
			Map<String, List<String>> dataCenterIps, String rhevHost) 
			throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException
	{
		logger.entering(className, "calculateExportUpdates", new Object[] {domainsToCheck, dataCenterIps});
		ArrayList<UpdateExportDto> updateExports = new ArrayList<UpdateExportDto>();
		
		for (DomainInfo domainToCheck : domainsToCheck) 
		{
			UpdateExportDto updateExport = null;
			// When present, this list is the one stored in dataCenterIps, so it is shared by every
			// domain of that data center.
			List<String> neededExportIps = dataCenterIps.get(domainToCheck.getStorageDomain().getDataCenter().getId());
			if (neededExportIps == null)
				neededExportIps = new ArrayList<String>();
			//ISO domains also need the RHEV-M host exported.
			boolean isIso = domainToCheck.getStorageDomain().getType() != null 
					&& domainToCheck.getStorageDomain().getType().equalsIgnoreCase("iso");
			// The RHEV-M host is added only for this domain and removed after the comparison, so
			// later non-ISO domains of the same data center don't ask for it. remove drops the
			// first equal entry, so a list that already held the host keeps one copy.
			if (isIso)
				neededExportIps.add(rhevHost);
			//7-Mode
			if (domainToCheck.getController() instanceof NtapFiler) 
				updateExport = calculate7ModeExportUpdate(domainToCheck, neededExportIps);
			//Clustered.
			else
				updateExport = calculateClusterExportUpdate(domainToCheck, neededExportIps);
			
			if (isIso)
				neededExportIps.remove(rhevHost);
			if (updateExport != null)
				updateExports.add(updateExport);
		}
		logger.exiting(className, "calculateExportUpdates", updateExports);
		return updateExports;
	}
	
	/**
	 * Diffs the hosts on the volume's 7-Mode export against the needed ones. Example: existing
	 * hosts {a, b} and needed [b, c] give delete [a] and add [c]. Returns null when the export is
	 * missing, when it lists all-hosts, or when both lists come out empty.
	 */
	private UpdateExportDto calculate7ModeExportUpdate(DomainInfo domainToCheck, List<String> neededExportHosts) 
	{
		logger.entering(className, "calculate7ModeExportUpdate", new Object[] {domainToCheck, neededExportHosts});
		String volName = StorageDomainUtil.get7ModeVolNameFromPath(domainToCheck.getStorageDomain().getStorage().getPath());
		NtapExport export = getExport(domainToCheck.getController().getExports(), volName);
		logger.finest("export = " + export);
		if (export != null) 
		{
			// Read-write and root hosts are merged, so a host in either list counts as exported. A
			// null read-write list counts as empty.
			Set<String> existingExportHosts = 
					new HashSet<String>(
							export.getReadWriteHosts() == null ? 
							Collections.<String>emptyList() : export.getReadWriteHosts());
			existingExportHosts.addAll(export.getRootAccessHosts());
			if (!existingExportHosts.contains(ALL_HOSTS))
			{
				//Existing hosts that are no longer needed get deleted, needed hosts not yet exported get added.
				ArrayList<String> exportsToDelete = new ArrayList<String>(existingExportHosts);
				ArrayList<String> exportsToAdd = new ArrayList<String>(neededExportHosts);
				exportsToDelete.removeAll(neededExportHosts);
				exportsToAdd.removeAll(existingExportHosts);
				//If there are changes to be had, add the dto to the results.
				if (!exportsToDelete.isEmpty() || !exportsToAdd.isEmpty()) 
				{
					UpdateExportDto result = new UpdateExportDto(
									DtoUtils.getStorageDomainDto(domainToCheck.getStorageDomain()), 
									domainToCheck.getController().getId(), 
									exportsToAdd, exportsToDelete);
					logger.exiting(className, "calculate7ModeExportUpdate", result);
					return result;
				}
			}
		} 
		else 
		{
			logger.warning("Could not find export list for volume " + volName 
					+ " on controller " + domainToCheck.getController().getName() + ".");
		}
		logger.exiting(className, "calculate7ModeExportUpdate", null);
		return null;
	}
	
	private UpdateExportDto calculateClusterExportUpdate(DomainInfo domainToCheck, 
			List<String> neededExportHosts) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException 
	{
		logger.entering(className, "calculateClusterExportUpdate", new Object[] {domainToCheck, neededExportHosts});
		ArrayList<String> exportsToDelete = new ArrayList<String>();
		ArrayList<String> exportsToAdd = new ArrayList<String>(neededExportHosts);
		// Rules for the whole controller are read through the controller manager. The loop below
		// removes the other policies' rules from this returned list itself.
		List<NtapExportRule> rules = cmi.getControllerManager().getExportRules(domainToCheck.getController().getId());
		NtapVolume volume = getClusterVolNameFromPath(domainToCheck.getController(), domainToCheck.getStorageDomain().getStorage().getPath());
		if (volume == null) 
		{
			logger.warning("The domain " + domainToCheck.getStorageDomain().getName() + " has a mount host that "
					+ "matches with the controller " + domainToCheck.getController().getName() + " but its path "
					+ "could not be matched to any of the controller volumes.");
			return null;
		}
		String policyName = volume.getExportPolicyName();
		logger.finest("Volume Name = " + volume.getName() + " Export Policy = " + policyName);
		Iterator<NtapExportRule> ruleIter = rules.iterator();
		while (ruleIter.hasNext()) 
		{
			NtapExportRule rule = ruleIter.next();
			//This isn't one of our volume's Rules - Remove it.
			if (!policyName.equals(rule.getPolicyName())) 
				ruleIter.remove();
			else 
			{
				exportsToDelete.add(rule.getClientMatch());
			}
		}
		logger.finest("Rules = " + rules);
		for (String exportHost : neededExportHosts) 
		{
			Iterator<NtapExportRule> iter = rules.iterator();
			while (iter.hasNext()) 
			{
				NtapExportRule rule = iter.next();
				String clientMatch = rule.getClientMatch();
				// A client match containing '/' is treated as a subnet; anything else must equal
				// the host string exactly.
				if (clientMatch.indexOf('/') != -1) 
				{
					try 
					{
						if (clientMatch.equals("0.0.0.0/0")) 
						{
							exportsToDelete.remove(clientMatch);
							exportsToAdd.remove(exportHost);
							continue;
						}
						SubnetUtils subnet = new SubnetUtils(clientMatch);
						if (subnet.getInfo().isInRange(exportHost)) 
						{
							exportsToDelete.remove(clientMatch);
							exportsToAdd.remove(exportHost);
						}
					} 
					catch (IllegalArgumentException e) 
					{
						//Could not parse as subnet info, remove the rule and skip.
						logger.warning("Skipping controller " + domainToCheck.getController().getName() + " client matching "
								+ "policy " + clientMatch + " as it contains a '/' but is not CIDR notation.");
						// Any IllegalArgumentException in the try, from parsing the rule or from
						// checking the host, drops the rule from the checks for later hosts. The
						// rule is already in exportsToDelete and stays there.
						iter.remove();
						continue;
					}
				} 
				else 
				{
					if (exportHost.equals(clientMatch)) 
					{
						exportsToDelete.remove(clientMatch);
						exportsToAdd.remove(exportHost);
					}
				}
				
			}
		}
		if (exportsToDelete.isEmpty() && exportsToAdd.isEmpty()) 
		{
			logger.exiting(className, "calculateClusterExportUpdate", null);
			return null;
		}
		UpdateExportDto result = new UpdateExportDto(DtoUtils.getStorageDomainDto(domainToCheck.getStorageDomain()), 
				domainToCheck.getController().getId(), exportsToAdd, exportsToDelete);
		logger.exiting(className, "calculateClusterExportUpdate", result);
		return result;
	}
	
	/**
	 * Returns the first volume, in the volume map's order, whose junction path is a whole-segment
	 * prefix of the storage path. A slash is appended to both, so path /vol1/data matches junction
	 * /vol1 but not /vol10.
	 */
	private NtapVolume getClusterVolNameFromPath(NtapController controller, String path) 
	{
		path = path + "/";
		for(NtapVolume volume : controller.getVolumes().values()) 
		{
			if (volume.getJunctionPath() != null) 
			{
				String junctionPath = volume.getJunctionPath() + "/";
				if (path.startsWith(junctionPath))
					return volume;
			}
		}
		return null;
	}
	
	/**
	 * Keeps the dotted-quad IPv4 addresses (each octet 0 to 255, with no leading zeros) whose
	 * network, as NetworkUtil.getCIDRAddress forms it from address and netmask, is not among the
	 * restricted export networks.
	 */
	private List<String> filterNics(Set<IP> hostNics, UserPreferences prefs) 
	{
		List<String> ipList = new ArrayList<String>();
		Set<String> nfsRestrictedExportNets = Utils.parseToSet(prefs.getNfsRestrictedExportNetworks());
		for (IP hostNic : hostNics) 
		{
			String hostNicNet = NetworkUtil.getCIDRAddress(hostNic.getAddress(), hostNic.getNetmask());
			if(!nfsRestrictedExportNets.contains(hostNicNet) && hostNic.getAddress().matches("(^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]" +
					"|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$)"))
				ipList.add(hostNic.getAddress());
		}
		return ipList;
	}

	/**
	 * Returns null when the controller has no export at the path that StorageDomainUtil builds
	 * from the volume name.
	 */
	private NtapExport getExport(Map<String, NtapExport> exports, String volumeName) {
		String exportPath = StorageDomainUtil.getExportPath(volumeName, false);
		return exports.get(exportPath);
	}

	/**
	 * The analysis changes nothing, so there is nothing to undo.
	 */
	@Override
	public void undo(AnalyzeExportsAction action, AnalyzeExportsActionResult result,
			ExecutionContext context) throws ActionException 
	{
	}

	public Class<AnalyzeExportsAction> getActionType() 
	{
		return AnalyzeExportsAction.class;
	}
	  
	/**
	 * Pairs a RHEV storage domain with a controller that has an interface at the domain's storage
	 * host.
	 */
	private class DomainInfo 
	{
		private DataCenterStorageDomain storageDomain;
		private NtapController controller;
		public DomainInfo (DataCenterStorageDomain storageDomain, NtapController controller) 
		{
			this.storageDomain = storageDomain;
			this.controller = controller;
		}
		public DataCenterStorageDomain getStorageDomain() 
		{
			return this.storageDomain;
		}
		public NtapController getController() 
		{
			return this.controller;
		}
		public String toString() 
		{
			return DomainInfo.class.getSimpleName() + ": Storage Domain = " 
					+ this.storageDomain + " Controller = " + this.controller;
		}
	}
}
