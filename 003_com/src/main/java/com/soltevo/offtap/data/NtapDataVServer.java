package com.soltevo.offtap.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * This bean represents a VServer on a Data ONTAP cDot controller.
 */
public class NtapDataVServer extends NtapVServer
{
    /**
     * Changing this value makes previously serialized vservers fail to deserialize.
     */
    private static final long serialVersionUID = -245522946797347285L;

    private NtapAdminVServer adminVServer = null;
    private List<String> allowedProtocols = new ArrayList<String>();
    private NtapNFSInfo     nfsInfo = null;

    private boolean isRepository;
    private String qosPolicyGroup = null;

    private List<NtapDataVServerPeer> peerList = new ArrayList<NtapDataVServerPeer>();

    /**
     * Create a new bean
     */
    public NtapDataVServer()
    {
    }

    /**
     * Shallow copy a bean
     * 
     * @param vserver
     */
    public NtapDataVServer(NtapVServer vserver)
    {
        super(vserver);
    }

    /**
     * @return the adminVServer
     */
    public NtapAdminVServer getAdminVServer()
    {
        return adminVServer;
    }

    /**
     * @param adminVServer
     *            the adminVServer to set
     */
    public void setAdminVServer(NtapAdminVServer adminVServer)
    {
        this.adminVServer = adminVServer;
    }

    public boolean isDirectVServer() {
        // A vserver without an admin vserver counts as directly connected. The admin-backed
        // lookups below do not work for it.
        return getAdminVServer() == null;
    }

    public synchronized void setAllowedProtocols(List<String> allowedProtocols) {
        this.allowedProtocols = allowedProtocols;
    }

    public synchronized List<String> getAllowedProtocols() {
        return allowedProtocols;
    }
    
    /**
     * Get if this vServer is a SnapVault destination repository.
     * 
     * @return true if the vserver is a destination repository.
     */
    public boolean isRepository()
    {
        return isRepository;
    }

    /**
     * Set if this is a SnapVault destination repository.
     * 
     * @param isRepository
     *            set if this is the repository
     */
    public void setRepository(boolean isRepository)
    {
        this.isRepository = isRepository;
    }

    /** {@inheritDoc} */
    @Override
    public String getVersion()
    {
        // The vserver's own version wins when its generation is set, e.g. generation 9, major 1
        // and minor 0 give "9.1.0". Otherwise the admin vserver's version is used, or null for a
        // direct connection.
        if(getVersionGeneration()!=null)
            return getVersionGeneration()+"."+getVersionMajor()+"."+getVersionMinor();

        return getAdminVServer() != null ? getAdminVServer().getVersion() : null;
    }

    /** {@inheritDoc} */
    @Override
    public String getMountedPath(String volumeName)
    {
        // Uses the volume's junction path instead of the base class's export lookup. volumeName
        // must be a key of getVolumes().
        NtapVolume volume = getVolumes().get(volumeName);
        return volume.getJunctionPath();
    }

    /**
     * Get the home node vServer of the volume's aggregate.
     * 
     * @param volumeName
     * @return the home node
     */
    public NtapNodeVServer getHomeNodeVServer(String volumeName)
    {
        NtapVolume volume = getVolumes().get(volumeName);

        String aggrName = volume.getContainingAggregate();

        NtapAggregate aggr = getAggregates().get(aggrName);

        // A missing aggregate or a direct connection throws. A home node name absent from the
        // admin vserver's node map returns null.
        if (aggr!=null && getAdminVServer()!=null)
            return getAdminVServer().getNodeVServers().get(aggr.getHomeNodeName());
        else
            throw new UnsupportedOperationException("Cannot locate aggregate or home node when using a direct connect vserver");
    }

    /**
     * Get the node vServer that currently hosts the volume's aggregate.
     * 
     * @param volumeName
     * @return the current node vserver
     */
    public NtapNodeVServer getCurrNodeVServer(String volumeName)
    {
        NtapVolume volume = getVolumes().get(volumeName);

        String aggrName = volume.getContainingAggregate();

        NtapAggregate aggr = getAggregates().get(aggrName);

        // Same rules as getHomeNodeVServer, but follows the aggregate's current node name instead
        // of its home node name.
        if (aggr!=null && getAdminVServer()!=null)
            return getAdminVServer().getNodeVServers().get(aggr.getCurrNodeName());
        else
            throw new UnsupportedOperationException("Cannot locate aggregate or current node when using a direct connect vserver");
    }

