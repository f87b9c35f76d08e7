package com.soltevo.offtap.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The properties of an export security rule.
 */
public class NtapExportSecurityRule extends NtapObject {

    private String anonymousUser = null;
    
    /**
     * The host lists start empty. Their setters store the given list without copying and accept
     * null, and the getters return that same live list.
     */
    private List<String> readOnlyHosts = new ArrayList<String>();

    private List<String> readWriteHosts = new ArrayList<String>();

    private List<String> rootAccessHosts = new ArrayList<String>();
    
    /**
     * Boxed rather than primitive. It starts false, but setNoSUID accepts null, so callers that
     * unbox getNoSUID() must allow for null.
     */
    private Boolean noSUID = false;
        
    private String securityFlavor = null;
    
    /**
     * @return the anonymousUser
     */
    public String getAnonymousUser() {
        return anonymousUser;
    }

    /**
     * @param anonymousUser the anonymousUser to set
     */
    public void setAnonymousUser(String anonymousUser) {
        this.anonymousUser = anonymousUser;
    }

    /**
     * A list of fully-qualified domain names, host IP addresses, subnet IP 
     * addresses, or netgroup names to grant read-only permissions to.
     * 
     * @return the readOnlyHosts
     */
    public List<String> getReadOnlyHosts() {
        return readOnlyHosts;
    }

    /**
     * @param readOnlyHosts the list of read-only hosts to set
     */
    public void setReadOnlyHosts(List<String> readOnlyHosts) {
        this.readOnlyHosts = readOnlyHosts;
    }

    /**
     * A list of fully-qualified domain names, host IP addresses, subnet IP 
     * addresses, or netgroup names to grant read-write permissions to.
     * @return the readWriteHosts
     */
    public List<String> getReadWriteHosts() {
        return readWriteHosts;
    }

    /**
     * @param readWriteHosts the readWriteHosts to set
     */
    public void setReadWriteHosts(List<String> readWriteHosts) {
        this.readWriteHosts = readWriteHosts;
    }

    /**
    * A list of fully-qualified domain names, host IP addresses, subnet IP 
    * addresses, or netgroup names to grant root access to.
    * @return the rootAccessHosts
    */
    public List<String> getRootAccessHosts() {
        return rootAccessHosts;
    }

    /**
    * @param rootAccessHosts the rootAccessHosts to set
    */
    public void setRootAccessHosts(List<String> rootAccessHosts) {
        this.rootAccessHosts = rootAccessHosts;
    }

    /**
    * @return whether NFS setuid bits will be disabled for the export
    */
    public Boolean getNoSUID() {
        return noSUID;
    }

    /**
    * @param noSUID should the NFS setuid bits be disabled
    */
    public void setNoSUID(Boolean noSUID) {
        this.noSUID = noSUID;
    }

    /**
     * @return the securityFlavor
     */
    public String getSecurityFlavor() {
        return securityFlavor;
    }

    /**
     * @param securityFlavor the securityFlavor to set
     */
    public void setSecurityFlavor(String securityFlavor) {
        this.securityFlavor = securityFlavor;
    }
    
}
