package com.soltevo.offtap.data;

/**
 * A 7-mode vfiler hosted on a physical filer. Adds the vfiler status, as vfiler-get-status
 * reports it (for example "running"), to what NtapFiler holds.
 */
public class NtapVFiler extends NtapFiler {

    private static final long serialVersionUID = 5301998231622408817L;

    private String vFilerState = null;

    public NtapVFiler() {
    }

    public String getVFilerState() {
        return vFilerState;
    }

    public void setVFilerState(String vFilerState) {
        this.vFilerState = vFilerState;
    }

    /**
     * Equality comes from NtapController, as for any filer.
     */
    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
