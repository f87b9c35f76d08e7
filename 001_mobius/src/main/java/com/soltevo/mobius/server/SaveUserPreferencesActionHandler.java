/*
 * Persists user preferences sent by the client. execute opens a RHEV connection for the action's
 * server info, saves the preferences carried in the action through the injected DAO, and echoes
 * them back in the result. A connection failure or missing preferences ends in a
 * VSCActionException. A runtime failure from the DAO is logged and rethrown unchanged. undo is
 * empty.
 */
package com.soltevo.mobius.server;

import com.google.inject.Inject;
import com.gwtplatform.dispatch.server.ExecutionContext;
import com.gwtplatform.dispatch.server.actionhandler.ActionHandler;
import com.soltevo.mobius.server.i18n.MessageKey;
import com.soltevo.mobius.server.i18n.Messages;
import com.soltevo.mobius.server.persistence.UserPreferencesDAO;
import com.soltevo.mobius.server.rhev.RHEVConnectionException;
import com.soltevo.mobius.server.rhev.RHEVConnectionManager;
import com.soltevo.mobius.shared.UserPreferences;
import com.soltevo.mobius.shared.VSCActionException;
import com.soltevo.mobius.shared.action.SaveUserPreferencesAction;
import com.soltevo.mobius.shared.action.SaveUserPreferencesActionResult;

import java.util.logging.Logger;

/**
 * The server side Action Handler for {@link SaveUserPreferencesAction}.
 * 
 */
public class SaveUserPreferencesActionHandler implements ActionHandler<SaveUserPreferencesAction, SaveUserPreferencesActionResult> 
{
	/**
	 * Injected DAO; execute calls save on it with false as the second argument.
	 */
	private UserPreferencesDAO userPrefsDao;

	private RHEVConnectionManager connectionManager;
	  
	private static final String className = SaveUserPreferencesActionHandler.class.getSimpleName();
	private static final Logger logger = Logger.getLogger(SaveUserPreferencesActionHandler.class.getName());

	/**
	 * Constructor for a {@link SaveUserPreferencesActionHandler}
	 * 
	 * @param userPrefsDao
	 * 						Data Access Object
	 */
	@Inject
	public SaveUserPreferencesActionHandler(final UserPreferencesDAO userPrefsDao, final RHEVConnectionManager connectionManager) 
	{
		this.userPrefsDao = userPrefsDao;
		this.connectionManager = connectionManager;
	}

	/** {@inheritDoc} */
	@Override
	public SaveUserPreferencesActionResult execute(final SaveUserPreferencesAction action, final ExecutionContext context)
		throws VSCActionException 
	{
		logger.entering(className, "execute", action);
		
		try 
		{
			// A RHEVConnectionException stops the request before anything is saved.
			this.connectionManager.createConnection(action.getServerInfo());
		}
		catch (RHEVConnectionException e)
		{
			throw new VSCActionException(e);
		}
		
		final UserPreferences userPrefs = action.getPrefs();
		// Null preferences are rejected with the localized errorWhileSavingPreferences message
		// instead of being passed to the DAO.
		if (userPrefs != null) 
		{
			try 
			{
				userPrefsDao.save(userPrefs, false);
				// The result returns the same preferences object that was passed to save.
				SaveUserPreferencesActionResult result = new SaveUserPreferencesActionResult(userPrefs);
				logger.exiting(className, "execute", result);
				return result;
			} 
			catch (RuntimeException e) 
			{
				logger.throwing(className, "execute", e);
				e.printStackTrace();
				throw e;
			}
		}
		else
		{
			VSCActionException e = new VSCActionException(Messages.getString(MessageKey.errorWhileSavingPreferences));
			logger.throwing(className, "execute", e);
			throw e;
		}
	}

	@Override
	public void undo(final SaveUserPreferencesAction action, final SaveUserPreferencesActionResult result, final ExecutionContext context)
	    throws VSCActionException 
	{}

	@Override
	public Class<SaveUserPreferencesAction> getActionType() 
	{
		return SaveUserPreferencesAction.class;
	}
}
