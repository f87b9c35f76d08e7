package com.soltevo.offtap.data;

/**
 * This bean represents a vserver of a clustered controller: the admin (cluster) vserver, a node
 * vserver or a data vserver. The version is held as its three string parts, as the controller
 * reports them.
 */
public abstract class NtapVServer extends NtapController
{
    private static final long serialVersionUID = -3409126451823460716L;

    /**
     * The kind of vserver, from the vserver-type the controller reports. A data vserver is
     * "cluster".
     */
    public enum Type
    {
        admin, node, vfiler, cluster
    }

    public enum State
    {
        running, stopped, starting, stopping
    }

    private Type type = null;
    private String typeString = null;
    private String subType = null;
    private State state = null;
    private String operationalState = null;

    private String rootVolume = null;
    private String rootVolumeAggregate = null;
    private String snapShotPolicy = null;

    private boolean versionClustered = false;
    private String versionGeneration = null;
    private String versionMajor = null;
    private String versionMinor = null;

    private boolean mcc = false;

    /**
     * Create a new bean.
     */
    public NtapVServer()
    {
    }

    public NtapVServer(NtapConnectionInfo connInfo)
    {
        super(connInfo);
    }

    /**
     * Shallow copy a bean. Besides what NtapController copies, a vserver source also hands on its
     * version parts and clustered flag; type, state and the other vserver fields are not copied.
     */
    public NtapVServer(NtapController controller)
    {
        super(controller);
        if ( controller instanceof NtapVServer )
        {
            NtapVServer vserver = (NtapVServer) controller;
            setVersionClustered(vserver.isVersionClustered());
            setVersionGeneration(vserver.getVersionGeneration());
            setVersionMajor(vserver.getVersionMajor());
            setVersionMinor(vserver.getVersionMinor());
        }
    }

    public Type getType()
    {
        return type;
    }

    public void setType(Type type)
    {
        this.type = type;
    }

    /**
     * @return the vserver-type string as the controller reported it
     */
    public String getTypeString()
    {
        return typeString;
    }

    public void setTypeString(String typeString)
    {
        this.typeString = typeString;
    }

    /**
     * @return the vserver-subtype, for example "sync_source" or "sync_destination"
     */
    public String getSubType()
    {
        return subType;
    }

    public void setSubType(String subType)
    {
        this.subType = subType;
    }

    public State getState()
    {
        return state;
    }

    public void setState(State state)
    {
        this.state = state;
    }

    public String getOperationalState()
    {
        return operationalState;
    }

    public void setOperationalState(String operationalState)
    {
        this.operationalState = operationalState;
    }

    public String getRootVolume()
    {
        return rootVolume;
    }

    public void setRootVolume(String rootVolume)
    {
        this.rootVolume = rootVolume;
    }

    public String getRootVolumeAggregate()
    {
        return rootVolumeAggregate;
    }

    public void setRootVolumeAggregate(String rootVolumeAggregate)
    {
        this.rootVolumeAggregate = rootVolumeAggregate;
    }

    public String getSnapShotPolicy()
    {
        return snapShotPolicy;
    }

    public void setSnapShotPolicy(String snapShotPolicy)
    {
        this.snapShotPolicy = snapShotPolicy;
    }

    public boolean isVersionClustered()
    {
        return versionClustered;
    }

    public void setVersionClustered(boolean versionClustered)
    {
        this.versionClustered = versionClustered;
    }

    public String getVersionGeneration()
    {
        return versionGeneration;
    }

    public void setVersionGeneration(String versionGeneration)
    {
        this.versionGeneration = versionGeneration;
    }

    public String getVersionMajor()
    {
        return versionMajor;
    }

    public void setVersionMajor(String versionMajor)
    {
        this.versionMajor = versionMajor;
    }

    public String getVersionMinor()
    {
        return versionMinor;
    }

    public void setVersionMinor(String versionMinor)
    {
        this.versionMinor = versionMinor;
    }

    /**
     * @return true when the vserver belongs to a site-switch (MCC) configuration
     */
    public boolean isMCC()
    {
        return mcc;
    }

    public void setMCC(boolean mcc)
    {
        this.mcc = mcc;
    }

    /**
     * @return true when getVersion() is 8.2.0 or later. A missing version, or one whose first two
     *         parts don't start with digits, gives false.
     */
    public boolean isSNOrLater()
    {
        String version = getVersion();
        if ( version == null )
            return false;
        String[] parts = version.split("\\.");
        int generation = leadingNumber(parts[0]);
        int major = parts.length > 1 ? leadingNumber(parts[1]) : -1;
        if ( generation < 0 || major < 0 )
            return false;
        return generation > 8 || ( generation == 8 && major >= 2 );
    }

    /**
     * The number the text starts with, for example 1 for "1P2", or -1 when it starts with no digit.
     */
    private static int leadingNumber(String text)
    {
        int end = 0;
        while ( end < text.length() && Character.isDigit(text.charAt(end)) )
            end++;
        return end == 0 ? -1 : Integer.parseInt(text.substring(0, end));
    }

    /**
     * Every vserver reports NDMP capability.
     */
    @Override
    public boolean isNdmpCapable()
    {
        return true;
    }

    /**
     * Identity is NtapController's: the id, or the connect address.
     */
    @Override
    public boolean equals(Object obj)
    {
        return super.equals(obj);
    }

    @Override
    public int hashCode()
    {
        return super.hashCode();
    }
}
