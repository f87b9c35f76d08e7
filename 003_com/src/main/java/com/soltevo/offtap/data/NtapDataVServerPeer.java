/*
 * Holds one peering entry for a data vserver as three plain strings: the peer cluster, the peer
 * vserver's name and its state. Each stays null until its setter is called.
 */
package com.soltevo.offtap.data;

public class NtapDataVServerPeer{
    
    private String clusterPeerName = null;
    private String state = null;
    private String peerVServerName = null;
    
    public void setVServerPeerCluster(String clusterPeerName) {
        this.clusterPeerName = clusterPeerName;
    }
    
    /**
     * The value is stored as given and read back unchanged by getPeerVServerState.
     */
    public void setPeerVServerState(String state) {
        this.state = state;
    }
    
    public void setPeerVServerName(String peerVServerName) {
        this.peerVServerName = peerVServerName;
    }
    
    public String getPeerVServerName()
    {
        return peerVServerName;
    }
    
    public String getVServerPeerCluster() {
        return clusterPeerName;
    }
    
    public String getPeerVServerState() {
        return state;
    }
}
