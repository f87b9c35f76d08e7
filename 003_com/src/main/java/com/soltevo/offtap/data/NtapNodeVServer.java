/*
 * Extends NtapVServer to model one node in a cluster, adding HA mode, ASUP, flash cache capacity,
 * cluster status, partner and an all-flash flag. When an admin vserver is linked, license queries
 * are answered by that admin vserver rather than by this node. The version string is rebuilt from
 * the inherited generation, major and minor parts. Equality and hashing stay with the parent
 * class.
 */
package com.soltevo.offtap.data;

import java.util.Set;

public class NtapNodeVServer extends NtapVServer {

	private static final long serialVersionUID = 8881265566725072168L;

	private NtapAdminVServer adminVServer = null;

	private String highAvailabilityMode;
	private boolean asupEnabled = false;
	private int flashCacheCapacity = 0;
	private String clusterStatus;
	private String partner;

    private boolean allFlashOptimized;

	public NtapNodeVServer() {
       super();
	}

	/**
	 * Only the inherited state is taken from the given vserver; the node fields here stay at their
	 * defaults, such as no admin vserver, ASUP off and zero flash cache.
	 */
	public NtapNodeVServer(NtapVServer vserver) {
		super(vserver);
	}

	public NtapAdminVServer getAdminVServer() {
		return adminVServer;
	}

	public void setAdminVServer(NtapAdminVServer adminVServer) {
		this.adminVServer = adminVServer;
	}

	@Override
	public String getVersion() {
		// Joins the inherited parts with dots, e.g. generation 9, major 8 and minor 1 give
		// "9.8.1"; a null part is printed as "null".
		return getVersionGeneration() + "." + getVersionMajor() + "." + getVersionMinor();
	}

	@Override
	public boolean supportsFileMove() {
		// Returns false on every call, whatever the version or licenses are.
		return false;
	}

	@Override
	public boolean equals(Object obj) {
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@Override
	public Set<String> getLicenses() {
		// A linked admin vserver takes precedence, so this node's own inherited license set is
		// used only while adminVServer is null.
		if (getAdminVServer() != null)
			return getAdminVServer().getLicenses();
		return super.getLicenses();
	}

	public boolean isAsupEnabled() {
		return asupEnabled;
	}

	public void setAsupEnabled(boolean asupEnabled) {
		this.asupEnabled = asupEnabled;
	}

	public int getFlashCacheCapacity() {
		return flashCacheCapacity;
	}

	public void setFlashCacheCapacity(int flashCacheCapacity) {
		this.flashCacheCapacity = flashCacheCapacity;
	}

	public String getHighAvailabilityMode() {
		return highAvailabilityMode;
	}

	public void setHighAvailabilityMode(String highAvailabilityMode) {
		this.highAvailabilityMode = highAvailabilityMode;
	}

	public String getClusterStatus() {
		return clusterStatus;
	}

	public void setClusterStatus(String clusterStatus) {
		this.clusterStatus = clusterStatus;
	}

	public String getPartner() {
		return partner;
	}

	public void setPartner(String partner) {
		this.partner = partner;
	}

    	public boolean isAllFlashOptimized() {
		return allFlashOptimized;
    	}

	public void setAllFlashOptimized(boolean allFlashOptimized) {
	    this.allFlashOptimized = allFlashOptimized;
	}


	@Override
	public String toString() {
		// Each inherited part is printed only when it is non-null, so a vserver with no name, id
		// or generation prints as "NtapNodeVServer[]".
		return "NtapNodeVServer["
				+ (getName() != null ? "getName()=" + getName() + ", " : "")
				+ (getId() != null ? "getId()=" + getId() + ", " : "")
				+ (getVersionGeneration() != null ? "getVersionGeneration()=" + getVersionGeneration() : "") + "]";
	}
}
