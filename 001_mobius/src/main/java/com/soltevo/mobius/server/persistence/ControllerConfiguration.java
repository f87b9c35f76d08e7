package com.soltevo.mobius.server.persistence;

import com.soltevo.mobius.shared.ConnectionInfoDto;
import com.soltevo.mobius.shared.UsageControls;
import com.soltevo.mobius.shared.data.VolumeWrapperPolicy;

import java.io.Serializable;
import java.util.Set;
import java.util.UUID;

/**
 * What is stored of a controller: how to connect to it, and the settings made for it.
 */
public class ControllerConfiguration implements Serializable {
	private static final long serialVersionUID = -5206713766542012658L;

	/**
	 * The id the library gives the controller once it is connected; a new configuration starts
	 * with a random one.
	 */
	private String id;
	private String name;
	private String address;
	private int port;
	private String username;
	private String password;
	private boolean ssl;
	private UsageControls usageControls;
	private VolumeWrapperPolicy volumeWrapperPolicy;
	private Set<String> userPrivileges;

	public ControllerConfiguration(ConnectionInfoDto connectionInfo) {
		this(UUID.randomUUID().toString(), connectionInfo.getName(), connectionInfo.getConnectIpAddress(), connectionInfo.getConnectPort(),
				connectionInfo.getConnectUserName(), connectionInfo.getConnectPassword(), connectionInfo.isConnectSSL());
	}

	public ControllerConfiguration(String id, String name, String address, int port, String username, String password,
			boolean ssl) {
		this.id = id;
		this.name = name;
		this.address = address;
		this.port = port;
		this.username = username;
		this.password = password;
		this.ssl = ssl;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	public int getPort() {
		return port;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public boolean isSsl() {
		return ssl;
	}

	/**
	 * Null until resources are chosen for the controller; then all of its resources are usable.
	 */
	public UsageControls getUsageControls() {
		return usageControls;
	}

	public void setUsageControls(UsageControls usageControls) {
		this.usageControls = usageControls;
	}

	public VolumeWrapperPolicy getVolumeWrapperPolicy() {
		return volumeWrapperPolicy;
	}

	public Set<String> getUserPrivileges() {
		return userPrivileges;
	}

	@Override
	public String toString() {
		// The password is left out.
		return "ControllerConfiguration [id=" + id + ", name=" + name + ", address=" + address + ", port=" + port
				+ ", user=" + username + ", ssl=" + ssl + "]";
	}
}
