/*
 * Names a qtree and records whether it has a quota and its numeric id, with constructors for name
 * only, name plus quota flag, or name plus id. The quota flag can only be set through its
 * constructor.
 */
package com.soltevo.offtap.data;

public class NtapQtree extends NtapObject {

	private boolean hasQuota;
	private int id;

	public NtapQtree() {
	}

	public NtapQtree(String name) {
		super.setName(name);
	}

	public NtapQtree(String name, boolean hasQuota) {
		this(name);
		this.hasQuota = hasQuota;
	}

	public boolean hasQuota() {
		return hasQuota;
	}

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public NtapQtree(String name, int id) {
		super.setName(name);
		this.id = id;
	}
}
