/*
 * Stores the fields that describe one link between a source endpoint and a destination endpoint:
 * for each end a location string, a controller object, a cluster, a vserver and a volume, plus
 * transfer state, transfer history, schedule, policy and a health flag. Every field is set and
 * read through plain accessors with no checks, so any value, including null, is kept as given.
 * Equality and hashing use only four fields: the source and destination controllers and locations.
 * Two records for the same endpoints therefore compare equal even when their state, status or
 * transfer figures differ, which decides how they collapse in hash sets and map keys.
 */
package com.soltevo.offtap.data;

public class NtapSnapMirrorInfo extends NtapObject {
	/**
	 * One of the four identity fields read by equals and hashCode; changing it after the object is
	 * placed in a hash-based collection changes its hash.
	 */
	private String sourceLocation;
	/**
	 * Identity field compared through the controller's own equals and hashCode, so its equality
	 * rules carry into this class.
	 */
	private NtapController sourceController;
	private String sourceCluster;
	private String sourceVServer;
	private String sourceVolume;
	private String destinationLocation;
	/**
	 * Identity field, handled like sourceController.
	 */
	private NtapController destinationController;
	private String destinationCluster;
	private String destinationVServer;
	private String destinationVolume;
	private String state;
	private String status;
	/**
	 * Stays 0 until set; the same holds for every long field below, so 0 cannot be told apart from
	 * "never filled".
	 */
	private long lagTime;
	private long transferProgress;
	private long mirrorTimestamp;
	private String baseSnapshot;
	private String currentTransferType;
	private String currentTransferError;
	private String contents;
	private String lastTransferType;
	private long lastTransferSize;
	private long lastTransferDuration;
	private String lastTransferFrom;
	private String scheduleName;
	private String scheduleInCronJobFormat;
	private String relationshipType;
	private String policy;
	/**
	 * Starts false, so a record reads as unhealthy until setIshealthy(true) is called.
	 */
	private boolean ishealthy = false;
	
	public NtapController getSourceController() {
		return sourceController;
	}

	public String getSourceLocation() {
		return sourceLocation;
	}

	public void setSourceLocation(String location) {
		this.sourceLocation = location;
	}
	
	public void setSourceController(NtapController controller) {
		this.sourceController = controller;		
	}

	public String getSourceCluster() {
		return sourceCluster;
	}

	public void setSourceCluster(String sourceCluster) {
		this.sourceCluster = sourceCluster;
	}

	public String getSourceVServer() {
		return sourceVServer;
	}

	public void setSourceVServer(String sourceVServer) {
		this.sourceVServer = sourceVServer;
	}

	public String getSourceVolume() {
		return sourceVolume;
	}

	public void setSourceVolume(String sourceVolume) {
		this.sourceVolume = sourceVolume;
	}
	
	public String getDestinationLocation() {
		return destinationLocation;
	}
	
	public NtapController getDestinationController() {
		return destinationController;
	}
	
	public void setDestinationLocation(String location) {
		this.destinationLocation = location;
	}
	
	public void setDestinationController(NtapController controller) {
		this.destinationController = controller;
	}

	public String getDestinationCluster() {
		return destinationCluster;
	}

	public void setDestinationCluster(String destinationCluster) {
		this.destinationCluster = destinationCluster;
	}

	public String getDestinationVServer() {
		return destinationVServer;
	}

	public void setDestinationVServer(String destinationVServer) {
		this.destinationVServer = destinationVServer;
	}

	public String getDestinationVolume() {
		return destinationVolume;
	}

