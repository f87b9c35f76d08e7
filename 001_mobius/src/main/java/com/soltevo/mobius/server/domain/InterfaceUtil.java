package com.soltevo.mobius.server.domain;

import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapInterface;

/**
 * Finds the interfaces of a controller.
 */
public class InterfaceUtil {

	/**
	 * The interface of the controller with the given address, or null.
	 */
	public static NtapInterface getInterface(NtapController controller, String ipAddress) {
		NtapInterface intf = controller.getInterfaces().get(ipAddress);
		if (intf != null) {
			return intf;
		}
		// Interfaces without an address of their own are keyed by name.
		for (NtapInterface candidate : controller.getInterfaces().values()) {
			if (ipAddress.equals(candidate.getIpAddress())) {
				return candidate;
			}
		}
		return null;
	}
}
