/*
 * Holds four strings describing cluster failover (current mode, partner name, cf mode and state),
 * set through setters and read through getters marked @DataView. toString reports only partner and
 * state, and extractView passes this instance to ViewProxy to produce its Viewable.
 */
package com.soltevo.offtap3.internal.ontap;

import com.google.common.base.Objects;
import com.soltevo.offtap3.Viewable;
import com.soltevo.offtap3.internal.DataView;
import com.soltevo.offtap3.internal.ViewProxy;
import com.soltevo.offtap3.ontap.ClusterFailoverInfo;

public class ClusterFailoverInfoImpl implements ClusterFailoverInfo {
    private String currentMode;
    private String partnerName;
    private String cfMode;
    private String state;

    @Override
    @DataView
    public String getCurrentMode() {
        return currentMode;
    }

    public void setCurrentMode(String currentMode) {
        this.currentMode = currentMode;
    }

    @Override
    @DataView
    public String getPartnerName() {
        return partnerName;
    }

    public void setPartnerName(String partnerName) {
        this.partnerName = partnerName;
    }

    @Override
    @DataView
    public String getCfMode() {
        return cfMode;
    }

    public void setCfMode(String cfMode) {
        this.cfMode = cfMode;
    }

    @Override
    @DataView
    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    @Override
    public String toString() {
        // currentMode and cfMode are left out, so two objects that differ only in those fields
        // print the same.
        return Objects.toStringHelper(this).add("partner", partnerName).add("state", state).toString();
    }

    @Override
    public Viewable extractView() {
        return ViewProxy.getProxy(this);
    }
}
