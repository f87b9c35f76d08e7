package com.soltevo.offtap.data;

import java.util.ArrayList;
import java.util.List;

/**
 * An export or 'export rule' as the ZAPI structures define it. It is an 7-mode 
 * Qtree or 7-mode Volume that is associated with an export policy on 
 * C-Mode filers. 
 *
 */
public class NtapExport extends NtapObject {

    /**
     * To grant rights to all hosts, this value is placed in the list of hosts
     * for any security type on 7-mode filers.
     */
    public static final String ALL_HOSTS_7 = "all-hosts"; //$NON-NLS-1$
    
    /**
     * To grant rights to all hosts, this value is placed in the list of hosts
     * for any security type on C-mode filers.
     * 
     */
    public static final String ALL_HOSTS_C = "0.0.0.0/0"; //$NON-NLS-1$

    
    /**
     * Export permission kinds. Each constant carries the hyphenated string ZAPI uses, which
     * differs from the constant's name (read_only versus read-only). Send zapiValue(), not name()
     * or toString().
     */
    public enum ExportPermission {
        /**
         * Indicates a security rule to grant read-only host permissions.
         */
        read_only("read-only"), //$NON-NLS-1$

        /**
         * Indicates a security rule to grant read-write host permissions.
         */
        read_write("read-write"),  //$NON-NLS-1$

        /**
         * Indicates a security rule to grant root host permissions.
         */
        root ("root"); //$NON-NLS-1$

        private final String zapiValue;
        
        private ExportPermission(String value) { zapiValue = value;}
        
        public String zapiValue() { return zapiValue; }
    }

    /**
     * Serial ID.
     */
    private static final long serialVersionUID = 582592643187058266L;

    /**
     * The 7-mode export's identifier value.
     */
    private int id = 0;
    
    private int qtreeId = 0;

    private String qtreeName = null;
    
    private String volumeName = null;
    
    /**
     * The C-mode export's namespace pathname.
     */
    private String pathname;
    
    /**
     * The C-mode export's volume junction pathname.
     */
    private String actualPathname = null;
    
    /**
     * The 7-mode Volume or Qtree export's pathname as entered by the user.
     * (The Qtree pathname is: /vol/VolName/QtreeName)
     */
    private String exportPathname = null;
    
    private String security = null;
    
    private String status = null;
    
    private String anonymousUser = null;
    
    /**
     * The host lists start empty, but each setter stores the caller's list without copying and
     * accepts null. The getters hand back that same list, so changes made through it alter this
     * export.
     */
    private List<String> readOnlyHosts = new ArrayList<String>();

    private List<String> readWriteHosts = new ArrayList<String>();

    private List<String> rootAccessHosts = new ArrayList<String>();
    
    private List<NtapExportSecurityRule> securityRules = new ArrayList<NtapExportSecurityRule>();
    
    private List<NtapExportRule> exportRules = new ArrayList<NtapExportRule>();
    
    /**
     * Unlike the other lists, this one starts null and stays null until setQtreeList is called.
     */
    private List<NtapQtree> qtreeList;

    /**
     * @return the id
     */
    public int getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * @return the name of the qtree this export is associated with
     */
    public String getQtreeName() {
        return qtreeName;
    }

    /**
     * @param qtreeName the qtree name to associate with this export
     */
    public void setQtreeName(String qtreeName) {
        this.qtreeName = qtreeName;
    }

    /**
     * @return the id of the qtree this export is associated with
     */
    public int getQtreeId() {
        return qtreeId;
    }

    /**
     * @param qtreeId the qtree id to associate with this export
     */
    public void setQtreeId(int qtreeId) {
        this.qtreeId = qtreeId;
    }

    /**
     * @return the volumeName
     */
    public String getVolumeName() {
        return volumeName;
    }

    /**
     * @param volumeName the volume name to associate with this export
     */
    public void setVolumeName(String volumeName) {
        this.volumeName = volumeName;
    }

