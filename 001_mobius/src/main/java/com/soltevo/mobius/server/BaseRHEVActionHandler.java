/*
 * Lets subclasses open an RHEV API connection from server info, through one connection manager
 * held in a static field shared by all instances.
 */
package com.soltevo.mobius.server;

import com.google.inject.Inject;
import com.soltevo.mobius.server.rhev.RHEVConnectionException;
import com.soltevo.mobius.server.rhev.RHEVConnectionManager;
import com.soltevo.mobius.shared.RHEVServerInfo;

import org.ovirt.engine.sdk.Api;

public class BaseRHEVActionHandler 
{
	@Inject
	private static RHEVConnectionManager connectionManager;
	
	protected Api getRhevApi(RHEVServerInfo serverInfo) throws RHEVConnectionException {
		return connectionManager.createConnection(serverInfo);
	}
}
