/*
 * Resizes a storage domain by delegating to StorageDomainUtil. The util is built per request from
 * the action's server info and called with the domain id and byte count. The result carries no
 * data; any exception is logged and rethrown wrapped in VSCActionException, and undo does nothing.
 */
package com.soltevo.mobius.server;

import com.google.inject.Inject;
import com.gwtplatform.dispatch.server.ExecutionContext;
import com.gwtplatform.dispatch.server.actionhandler.ActionHandler;
import com.soltevo.mobius.server.domain.StorageDomainUtil;
import com.soltevo.mobius.shared.VSCActionException;
import com.soltevo.mobius.shared.action.ResizeStorageDomainAction;
import com.soltevo.mobius.shared.action.ResizeStorageDomainActionResult;

import java.util.logging.Logger;

/**
 * Has no injected dependencies and no instance state, so all per-request context comes from the
 * action.
 */
public class ResizeStorageDomainActionHandler implements ActionHandler<ResizeStorageDomainAction, ResizeStorageDomainActionResult>
{
	private static final String className = ResizeStorageDomainActionHandler.class.getSimpleName();
	private static final Logger logger = Logger.getLogger(ResizeStorageDomainActionHandler.class.getName());
	
	@Inject
	public ResizeStorageDomainActionHandler() 
	{
	}

	@Override
	public ResizeStorageDomainActionResult execute(ResizeStorageDomainAction action, ExecutionContext context) throws VSCActionException 
	{
		logger.entering(className, "execute", action);
		try 
		{
			// A new StorageDomainUtil is created on each call, so nothing tied to the server is
			// kept between requests.
			StorageDomainUtil sdUtil = new StorageDomainUtil(action.getServerInfo());
			sdUtil.resizeStorageDomain(action.getDomainId(), action.getBytes());
			
			final ResizeStorageDomainActionResult result = new ResizeStorageDomainActionResult();
			logger.exiting(className, "execute");
			return result;
		}
		catch (Exception e)
		{
			// Exception is caught broadly, so runtime failures are wrapped in VSCActionException
			// the same way as checked ones.
			VSCActionException actionExc = new VSCActionException(e);
			logger.throwing(className, "execute", e);
			throw actionExc;
		}
	}

	@Override
	public void undo(ResizeStorageDomainAction action, ResizeStorageDomainActionResult result, ExecutionContext context) throws VSCActionException 
	{
	}

	@Override
	public Class<ResizeStorageDomainAction> getActionType() 
	{
		return ResizeStorageDomainAction.class;
	}
}
