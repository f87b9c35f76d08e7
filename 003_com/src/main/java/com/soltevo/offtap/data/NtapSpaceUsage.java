package com.soltevo.offtap.data;

import java.io.Serializable;

/**
 * Space totals of a controller, in bytes: physical capacity, space allocated to aggregates or
 * volumes, used and free. Each starts at 0.
 */
public class NtapSpaceUsage implements Serializable {

	private static final long serialVersionUID = -4503183497364581762L;

	private long capacity;
	private long allocated;
	private long used;
	private long free;

	public long getCapacity() {
		return capacity;
	}

	public void setCapacity(long capacity) {
		this.capacity = capacity;
	}

	public long getAllocated() {
		return allocated;
	}

	public void setAllocated(long allocated) {
		this.allocated = allocated;
	}

	public long getUsed() {
		return used;
	}

	public void setUsed(long used) {
		this.used = used;
	}

	public long getFree() {
		return free;
	}

	public void setFree(long free) {
		this.free = free;
	}

	@Override
	public String toString() {
		return "NtapSpaceUsage[capacity=" + capacity + ", allocated=" + allocated + ", used=" + used + ", free=" + free + "]";
	}
}
