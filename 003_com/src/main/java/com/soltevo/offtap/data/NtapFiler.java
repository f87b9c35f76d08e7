package com.soltevo.offtap.data;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A NtapFiler contains configuration and status information for NetApp 
 * controllers and vfilers.
 *
 */
public class NtapFiler extends NtapController {

    /**
     * Serial ID.
     */
    private static final long serialVersionUID = 4897174040811510513L;

    /*
     * The serial number or unique id of the system.
     */
    private String systemId = null;

    /*
     * The uuid of the system.
     */
    private String uuid = null;
    
    private boolean vfiler = false; // Set when the controller is a 7-mode vFiler.
    
    private boolean pfiler = false; // set when filer link is connected to a 7-mode phsyical filer
    
    private String version = null;
    	
    private String vstorageStatus = null;
    
    private String cfState = null;
    
    private String partnerName = null;
    
    private String cfMode = null;
    
    private String haMode = null;
    
    /**
     * Set independently of the vFilers set, so it need not equal vFilers.size().
     */
    private int vFilerCount = 0;
    
    /**
     * Maintains references to all vfilers associated with the filer.
     */
    private Set<NtapFiler> vFilers = new HashSet<NtapFiler>();
    
    /**
     * Reference to a physical filer when this controller is a vfiler.
     */
    private NtapFiler physicalFiler = null;
    
    /**
     * Maintains references to the vfiler's LUN SNs. Used to associate 
     * LUNs with their parent vfiler.
     */
    private Set<String> vfilerLunSN = new HashSet<String>();

    /**
     * Maintains references to the vfiler's network interfaces.
     */
    private Map<String, NtapInterface> vfilerInterfaces = new HashMap<String, NtapInterface>();
    
    /** The name of the vol0 volume */
    private String etcVolName;
    
    /**
     * False until setAsupEnabled is called.
     */
    private boolean asupEnabled = false;


    /**
     * Empty constructor.
     */
    public NtapFiler() {
    }

    /**
     * 
     * @param controller The information regarding the filer to be created
     */
    public NtapFiler(NtapController controller) {
        // This class keeps its own version field and overrides getVersion. Without the copy, a
        // filer built from a controller would report a null version.
        super(controller);
        
        // Copy the controller's version to this created filer.
        setVersion(controller.getVersion());
    }
    
    
    /**
     * @param info the connection information
     */
    public NtapFiler(NtapConnectionInfo info) {
        super(info);
    }
   
    
    /**
     * @return the partnerName
     */
    public String getPartnerName() {
        return partnerName;
    }

    /**
     * @param partnerName the partnerName to set
     */
    public void setPartnerName(String partnerName) {
        this.partnerName = partnerName;
    }

    /**
     * @return the cfMode
     */
    public String getCfMode() {
        return cfMode;
    }

    /**
     * @param cfMode the cfMode to set
     */
    public void setCfMode(String cfMode) {
        this.cfMode = cfMode;
    }
    
    /**
     * @param haMode the haMode to set
     */
    public void setHaMode(String haMode) {
        this.haMode = haMode;
    }

    /**
     * @return the pfiler
     */
    public boolean isPfiler() {
        return pfiler;
    }

    /**
     * @param pfiler set the pfiler
     */
    public void setPfiler(boolean pfiler) {
        this.pfiler = pfiler;
    }

    
    /**
     * Compared case-insensitively; a null haMode gives false.
     */
    public boolean isHaMode() {
        return "ha".equalsIgnoreCase(haMode); //$NON-NLS-1$
    }
    
