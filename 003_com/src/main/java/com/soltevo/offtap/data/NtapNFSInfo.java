/*
 * Records which NFS protocol versions a server reports as enabled: v3, v4.1 and pNFS under v4.1,
 * plus the v4.1 implementation id domain and name. All three flags start false and the two strings
 * start null until setters fill them. The toString output lists all five values on separate lines
 * for logging.
 */
package com.soltevo.offtap.data;

public class NtapNFSInfo extends NtapObject{

    private static final long serialVersionUID = 775606629556670106L;

    /**
     * Static accessor for the serialization id; it plays no part in instance state.
     */
    public static long getSerialversionuid() {
        return serialVersionUID;
    }

    private boolean isNfsv3Enabled;

    private boolean isNfsv41Enabled;

    private boolean isNfsv41pNFSEnabled;

    private String nfsv41ImplementationIdDomain;

    private String nfsv41ImplementationIdName;

    /**
     * The explicit false assignments match Java defaults; they make the disabled-until-reported
     * starting state visible.
     */
    public NtapNFSInfo(){
        this.isNfsv3Enabled = false;
        this.isNfsv41Enabled = false;
        this.isNfsv41pNFSEnabled = false;
    }

    public boolean isNfsv3Enabled() {
        return isNfsv3Enabled;
    }

    public void setNfsv3Enabled(boolean isNfsv3Enabled) {
        this.isNfsv3Enabled = isNfsv3Enabled;
    }

    public boolean isNfsv41Enabled() {
        return isNfsv41Enabled;
    }

    public void setNfsv41Enabled(boolean isNfsv41Enabled) {
        this.isNfsv41Enabled = isNfsv41Enabled;
    }

    public boolean isNfsv41pNFSEnabled() {
        return isNfsv41pNFSEnabled;
    }

    /**
     * Stored independently of the v4.1 flag; nothing here stops pNFS being true while v4.1 is
     * false.
     */
    public void setNfsv41pNFSEnabled(boolean isNfsv41pNFSEnabled) {
        this.isNfsv41pNFSEnabled = isNfsv41pNFSEnabled;
    }

    public String getNfsv41ImplementationIdDomain() {
        return nfsv41ImplementationIdDomain;
    }

    public void setNfsv41ImplementationIdDomain(String nfsv41ImplementationIdDomain) {
        this.nfsv41ImplementationIdDomain = nfsv41ImplementationIdDomain;
    }

    public String getNfsv41ImplementationIdName() {
        return nfsv41ImplementationIdName;
    }

    public void setNfsv41ImplementationIdName(String nfsv41ImplementationIdName) {
        this.nfsv41ImplementationIdName = nfsv41ImplementationIdName;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("NFSInfo:::: ");
        builder.append("\n isNfsv3Enabled     : "+isNfsv3Enabled());
        // Reads the field directly rather than calling isNfsv41Enabled(), so a subclass override
        // of that getter would not show in this output, unlike the other flags.
        builder.append("\n isNfsv41Enabled    : "+isNfsv41Enabled);
        builder.append("\n isNfsv41pNFSEnabled    : "+isNfsv41pNFSEnabled());
        builder.append("\n nfsv41ImplementationIdDomain    : "+getNfsv41ImplementationIdDomain());
        builder.append("\n nfsv41ImplementationIdName   : "+getNfsv41ImplementationIdName());
        return builder.toString();
    }
}
