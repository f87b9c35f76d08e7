package com.soltevo.offtap.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This bean is used to describe the controller to manage.
 */
public abstract class NtapController extends NtapObject implements java.io.Serializable
{
    /**
     * Changing this value makes previously serialized controllers fail to deserialize.
     */
    private static final long serialVersionUID = -5118439759842842007L;

    private String id = null;
    private String dfmId = null;

    private String connectIpAddress = null;
    /**
     * Connections use "root" as the user name unless a constructor or setter replaces it.
     */
    private String connectUserName = "root";
    private String connectPassword = "";
    private int connectPort = 0;
    private boolean connectSSL = false;
    private boolean fcpEnabled = false;
    private boolean iscsiEnabled = false;
    private boolean nfsEnabled = false;

    private int globalStatus = 0;
    private String globalStatusMessage = null;

    private boolean errorEncountered = false;

    private String model = null;
    private String iScsiNodeName;
    private String rawVersionString = null;
    
    /**
     * Starts as version 0.0 rather than null, so callers can compare versions before the real one
     * is read. Only setOntapiVersion(null) makes it null.
     */
    private NtapOntapiVersion ontapiVersion = new NtapOntapiVersion(0,0);
    private NtapSpaceUsage usage = new NtapSpaceUsage();

    /**
     * Each collection starts empty and its setter replaces it whole. The getters hand out the live
     * instance, not a copy, so changes a caller makes show up here.
     */
    private Map<String, NtapLun> luns = new HashMap<String, NtapLun>();

    private Map<String, NtapAggregate> aggregates = new HashMap<String, NtapAggregate>();
    private Map<String, NtapVolume> volumes = new HashMap<String, NtapVolume>();
    private Map<String, NtapInterface> interfaces = new HashMap<String, NtapInterface>();

    private Map<String, NtapExport> exports = new HashMap<String, NtapExport>();
    private Map<String, NtapIGroup> iGroups = new HashMap<String, NtapIGroup>();
    private List<NtapFcpAdapter> fcpAdapters = new ArrayList<NtapFcpAdapter>();
    private List<NtapAdapter> iscsiAdapters = new ArrayList<NtapAdapter>();
    private List<NtapISCSIConnection> iscsiConnections = new ArrayList<NtapISCSIConnection>();
    private List<NtapFcInterface> fcInterfaces = new ArrayList<NtapFcInterface>();
    /**
     * May become null through setUserAvailableZapis; getUserAvailableZapis then recreates an empty
     * set.
     */
    private Set<String> userAvailableZapis = new HashSet<String>();

    private Set<String> licenses = new HashSet<String>();

    private List<NtapCifsShare> cifsShares = new ArrayList<NtapCifsShare>();
    private List<NtapSnapVault> snapVaultsPrimary = new ArrayList<NtapSnapVault>();
    private List<NtapSnapVault> snapVaultsSecondary = new ArrayList<NtapSnapVault>();
    private List<NtapPortSet> portSets = new ArrayList<NtapPortSet>();

    /**
     * Message, last ZAPI and last exception live here so they are read and written under one lock.
     * errorEncountered is kept apart; setErrorMessage and addError never change it.
     */
    private ProblemHolder problem = new ProblemHolder();
    
    private NtapVolumeMaximums volumeMaximums;

    /**
     * Create a new bean.
     */
    public NtapController()
    {
    }

    public NtapController(NtapConnectionInfo controllerInfo)
    {
    	// Copies only the connection settings and the name. Id, dfmId, status, flags and every
    	// collection stay at their defaults.
    	setConnectIpAddress(controllerInfo.getConnectIpAddress());
    	setConnectUserName(controllerInfo.getConnectUserName());
    	setConnectPassword(controllerInfo.getConnectPassword());
    	setConnectSSL(controllerInfo.isConnectSSL());
    	setConnectPort(controllerInfo.getConnectPort());
    	setName(controllerInfo.getName());
    }
    
