package com.soltevo.mobius.server.domain;

import com.soltevo.mobius.server.ControllerManagerInstance;
import com.soltevo.mobius.server.i18n.MessageKey;
import com.soltevo.mobius.server.i18n.Messages;
import com.soltevo.mobius.server.util.VSCException;
import com.soltevo.mobius.shared.data.ProvisioningController;
import com.soltevo.mobius.shared.util.NetworkUtil;
import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;

import org.ovirt.engine.sdk.Api;
import org.ovirt.engine.sdk.decorators.StorageDomain;

/**
 * Tracks how many storage domains are mounted from each eligible IP address of one controller, so
 * that new mounts can go to the least used address.
 */
public class StorageDomainIpHash {
	private static Logger logger = Logger.getLogger(StorageDomainIpHash.class.getName());
	private static final String className = StorageDomainIpHash.class.getSimpleName();
	private NtapController controller;
	private Map<String, Integer> nfsMounts = new HashMap<String, Integer>();

	/**
	 * initialize a hash of all active data interfaces of this controller
	 * @param controller the controller whose interfaces are hashed
	 * @param noNfsNets networks comprised of interfaces that should be excluded from the hash
	 * @param nfsNets networks comprised of interfaces that should be included in the hash
	 */
	public StorageDomainIpHash(Api rhevApi,
			ControllerManagerInstance controllerManagerInstance,
			NtapController controller, Set<String> noNfsNets, Set<String> nfsNets, Set<String> hostNets) {
		logger.entering(className, "StorageDomainIpHash", new Object[]{controller, noNfsNets, nfsNets, hostNets});
		this.controller = controller;

		ProvisioningController provController = controllerManagerInstance.getController(controller.getId());
		// get all of the real IP addresses of this controller
		Map<String, NtapInterface> controllerNets = new HashMap<String, NtapInterface>();
		controllerNets = provController.getInterfaces();
		for (Map.Entry<String, NtapInterface> entry : controllerNets.entrySet()) {
			String ip = entry.getKey();
			NtapInterface intf = entry.getValue();
			// Only interfaces accepted by checkControllerNetwork are kept, and each kept address
			// starts at zero mounts.
			boolean useInterface = NetworkUtil.checkControllerNetwork(provController.isClusterMode(), intf, nfsNets, hostNets);
			if (useInterface) {
				nfsMounts.put(ip, 0);
			}
		}
		// remove excluded networks
		List<String> keysToRemove = new ArrayList<String>();
		// Every key here was taken from controllerNets, so this lookup finds the interface for it.
		for (String ip : nfsMounts.keySet()) {
			NtapInterface intf = controllerNets.get(ip);
			String intfNet = NetworkUtil.getCIDRAddress(intf.getIpAddress(), intf.getNetmask());
			if (noNfsNets.contains(intfNet)) {
				logger.info("StorageDomainIpHash: Controller address "+ip+" matches DoNotUse NFS network of "+intfNet+".");
				keysToRemove.add(ip);
			}
		}
		// Removal is collected first and applied after the loop, because removing from nfsMounts
		// while iterating its keySet would throw ConcurrentModificationException.
		for (String key : keysToRemove) {
			nfsMounts.remove(key);
		}
		// count the number of existing storage domain mounts, to place the next one on the IP address with the fewest
		try {
			List<StorageDomain> sdList = rhevApi.getStorageDomains().list();
			for (StorageDomain sd : sdList) {
				String sdAddress = StorageDomainUtil.getIPv4Host(sd.getStorage().getAddress());
				// Domains whose host is not an eligible address are not counted.
				if (nfsMounts.containsKey(sdAddress)) {
					int value = nfsMounts.get(sdAddress);
					nfsMounts.put(sdAddress, value + 1);
				}
			}
		} catch (Exception e) {
			// Counts added before the failure are kept; the rest stay as they were.
			logger.finer("Getting list of storage domains failed. Continuing with no prior usage information.");
		}
		this.controller = controller;
		logger.exiting(className, "StorageDomainIpHash", nfsMounts);
	}

