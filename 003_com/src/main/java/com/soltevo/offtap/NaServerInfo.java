package com.soltevo.offtap;

import netapp.manage.NaServer;

/**
 * The settings of one connection to a controller (address, transport, credentials, port, server
 * type, timeout, the vfiler or vserver to tunnel to) and, once ControllerUtil has built it, the
 * NaServer for them. Its text leaves the password out and serves as the zapi cache key.
 */
public class NaServerInfo {

    /**
     * A port of 0, as a controller that never had one set carries: the transport's default port
     * is used.
     */
    public static final int UNKNOWN_PORT = 0;

    private String ip;
    private boolean ssl;
    private String username;
    private String password;
    private int port = UNKNOWN_PORT;
    private int serverType;
    private int timeout;
    private String controllerId;
    private String vfiler;
    private NaServer naServer;

    public NaServerInfo() {
    }

    public NaServerInfo(String ip, boolean ssl, String username, String password, int port, int serverType, int timeout) {
        this.ip = ip;
        this.ssl = ssl;
        this.username = username;
        this.password = password;
        this.port = port;
        this.serverType = serverType;
        this.timeout = timeout;
    }

    public String getIp() {
        return ip;
    }

    public boolean isSsl() {
        return ssl;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public int getPort() {
        return port;
    }

    public int getServerType() {
        return serverType;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getControllerId() {
        return controllerId;
    }

    public void setControllerId(String controllerId) {
        this.controllerId = controllerId;
    }

    /**
     * The vfiler or vserver the requests are tunnelled to; null for none.
     */
    public String getVfilerContext() {
        return vfiler;
    }

    public void setVfiler(String vfiler) {
        this.vfiler = vfiler;
    }

    public NaServer getNaServer() {
        return naServer;
    }

    public void setNaServer(NaServer naServer) {
        this.naServer = naServer;
    }

    @Override
    public String toString() {
        return "NaServerInfo [ip=" + ip + ", port=" + port + ", ssl=" + ssl + ", username=" + username
                + ", serverType=" + serverType + ", vfiler=" + vfiler + "]";
    }
}
