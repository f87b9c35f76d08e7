/*
 * Holds the values of the resize dialog. The StorageDomainSize constraint is placed on the class,
 * so it validates the object as a whole rather than one field. Every value starts at zero or null
 * until the setters are called.
 */
package com.soltevo.mobius.shared;

import com.soltevo.mobius.client.ByteConverter;
import com.soltevo.mobius.shared.validation.StorageDomainSize;

import java.io.Serializable;

/**
 * Model of the resize dialog: the new size in bytes and the bounds it must keep to.
 */
@StorageDomainSize
public class ResizeModel implements Serializable {
	private static final long serialVersionUID = 5308470712939512377L;

	private long size;
	private long minSize;
	private long maxSize;
	/**
	 * The unit is stored beside the byte count and is never applied to it within this class.
	 */
	private ByteConverter.Unit unit;

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getMinSize() {
		return minSize;
	}

	public void setMinSize(long minSize) {
		this.minSize = minSize;
	}

	public long getMaxSize() {
		return maxSize;
	}

	public void setMaxSize(long maxSize) {
		this.maxSize = maxSize;
	}

	public ByteConverter.Unit getUnit() {
		return unit;
	}

	public void setUnit(ByteConverter.Unit unit) {
		this.unit = unit;
	}
}
