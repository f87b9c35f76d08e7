package com.soltevo.offtap;

import java.net.InetAddress;
import java.net.UnknownHostException;

import netapp.manage.NaServer;

/**
 * An extended NaServer with methods to make dealing with NaServer objects easier.
 * This class is currently not thread safe because it stores when it's being tunnelled to
 * in an instance var outside of NaServers' normal functionality.
 */
public class HelpfulNaServer extends NaServer {

	// login and password are stored in case they are needed by the object owner
	private String login;
	private String password;

	private String hostname;

	private String vFilerForTunneling;

	// only set and read by callers; not used by this class
	private String filerIdOfTarget;

	// timeout option for zapi
	private int zapiTimeout;
	
	// connection timeout for zapi
	private int zapiConnectionTimeout;

	// whether retries are allowed
	private boolean allowRetry = true;

	public HelpfulNaServer(InetAddress serverAddr, int majorVersion, int minorVersion) {
		super(serverAddr, majorVersion, minorVersion);
		if(serverAddr != null){
			// This stores the numeric address text, not a host name. A null address leaves
			// hostname null.
			hostname = serverAddr.getHostAddress();
		}
	}

	public HelpfulNaServer(InetAddress serverAddr) {
		super(serverAddr);
		if(serverAddr != null){
			hostname = serverAddr.getHostAddress();
		}
	}

	public HelpfulNaServer(String serverName, int majorVersion, int minorVersion) throws UnknownHostException {
		super(serverName, majorVersion, minorVersion);
		// The name is kept exactly as passed, whether it is a host name or an address.
		hostname = serverName;
	}

	public HelpfulNaServer(String serverName) throws UnknownHostException {
		super(serverName);
		hostname = serverName;
	}

	@Override
	public void setAdminUser(String login, String password) {
		// A copy is kept so getLogin and getPassword can return the credentials.
		super.setAdminUser(login, password);
		this.login = login;
		this.password = password;
	}

	public String getLogin() {
		return login;
	}

	public String getPassword() {
		return password;
	}

	public String getHostname() {
		return hostname;
	}

	@Override
	public synchronized void setVfilerTunneling(String vfiler) {
		// The value is recorded so getvFilerForTunneling can report the current tunnel target.
		vFilerForTunneling = vfiler;
		super.setVfilerTunneling(vfiler);
	}

	public String getvFilerForTunneling() {
		return vFilerForTunneling;
	}

	public String getFilerIdOfTarget() {
		return filerIdOfTarget;
	}

	public void setFilerIdOfTarget(String filerIdOfTarget) {
		this.filerIdOfTarget = filerIdOfTarget;
	}

	public int getZapiTimeout() {
		return zapiTimeout;
	}

	/**
	 * The value is only stored here and is never passed to NaServer by this class. It defaults to
	 * 0.
	 */
	public void setZapiTimeout(int zapiTimeout) {
		this.zapiTimeout = zapiTimeout;
	}

	public int getZapiConnectionTimeout() {
		return zapiConnectionTimeout;
	}

	public void setZapiConnectionTimeout(int zapiConnectionTimeout) {
		this.zapiConnectionTimeout = zapiConnectionTimeout;
	}

	public boolean isAllowRetry() {
		return allowRetry;
	}

	public void setAllowRetry(boolean allowRetry) {
		this.allowRetry = allowRetry;
	}



}
