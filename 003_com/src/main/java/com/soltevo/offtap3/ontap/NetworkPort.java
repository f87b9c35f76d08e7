/*
 * Describes one network port: its administrative duplex, flow control and speed alongside its link
 * status, operational speed, MTU, role and owning node.
 */
package com.soltevo.offtap3.ontap;

import com.soltevo.offtap3.Refreshable;

public interface NetworkPort extends Refreshable {
    String getAdministrativeDuplex();
    String getAdministrativeFlowControl();
    String getAdministrativeSpeed();
    String getLinkStatus();
    String getMacAddress();
    int getMtu();
    String getNodeName();
    String getOperationalSpeed();
    String getRole();
    NetworkPort refresh();
}
