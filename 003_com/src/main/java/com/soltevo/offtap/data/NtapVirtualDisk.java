package com.soltevo.offtap.data;

import java.io.Serializable;

/**
 * A virtual disk image file on a controller: the file, and the id of the controller that holds
 * it, so that partition reads and space reclamation can find the controller again.
 */
public class NtapVirtualDisk implements Serializable {

	private static final long serialVersionUID = -4170372458838526367L;

	private NtapFile ntapFile;
	private String controllerId;

	public NtapVirtualDisk(NtapFile ntapFile, String controllerId) {
		this.ntapFile = ntapFile;
		this.controllerId = controllerId;
	}

	public NtapFile getNtapFile() {
		return ntapFile;
	}

	public String getControllerId() {
		return controllerId;
	}

	@Override
	public String toString() {
		return "NtapVirtualDisk[controllerId=" + controllerId + ", file="
				+ (ntapFile != null ? ntapFile.getFullPath() : null) + "]";
	}
}