    /**
     * Shallow copy a bean.
     * 
     * @param controller
     */
    public NtapController(NtapController controller)
    {
        // Only scalar settings carry over. The new bean keeps its own empty collections, default
        // version and usage. Of the error details only the message is copied, not the last ZAPI or
        // exception.
        setConnectIpAddress(controller.getConnectIpAddress());
        setConnectUserName(controller.getConnectUserName());
        setConnectPassword(controller.getConnectPassword());
        setConnectSSL(controller.isConnectSSL());
        setConnectPort(controller.getConnectPort());

        setName(controller.getName());
        setId(controller.getId());
        setDfmId(controller.getDfmId());

        setGlobalStatus(controller.getGlobalStatus());
        setGlobalStatusMessage(controller.getGlobalStatusMessage());
        setErrorEncountered(controller.isErrorEncountered());
        setErrorMessage(controller.getErrorMessage());
        setModel(controller.getModel());
    }

    /**
     * @param id
     *            the id to set
     */
    public void setId(String id)
    {
        this.id = id;
    }

    /**
     * Set an id from the controller.
     * 
     * @param id
     *            the id from the controller to set
     * @param objectId
     *            the id of the object (not to be unique to the controller)
     */
    public void setId(String id, String objectId)
    {
        // Joins the two parts with a hyphen, so id "c1" and objectId "vol7" give "c1-vol7". A null
        // part is written as "null" by string concatenation.
        this.id = id + "-" + objectId;
    }

    /**
     * @return the id
     */
    public String getId()
    {
        return id;
    }

    /**
     * @return the connectIpAddress
     */
    public String getConnectIpAddress()
    {
        return connectIpAddress;
    }

    /**
     * @param connectIpAddress
     *            the connectIpAddress to set
     */
    public void setConnectIpAddress(String connectIpAddress)
    {
        this.connectIpAddress = connectIpAddress;
    }

    /**
     * @return the connectUserName
     */
    public String getConnectUserName()
    {
        return connectUserName;
    }

    /**
     * @param connectUserName
     *            the connectUserName to set
     */
    public void setConnectUserName(String connectUserName)
    {
        this.connectUserName = connectUserName;
    }

    /**
     * @return the connectPassword
     */
    public String getConnectPassword()
    {
        return connectPassword;
    }

    /**
     * @param connectPassword
     *            the connectPassword to set
     */
    public void setConnectPassword(String connectPassword)
    {
        this.connectPassword = connectPassword;
    }

    /**
     * @return the connectPort
     */
    public int getConnectPort()
    {
        return connectPort;
    }

    /**
     * @param connectPort
     *            the connectPort to set
     */
    public void setConnectPort(int connectPort)
    {
        this.connectPort = connectPort;
    }

    /**
     * @return the connectSSL
     */
    public boolean isConnectSSL()
    {
        return connectSSL;
    }

    /**
     * @param connectSSL
     *            the connectSSL to set
     */
    public void setConnectSSL(boolean connectSSL)
    {
        this.connectSSL = connectSSL;
    }

    /**
     * @param dfmId
     *            the dfmId to set
     */
    public void setDfmId(String dfmId)
    {
        this.dfmId = dfmId;
    }

    /**
     * @return the dfmId
     */
    public String getDfmId()
    {
        return dfmId;
    }

    /**
     * @param message
     *            the error message to set
     */
    public void setErrorMessage(String message)
    {
        // Changes only the message; the last ZAPI and exception from an earlier addError stay in
        // place.
        problem.setMessage(message);
    }

    /**
     * @return the errorMessage
     */
    public String getErrorMessage()
    {
        return problem.getMessage();
    }

    /**
     * @param errorEncountered
     *            the errorEncountered to set
     */
    public void setErrorEncountered(boolean errorEncountered)
    {
        this.errorEncountered = errorEncountered;
    }

    /**
     * @return the errorEncountered
     */
    public boolean isErrorEncountered()
    {
        return errorEncountered;
    }

    /**
     * @return the globalStatus
     */
    public int getGlobalStatus()
    {
        return globalStatus;
    }

    /**
     * @param globalStatus
     *            the globalStatus to set
     */
    public void setGlobalStatus(int globalStatus)
    {
        this.globalStatus = globalStatus;
    }

    /**
     * @return the globalStatusMessage
     */
    public String getGlobalStatusMessage()
    {
        return globalStatusMessage;
    }

    /**
     * @param glbalStatusMessage
     *            the globalStatusMessage to set
     */
    public void setGlobalStatusMessage(String glbalStatusMessage)
    {
        this.globalStatusMessage = glbalStatusMessage;
    }

