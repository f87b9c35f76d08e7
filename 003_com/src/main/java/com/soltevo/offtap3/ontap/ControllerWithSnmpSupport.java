package com.soltevo.offtap3.ontap;

import com.soltevo.offtap3.internal.ontap.InternalZapiHandler;

/**
 * A variation of an {@link OntapController} that supports management of SNMP trap hosts.
 */
public interface ControllerWithSnmpSupport extends HasSnmpHosts, InternalZapiHandler {
}
