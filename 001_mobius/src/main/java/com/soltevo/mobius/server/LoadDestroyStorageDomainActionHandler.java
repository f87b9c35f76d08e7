/*
 * Gathers what a client needs before destroying a storage domain: the domain itself, the virtual
 * machines found on it, and an optional error message. execute resolves the domain by UUID through
 * the RHEV API supplied by BaseRHEVActionHandler and checks that StorageDomainUtil can map it to a
 * volume. It then searches for VMs by the domain's name. Blocking conditions are not thrown; they
 * travel in the result as a localized string. Connection, server and IO failures are wrapped in a
 * VSCActionException.
 */
package com.soltevo.mobius.server;

import com.gwtplatform.dispatch.server.ExecutionContext;
import com.gwtplatform.dispatch.server.actionhandler.ActionHandler;
import com.soltevo.mobius.server.domain.StorageDomainUtil;
import com.soltevo.mobius.server.i18n.MessageKey;
import com.soltevo.mobius.server.i18n.Messages;
import com.soltevo.mobius.server.rhev.RHEVConnectionException;
import com.soltevo.mobius.server.util.DtoUtils;
import com.soltevo.mobius.shared.RHEVServerInfo;
import com.soltevo.mobius.shared.VSCActionException;
import com.soltevo.mobius.shared.action.LoadDestroyStorageDomainAction;
import com.soltevo.mobius.shared.action.LoadDestroyStorageDomainActionResult;
import com.soltevo.mobius.shared.data.StorageDomainVMDto;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.ovirt.engine.sdk.Api;
import org.ovirt.engine.sdk.decorators.StorageDomain;
import org.ovirt.engine.sdk.decorators.VM;
import org.ovirt.engine.sdk.exceptions.ServerException;

public class LoadDestroyStorageDomainActionHandler extends BaseRHEVActionHandler implements ActionHandler<LoadDestroyStorageDomainAction, LoadDestroyStorageDomainActionResult> {
	private static final String className = LoadDestroyStorageDomainActionHandler.class.getSimpleName();
	private static final Logger logger = Logger.getLogger(LoadDestroyStorageDomainActionHandler.class.getName());
	
	@Override
	public LoadDestroyStorageDomainActionResult execute(LoadDestroyStorageDomainAction action, ExecutionContext context) throws VSCActionException {
		logger.entering(className, "execute", action);
		RHEVServerInfo serverInfo = action.getServerInfo();
		
		try {
			Api rhevApi = getRhevApi(serverInfo);
			String domainId = action.getDomainId();
			UUID uuid;

			try {
				// A malformed id fails here, before any lookup, and reaches the caller as a
				// VSCActionException wrapping the parse error.
				uuid = UUID.fromString(domainId);
			} catch (IllegalArgumentException e) {
				VSCActionException exception = new VSCActionException(e);
				logger.throwing(className, "execute", exception);
				throw exception;
	    }
			// When the lookup returns null, the error message includes the raw id text.
			StorageDomain domain = rhevApi.getStorageDomains().get(uuid);
			if ( domain == null ) {
				VSCActionException e = new VSCActionException("Unable to find domain with id '" + domainId + "'");
				logger.throwing(className, "execute", e);
				throw e;
			}
			
			// early check to make sure we know the volume info for the domain
			String errString = null;
			// Only whether volume info exists matters here; the returned info is discarded. This
			// message is set first, so it takes precedence: the delete-protection message below is
			// used only while errString is still null.
			if (StorageDomainUtil.getVolumeForStorageDomainId(domainId, rhevApi) == null) {
				errString = Messages.getString(MessageKey.volumeInfoUnavailable);
			}
			
			Map<String, StorageDomainVMDto> vmMap = new HashMap<String, StorageDomainVMDto>();
			// VMs are found by a search on the domain's name, so the query takes the form
			// storage.name=<domain name>.
			List<VM> vmList = rhevApi.getVMs().list("storage.name="+domain.getName(), false, 10000);
			for (VM vm : vmList) {
				// check VM's delete_protected flag for error
				if (vm.getDeleteProtected() && errString == null) {
					// One delete-protected VM is enough to set the message, but the loop keeps
					// going so that every VM is still listed.
					errString = Messages.getString(MessageKey.domainHasDeleteProtected);
				}
				
				StorageDomainVMDto dto = new StorageDomainVMDto();
				dto.setId(vm.getId());
				dto.setName(vm.getName());
				dto.setState(vm.getStatus().getState());
				// The map is keyed by VM id, so a VM that appears twice in the search keeps a
				// single entry, the later one.
				vmMap.put(dto.getId(), dto);
			}
			
			// The message is null when neither check found a problem.
			LoadDestroyStorageDomainActionResult result = new LoadDestroyStorageDomainActionResult(
					DtoUtils.getStorageDomainDto(domain), new ArrayList<StorageDomainVMDto>(vmMap.values()), errString);
			logger.exiting(className, "execute", result);
			return result;
		} catch (RHEVConnectionException | ServerException | IOException e) {
			VSCActionException actionExc = new VSCActionException(e);
			logger.throwing(className, "execute", actionExc);
			throw actionExc;
		}
	}
	
	@Override
	public void undo(LoadDestroyStorageDomainAction action, LoadDestroyStorageDomainActionResult result, ExecutionContext context) throws VSCActionException
	{
		// Nothing to do
	}
	
	/**
	 * Tells the dispatcher which action class this handler serves.
	 */
	@Override
	public Class<LoadDestroyStorageDomainAction> getActionType() {
		return LoadDestroyStorageDomainAction.class;
	}
}
