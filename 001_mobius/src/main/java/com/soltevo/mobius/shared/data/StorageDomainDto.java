/*
 * Extends the id-and-name transfer object with a storage domain's data center id, address, path,
 * free space, capacity and controller id, each held through a plain getter and setter. The free
 * space setter takes a boxed Long so an absent value can be passed straight in, while capacity
 * takes a primitive. equals and hashCode are inherited, so two instances compare by id and name
 * alone, not by these extra fields.
 */
package com.soltevo.mobius.shared.data;

import com.soltevo.mobius.shared.util.Utils;

/**
 * An engine storage domain and the controller that holds its volume.
 */
public class StorageDomainDto extends NamedResourceDto {
	private static final long serialVersionUID = 6052167361346432164L;

	private String dataCenterId;
	private String address;
	private String path;
	private long freeSpace;
	private long capacity;
	private String controllerId;

	public String getDataCenterId() {
		return dataCenterId;
	}

	public void setDataCenterId(String dataCenterId) {
		this.dataCenterId = dataCenterId;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public long getFreeSpace() {
		return freeSpace;
	}

	/**
	 * A null size counts as 0.
	 */
	public void setFreeSpace(Long freeSpace) {
		// Auto-unboxing a null Long would throw NullPointerException, so the check has to come
		// before the assignment.
		this.freeSpace = freeSpace == null ? 0 : freeSpace;
	}

	public long getCapacity() {
		return capacity;
	}

	public void setCapacity(long capacity) {
		this.capacity = capacity;
	}

	public String getControllerId() {
		return controllerId;
	}

	public void setControllerId(String controllerId) {
		this.controllerId = controllerId;
	}

	@Override
	public String toString() {
		// Only id, name, address and path appear in the text; the data center, the sizes and the
		// controller id are left out.
		return Utils.getSimpleName(StorageDomainDto.class.getName()) + ": " + super.toString() + " address=" + address
				+ " path=" + path;
	}
}
