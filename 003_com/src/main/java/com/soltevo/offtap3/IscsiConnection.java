package com.soltevo.offtap3;

/**
 * Represents a iSCSI connection
 */
public interface IscsiConnection extends Refreshable {

    /**
     * Gets a value indicating the iSCSI session state.
     * @return The iSCSI session state
     */
    public boolean isHasSession();

    /**
     * Gets the iSCSI session id.
     * @return The iSCSI session Id
     */
    public long getSessionId();

    /**
     * Gets the iSCSI connection id.
     * @return The iSCSI connection Id
     */
    public long getConnectionId();

    /**
     * Gets the iSCSI connection state.
     * @return The iSCSI connection state
     */
    public String getConnectionState();

    /**
     * Gets the remote IP address.
     * @return The remote IP address
     */
    public String getRemoteIpAddress();

    /**
     * Gets the remote port.
     * @return The remote port
     */
    public int getRemotePort();

    /**
     * Gets the local IP address.
     * @return The local IP address
     */
    public String getLocalIp();

    /**
     * Gets the local port.
     * @return The local port
     */
    public int getLocalPort();

    /**
     * Gets the local interface.
     * @return The local interface
     */
    public String getLocalInterface();

    /**
     * Refreshes and returns an updated iSCSI Connection Entity.
     * @return The updated Entity of type IscsiConnection
     */
    public IscsiConnection refresh();

}