    /**
     * @param iscsiAdapters
     *            the iscsiAdapters to set
     */
    public synchronized void setIscsiAdapters(List<NtapAdapter> iscsiAdapters)
    {
        // The lock only guards swapping the reference. The list itself is handed out as is, and
        // callers iterate it without this lock.
        this.iscsiAdapters = iscsiAdapters;
    }

    /**
     * @return the iscsiAdapters
     */
    public synchronized List<NtapAdapter> getIscsiAdapters()
    {
        return iscsiAdapters;
    }

    /**
     * @param iscsiConnections
     *           the iscsiConnections to set
     */
    public void setIscsiConnections(List<NtapISCSIConnection> iscsiConnections)
    {
        this.iscsiConnections = iscsiConnections;
    }

    /**
     * @return the iscsiConnections
     */
    public List<NtapISCSIConnection> getIscsiConnections()
    {
        return iscsiConnections;
    }

    /**
     * @return the fcInterfaces
     */
    public List<NtapFcInterface> getFcInterfaces()
    {
        return fcInterfaces;
    }
    
    /**
     * @param fcInterfaces the fcInterfaces to set
     */
    public void setFcInterfaces(List<NtapFcInterface> fcInterfaces)
    {
        this.fcInterfaces = fcInterfaces;
    }
    
    
    /**
     * @param interfaces
     *            the interfaces to set
     */
    public synchronized void setInterfaces(Map<String, NtapInterface> interfaces)
    {
        this.interfaces = interfaces;
    }

    /**
     * @return the interfaces
     */
    public synchronized Map<String, NtapInterface> getInterfaces()
    {
        return interfaces;
    }

    /**
     * @param volumes
     *            the volumes to set
     */
    public synchronized void setVolumes(Map<String, NtapVolume> volumes)
    {
        this.volumes = volumes;
    }

    /**
     * @return the volumes
     */
    public synchronized Map<String, NtapVolume> getVolumes()
    {
        return volumes;
    }

    /**
     * @param aggregates
     *            the aggregates to set
     */
    public synchronized void setAggregates(Map<String, NtapAggregate> aggregates)
    {
        this.aggregates = aggregates;
    }

    /**
     * @return the aggregates
     */
    public synchronized Map<String, NtapAggregate> getAggregates()
    {
        return aggregates;
    }

    /**
     * @return the cifs shares
     */
    public List<NtapCifsShare> getCifsShares()
    {
        return cifsShares;
    }

    /**
     * @param cifsShares
     *            the cifsShares to set
     */
    public void setCifsShares(List<NtapCifsShare> cifsShares)
    {
        this.cifsShares = cifsShares;
    }

    /**
     * @return the SnapVaults
     */
    public List<NtapSnapVault> getSnapVaultsPrimary()
    {
        return snapVaultsPrimary;
    }

    /**
     * @param snapVaults
     *            the SnapVaults to set
     */
    public void setSnapVaultsPrimary(List<NtapSnapVault> snapVaults)
    {
        this.snapVaultsPrimary = snapVaults;
    }
    
    /**
     * @return the List of SnapVaults used by target volumes
     */
    public List<NtapSnapVault> getSnapVaultsSecondary()
    {
        return snapVaultsSecondary;
    }

    /**
     * @param snapVaults
     *            the SnapVaults to set
     */
    public void setSnapVaultsSecondary(List<NtapSnapVault> snapVaults)
    {
        this.snapVaultsSecondary = snapVaults;
    }

    /**
     * @param exports
     *            the exports to set
     */
    public synchronized void setExports(Map<String, NtapExport> exports)
    {
        this.exports = exports;
    }

    /**
     * 
     * @return the model
     */
    public String getModel() {
		return model;
	}

    /**
     * 
     * @param model
     */
	public void setModel(String model) {
		this.model = model;
	}

	/**
     * @return the exports
     */
    public synchronized Map<String, NtapExport> getExports()
    {
        return exports;
    }

    /**
     * @param luns
     *            the luns to set
     */
    public synchronized void setLuns(Map<String, NtapLun> luns)
    {
        this.luns = luns;
    }

