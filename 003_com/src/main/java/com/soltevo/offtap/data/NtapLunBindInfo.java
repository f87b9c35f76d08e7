/*
 * Carries the binding details of one LUN: a protocol endpoint path, a vvol path, a secondary LUN
 * id, a reference count, a vserver name and an optimal flag. It can be built in one step through
 * the six-argument constructor, or empty and then filled through setters. It adds no logic beyond
 * field access and a multi-line debug string.
 */
package com.soltevo.offtap.data;

public class NtapLunBindInfo extends NtapObject {

    private static final long serialVersionUID = 775608323556670106L;

    private boolean isOptimal;

    private String protocolEndpointPath;

    private int refCount;

    private long secondaryLunId;

    private String vServer;

    private String vvolPath;

    /**
     * Exposes the serialization id as a static value; it has no effect on instances.
     */
    public static long getSerialversionuid() {
        return serialVersionUID;
    }

    /**
     * The lowercase refcount and secondaryLunid parameters map to refCount and secondaryLunId;
     * arguments are stored without validation.
     */
    public NtapLunBindInfo(boolean isOptimal, String protocolEndpointPath,
                           int refcount, long secondaryLunid, String vServer,
                           String vvolPath) {
        super();
        this.isOptimal = isOptimal;
        this.protocolEndpointPath = protocolEndpointPath;
        this.refCount = refcount;
        this.secondaryLunId = secondaryLunid;
        this.vServer = vServer;
        this.vvolPath = vvolPath;
    }

    /**
     * Leaves every field at its Java default: false, null or zero.
     */
    public NtapLunBindInfo() {
    }

    public boolean isOptimal() {
        return isOptimal;
    }

    public void setOptimal(boolean isOptimal) {
        this.isOptimal = isOptimal;
    }

    public String getProtocolEndpointPath() {
        return protocolEndpointPath;
    }

    public void setProtocolEndpointPath(String protocolEndpointPath) {
        this.protocolEndpointPath = protocolEndpointPath;
    }

    public int getRefCount() {
        return refCount;
    }

    public void setRefCount(int refCount) {
        this.refCount = refCount;
    }

    public long getSecondaryLunId() {
        return secondaryLunId;
    }

    public void setSecondaryLunId(long secondaryLunId) {
        this.secondaryLunId = secondaryLunId;
    }

    public String getvServer() {
        return vServer;
    }

    public void setvServer(String vServer) {
        this.vServer = vServer;
    }

    public String getVvolPath() {
        return vvolPath;
    }

    public void setVvolPath(String vvolPath) {
        this.vvolPath = vvolPath;
    }

    @Override
    public String toString() {
        // Prints the vvol path, endpoint path, secondary id and ref count one per line; isOptimal
        // and vServer are not included, and null paths print as "null".
        StringBuilder builder = new StringBuilder();
        builder.append("LunBindInfo:::: ");
        builder.append("\n getvvolPath     : "+getVvolPath());
        builder.append("\n getProtocolEndpointPath     : "+getProtocolEndpointPath());
        builder.append("\n getSecondaryLunId     : "+getSecondaryLunId());
        builder.append("\n getRefCount    : "+getRefCount());
        return builder.toString();
    }

}
