package com.soltevo.mobius.shared.util;

import com.soltevo.offtap.data.NtapInterface;

import java.util.Set;

/**
 * IPv4 network helpers shared by the client and the server, so plain string and bit arithmetic
 * only.
 */
public class NetworkUtil {

	public static boolean isIpv6(String address) {
		return address != null && address.contains(":");
	}

	/**
	 * The network of an address in CIDR form, e.g. "10.1.2.3" with "255.255.0.0" (or "16") gives
	 * "10.1.0.0/16". Null when either cannot be read as IPv4.
	 */
	public static String getCIDRAddress(String address, String netmask) {
		long ip = toLong(address);
		if (ip < 0 || netmask == null) {
			return null;
		}
		int prefix;
		if (netmask.contains(".")) {
			long mask = toLong(netmask);
			if (mask < 0) {
				return null;
			}
			prefix = Long.bitCount(mask);
		} else {
			try {
				prefix = Integer.parseInt(netmask.trim());
			} catch (NumberFormatException e) {
				return null;
			}
			if (prefix < 0 || prefix > 32) {
				return null;
			}
		}
		long mask = prefix == 0 ? 0 : (0xFFFFFFFFL << (32 - prefix)) & 0xFFFFFFFFL;
		long net = ip & mask;
		return (net >> 24) + "." + ((net >> 16) & 0xFF) + "." + ((net >> 8) & 0xFF) + "." + (net & 0xFF) + "/" + prefix;
	}

	/**
	 * Whether a controller interface may carry NFS mounts: an IPv4 interface (in cluster mode
	 * a data interface serving NFS that is not down), on one of the NFS networks when the preference names any, else on a
	 * network a host is on.
	 */
	public static boolean checkControllerNetwork(boolean clusterMode, NtapInterface intf, Set<String> nfsNets,
			Set<String> hostNets) {
		if (intf.getIpAddress() == null || isIpv6(intf.getIpAddress())) {
			return false;
		}
		if (clusterMode && (!intf.isDataInterface() || Boolean.FALSE.equals(intf.isUp())
				|| (intf.getProtocols() != null && !intf.getProtocols().contains("nfs")))) {
			return false;
		}
		String net = getCIDRAddress(intf.getIpAddress(), intf.getNetmask());
		if (nfsNets != null && !nfsNets.isEmpty()) {
			return nfsNets.contains(net);
		}
		return hostNets != null && hostNets.contains(net);
	}

	/**
	 * The address as a number, or -1 when it is not a dotted IPv4 address.
	 */
	private static long toLong(String address) {
		if (address == null) {
			return -1;
		}
		String[] parts = address.trim().split("\\.");
		if (parts.length != 4) {
			return -1;
		}
		long value = 0;
		for (String part : parts) {
			int octet;
			try {
				octet = Integer.parseInt(part);
			} catch (NumberFormatException e) {
				return -1;
			}
			if (octet < 0 || octet > 255) {
				return -1;
			}
			value = (value << 8) | octet;
		}
		return value;
	}
}