    /**
     * @return the luns
     */
    public synchronized Map<String, NtapLun> getLuns()
    {
        return luns;
    }

    /**
     * @param adapterList
     *            the adapterList to set
     */
    public synchronized void setFcpAdapters(List<NtapFcpAdapter> adapterList)
    {
        fcpAdapters = adapterList;
    }

    /**
     * @return the adapterList
     */
    public synchronized List<NtapFcpAdapter> getFcpAdapters()
    {
        return fcpAdapters;
    }

    /**
     * @param iGroups
     *            the iGroups to set
     */
    public synchronized void setIGroups(Map<String, NtapIGroup> iGroups)
    {
        this.iGroups = iGroups;
    }

    /**
     * @return the iGroups
     */
    public synchronized Map<String, NtapIGroup> getIGroups()
    {
        return iGroups;
    }

    /**
     * @return the portSets
     */
    public List<NtapPortSet> getPortSets()
    {
        return portSets;
    }

    /**
     * @param portSets
     *            the portSets to set
     */
    public void setPortSets(List<NtapPortSet> portSets)
    {
        this.portSets = portSets;
    }

    /**
     * @return the userAvailableZapis
     */
    public Set<String> getUserAvailableZapis()
    {
        // Lazily replaces a null set, so this getter never returns null.
        if(userAvailableZapis==null)
            userAvailableZapis = new HashSet<String>();

        return userAvailableZapis;
    }

    /**
     * @param userAvailableZapis
     *            the userAvailableZapis to set
     */
    public void setUserAvailableZapis(Set<String> userAvailableZapis)
    {
        this.userAvailableZapis = userAvailableZapis;
    }

    /**
     * @return return the version number of the controller
     */
    public abstract String getVersion();
    
    public String getRawVersionString() {
        return rawVersionString;
    }
    
    public void setRawVersionString(String rawVersionString) {
        this.rawVersionString = rawVersionString;
    }

    /**
     * This method determines whether or not the controller supports the
     * movement of files.
     * 
     * @return true if file movement is supported
     */
    public abstract boolean supportsFileMove();

    /**
     * Determine if this controller owns this IP and mount. This method is
     * required because qtrees and volumes are mounted the same way.
     * 
     * @param ip
     *            the ip being used
     * @param exportName
     *            the export directory
     * @return true if the exportName belongs to this controller and the IP is in
     *         its interfaces
     */
    public boolean owns(String ip, String exportName) throws IllegalStateException
    {
        // Null arguments mean no match rather than an error. A null volume map is treated as a
        // state error instead.
        if ( exportName == null || ip == null )
            return false;

        if ( getVolumes() == null )
            throw new IllegalStateException("volumes has not been initialized.");

        // first determine if exportName is a qtree
        // if it is the qtree export path is in the form
        // volName/qtreeName
        if ( exportName.contains("/") )
        {
            // Splits at the first slash, so "vol1/q1/x" gives volume "vol1" and qtree "q1/x".
            String volName = exportName.substring(0, exportName.indexOf("/"));
            String qtreeName = exportName.substring(exportName.indexOf("/") + 1, exportName.length());

            NtapVolume volume = getVolumes().get(volName);

            // An unknown volume prefix ends the search here, so the whole slash-containing name is
            // never tried as a volume name.
            if ( volume == null )
                return false;

            // The ip is matched against the keys of the interfaces map, not against each
            // interface's own address. If the volume exists but the qtree does not, control falls
            // through and the whole name is tried as a volume name.
            if ( getInterfaces().containsKey(ip) && volume.getQtrees().containsKey(qtreeName) )
                return true;
        }

        // if above we didn't find anything this must be a volume
        if ( getInterfaces().containsKey(ip) && getVolumes().containsKey(exportName) )
            return true;

        return false;
    }

    /**
     * Determine if this controller owns this volume name.
     * @param volumeName
     *              the name of the volume
     * @return if the controller owns the given volume
     */
    public boolean owns( String volumeName ) throws IllegalStateException {
        // Same contract as the two-argument form: null gives false, and an uninitialised volume
        // map throws.
        if( volumeName==null )
            return false;

        if ( getVolumes() == null )
            throw new IllegalStateException("volumes has not been initialized.");

        if ( getVolumes().containsKey( volumeName ) )
            return true;

        return false;
    }