    /**
     * @return the pathname
     */
    public String getPathname() {
        return pathname;
    }

    /**
     * @param pathname the pathname to set
     */
    public void setPathname(String pathname) {
        this.pathname = pathname;
    }

    /**
     * @return the actualPathname
     */
    public String getActualPathname() {
        return actualPathname;
    }

    /**
     * @param actualPathname the volume junction path to set
     */
    public void setActualPathname(String actualPathname) {
        this.actualPathname = actualPathname;
    }


    /**
     * @return the security
     */
    public String getSecurity() {
        return security;
    }

    /**
     * @param security the security to set
     */
    public void setSecurity(String security) {
        this.security = security;
    }

    /**
     * @return the status
     */
    public String getStatus() {
        return status;
    }

    /**
     * @param status the status to set
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public String getExportPathname() {
        return exportPathname;
    }

    public void setExportPathname(String exportPath) {
        this.exportPathname = exportPath;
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
     * @return true if the list of rw hosts contains either the 7-mode value of
     * all-hosts or the C-mode value of 0.0.0.0/0.
     */
    public boolean isReadWriteForAllHosts() {
        if (readWriteHosts != null) {
            if (readWriteHosts.contains(ALL_HOSTS_7))
                return true;
            if (readWriteHosts.contains(ALL_HOSTS_C))
                return true;
        }
        return false;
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
     * @return the securityRules
     */
    public List<NtapExportSecurityRule> getSecurityRules() {
        return securityRules;
    }

    /**
     * @param securityRules the securityRules to set
     */
    public void setSecurityRules(List<NtapExportSecurityRule> securityRules) {
        this.securityRules = securityRules;
    }

    /**
     * @return the exportRules
     */
    public List<NtapExportRule> getExportRules() {
        return exportRules;
    }

    /**
     * @param exportRules the exportRules to set
     */
    public void setExportRules(List<NtapExportRule> exportRules) {
        this.exportRules = exportRules;
    }

    public List<NtapQtree> getQtreeList() {
        return qtreeList;
    }

    public void setQtreeList(List<NtapQtree> qtreeList) {
        this.qtreeList = qtreeList;
    }

    /**
     * Equality is left to NtapObject. None of the export's own fields, such as pathnames, ids or
     * host lists, take part in it.
     */
    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    /**
     * Delegates like equals, so the two stay consistent when exports are kept in hashed
     * collections.
     */
    @Override
    public int hashCode() {
        return super.hashCode();
    }
    
    /**
     * @return a string representation of this object for logging and debugging.
     */
    @Override
    public String toString() {
        // Each optional field is appended only when it is non-null. The id always appears and
        // reads 0 when unset. For example, id 0, name vol1 and security sys give "NtapExport[ id=0
        // Name=vol1 Security=sys ]".
        String returnMe = "NtapExport[ "; //$NON-NLS-1$
        
        returnMe += "id=" + getId() + " "; //$NON-NLS-1$ //$NON-NLS-2$
        if (getName() != null)
            returnMe += "Name=" + getName() + " "; //$NON-NLS-1$ //$NON-NLS-2$
        if (getExportPathname() != null)
            returnMe += "ExportPathname=" + getExportPathname() + " "; //$NON-NLS-1$ //$NON-NLS-2$
        if (getActualPathname() != null)
            returnMe += "ActualPathname=" + getActualPathname() + " "; //$NON-NLS-1$ //$NON-NLS-2$
        if (getVolumeName() != null)
            returnMe += "Volume=" + getVolumeName() + " "; //$NON-NLS-1$ //$NON-NLS-2$
        if (getSecurity() != null)
            returnMe += "Security=" + getSecurity() + " "; //$NON-NLS-1$ //$NON-NLS-2$
        
        returnMe += "]"; //$NON-NLS-1$
        
        return returnMe;
    }
}
