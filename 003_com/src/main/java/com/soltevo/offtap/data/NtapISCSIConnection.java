/*
 * Holds the figures for a single iSCSI connection. Setters fill it and getters read it back, with
 * no checks and no derived values. Because it extends NtapObject, two connections are equal only
 * when their class and name match. connectionId, sessionId and the endpoint fields play no part in
 * equals or hashCode, so a hash set keeps one connection per name.
 */
package com.soltevo.offtap.data;

/**
 * One iSCSI connection: ids, state, and the local and remote ends.
 */
public class NtapISCSIConnection extends NtapObject {

	/**
	 * Fixed, so that serialized connections stay readable as long as the serialized fields do not
	 * change.
	 */
	private static final long serialVersionUID = 4125970340675911383L;

	/**
	 * The ids start at 0 and the strings start as null until a setter runs. Nothing in this class
	 * ties sessionId to hasSession.
	 */
	private long connectionId;
	private long sessionId;
	private String connectionState;
	private boolean hasSession;
	private String localInterface;
	private String localIp;
	/**
	 * The ports are plain ints with no range check, so any value, including 0 or a negative one,
	 * is stored as given.
	 */
	private int localPort;
	private String remoteIpAddress;
	private int remotePort;

	public long getConnectionId() {
		return connectionId;
	}

	public void setConnectionId(long connectionId) {
		this.connectionId = connectionId;
	}

	public long getSessionId() {
		return sessionId;
	}

	public void setSessionId(long sessionId) {
		this.sessionId = sessionId;
	}

	public String getConnectionState() {
		return connectionState;
	}

	public void setConnectionState(String connectionState) {
		this.connectionState = connectionState;
	}

	public boolean hasSession() {
		return hasSession;
	}

	public void setHasSession(boolean hasSession) {
		this.hasSession = hasSession;
	}

	public String getLocalInterface() {
		return localInterface;
	}

	public void setLocalInterface(String localInterface) {
		this.localInterface = localInterface;
	}

	public String getLocalIp() {
		return localIp;
	}

	public void setLocalIp(String localIp) {
		this.localIp = localIp;
	}

	public int getLocalPort() {
		return localPort;
	}

	public void setLocalPort(int localPort) {
		this.localPort = localPort;
	}

	public String getRemoteIpAddress() {
		return remoteIpAddress;
	}

	public void setRemoteIpAddress(String remoteIpAddress) {
		this.remoteIpAddress = remoteIpAddress;
	}

	public int getRemotePort() {
		return remotePort;
	}

	public void setRemotePort(int remotePort) {
		this.remotePort = remotePort;
	}
}
