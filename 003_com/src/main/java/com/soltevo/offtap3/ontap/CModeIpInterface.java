package com.soltevo.offtap3.ontap;

import com.soltevo.offtap3.IpInterface;
import com.soltevo.offtap3.internal.ontap.CModeInterface;

/**
 * This is a abstract representation of a C-mode IP interface.
 */
public interface CModeIpInterface extends IpInterface, CModeInterface  {
    String getFirewallPolicy();

    String getAddressFamily();

    /**
     * Management and data are separate flags, queried independently.
     */
    boolean isManagementInterface();

    boolean isDataInterface();

    CModeIpInterface refresh();
}