    /**
     * @return true when the cf state is unknown or connected, or the
     * controller is non-ha.
     */
    public boolean isClusterUsable() {
        // The null test comes first so equalsIgnoreCase is never called on a null cf state, and an
        // unknown state counts as usable. A null haMode does not match "non_ha".
        if (getCfState() == null || getCfState().equalsIgnoreCase("connected") || "non_ha".equalsIgnoreCase(haMode)) //$NON-NLS-1$ //$NON-NLS-2$
            return true;
        return false;
    }
    /**
     * @param physicalFiler the physicalFiler to set
     */
    public void setPhysicalFiler(NtapFiler physicalFiler) {
        this.physicalFiler = physicalFiler;
    }

    /**
     * @return the physicalFiler
     */
    public NtapFiler getPhysicalFiler() {
        return physicalFiler;
    }

    /**
     * @return a Set of NtapFiler objects referencing all vfilers associated
     * with this filer.
     */
    public Set<NtapFiler> getvFilerSet() {
        return vFilers;
    }

    /**
     * @param vFilers the vfiler set to set
     */
    public void setvFilerSet(Set<NtapFiler> vFilers) {
        this.vFilers = vFilers;
    }
    
    /**
     * @param vfiler Indicates this controller represents a C-Mode vserver
     * or 7-mode vfiler.
     */
    public void setVfiler(boolean vfiler) {
        this.vfiler = vfiler;
    }
    
    /**
     * @return True if the controller represents a C-mode vserver or 7-mode
     * vfiler.
     */
    public boolean isVfiler() {
        return vfiler;
    }
    
    /**
     * @return true if this controller is directly connected to a 7-mode vfiler.
     */
    public boolean isDirectVFiler() {
        // Depends only on whether a physical filer is linked. It is therefore also true for a
        // controller whose vfiler flag is false.
        if (physicalFiler == null)
            return true;
        return false;
    }
        
    /**
     * @param version the version to set
     */
    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * @return the version
     */
    @Override
    public String getVersion() {
        return version;
    }
    
    /**
     * Any controller that is not a vfiler returns true. A vfiler returns true only once its
     * physical filer has been linked.
     */
    @Override
    public boolean supportsFileMove() {
        // A vfiler without a physical filer cannot move files.
        if (isVfiler()) {
            return physicalFiler != null;
        }        

        return true;
    }

    /**
     * @param status the vstorageStatus to set
     */
    public void setVstorageStatus(String status) {
        this.vstorageStatus = status;
    }

    /**
     * @return the vstorageStatus
     */
    public String getVstorageStatus() {
        return vstorageStatus;
    }
    
    /**
     * @param systemId the system id to set
     */
    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    /**
     * @return the system id
     */
    public String getSystemId() {
        return systemId;
    }

    /**
     * @return the uuid
     */
    public String getUuid() {
        return uuid;
    }

    /**
     * @param uuid the uuid to set
     */
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
    
    /**
     * @param vfilerInterfaces the vfiler interface map to set
     */
    public void setVfilerInterfaces(Map<String, NtapInterface> vfilerInterfaces) {
        this.vfilerInterfaces = vfilerInterfaces;
    }

    /**
     * @return the map of all the vfiler's interfaces
     */
    public Map<String, NtapInterface> getVfilerInterfaces() {
        return vfilerInterfaces;
    }
    
    /**
     * @param vfilerLunSN the vfiler LUN serial number set to set
     */
    public void setVfilerLunSN(Set<String> vfilerLunSN) {
        this.vfilerLunSN = vfilerLunSN;
    }

    /**
     * @return the Set of the vfiler's LUN Serial Numbers.
     */
    public Set<String> getVfilerLunSN() {
        return vfilerLunSN;
    }

    /**
     * @param cfState the cfState to set
     */
    public void setCfState(String cfState) {
        this.cfState = cfState;
    }

    /**
     * @return the cfState
     */
    public String getCfState() {
        return cfState;
    }

     /**
     * Set the number of vfilers.
     * @param vfilers the number of vfilers
     */
    public void setVfilers(int vfilers) {
        this.vFilerCount = vfilers;
    }

    /**
     * @return the number of additional vfilers on the controller.
     */
    public int getVfilers() {
        return vFilerCount;
    }

