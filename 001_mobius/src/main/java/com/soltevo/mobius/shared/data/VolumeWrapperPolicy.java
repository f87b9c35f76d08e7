/*
 * Holds a controller's volume wrapper settings as four flags and one integer buffer, each reached
 * through a getter and setter pair. It is both Java-serializable and GWT-serializable, so the same
 * object can travel through GWT RPC and standard serialization. There is only the default
 * constructor, so every flag starts false and the buffer starts at 0 until set.
 */
package com.soltevo.mobius.shared.data;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

/**
 * How volumes that hold LUNs are created and removed on a controller.
 */
public class VolumeWrapperPolicy implements Serializable, IsSerializable {
	private static final long serialVersionUID = -6733150718000245012L;

	private boolean createVolumeWrapper;
	private boolean deleteVolumeIfLastLun;
	private boolean reserveVolumeSpace;
	private boolean thinProvisionVolumeClones;
	private int volumeWrapperBuffer;

	public boolean isCreateVolumeWrapper() {
		return createVolumeWrapper;
	}

	public void setCreateVolumeWrapper(boolean createVolumeWrapper) {
		this.createVolumeWrapper = createVolumeWrapper;
	}

	public boolean isDeleteVolumeIfLastLun() {
		return deleteVolumeIfLastLun;
	}

	public void setDeleteVolumeIfLastLun(boolean deleteVolumeIfLastLun) {
		this.deleteVolumeIfLastLun = deleteVolumeIfLastLun;
	}

	public boolean isReserveVolumeSpace() {
		return reserveVolumeSpace;
	}

	public void setReserveVolumeSpace(boolean reserveVolumeSpace) {
		this.reserveVolumeSpace = reserveVolumeSpace;
	}

	public boolean isThinProvisionVolumeClones() {
		return thinProvisionVolumeClones;
	}

	public void setThinProvisionVolumeClones(boolean thinProvisionVolumeClones) {
		this.thinProvisionVolumeClones = thinProvisionVolumeClones;
	}

	public int getVolumeWrapperBuffer() {
		return volumeWrapperBuffer;
	}

	public void setVolumeWrapperBuffer(int volumeWrapperBuffer) {
		this.volumeWrapperBuffer = volumeWrapperBuffer;
	}

	@Override
	public String toString() {
		// Field names are shortened in the text; with all defaults it prints "VolumeWrapperPolicy
		// [create=false, deleteIfLastLun=false, reserve=false, thinClones=false, buffer=0]".
		return "VolumeWrapperPolicy [create=" + createVolumeWrapper + ", deleteIfLastLun=" + deleteVolumeIfLastLun
				+ ", reserve=" + reserveVolumeSpace + ", thinClones=" + thinProvisionVolumeClones + ", buffer="
				+ volumeWrapperBuffer + "]";
	}
}
