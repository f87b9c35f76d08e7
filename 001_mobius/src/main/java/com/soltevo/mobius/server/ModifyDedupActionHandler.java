/*
 * Changes the deduplication (sis) state of a storage volume on a managed controller. execute first
 * opens a RHEV connection and creates a Task that records progress and errors; a failure there is
 * rethrown directly because no task exists yet. It then looks up the controller, rejects admin
 * vservers, refreshes the controller's volumes, finds the named volume and logs the request to
 * EMS. Finally it maps the requested DedupAction to enable, start and scan flags passed to
 * setVolumeSis. Any failure after the task exists is written to the task with logErrMessage before
 * being rethrown.
 */
package com.soltevo.mobius.server;

import com.google.inject.Inject;
import com.gwtplatform.dispatch.server.ExecutionContext;
import com.gwtplatform.dispatch.server.actionhandler.ActionHandler;
import com.soltevo.mobius.server.i18n.MessageKey;
import com.soltevo.mobius.server.i18n.Messages;
import com.soltevo.mobius.server.rhev.RHEVConnectionManager;
import com.soltevo.mobius.server.tasks.Task;
import com.soltevo.mobius.server.util.EmsLogUtil;
import com.soltevo.mobius.shared.VSCActionException;
import com.soltevo.mobius.shared.action.ModifyDedupAction;
import com.soltevo.mobius.shared.action.ModifyDedupActionResult;
import com.soltevo.mobius.shared.data.DedupAction;
import com.soltevo.mobius.shared.data.ProvisioningController;
import com.soltevo.offtap.data.NtapVolume;

import java.util.logging.Logger;

import netapp.manage.NaAPIFailedException;

import org.ovirt.engine.sdk.Api;

/**
 * The server side Action Handler for {@link ModifyDedupAction}.
 *
 */
public class ModifyDedupActionHandler implements ActionHandler<ModifyDedupAction, ModifyDedupActionResult>
{
	  /**
	   * Shared controller manager used to look up, refresh and configure controllers and to reach
	   * the controller manager for EMS logging and sis calls.
	   */
	  private final ControllerManagerInstance cmi;
	  private final RHEVConnectionManager connectionManager;
	  
	  private static final String className = ModifyDedupActionHandler.class.getSimpleName();
	  private static final Logger logger = Logger.getLogger(ModifyDedupActionHandler.class.getName());
	  
	  /**
	   * Constructor for an {@link ModifyDedupActionHandler}
	   * 
	   * @param instance			ControllerManagerInstance singleton
	   */
	  @Inject
	  public ModifyDedupActionHandler(final ControllerManagerInstance instance, final RHEVConnectionManager connectionManager)  
	  {		  
	      cmi = instance;
	      this.connectionManager = connectionManager;
	  }
	
