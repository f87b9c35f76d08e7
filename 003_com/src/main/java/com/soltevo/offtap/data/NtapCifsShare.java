/*
 * Data object that adds a mount point string to the inherited NtapObject state.
 */
package com.soltevo.offtap.data;

public class NtapCifsShare extends NtapObject {
	
	private String mountPoint;

	public String getMountPoint() {
		return mountPoint;
	}

	public void setMountPoint(String mountPoint) {
		this.mountPoint = mountPoint;
	}
}
