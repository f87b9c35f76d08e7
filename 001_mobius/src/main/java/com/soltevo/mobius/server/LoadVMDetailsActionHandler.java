/*
 * Loads the details of one VM or template from the oVirt engine and returns them as a VMDto.
 * execute obtains an Api from the inherited getRhevApi for the action's server info and parses the
 * action's id as a UUID. It uses isTemplate to choose between the VM and template collections,
 * then converts the result through DtoUtils. Connection, server and I/O failures are logged and
 * rethrown as VSCActionException; undo is empty.
 */
package com.soltevo.mobius.server;

import com.google.inject.Inject;
import com.gwtplatform.dispatch.server.ExecutionContext;
import com.gwtplatform.dispatch.server.actionhandler.ActionHandler;
import com.soltevo.mobius.server.rhev.RHEVConnectionException;
import com.soltevo.mobius.server.util.DtoUtils;
import com.soltevo.mobius.shared.VSCActionException;
import com.soltevo.mobius.shared.action.LoadVMDetailsAction;
import com.soltevo.mobius.shared.action.LoadVMDetailsActionResult;
import com.soltevo.mobius.shared.data.VMDto;

import java.io.IOException;
import java.util.UUID;
import java.util.logging.Logger;

import org.ovirt.engine.sdk.Api;
import org.ovirt.engine.sdk.decorators.Template;
import org.ovirt.engine.sdk.decorators.VM;
import org.ovirt.engine.sdk.exceptions.ServerException;

/**
 * The server side Action Handler for {@link LoadVMDetailsAction}.
 *
 */
public class LoadVMDetailsActionHandler extends BaseRHEVActionHandler	implements ActionHandler<LoadVMDetailsAction, LoadVMDetailsActionResult>
{
	private static final String className = LoadVMDetailsActionHandler.class.getSimpleName();
	private static final Logger logger = Logger.getLogger(LoadVMDetailsActionHandler.class.getName());

	/**
	 * Constructor for an {@link LoadVMDetailsActionHandler}
	 * 
	 */
	@Inject
	public LoadVMDetailsActionHandler() 
	{
	}

	/** {@inheritDoc} */
	@Override
	public LoadVMDetailsActionResult execute(final LoadVMDetailsAction action, 
										   final ExecutionContext context) 
												throws VSCActionException 
	{
		logger.entering(className, "execute", action);
	
		try
		{
			final Api api = getRhevApi(action.getServerInfo());
			VMDto vmDto;
			// UUID.fromString throws IllegalArgumentException for a malformed id, and that type is
			// not in the catch list below, so it leaves execute unwrapped.
			UUID vmUUID = UUID.fromString(action.getVMId());
			if (!action.isTemplate())
			{
				VM vm = api.getVMs().get(vmUUID);
				// VMs go through the DtoUtils overload that also receives the Api, while templates
				// use the single-argument overload.
				vmDto = DtoUtils.getVMDto(vm, api);
			}
			else 
			{
				Template template = api.getTemplates().get(vmUUID);
				vmDto = DtoUtils.getVMDto(template);
			}
			
			final LoadVMDetailsActionResult result = new LoadVMDetailsActionResult(vmDto);
			logger.exiting(className, "execute", result);
			return result;
		}
		catch (RHEVConnectionException | ServerException | IOException e) 
		{
			// The stack trace is printed as well as logged, and the original exception travels to
			// the client as the cause of the VSCActionException.
			e.printStackTrace();
			logger.throwing(className, "execute", e);
			throw new VSCActionException(e);
		}
	}

	@Override
	public void undo(final LoadVMDetailsAction action, 
					 final LoadVMDetailsActionResult result, 
					 final ExecutionContext context) 
							throws VSCActionException 
	{}

	@Override
	public Class<LoadVMDetailsAction> getActionType() 
	{
		return LoadVMDetailsAction.class;
	}
}
