/*
 * Carries the connection details a user enters for a storage controller and can be sent by both
 * Java and GWT RPC serialization. Bean Validation annotations check the host, port and user name,
 * with message keys in braces. The public constructor fills every field, and with no setters the
 * values stay fixed afterwards.
 */
package com.soltevo.mobius.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * What a user enters to connect to a storage controller.
 */
public class ConnectionInfoDto implements Serializable, IsSerializable {
	private static final long serialVersionUID = 2690387415129733671L;

	private String name;
	/**
	 * NotEmpty rejects both null and the empty string.
	 */
	@NotEmpty(message = "{noHostName}")
	private String connectIpAddress;
	/**
	 * The port must lie in 0 to 65535 inclusive; for example -1 and 65536 both give the
	 * invalidPort message.
	 */
	@Min(value = 0, message = "{invalidPort}")
	@Max(value = 65535, message = "{invalidPort}")
	private int connectPort;
	@NotEmpty(message = "{noUserName}")
	private String connectUserName;
	/**
	 * The name and the password carry no constraint, so either may be null or empty.
	 */
	private String connectPassword;
	private boolean connectSSL;

	/**
	 * For serialization only.
	 */
	@SuppressWarnings("unused")
	private ConnectionInfoDto() {
	}

	public ConnectionInfoDto(String name, String connectIpAddress, int connectPort, String connectUserName,
			String connectPassword, boolean connectSSL) {
		this.name = name;
		this.connectIpAddress = connectIpAddress;
		this.connectPort = connectPort;
		this.connectUserName = connectUserName;
		this.connectPassword = connectPassword;
		this.connectSSL = connectSSL;
	}

	public String getName() {
		return name;
	}

	public String getConnectIpAddress() {
		return connectIpAddress;
	}

	public int getConnectPort() {
		return connectPort;
	}

	public String getConnectUserName() {
		return connectUserName;
	}

	public String getConnectPassword() {
		return connectPassword;
	}

	public boolean isConnectSSL() {
		return connectSSL;
	}

	@Override
	public String toString() {
		// The password is left out.
		return "ConnectionInfoDto [name=" + name + ", address=" + connectIpAddress + ", port=" + connectPort
				+ ", user=" + connectUserName + ", ssl=" + connectSSL + "]";
	}
}
