package com.soltevo.offtap.data;

/**
 * An export policy of a vserver: its name, id and the vserver that owns it.
 */
public class NtapExportPolicy extends NtapObject {

	private static final long serialVersionUID = 1729052207004513718L;

	private long id;
	private String vserver;

	public NtapExportPolicy(String name, long id, String vserver) {
		setName(name);
		this.id = id;
		this.vserver = vserver;
	}

	public long getId() {
		return id;
	}

	public String getVserver() {
		return vserver;
	}

	@Override
	public String toString() {
		return "NtapExportPolicy[name=" + getName() + ", id=" + id + ", vserver=" + vserver + "]";
	}
}
