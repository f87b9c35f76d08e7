/*
 * Holds one LUN's attributes as a plain data object that callers fill in through setters and read
 * back through getters. The constructor sets defaults so that an unfilled LUN reports zero sizes,
 * offline, no space reservation, an empty dataset list and a QoS maximum of NONE. Four string
 * setters intern their non-null input, so repeated values share one instance across many LUN
 * objects. Equality and hashing are left entirely to NtapObject, so none of the LUN-specific
 * fields take part in either.
 */
package com.soltevo.offtap.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class NtapLun extends NtapObject {

	private static final long serialVersionUID = -8553505284007865542L;

	private String volumeName;
	private String qtree;
	private String path;
	private String uuid;
	private String serial;
	private String type;
	private boolean spaceReserve;
	private boolean online;
	private long totalSize;
	private long usedSize;
	private long freeSize;
	private boolean multiStateAlua;
	private long prefixBytes;
	private String shareState;
	private boolean mapped;
	private boolean readOnly;
	private int deviceId;
	/**
	 * Left null by the constructor, unlike datasetIds, so callers must null-check this set until
	 * setIgroups has been called.
	 */
	private Set<NtapIGroup> igroups;
	/**
	 * Stored on its own: nothing here keeps it in step with igroups or checks that it is a member
	 * of that set.
	 */
	private NtapIGroup lastIGroup;
	private long maxResizeSize;
        private String dfmControllerId;
        private String dfmVolumeId;
        private List<String> datasetIds;
	private String lunClass;
	private String qosPolicyGroup;
	private NtapQosThroughput qosMaxThroughput;

	private NtapLunStats lunStats;
	private long creationTimestamp;

	/**
	 * Fields not assigned here (qtree, path, uuid, igroups, counters such as deviceId) keep Java
	 * defaults: null, false or zero.
	 */
	public NtapLun() {
        	super();

		datasetIds = new ArrayList<>();
		volumeName = null;
		serial = null;
		type = null;
		spaceReserve = false;
		online = false;
		totalSize = 0L;
		usedSize = 0L;
		freeSize = 0L;
		qosPolicyGroup = null;
		// A NONE throughput has no MB/s equivalent, so the bound check in its constructor is
		// skipped and the value stays 0.0.
		qosMaxThroughput = new NtapQosThroughput(0.0, NtapQosThroughput.Unit.NONE);
		lunStats =null;
	}

	public String getQtree() {
		return qtree;
	}

	public void setQtree(String qtree) {
		this.qtree = qtree;
	}

	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public String getType() {
		return type;
	}

	public void setType(String setType) {
		// Interning lets the many LUNs that share a type string hold one instance; null is passed
		// through unchanged.
		if (setType != null)
			setType = setType.intern();
		this.type = setType;
	}

	public boolean isSpaceReserve() {
		return spaceReserve;
	}

	public void setSpaceReserve(boolean spaceReserve) {
		this.spaceReserve = spaceReserve;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	public long getUsedSize() {
		return usedSize;
	}

	public void setUsedSize(long usedSize) {
		this.usedSize = usedSize;
	}

	public long getFreeSize() {
		return freeSize;
	}

	public void setFreeSize(long freeSize) {
		this.freeSize = freeSize;
	}

	public String getVolumeName() {
		return volumeName;
	}

	public void setVolumeName(String volumeName) {
		// Interned like type, so LUNs on the same volume share one name string; null is stored as
		// is.
		if (volumeName != null)
			volumeName = volumeName.intern();
		this.volumeName = volumeName;
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	public void setMultiStateAlua(boolean b){
		this.multiStateAlua = b;
	}

	public boolean isMultiStateAlua(){
		return this.multiStateAlua;
	}

	public Set<NtapIGroup> getIgroups() {
		return igroups;
	}

	public void setIgroups(Set<NtapIGroup> igroups) {
		// Stores the caller's set itself, so later changes the caller makes to that set show
		// through getIgroups.
		this.igroups = igroups;
	}

	public NtapIGroup getLastIGroup() {
		return lastIGroup;
	}

	public void setLastIGroup(NtapIGroup lastIGroup) {
		this.lastIGroup = lastIGroup;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getShareState() {
		return shareState;
	}

	public void setShareState(String shareState) {
		// Interned so a small set of repeated share states shares instances; null is kept as null.
		if (shareState != null)
			shareState = shareState.intern();
		this.shareState = shareState;
	}

	public boolean isMapped() {
		return mapped;
	}

	public void setMapped(boolean mapped) {
		this.mapped = mapped;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public int getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(int deviceId) {
		this.deviceId = deviceId;
	}

	public long getMaxResizeSize() {
		return maxResizeSize;
	}

	public void setMaxResizeSize(long maxResizeSize) {
		this.maxResizeSize = maxResizeSize;
	}

	public long getPrefixBytes() {
		return prefixBytes;
	}

	public void setPrefixBytes(long prefixBytes) {
		this.prefixBytes = prefixBytes;
	}

    public void setDfmControllerId(String dfmControllerId) {
        this.dfmControllerId = dfmControllerId;
    }

    public NtapLunStats getLunStats() {
        return lunStats;
    }

    public void setLunStats(NtapLunStats lunStats) {
        this.lunStats = lunStats;
    }


    public String getDfmControllerId() {
        return this.dfmControllerId;
    }

    public void setDfmVolumeId(String dfmVolumeId) {
        this.dfmVolumeId = dfmVolumeId;
    }

    public String getDfmVolumeId() {
        return this.dfmVolumeId;
    }

    public void setDatasetIds(List<String> datasetIds) {
        // Replaces the default empty list with the caller's reference; passing null makes
        // getDatasetIds return null.
        this.datasetIds = datasetIds;
    }

    public List<String> getDatasetIds() {
        return this.datasetIds;
    }

	public String getQosPolicyGroup() {
		return qosPolicyGroup;
	}

	public void setQosPolicyGroup(String qosPolicyGroup) {
		this.qosPolicyGroup = qosPolicyGroup;
	}

	public NtapQosThroughput getQosMaxThroughput() {
		return qosMaxThroughput;
	}

	public void setQosMaxThroughput(NtapQosThroughput qosMaxThroughput) {
		// Accepts null, which replaces the NONE default set in the constructor.
		this.qosMaxThroughput = qosMaxThroughput;
	}

	@Override
	public boolean equals(Object obj) {
		// Delegates to NtapObject, so two LUNs that differ only in LUN fields such as size or
		// serial are still judged by the parent's rules.
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@Override
	public String toString() {
		// Null serial and type are left out rather than printed as "null", e.g. name "lun1" with
		// only type "linux" gives NtapLun[name=lun1, type=linux, totalSize=0].
		return "NtapLun[name=" + getName() + ", " +
				(serial != null ? "serial=" + serial + ", " : "")
				+ (type != null ? "type=" + type + ", " : "")
				+ "totalSize=" + totalSize + "]";
	}

	public String getLunClass() {
		return lunClass;
	}

	public void setLunClass(String lunClass) {
		// Interned like the other short classifier strings; null is stored unchanged.
		if (lunClass != null)
			lunClass = lunClass.intern();
		this.lunClass = lunClass;
	}

	public long getCreationTimestamp() {
		return creationTimestamp;
	}

	public void setCreationTimestamp(long creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}
}
