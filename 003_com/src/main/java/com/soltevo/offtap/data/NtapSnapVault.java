/*
 * Stores the fields of one transfer link, with source, destination and last-transfer origin each
 * kept as a separate system string and path string, along with lag, timestamp, transfer size,
 * status, state and base snapshot. It is a plain holder with no logic: setters store what they are
 * given without checks, and getters return it unchanged. The class defines no equals, hashCode or
 * toString of its own.
 */
package com.soltevo.offtap.data;

public class NtapSnapVault extends NtapObject {

	/**
	 * Each endpoint is split into a system and a path, where NtapSnapMirrorInfo keeps a single
	 * location string per end.
	 */
	private String sourceSystem;
	private String sourcePath;
	private String destinationSystem;
	private String destinationPath;
	/**
	 * This and the other long fields stay 0 until set, so 0 also means "not filled".
	 */
	private long lagTime;
	private long mirrorTimestamp;
	private String contents;
	private String lastTransferType;
	private long lastTransferSize;
	/**
	 * Together with lastTransferFromPath, this names where the last transfer came from, using the
	 * same system/path split as the endpoints.
	 */
	private String lastTransferFromSystem;
	private String lastTransferFromPath;
	private String status;
	private String state;
	private String baseSnapshot;

	public String getSourceSystem() {
		return sourceSystem;
	}

	public void setSourceSystem(String sourceSystem) {
		this.sourceSystem = sourceSystem;
	}

	public String getSourcePath() {
		return sourcePath;
	}

	public void setSourcePath(String sourcePath) {
		this.sourcePath = sourcePath;
	}

	public String getDestinationSystem() {
		return destinationSystem;
	}

	public void setDestinationSystem(String destinationSystem) {
		this.destinationSystem = destinationSystem;
	}

	public String getDestinationPath() {
		return destinationPath;
	}

	public void setDestinationPath(String destinationPath) {
		this.destinationPath = destinationPath;
	}

	public long getLagTime() {
		return lagTime;
	}

	public void setLagTime(long lagTime) {
		this.lagTime = lagTime;
	}

	public long getMirrorTimestamp() {
		return mirrorTimestamp;
	}

	public void setMirrorTimestamp(long mirrorTimestamp) {
		this.mirrorTimestamp = mirrorTimestamp;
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

	public String getLastTransferFromSystem() {
		return lastTransferFromSystem;
	}

	public void setLastTransferFromSystem(String lastTransferFromSystem) {
		this.lastTransferFromSystem = lastTransferFromSystem;
	}

	public String getLastTransferFromPath() {
		return lastTransferFromPath;
	}

	public void setLastTransferFromPath(String lastTransferFromPath) {
		this.lastTransferFromPath = lastTransferFromPath;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getBaseSnapshot() {
		return baseSnapshot;
	}

	public void setBaseSnapshot(String baseSnapshot) {
		this.baseSnapshot = baseSnapshot;
	}
}