	public void setDestinationVolume(String destinationVolume) {
		this.destinationVolume = destinationVolume;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public long getLagTime() {
		return lagTime;
	}

	public void setLagTime(long lagTime) {
		this.lagTime = lagTime;
	}

	public long getTransferProgress() {
		return transferProgress;
	}

	public void setTransferProgress(long transferProgress) {
		this.transferProgress = transferProgress;
	}

	public long getMirrorTimestamp() {
		return mirrorTimestamp;
	}

	public void setMirrorTimestamp(long mirrorTimestamp) {
		this.mirrorTimestamp = mirrorTimestamp;
	}

	public String getBaseSnapshot() {
		return baseSnapshot;
	}

	public void setBaseSnapshot(String baseSnapshot) {
		this.baseSnapshot = baseSnapshot;
	}

	public String getCurrentTransferType() {
		return currentTransferType;
	}

	public void setCurrentTransferType(String currentTransferType) {
		this.currentTransferType = currentTransferType;
	}

	public String getCurrentTransferError() {
		return currentTransferError;
	}

	public void setCurrentTransferError(String currentTransferError) {
		this.currentTransferError = currentTransferError;
	}

	public String getContents() {
		return contents;
	}

	public void setContents(String contents) {
		this.contents = contents;
	}

	public String getLastTransferType() {
		return lastTransferType;
	}

	public void setLastTransferType(String lastTransferType) {
		this.lastTransferType = lastTransferType;
	}

	public long getLastTransferSize() {
		return lastTransferSize;
	}

	public void setLastTransferSize(long lastTransferSize) {
		this.lastTransferSize = lastTransferSize;
	}

	public long getLastTransferDuration() {
		return lastTransferDuration;
	}

	public void setLastTransferDuration(long lastTransferDuration) {
		this.lastTransferDuration = lastTransferDuration;
	}

	public String getLastTransferFrom() {
		return lastTransferFrom;
	}

	public void setLastTransferFrom(String lastTransferFrom) {
		this.lastTransferFrom = lastTransferFrom;
	}

	public String getScheduleName() {
		return scheduleName;
	}

	public void setScheduleName(String scheduleName) {
		this.scheduleName = scheduleName;
	}

	public String getRelationshipType() {
		return relationshipType;
	}

	public void setRelationshipType(String relationshipType) {
		this.relationshipType = relationshipType;
	}
	
	/**
	 * Returns the flag as last set, or false if it was never set.
	 */
	public boolean ishealthy() {
		return ishealthy;
	}

	public void setIshealthy(boolean ishealthy) {
		this.ishealthy = ishealthy;
	}

	public String getPolicy() {
		return policy;
	}

	public void setPolicy(String policy) {
		this.policy = policy;
	}
	
	public String getScheduleInCronJobFormat() {
		return scheduleInCronJobFormat;
	}
	
	public void setScheduleInCronJobFormat(String scheduleInCronJobFormat) {
		this.scheduleInCronJobFormat = scheduleInCronJobFormat;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((destinationController == null) ? 0 : destinationController.hashCode());
		result = prime * result + ((destinationLocation == null) ? 0 : destinationLocation.hashCode());
		result = prime * result + ((sourceController == null) ? 0 : sourceController.hashCode());
		result = prime * result + ((sourceLocation == null) ? 0 : sourceLocation.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof NtapSnapMirrorInfo))
			return false;
		NtapSnapMirrorInfo other = (NtapSnapMirrorInfo) obj;
		// Both null counts as a match; one null and one set counts as a mismatch; otherwise the
		// field's own equals decides. The three checks below follow the same pattern.
		if (destinationController == null) {
			if (other.destinationController != null)
				return false;
		} else if (!destinationController.equals(other.destinationController))
			return false;
		if (destinationLocation == null) {
			if (other.destinationLocation != null)
				return false;
		} else if (!destinationLocation.equals(other.destinationLocation))
			return false;
		if (sourceController == null) {
			if (other.sourceController != null)
				return false;
		} else if (!sourceController.equals(other.sourceController))
			return false;
		if (sourceLocation == null) {
			if (other.sourceLocation != null)
				return false;
		} else if (!sourceLocation.equals(other.sourceLocation))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "SnapMirrorInfo ["
				+(sourceLocation != null ? "sourceLocation=" + sourceLocation : "")
				+(relationshipType != null ? "relationshipType=" + relationshipType: "")
				+(destinationLocation != null ? "destinationLocation=" + destinationLocation+", " : "") 
				+ "]";
	}
}