    /**
     * Gets a lun by its serial number.
     * 
     * @param serialNumber
     * @return the NAPI lun
     */
    public NtapLun getLunBySn(String serialNumber) throws IllegalStateException
    {
        if ( getLuns() == null )
            throw new IllegalStateException("luns has not been initialized.");

        // Linear scan in HashMap iteration order; if several LUNs share a serial, the first one
        // seen wins. Null entries and null serials are skipped, and a null serialNumber never
        // matches.
        for (NtapLun lun : getLuns().values())
        {
            if ( lun != null && lun.getSerial() != null && lun.getSerial().equals(serialNumber) )
            {
                return lun;
            }
        }

        return null;
    }

    /**
     * Map the IP and interface.
     * 
     * @return the map
     */
    public Map<String, NtapInterface> getNetworkInfo()
    {
        // A fresh map is built on each call and keyed by IP. If two interfaces share an IP, only
        // the last one seen is kept, and a null IP becomes a null key.
        Map<String, NtapInterface> returnMap = new HashMap<String, NtapInterface>();

        if ( getInterfaces() == null )
            return returnMap;

        for (NtapInterface intf : getInterfaces().values())
            returnMap.put(intf.getIpAddress(), intf);

        return returnMap;
    }

    /**
     * Lookup the mounted path for a particular volume.
     * 
     * @param volName
     *            the name of the volume we are looking for the actual path to
     *            be exported.
     * @return the exported path, or "/vol/" + volName if none was found
     */
    public String getMountedPath(String volName)
    {
        // The fallback is the internal path, e.g. "vol1" gives "/vol/vol1". An export counts only
        // when its actual path equals this exactly.
        String actualPath = "/vol/" + volName;

        // Locks the exports map object held at call time. After setExports swaps the map, later
        // calls lock the new one.
        synchronized (exports)
        {
            for (NtapExport export : exports.values())
            {
                // If several exports share this actual path, the first one in iteration order
                // decides the result.
                if ( export.getActualPathname().equals(actualPath) )
                    return export.getExportPathname();
            }
        }

        return actualPath;
    }

    /**
     * Set the licenses for this controller.
     * 
     * @param licenses
     *            the licenses to set
     */
    public void setLicenses(Set<String> licenses)
    {
        this.licenses = licenses;
    }

    /**
     * Get the licenses for this controller.
     * 
     * @return the licenses
     */
    public Set<String> getLicenses()
    {
        return licenses;
    }
    
    /**
     * Determine if FCP Service is running on the controller
     * 
     * @return true if FCP service is running, false otherwise
     */
    public boolean isFcpEnabled()
    {
        return fcpEnabled;
    }
    
    /**
     * Sets whether or not FCP service is running on the controller
     * 
     * @param fcpEnabled indicates if FCP service is running
     */
    public void setFcpEnabled(boolean fcpEnabled)
    {
        this.fcpEnabled = fcpEnabled;
    }
    
    /**
     * Determine if iSCSI Service is running on the controller
     * 
     * @return true if iSCSI service is running, false otherwise
     */
    public boolean isIscsiEnabled()
    {
        return iscsiEnabled;
    }
    
    /**
     * Sets whether or not iSCSI service is running on the controller
     * 
     * @param iscsiEnabled indicates if iSCSI service is running
     */
    public void setIscsiEnabled(boolean iscsiEnabled)
    {
        this.iscsiEnabled = iscsiEnabled;
    }
    
    /**
     * Determine if NFS Service is running on the controller
     * 
     * @return true if NFS service is running, false otherwise
     */
    public boolean isNfsEnabled()
    {
        return nfsEnabled;
    }
    
    /**
     * Sets whether or not NFS service is running on the controller
     * 
     * @param nfsEnabled indicates if NFS service is running
     */
    public void setNfsEnabled(boolean nfsEnabled)
    {
        this.nfsEnabled = nfsEnabled;
    }
    
    /**
     * Gets the iSCSI node name
     *
     * @return returns the name of the iSCSI Node
     */
    public String getiScsiNodeName() {
		return iScsiNodeName;
	}