    /** {@inheritDoc} */
    @Override
    public String getModel()
    {
    	// When an admin vserver is present its model is returned; this bean's own model is used
    	// only for a direct connection.
    	if (getAdminVServer() != null)
    		return getAdminVServer().getModel();
    	else
    		return super.getModel();
    }

    /** {@inheritDoc} */
    @Override
    public boolean supportsFileMove()
    {
        return true;
    }

    /**
     * Determine if this volume is on an AFF-P node
     * 
     * @param volumeName
     * @return if it is on an AFF-P node
     */
    public boolean isVolumeOnAffp(String volumeName)
    {
        NtapVolume volume = getVolumes().get(volumeName);

        // Stays false for a direct connection, an aggregate UUID not found, or a node name missing
        // from the admin vserver's node map.
        boolean isAffp = false;
        // The aggregate is found by UUID among the admin vserver's aggregates, not by name in this
        // vserver's map. If several share the UUID, the last one seen wins.
        String aggrUuid = volume.getAggregateUUID();
        NtapAggregate theAggr = null;

        if (getAdminVServer()!=null)
        {
            for( NtapAggregate aggr : getAdminVServer().getAggregates().values() )
            {
                if (aggrUuid.equals(aggr.getUUID()))
                    theAggr = aggr;
            }
        }

        // If we found the aggregate, use its current node
        if (theAggr!=null)
        {
            String nodeName = theAggr.getCurrNodeName();

            NtapNodeVServer nodeBean = getAdminVServer().getNodeVServers().get( nodeName );
            if ( nodeBean!=null )
                isAffp = nodeBean.isAllFlashOptimized();
        }

        return isAffp;
    }

    public boolean isNdmpAllowed() {
        // Exact, case-sensitive match on "ndmp" in the allowed protocol list.
        return allowedProtocols.contains("ndmp");
    }


    /**
     * @return the nfsInfo
     */
    public NtapNFSInfo getNfsInfo()
    {
        return nfsInfo;
    }

    /**
     * @param nfsInfo
     *            the nfsInfo to set
     */
    public void setNfsInfo(NtapNFSInfo nfsInfo)
    {
        this.nfsInfo = nfsInfo;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object obj)
    {
        // Identity is defined by NtapVServer; none of the fields declared here take part.
        return super.equals(obj);
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode()
    {
        return super.hashCode();
    }

    /** {@inheritDoc} */
    @Override
    public Set<String> getLicenses()
    {
        // When an admin vserver is present its licenses are returned; this bean's own set is used
        // only for a direct connection.
        if ( getAdminVServer() != null )
            return getAdminVServer().getLicenses();
        else
            return super.getLicenses();
    }

    /** {@inheritDoc} */
    @Override
    public String toString()
    {
        return "NtapDataVServer[" +
            ( getName() != null ? "getName()=" + getName() + ", " : "" ) + 
            ( getId() != null ? "getId()=" + getId() + ", " : "" ) +
            ( getVersionGeneration() != null ? "getVersionGeneration()=" + getVersionGeneration() : "" ) + "]";
    }


    // ------------------------------------------------------------------------
    // QoS Stuff

    /**
     * Get the qosPolicyGroup string
     * 
     * @return the qosPolicyGroup
     */
    public String getQosPolicyGroup() {
        return qosPolicyGroup;
    }

    /**
     * Set the qosPolicyGroup string
     * 
     * @param qosPolicyGroup the qosPolicyGroup to set
     */
    public void setQosPolicyGroup(String qosPolicyGroup) {
        this.qosPolicyGroup = qosPolicyGroup;
    }    
    
    //------------------------------------------
    // Peering Info
    //------------------------------------------
    
    public void setDataVServerPeers(List<NtapDataVServerPeer> peerList) {
        this.peerList = peerList;
    }
    
    public List<NtapDataVServerPeer> getDataVServerPeers() {
        return peerList;
    }
}
