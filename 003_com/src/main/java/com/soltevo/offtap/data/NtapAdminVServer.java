/*
 * Models an administrative virtual server that adds data virtual servers, a name-keyed map of node
 * virtual servers, cluster state and cluster peers to what NtapVServer holds. Equality and hashing
 * come entirely from the superclass.
 */
package com.soltevo.offtap.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NtapAdminVServer extends NtapVServer {
	private static final long serialVersionUID = 4421336896503146935L;
	
	private List<NtapDataVServer> vServers = new ArrayList<NtapDataVServer>();
	private Map<String, NtapNodeVServer> nodeVServers = new HashMap<String, NtapNodeVServer>();

	private String clusterState;
	private String clusterStateReason;
	private List<NtapClusterPeer> peers = new ArrayList<NtapClusterPeer>();
	
	public NtapAdminVServer() {
		super();
	}

	public NtapAdminVServer(NtapController ntapVServer) {
		super(ntapVServer);
	}

	public NtapAdminVServer(NtapConnectionInfo connInfo) {
		super(connInfo);
	}

	public List<NtapDataVServer> getvServers() {
		return vServers;
	}
	
	/**
	 * Scans the list in order and returns the first server whose name equals the argument, or null
	 * if none match. Each entry needs a non-null name, because equals is called on it.
	 */
	public NtapDataVServer getvServer(String dataVServName) {
		for(NtapDataVServer curr : vServers) {
			if(curr.getName().equals(dataVServName)) {
				return curr;
			}
		}
		
		return null;
	}

	public void setvServers(List<NtapDataVServer> vServers) {
		this.vServers = vServers;
	}

	public Map<String, NtapNodeVServer> getNodeVServers() {
		return nodeVServers;
	}

	public void setNodeVServers(Map<String, NtapNodeVServer> nodeVServers) {
		this.nodeVServers = nodeVServers;
	}

	/**
	 * Gets the version by concatenating the generation, major and minor versions.
	 */
	@Override
	public String getVersion(){
		// Joins the three parts with dots, so generation 9, major 1 and minor 0 give "9.1.0". A
		// null part is written as the text "null".
		return getVersionGeneration() + "." + getVersionMajor() + "." + getVersionMinor();
	}
	
	/**
	 * @return true in all situations.
	 */
	@Override
	public boolean supportsFileMove(){
		return true;
	}

	public String getClusterState() {
		return clusterState;
	}

	public void setClusterState(String clusterState) {
		this.clusterState = clusterState;
	}

	public String getClusterStateReason() {
		return clusterStateReason;
	}

	public void setClusterStateReason(String clusterStateReason) {
		this.clusterStateReason = clusterStateReason;
	}

	public void setclusterPeers(List<NtapClusterPeer> peerList) {
		this.peers = peerList;			
	}

	public List<NtapClusterPeer> getPeers() {
		return peers;
	}

	
	/**
	 * Only the superclass state is compared, so two instances with different data servers, node
	 * maps, cluster state or peers can still be equal.
	 */
	@Override
	public boolean equals(Object obj) {
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@Override
	public String toString() {
		// Name, id and generation are each written only when non-null. For example, name "c1", no
		// id and generation "9" give "NtapAdminVServer[getName()=c1, getVersionGeneration()=9]".
		return "NtapAdminVServer[" 
				+ (getName() != null ? ("getName()=" + getName() + ", ") : "")
				+ (getId() != null ? ("getId()=" + getId() + ", ") : "")
				+ (getVersionGeneration() != null ? "getVersionGeneration()="
						+ getVersionGeneration() : "") 
				+ "]";
	}
	


}