	  /** {@inheritDoc} */
	  @Override
	  public ModifyDedupActionResult execute(final ModifyDedupAction action,
	                                         final ExecutionContext context) throws VSCActionException {
	    logger.entering(className, "execute", new Object[] {action});
	    
	    // Assigned in the first try so the second block can always log errors to it; if creating
	    // it fails, execute exits before the second block runs.
	    final Task dedupTask;
	    try
	    {
	    	 final Api rhevApi = this.connectionManager.createConnection(action.getServerInfo());
	         dedupTask = new Task("Modify Deduplication Configuration", "Modify Deduplication Configuration for Volume " + action.getVolumeName(), rhevApi);
	    }
	    catch (Exception e)
	    {
	    	 logger.throwing(className, "execute", e);
		     throw new VSCActionException(e);
	    }
	    
	    try
	    {
	    	dedupTask.logMessage("Beginning deduplication configuration update for volume " + action.getVolumeName());
		    final ProvisioningController controller = cmi.getController(action.getControllerId());
		    if (controller == null)
		    {
		    	throw new VSCActionException(Messages.getString(MessageKey.controllerNotFound, action.getControllerId()));
		    }
		    
		    // Admin vservers are refused with a localized message before any volume refresh
		    // happens.
		    if (controller.isAdminVServer())
		    {
		    	throw new VSCActionException(Messages.getString(MessageKey.noAdminServerDedup, controller.getName()));
		    }
	
		    // Refresh the controller's volumes before looking up the target volume
		    try
		    {
		    	// Only VOLUMES are refreshed, so the lookup below reads freshly loaded sis state.
		    	// A refresh failure is logged and wrapped.
		    	cmi.updateController(controller.getId(), ControllerManagerInstance.Resources.VOLUMES);
		    }
		    catch (Exception e)
		    {
		    	logger.severe("Could not update the volumes");
		    	throw new VSCActionException(e);
		    }
		    
		    // The action's volume name is the lookup key; a missing volume yields a volumeNotFound
		    // message naming both the volume and the controller.
		    final NtapVolume volume = controller.getModel().getVolumes().get(action.getVolumeName());
		    if (volume == null)
		    {
		    	throw new VSCActionException(Messages.getString(MessageKey.volumeNotFound, action.getVolumeName(), controller.getName()));
		    }
		    
		    StringBuilder sb = new StringBuilder();
			sb.append("Beginning Modify Deduplication Settings for volume "+ volume.getName());
			// At most one of these five flags reads true, and the combined string is sent to the
			// controller's EMS log before any change is made.
			sb.append(" Start sis Scan: " + (action.getAction() == DedupAction.SCAN));
			sb.append(" Start sis: " + (action.getAction() == DedupAction.START));
			sb.append(" Stop sis: " + (action.getAction() == DedupAction.STOP));
			sb.append(" Enable sis: " + (action.getAction() == DedupAction.ENABLE));
			sb.append(" Disable sis: " + (action.getAction() == DedupAction.DISABLE));
			EmsLogUtil.logToEms(cmi.getControllerManager(), action.getControllerId(), sb.toString());
		    
			// params stays null when no change is needed, for example STOP with no active sis
			// operation, ENABLE on an enabled volume, or DISABLE on a disabled one. In that case
			// setVolumeSis is skipped and execute still returns a result.
			DedupParams params = null;
		    if (action.getAction() == DedupAction.SCAN)
		    {
		    	logger.fine("Starting Sis Scan");
		    	// Flags are in the order enable, start, scan: SCAN gives true, true, true and
		    	// START gives true, true, false.
		    	params = new DedupParams(true, true, true);
		    }
		    else if (action.getAction() == DedupAction.START)
		    {
		    	logger.fine("Starting Sis");
		    	params = new DedupParams(true, true, false);
		    }
		    else if (action.getAction() == DedupAction.STOP)
		    {
		    	if (volume.isSisActive())
		    	{
		    		logger.fine("Stopping Sis");
		    		// STOP and ENABLE both send enable=true with start and scan false.
		    		params = new DedupParams(true, false, false);
		    	}
		    }
		    else if (action.getAction() == DedupAction.ENABLE)
		    {
		    	if (!volume.isSisEnabled())
		    	{
		    		logger.fine("Enabling Sis");
		    		params = new DedupParams(true, false, false);
		    	}
		    }
		    else if (action.getAction() == DedupAction.DISABLE)
		    {
		    	if (volume.isSisEnabled())
		    	{
		    		// A running operation is stopped with its own setVolumeSis call before sis is
		    		// disabled.
		    		if (volume.isSisActive())
		        	{
		        		logger.fine("Stopping running sis operation");
		        		params = new DedupParams(true, false, false);
		        		try 
		    			{
		    				cmi.getControllerManager().setVolumeSis(action.getControllerId(), action.getVolumeName(), 
		    						params.enable, params.start, params.scan);
		    			} 
		    			catch (NaAPIFailedException e) 
		    			{
		    				// An NaAPIFailedException with error number 13001 is logged at info
		    				// level and disabling continues; any other error number aborts the
		    				// request.
		    				if (e.getErrno() == 13001)
		    				{
		    					logger.info("Caught a non-fatal error when stopping dedupe action. Continuing to disable sis.");
		    				}
		    				else
		    				{
		    					logger.throwing(className, "execute", e);
		    					throw new VSCActionException(e);
		    				}
		    			}
		    			catch (Exception e) 
		        		{
		        			logger.throwing(className, "execute", e);
		        			throw new VSCActionException(e);
		        		}
		        	}
		    		logger.fine("Disabling Sis");
		    		// After the stop step, params is replaced with all-false flags, which the
		    		// shared call below sends to turn sis off.
		    		params = new DedupParams(false, false, false);
		    	}
		    }
		    
		    if (params != null)
		    {
		    	try 
		    	{
		    		// Single call shared by every branch that set params; for DISABLE on an active
		    		// volume this is the second setVolumeSis call.
		    		cmi.getControllerManager().setVolumeSis(action.getControllerId(), action.getVolumeName(), 
		    				params.enable, params.start, params.scan);
		    	} 
		    	catch (Exception e) 
		    	{
		    		logger.throwing(className, "execute", e);
		    		throw new VSCActionException(e);
		    	}
		    }
	    }
	    catch (Exception e)
	    {
	    	final VSCActionException throwing;
	    	// VSCActionExceptions raised above are rethrown as they are, so their localized
	    	// messages reach the task log and the client unchanged; other exceptions are logged
	    	// and wrapped first.
	    	if (!(e instanceof VSCActionException))
	    	{
	    		logger.throwing(className, "execute", e);
	    		throwing = new VSCActionException(e);
	    	}
	    	else
	    	{
	    		throwing = (VSCActionException) e;
	    	}
	    	
	    	dedupTask.logErrMessage("Deduplication configuration update failed: " + throwing.getMessage());
	    	throw throwing;
	    }
	    
	    logger.exiting(className, "execute");
	    return new ModifyDedupActionResult();
	  }

	  /** {@inheritDoc} */
	  @Override
	  public void undo(final ModifyDedupAction action,
	                   final ModifyDedupActionResult result,
	                   final ExecutionContext context) throws VSCActionException {
	  }

	  /** {@inheritDoc} */
	  @Override
	  public Class<ModifyDedupAction> getActionType() {
	    return ModifyDedupAction.class;
	  }

	  /**
	   * Carries the three flags handed to setVolumeSis, in the order enable, start, scan.
	   */
	  private class DedupParams
	  {
		  boolean enable;
		  boolean start;
		  boolean scan;
		  
		  public DedupParams(boolean enable, boolean start, boolean scan) 
		  {
			this.enable = enable;
			this.start = start;
			this.scan = scan;
		}
	  }
	}
