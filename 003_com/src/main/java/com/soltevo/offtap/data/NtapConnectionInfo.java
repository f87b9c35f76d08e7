/*
 * Holds what is needed to open a connection: address, user name, password, port, SSL flag, server
 * type and dfmId. It is a serializable value that can be built empty, from an address, copied from
 * another instance or taken from an NtapController. Equality and hashing look only at the IP
 * address plus whatever NtapObject contributes, so two infos for the same address with different
 * credentials compare equal.
 */
package com.soltevo.offtap.data;

import java.io.Serializable;

/**
 * Stores only the connection infos...
 */
public class NtapConnectionInfo extends NtapObject implements Serializable {

	private static final long serialVersionUID = 2243690949955431393L;

	/**
	 * Defaults when a constructor does not set them: no address, user "root", empty password, port
	 * 0, SSL off, server type 1 and a null dfmId.
	 */
	private String connectIpAddress = null;
	private String connectUserName = "root";
	private String connectPassword = "";
	private int connectPort = 0;
	private boolean connectSSL = false;
	private int serverType = 1;
	private String dfmId;

	public NtapConnectionInfo() {
		// nothing todo here
	}

	public NtapConnectionInfo(String ipAddress) {
		super();
		connectIpAddress = ipAddress;
	}

	/**
	 * Copies all seven fields through the getters, so the new instance is independent of later
	 * setter calls on the source.
	 */
	public NtapConnectionInfo(NtapConnectionInfo connectionInfo) {
		connectIpAddress = connectionInfo.getConnectIpAddress();
		connectUserName = connectionInfo.getConnectUserName();
		connectPassword = connectionInfo.getConnectPassword();
		connectPort = connectionInfo.getConnectPort();
		connectSSL = connectionInfo.isConnectSSL();
		serverType = connectionInfo.getServerType();
		dfmId = connectionInfo.getDfmId();
	}

	/**
	 * serverType is not taken from the controller, so it stays at the default 1.
	 */
	public NtapConnectionInfo(NtapController controller) {
		connectIpAddress = controller.getConnectIpAddress();
		connectUserName = controller.getConnectUserName();
		connectPassword = controller.getConnectPassword();
		connectPort = controller.getConnectPort();
		connectSSL = controller.isConnectSSL();
		dfmId = controller.getDfmId();
	}

	public String getConnectIpAddress() {
		return connectIpAddress;
	}

	public void setConnectIpAddress(String connectIpAddress) {
		this.connectIpAddress = connectIpAddress;
	}

	public String getConnectUserName() {
		return connectUserName;
	}

	public void setConnectUserName(String connectUserName) {
		this.connectUserName = connectUserName;
	}

	public String getConnectPassword() {
		return connectPassword;
	}

	public void setConnectPassword(String connectPassword) {
		this.connectPassword = connectPassword;
	}

	public int getConnectPort() {
		return connectPort;
	}

	public void setConnectPort(int connectPort) {
		this.connectPort = connectPort;
	}

	public boolean isConnectSSL() {
		return connectSSL;
	}

	public void setConnectSSL(boolean connectSSL) {
		this.connectSSL = connectSSL;
	}

	public String getDfmId() {
		return dfmId;
	}

	public void setDfmId(String dfmId) {
		this.dfmId = dfmId;
	}

	public void setServerType(int serverType) {
		this.serverType = serverType;
	}

	public int getServerType() {
		return serverType;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Mixes the NtapObject hash with the address hash only, matching equals; a null address
		// adds 0.
		int result = super.hashCode();
		result = prime * result + ((connectIpAddress == null) ? 0 : connectIpAddress.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		// An exact class match is required, so a subclass instance never equals a plain
		// NtapConnectionInfo.
		if (getClass() != obj.getClass())
			return false;
		NtapConnectionInfo other = (NtapConnectionInfo) obj;
		if (connectIpAddress == null) {
			if (other.connectIpAddress != null)
				return false;
		} else if (!connectIpAddress.equals(other.connectIpAddress))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Leaves out a null address or user name, and never prints the password, server type or
		// dfmId.
		return "NtapConnectionInfo[" + (connectIpAddress != null ? "connectIpAddress=" + connectIpAddress + ", " : "")
				+ (connectUserName != null ? "connectUserName=" + connectUserName + ", " : "") + "connectPort="
				+ connectPort + ", connectSSL=" + connectSSL + "]";
	}

}