    /**
     * @return the volume name of vol0
     */
    public String getEtcVol() {
        return etcVolName;
    }

    /**
     * @param etcVol the volume name of vol0
     */
    public void setEtcVol(String etcVol) {
        this.etcVolName = etcVol;
    }

    /**
     * @return true if asup is enabled
     */
    public boolean isAsupEnabled() {
        return asupEnabled;
    }

	/**
	 * Every NtapFiler reports NDMP capability, vfilers included.
	 */
	@Override
	public boolean isNdmpCapable() {
		return true;
	}
    
    /**
     * @param asupEnabled set asup enabled
     */
    public void setAsupEnabled(boolean asupEnabled) {
        this.asupEnabled = asupEnabled;
    }

    /**
     * @return a string representation of this object to log.
     */
    @Override
    public String toString() {
        // Short form for logs: id, name and connect address only, each left out when null.
        // toStringVerbose adds version, user name and error state.
        StringBuilder builder = new StringBuilder();
        
        builder.append("NtapFiler["); //$NON-NLS-1$
        
        if (getId() != null)
            builder.append("id=").append(getId()).append(", "); //$NON-NLS-1$ //$NON-NLS-2$

        if (getName() != null)
            builder.append("name=").append(getName()).append(", "); //$NON-NLS-1$ //$NON-NLS-2$

        if (getConnectIpAddress() != null)
            builder.append("connectIpAddress=").append(getConnectIpAddress()); //$NON-NLS-1$

        builder.append("]"); //$NON-NLS-1$
        
        return builder.toString();
    }
    
    /**
     * Equality comes from NtapController. The vFilers HashSet depends on it, so a filer's hash
     * must not change while it is in a set.
     */
    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    /**
     * Adds connect user name, model, version, vfiler details, error message and last update to the
     * short form. Null fields are skipped, but the error flag always appears.
     */
    public String toStringVerbose() {
        StringBuilder builder = new StringBuilder();
        
        builder.append("NtapFiler["); //$NON-NLS-1$
        
        if (getName() != null)
            builder.append("name=").append(getName()).append(", "); //$NON-NLS-1$ //$NON-NLS-2$

        if (getId() != null)
            builder.append("id=").append(getId()).append(", "); //$NON-NLS-1$ //$NON-NLS-2$
        
        if (getConnectIpAddress() != null)
            builder.append("connectIpAddress=").append(getConnectIpAddress()).append(", "); //$NON-NLS-1$ //$NON-NLS-2$

        if (getConnectUserName() != null)
            builder.append("connectUserName=").append(getConnectUserName()).append(", "); //$NON-NLS-1$ //$NON-NLS-2$

        if (getModel() != null)
            builder.append("model=").append(getModel()).append(", "); //$NON-NLS-1$ //$NON-NLS-2$

        // Reads the field directly, which gives the same value as the overridden getVersion.
        if (version != null)
            builder.append("version=").append(version).append(", "); //$NON-NLS-1$ //$NON-NLS-2$
        
        // A vfiler prints its flag; any other controller prints its vfiler count instead. Exactly
        // one of the two appears.
        if (vfiler)
            builder.append("vfiler=").append(vfiler); //$NON-NLS-1$
        else
            builder.append("vfilers=").append(vFilerCount); //$NON-NLS-1$
        
        builder.append(", errorEncountered=").append(isErrorEncountered()).append(", "); //$NON-NLS-1$ //$NON-NLS-2$

        if (getErrorMessage() != null)
            builder.append("errorMessage=").append(getErrorMessage()).append(", "); //$NON-NLS-1$ //$NON-NLS-2$

        if (getLastUpdate() != null)
            builder.append("lastUpdate=").append(getLastUpdate().toString()); //$NON-NLS-1$

        builder.append("]"); //$NON-NLS-1$
        
        return builder.toString();
        
    }
}