    /**
     * Sets the iSCSI node name
     *
     * @param iScsiNodeName
     */
	public void setiScsiNodeName(String iScsiNodeName) {
		this.iScsiNodeName = iScsiNodeName;
	}

	/**
	 * Overwrites all three error details together, unlike setErrorMessage, which changes only the
	 * message.
	 */
	public void addError(String msg, String lastZapiSent, Throwable lastThrownException) {
		problem.addError(msg, lastZapiSent, lastThrownException);
		
	}

	public Throwable getLastThrownException() {
		return problem.getLastThrownException();
	}

	public String getLastZapiSent() {
		return problem.getLastZapiSent();
	}

	public NtapOntapiVersion getOntapiVersion() {
		return ontapiVersion;
	}

	public void setOntapiVersion(NtapOntapiVersion ontapiVersion) {
		this.ontapiVersion = ontapiVersion;
	}

	public NtapSpaceUsage getUsage() {
		return usage;
	}

	public void setUsage(NtapSpaceUsage usage) {
		this.usage = usage;
	}

	public abstract boolean isNdmpCapable();

    /** {@inheritDoc} */
    @Override
    public int hashCode()
    {
        // Constant: equals matches on the id alone or, when an id is missing, on the IP alone, so
        // no hash built from id or IP would give equal controllers equal hashes.
        return 1;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object obj)
    {
        if ( this == obj )
            return true;
        if ( obj == null )
            return false;
        if ( !(obj instanceof NtapController) )
            return false;
        NtapController other = (NtapController) obj;
        // If both ids are present, equal ids are a match. If either id is missing, equal non-null
        // IP addresses are enough.
        if ( id != null && other.id != null )
        {
            if ( id.equals(other.id) )
                return true;
        }
        else if ( connectIpAddress != null && other.connectIpAddress != null && connectIpAddress.equals(other.connectIpAddress) )
            return true;

        // Reached when neither shortcut above matched. Both fields must then be equal, with null
        // equal only to null.
        if ( id == null )
        {
            if ( other.id != null )
                return false;
        }
        else if ( !id.equals(other.id) )
            return false;
        if ( connectIpAddress == null )
        {
            if ( other.connectIpAddress != null )
                return false;
        }
        else if ( !connectIpAddress.equals(other.connectIpAddress) )
            return false;
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public String toString()
    {
        // connectPassword is left out of the text. Null name, id, address and user are skipped,
        // while port and SSL always appear.
        StringBuilder builder = new StringBuilder();
        builder.append("NtapController[");
        if ( getName() != null )
            builder.append("name=").append(getName()).append(", ");
        if ( id != null )
            builder.append("id=").append(id).append(", ");
        if ( connectIpAddress != null )
            builder.append("connectIpAddress=").append(connectIpAddress).append(", ");
        if ( connectUserName != null )
            builder.append("connectUserName=").append(connectUserName).append(", ");
        builder.append("connectPort=").append(connectPort).append(", connectSSL=").append(connectSSL).append("]");
        return builder.toString();
    }
    
    /**
     * Holds the last error details, with synchronized access
     * (the thrown exception is not serialized).
     */
    public static class ProblemHolder implements Serializable
    {
        /**
         * Every accessor is synchronized on the holder, so a reader sees the message, ZAPI and
         * exception from one addError call together.
         */
        private String message;
        private String lastZapiSent;
        /**
         * Transient, so after deserialization this reads as null while the message and last ZAPI
         * survive.
         */
        private transient Throwable lastThrownException;

        public synchronized void addError(String message, String lastZapiSent, Throwable lastThrown)
        {
            this.message = message;
            this.lastZapiSent = lastZapiSent;
            this.lastThrownException = lastThrown;
        }

        public synchronized void setMessage(String msg) 
        {
            this.message = msg;
        }

        public synchronized Throwable getLastThrownException()
        {
            return lastThrownException;
        }

        public synchronized String getLastZapiSent()
        {
            return lastZapiSent;
        }

        public synchronized String getMessage()
        {
            return message;
        }
    }

	public void setVolumeMaximums(NtapVolumeMaximums volumeMaximums) {
		this.volumeMaximums = volumeMaximums;
	}
    
    public NtapVolumeMaximums getVolumeMaximums() {
        return volumeMaximums;
    }

}
