package com.soltevo.offtap.data;

/**
 * A disk of a 7-mode filer: its name, disk type and the id of the plex it belongs to.
 */
public class NtapDisk extends NtapObject {

	private static final long serialVersionUID = -7725214410917366035L;

	private String type;
	private long plexId;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public long getPlexId() {
		return plexId;
	}

	public void setPlexId(long plexId) {
		this.plexId = plexId;
	}
}
