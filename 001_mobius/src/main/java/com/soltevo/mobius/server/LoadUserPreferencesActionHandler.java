/*
 * Serves a request to load user preferences. execute first opens a RHEV connection for the
 * action's server info, then reads preferences from the injected UserPreferencesDAO and wraps them
 * in a LoadUserPreferencesActionResult. If the connection fails, the error surfaces as a
 * VSCActionException before the DAO is touched. undo does nothing, and getActionType binds the
 * handler to LoadUserPreferencesAction for the dispatcher.
 */
package com.soltevo.mobius.server;

import com.google.inject.Inject;
import com.gwtplatform.dispatch.server.ExecutionContext;
import com.gwtplatform.dispatch.server.actionhandler.ActionHandler;
import com.soltevo.mobius.server.persistence.UserPreferencesDAO;
import com.soltevo.mobius.server.rhev.RHEVConnectionException;
import com.soltevo.mobius.server.rhev.RHEVConnectionManager;
import com.soltevo.mobius.shared.UserPreferences;
import com.soltevo.mobius.shared.VSCActionException;
import com.soltevo.mobius.shared.action.LoadUserPreferencesAction;
import com.soltevo.mobius.shared.action.LoadUserPreferencesActionResult;

import java.util.logging.Logger;

/**
 * The server side Action Handler for {@link LoadUserPreferencesAction}.
 *
 */
public class LoadUserPreferencesActionHandler implements ActionHandler<LoadUserPreferencesAction, LoadUserPreferencesActionResult>
{
	/**
	 * Supplied by injection; execute passes nothing from the action to it when reading
	 * preferences.
	 */
	private UserPreferencesDAO dao;
	private final RHEVConnectionManager connectionManager;
	  
	/**
	 * Simple class name passed as the source-class argument to the entering, exiting and throwing
	 * log records.
	 */
	private static final String className = LoadUserPreferencesActionHandler.class.getSimpleName();
	private static final Logger logger = Logger.getLogger(LoadUserPreferencesActionHandler.class.getName());
	  
	/**
	 * Constructor for an {@link LoadUserPreferencesActionHandler}
	 * 
	 * @param dao				Data Access Object
	 * @param connectionManager	RHEV connection manager
	 */
	@Inject
	public LoadUserPreferencesActionHandler(final UserPreferencesDAO dao, final RHEVConnectionManager connectionManager) 
	{		
		this.dao = dao;
		this.connectionManager = connectionManager;
	}
	
	/** {@inheritDoc} */
	@Override
	public LoadUserPreferencesActionResult execute(final LoadUserPreferencesAction action, final ExecutionContext context) throws VSCActionException 
	{
		logger.entering(className, "execute", action);

		try 
		{
			// The connection must succeed before preferences are read. Only
			// RHEVConnectionException is caught and wrapped, so other runtime failures propagate
			// unchanged.
			this.connectionManager.createConnection(action.getServerInfo());
		}
		catch (RHEVConnectionException e)
		{
			throw new VSCActionException(e);
		}
		UserPreferences prefs; 
		// Exceptions from the DAO are not caught here and leave execute without an exiting log
		// record.
		prefs = dao.getPreferences();
		
		final LoadUserPreferencesActionResult result = new LoadUserPreferencesActionResult(prefs);
		logger.exiting(className, "execute", result);
		return result;
	}

	@Override
	public void undo(final LoadUserPreferencesAction action, final LoadUserPreferencesActionResult result, final ExecutionContext context) 	throws VSCActionException 
	{}

	@Override
	public Class<LoadUserPreferencesAction> getActionType() 
	{
		return LoadUserPreferencesAction.class;
	}
}
