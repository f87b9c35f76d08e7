package com.soltevo.offtap3;

import java.util.List;

/**
 * Represents a IpInterface resource
 */

public interface IpInterface extends Refreshable {

    /**
     * The IP address of the interface.
     * @return IpAddress of the interface.
     */
    public String getIpAddress();

    /**
     * The netmask of the interface.
     * @return Netmask of the interface.
     */
    public String getNetmask();

    /**
     * The network the interface is on.
     * @return network the interface is on.
     */
    public String getNetwork();

    /**
     * The name of the interface.
     * @return Interface Name
     */
    @Override
    public String getName();

    /**
     * The allowed protocols for the interface.
     * @return Protocols allowed on interface.
     */
    public List<String> getProtocols();

    /**
     * Gets a true if the interface is enabled for iSCSI traffic.
     * @return iscsi_state
     */
    public boolean isIscsiEnabled();

    /**
     * Refreshes and returns an updated IpInterface Entity.
     * @return The updated Entity of type IpInterface
     */
    public IpInterface refresh();

}
