package com.soltevo.offtap3;

import com.soltevo.offtap3.internal.ontap.CModeInterface;

/**
 * Represents a fiber channel interface.
 */
public interface FcInterface extends Refreshable, CModeInterface {

    /**
     * Gets the port address of the fiber channel interface.
     */
    public String getPortAddress();

    /**
     * Gets the fiber channel interface WWPN.
     * 
     * @return The WWPN of the fiber channel Interface.
     */
    public String getWwpn();

    /**
     * Gets the node name of the fiber channel interface.
     */
    public String getNodeName();

    /**
     * Refreshes the interface and returns the updated fiber channel interface
     * Entity.
     * 
     * @return The updated Entity of type FcInterface
     */
    public FcInterface refresh();

}
