/*
 * Refreshes a managed controller and returns a DTO form of it. execute opens a RHEV connection for
 * the action's server info and asks the shared ControllerManagerInstance to update the controller
 * by id. It then reads the controller back and converts it with DtoUtils before wrapping it in the
 * result. Any exception in that sequence, including a connection failure, is logged and rethrown
 * as VSCActionException. undo does nothing.
 */
package com.soltevo.mobius.server;

import com.google.inject.Inject;
import com.gwtplatform.dispatch.server.ExecutionContext;
import com.gwtplatform.dispatch.server.actionhandler.ActionHandler;
import com.soltevo.mobius.server.rhev.RHEVConnectionManager;
import com.soltevo.mobius.server.util.DtoUtils;
import com.soltevo.mobius.shared.VSCActionException;
import com.soltevo.mobius.shared.action.RefreshControllerAction;
import com.soltevo.mobius.shared.action.RefreshControllerActionResult;
import com.soltevo.mobius.shared.data.ProvisioningController;

import java.util.logging.Logger;

/**
 * The server side Action Handler for {@link RefreshControllerAction}.
 *
 */
public class RefreshControllerActionHandler implements ActionHandler<RefreshControllerAction, RefreshControllerActionResult>
{
	/**
	 * Shared controller manager holding the controllers this handler refreshes and reads.
	 */
	private final ControllerManagerInstance cmi;
	private final RHEVConnectionManager connectionManager;
	
	private static final String className = RefreshControllerActionHandler.class.getSimpleName();
	private static final Logger logger = Logger.getLogger(RefreshControllerActionHandler.class.getName());
	
	/**
	 * Constructor for an {@link RefreshControllerActionHandler}
	 * 
	 * @param instance			ControllerManagerInstance singleton
	 */
	@Inject
	public RefreshControllerActionHandler(final ControllerManagerInstance instance, final RHEVConnectionManager connectionManager) 
	{		
		cmi = instance;
		this.connectionManager = connectionManager;
	}

	/** {@inheritDoc} */
	@Override
	public RefreshControllerActionResult execute(final RefreshControllerAction action,
	                                       final ExecutionContext context) throws VSCActionException 
	{
		logger.entering(className, "execute", action);
		
		try
		{
			this.connectionManager.createConnection(action.getServerInfo());
			// The update must run before getController so the object read next reflects the
			// refresh. This call passes no resource argument, unlike the volume-only refresh in
			// ModifyDedupActionHandler.
			cmi.updateController(action.getControllerId());
			ProvisioningController controller = cmi.getController(action.getControllerId());
			// The local reference is replaced by the DtoUtils result, so the response carries the
			// converted object rather than the manager's own.
			controller = DtoUtils.getControllerDto(controller);
			
			final RefreshControllerActionResult result = new RefreshControllerActionResult(controller);
			return result;
		}
		catch (Exception e)
		{
			// The wrapped exception, not the original, is what gets logged.
			VSCActionException ex = new VSCActionException(e);
			logger.throwing(className, "execute", ex);
			throw ex;
		}
	}

	/** {@inheritDoc} */
	@Override
	public void undo(final RefreshControllerAction action,
			final RefreshControllerActionResult result,
			final ExecutionContext context) throws VSCActionException 
	{
	}

	/** {@inheritDoc} */
	@Override
	public Class<RefreshControllerAction> getActionType() 
	{
		return RefreshControllerAction.class;
	}
}