	/**
	 * Increment the count of use for this IP address
	 * @param ipAddress
	 * @return the old value, or null if it was not found
	 */
	Integer incrementNfsMount(String ipAddress) {
		// An unknown address leaves the map unchanged and returns null.
		if (nfsMounts.containsKey(ipAddress)) {
			Integer old = nfsMounts.get(ipAddress);
			nfsMounts.put(ipAddress, old + 1);
			return old;
		}
		return null;
	}

	/**
	 * Check if there are any eligible IP addresses.
	 * 
	 * @return true if the Hash is empty
	 */
	boolean isEmpty() {
		return this.nfsMounts.isEmpty();
	}

	/**
	 * Find the IP address that has been used the fewest times. 
	 * 
	 * Sort the use counts to get the lowest, then return the IP address
	 * at the index of the first entry with that count.
	 * 
	 * If a nodeName is provided, limit the search to IP addresses on the same node to minimize use of indirect I/O paths.
	 * @param nodeName
	 * @return an IP address that is mapped to the cluster node provided
	 * @throws VSCException if there are no IP addresses available
	 */
	String nextBestIp(String nodeName) throws VSCException {
		logger.entering(className, "nextBestIp", nodeName);
		if (nfsMounts.isEmpty()) {
			VSCException exc = new VSCException(Messages.getString(MessageKey.ipNetworksDoNotMatch));
			logger.throwing(className, "nextBestIp", exc);
			throw exc;
		}

		// With no node name every eligible address is a candidate; otherwise only addresses
		// currently on that node are.
		Map<String, Integer> bestNfsMounts = nfsMounts;
		if (nodeName != null) {
			bestNfsMounts = getOptimalNfsMounts(nodeName);
		}

		// Eligible addresses exist, but none of them is on the requested node.
		if (bestNfsMounts.isEmpty()) {
			VSCException exc = new VSCException(Messages.getString(MessageKey.noNetworkDirectPath));
			logger.throwing(className, "nextBestIp", exc);
			throw exc;
		}

		logger.fine("StorageDomainIpHash: nfsMounts = "+bestNfsMounts);
		// keySet and values of the same unmodified HashMap iterate in the same order, so
		// dscounts.get(i) is the count for dshosts.get(i).
		List<String> dshosts = new ArrayList<String>(bestNfsMounts.keySet());
		List<Integer> dscounts = new ArrayList<Integer>(bestNfsMounts.values());
		TreeSet<Integer> sortedDsMountIpV4 = new TreeSet<Integer>(dscounts);
		Object[] sortedArray = sortedDsMountIpV4.toArray();
		logger.fine("StorageDomainIpHash: sortedArray size = "+sortedArray.length);
		if (sortedArray.length > 0) {
			// The first TreeSet element is the lowest count, and indexOf picks the first address
			// with it. Ties go by HashMap order: with a=2, b=0, c=0 the result is b or c.
			Integer index  = dscounts.indexOf(sortedArray[0]);
			logger.fine("StorageDomainIpHash: index of the lowest = "+index+" in "+dscounts+" will return "+dshosts.get(index));
			logger.exiting(className, "nextBestIp", dshosts.get(index));
			return dshosts.get(index);
		}
		logger.exiting(className, "nextBestIp", null);
		return null;
	}

	/**
	 * Return the NFS IP address mounts that are on the cluster node that owns the iSCSI target
	 * 
	 * If the nfsMounts exist on the controllerId and nodeName provided, they are optimal, otherwise the iSCSI I/O path will be indirect.
	 * 
	 * @param nodeName the owner node of the iSCSI target
	 */
	private Map<String, Integer> getOptimalNfsMounts(String nodeName) {
		Map<String, Integer> optimalNfsMounts = new HashMap<String, Integer>();
		for (String ipAddress : nfsMounts.keySet()) {
			// Addresses that InterfaceUtil cannot resolve are left out. nodeName must not be null
			// here.
			NtapInterface intf = InterfaceUtil.getInterface(controller, ipAddress);
			if (intf != null) {
				if (nodeName.equals(intf.getCurrentNodeName())) {
					optimalNfsMounts.put(ipAddress, nfsMounts.get(ipAddress));
				}
			}
		}
		return optimalNfsMounts;
	}

}
