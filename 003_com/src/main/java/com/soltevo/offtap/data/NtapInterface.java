/*
 * Holds one network or Fibre Channel interface's settings, mostly through plain getters and
 * setters, and derives a few answers from them. The address family is inferred from the IP address
 * unless set, iSCSI support is read from the protocol list, and the management or data role from
 * the firewall policy. Equality builds on the superclass check and then compares name, IP address,
 * WWPN and netmask.
 */
package com.soltevo.offtap.data;

import java.util.ArrayList;
import java.util.List;

public class NtapInterface extends NtapObject {

    /** Serial ID */
    private static final long serialVersionUID = -6444517276346711752L;

    private String ipAddress;

    private String netmask;

    private String network;

    private String interfaceName;
    
    private String currentPort;

    /**
     * Starts empty, so isIscsiEnabled works before setProtocols is called; setting it to null
     * makes isIscsiEnabled throw NullPointerException.
     */
    private List<String> protocols = new ArrayList<String>();

    private String role;

    /**
     * Boxed, so null means the state was never set; a caller that unboxes isUp() or isHome() must
     * check for null first.
     */
    private Boolean isUp;

    private Boolean isHome;
    
    private String owningVserver;
    
    private String currentNodeName;
    
    private String homeNodeName;
    
    private String uuid;
    
    private String firewallPolicy;
    
    private String fcpWWPN;
    
    private String addressFamily;
    
    public static final String IPV4 = "ipv4";
    public static final String IPV6 = "ipv6";

    public NtapInterface() {
    }

    /**
     * Sets only the IP address; every other field stays null until its setter runs.
     */
    public NtapInterface(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getIpAddress() {
        return ipAddress;
    }
    
    public void setNetmask(String netmask) {
        this.netmask = netmask;
    }

    public String getNetmask() {
        return netmask;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public String getNetwork() {
        return network;
    }
    
    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public String getInterfaceName() {
        return interfaceName;
    }
    
    public String getCurrentPort() {
        return currentPort;
    }

    public void setCurrentPort(String currentPort) {
        this.currentPort = currentPort;
    }
    
    public void setProtocols(List<String> protocols) {
        this.protocols = protocols;
    }

    public List<String> getProtocols() {
        return protocols;
    }
    
    public void setRole(String role) {
        this.role = role;
    }

    public String getRole() {
        return role;
    }
    
    public void setIsUp(Boolean isUp) {
        this.isUp = isUp;
    }

    public Boolean isUp() {
        return isUp;
    }
    
    public void setIsHome(Boolean isHome) {
        this.isHome = isHome;
    }

    public Boolean isHome() {
        return isHome;
    }
    
    public String getOwningVserver() {
        return owningVserver;
    }

    public void setOwningVserver(String owningVserver) {
        this.owningVserver = owningVserver;
    }
    
    public String getCurrentNodeName() {
        return currentNodeName;
    }

    public void setCurrentNodeName(String currentNode) {
        this.currentNodeName = currentNode;
    }
    
    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
    
    public String getHomeNodeName() {
        return homeNodeName;
    }

    public void setHomeNodeName(String homeNodeName) {
        this.homeNodeName = homeNodeName;
    }
    
    /**
     * Exact, case-sensitive match, so "iSCSI" in the list does not count.
     */
    public boolean isIscsiEnabled() {
        return protocols.contains("iscsi");
    }
    
    public String getFirewallPolicy() {
        return firewallPolicy;
    }

    public void setFirewallPolicy(String firewallPolicy) {
        this.firewallPolicy = firewallPolicy;
    }
    
    public String getFcpWWPN() {
        return fcpWWPN;
    }
    
    public void setFcpWWPN(String fcpWWPN) {
        this.fcpWWPN = fcpWWPN;
    }
        
    public String getAddressFamily() {
        if (this.addressFamily == null && this.ipAddress != null) {
            if (this.ipAddress.contains(":")) {
                return IPV6;
            } else {
                return IPV4;
            }
        }
        return addressFamily;
    }

    public void setAddressFamily(String addressFamily) {
        this.addressFamily = addressFamily;
    }
    
    /**
     * A null policy gives false; the match is exact and case-sensitive.
     */
    public boolean isManagementInterface() {
        if (firewallPolicy == null) {
            return false;
        }
        return firewallPolicy.equals("mgmt");
    }
    
    /**
     * Exact compare against "data", so at most one of this and isManagementInterface is true.
     */
    public boolean isDataInterface() {
        if (firewallPolicy == null) {
            return false;
        }
        return firewallPolicy.equals("data");
    }

    
    /**
     * Hashes the superclass value plus name, IP address and netmask but not fcpWWPN; objects that
     * are equal still agree on these three fields, so equal objects share a hash.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((interfaceName == null) ? 0 : interfaceName.hashCode());
        result = prime * result + ((ipAddress == null) ? 0 : ipAddress.hashCode());
        result = prime * result + ((netmask == null) ? 0 : netmask.hashCode());
        return result;
    }

    /**
     * The superclass check must pass first, and the getClass test keeps subclasses from being
     * equal to this class. A null field matches only a null field.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        NtapInterface other = (NtapInterface)obj;
        if (interfaceName == null) {
            if (other.interfaceName != null)
                return false;
        } else if (!interfaceName.equals(other.interfaceName))
            return false;
        if (ipAddress == null) {
            if (other.ipAddress != null)
                return false;
        } else if (!ipAddress.equals(other.ipAddress))
            return false;
        if (fcpWWPN == null) {
            if (other.fcpWWPN != null)
                return false;
        } else if (!fcpWWPN.equals(other.fcpWWPN))
            return false;
        if (netmask == null) {
            if (other.netmask != null)
                return false;
        } else if (!netmask.equals(other.netmask))
            return false;
        return true;
    }
    
    @Override
    public String toString() {
        if (fcpWWPN != null && !fcpWWPN.equals(""))
            return "NtapInterface [fcpWWPN=" + fcpWWPN + "]";
        else
            return "NtapInterface [ipAddress=" + ipAddress + "]";
    }
}
