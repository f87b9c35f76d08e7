/*
 * Keeps the REST API session alive. execute gets an Api for the action's server info through the
 * inherited getRhevApi and makes a getTime request. Any failure is printed and rethrown as
 * VSCActionException; success returns an empty result.
 */
package com.soltevo.mobius.server;

import com.google.inject.Inject;
import com.gwtplatform.dispatch.server.ExecutionContext;
import com.gwtplatform.dispatch.server.actionhandler.ActionHandler;
import com.soltevo.mobius.shared.RHEVServerInfo;
import com.soltevo.mobius.shared.VSCActionException;
import com.soltevo.mobius.shared.action.RestSessionHeartbeat;
import com.soltevo.mobius.shared.action.RestSessionHeartbeatResult;

/**
 * This ActionHandler keeps the REST API session on the server alive
 * by issuing a lightweight request.
 * 
 *
 */
public class RestSessionHeartbeatActionHandler extends BaseRHEVActionHandler		 
		implements ActionHandler<RestSessionHeartbeat, RestSessionHeartbeatResult> 
{
	@Inject
	public RestSessionHeartbeatActionHandler() 
	{
	}

	@Override
	public RestSessionHeartbeatResult execute(RestSessionHeartbeat action, ExecutionContext context) throws VSCActionException 
	{
	    final RHEVServerInfo serverInfo = action.getServerInfo();
	    try 
	    {
	    	final org.ovirt.engine.sdk.Api rhevApi = this.getRhevApi(serverInfo);
	    	// The returned time is discarded; only the request itself matters.
	    	rhevApi.getTime();
	    }
	    catch (Exception e)
	    {
	    	// This class has no logger, so the failure is reported only through the printed stack
	    	// trace and the thrown exception.
	    	e.printStackTrace();
	    	throw new VSCActionException(e);
	    }
	    
		return new RestSessionHeartbeatResult();
	}

	@Override
	public void undo(RestSessionHeartbeat action, RestSessionHeartbeatResult result, ExecutionContext context) throws VSCActionException 
	{
	}

	@Override
	public Class<RestSessionHeartbeat> getActionType() 
	{
		return RestSessionHeartbeat.class;
	}
}
