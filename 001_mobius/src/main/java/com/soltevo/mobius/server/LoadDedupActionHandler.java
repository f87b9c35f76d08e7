/*
 * Loads the deduplication figures for the volume behind one storage domain and returns them in a
 * LoadDedupActionResult. execute opens a connection to the RHEV server named in the action and
 * resolves the domain to a volume and controller through StorageDomainUtil. It then asks the
 * injected ControllerManagerInstance to refresh that controller's volumes, and the physical
 * filer's too when the controller is a vFiler. Last, it copies the volume's deduplication fields
 * into a DeduplicationDto. Any failure reaches the caller as a VSCActionException.
 */
package com.soltevo.mobius.server;

import com.google.inject.Inject;
import com.gwtplatform.dispatch.server.ExecutionContext;
import com.gwtplatform.dispatch.server.actionhandler.ActionHandler;
import com.soltevo.mobius.server.domain.StorageDomainUtil;
import com.soltevo.mobius.server.i18n.MessageKey;
import com.soltevo.mobius.server.i18n.Messages;
import com.soltevo.mobius.server.rhev.RHEVConnectionManager;
import com.soltevo.mobius.shared.VSCActionException;
import com.soltevo.mobius.shared.action.LoadDedupAction;
import com.soltevo.mobius.shared.action.LoadDedupActionResult;
import com.soltevo.mobius.shared.data.DeduplicationDto;
import com.soltevo.mobius.shared.data.DeduplicationStatus;
import com.soltevo.mobius.shared.util.Utils;
import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapVFiler;

import java.util.logging.Logger;

import org.ovirt.engine.sdk.Api;

public class LoadDedupActionHandler implements ActionHandler<LoadDedupAction, LoadDedupActionResult> {
	
	/**
	 * Injected controller manager; in this handler it is used only to request volume refreshes
	 * before the volume fields are read.
	 */
	private final ControllerManagerInstance cmi;
	/**
	 * Passed as the source class to the logger's entering, exiting and throwing calls.
	 */
	private final static String className = LoadDedupActionHandler.class.getSimpleName();
	private static final Logger logger = Logger.getLogger(LoadDedupActionHandler.class.getName());
	
	@Inject
	public LoadDedupActionHandler(ControllerManagerInstance cmi) {
		this.cmi = cmi;
	}
	
	@Override
	public LoadDedupActionResult execute(LoadDedupAction action, ExecutionContext context) throws VSCActionException {
		logger.entering(className, "execute", action);
		
		try {
			RHEVConnectionManager connectionManager = new RHEVConnectionManager();
			Api rhevApi = connectionManager.createConnection(action.getServerInfo());
			
			StorageDomainUtil.VolumeInfo volInfo = StorageDomainUtil.getVolumeForStorageDomainId(
					action.getStorageDomainId(), rhevApi);
			
			// Every later step needs all three parts: the volume supplies the deduplication fields
			// and the controller supplies the id and the refresh target. If any part is missing,
			// the action ends with the localized volume-info message.
			if (volInfo == null || volInfo.getVolume() == null || volInfo.getController() == null) {
				VSCActionException e = new VSCActionException(Messages.getString(MessageKey.volumeInfoUnavailable));
				logger.throwing(className, "execute", e);
				throw e;
			}
			
			// try and force a controller update to make sure the information is as current as possible
			NtapController controller = volInfo.getController();
			this.cmi.updateController(controller.getId(), ControllerManagerInstance.Resources.VOLUMES);
			// if vfiler, make sure physical filer is updated also
			if (controller instanceof NtapVFiler && ((NtapVFiler)controller).getPhysicalFiler() != null) {
				this.cmi.updateController(((NtapVFiler)controller).getPhysicalFiler().getId(), ControllerManagerInstance.Resources.VOLUMES);
			}
			
			String storageDomainName = volInfo.getStorageDomainDto().getName();
			String volumeName = volInfo.getVolume().getName();
			String controllerId = volInfo.getController().getId();
			boolean dedupState = volInfo.getVolume().isSisEnabled();
			String dedupStatusString =volInfo.getVolume().getSisStatus();
			// IDLE is the fallback both when the volume reports no status and when the reported
			// text matches no DeduplicationStatus constant.
			DeduplicationStatus dedupStatus = DeduplicationStatus.IDLE;
			if (! Utils.isEmpty(dedupStatusString)) {
				try {
					// Upper-casing lets lower-case status text match the enum, so "idle" becomes
					// IDLE. An unknown word throws IllegalArgumentException, which is only logged
					// below, so the IDLE default stays.
					dedupStatus = DeduplicationStatus.valueOf(dedupStatusString.toUpperCase());
				}
				catch (IllegalArgumentException e) {
					logger.warning("Deduplication status for volume " + volumeName + " was the unexpected value: " + dedupStatusString );
				}
			}
			long spaceSaved = volInfo.getVolume().getSisSizeSaved();
			int percentSaved = volInfo.getVolume().getSisPercentSaved();
			String lastStart = volInfo.getVolume().getLastSisBeginDate();
			String lastEnd = volInfo.getVolume().getLastSisEndDate();
			// Argument order must follow the DeduplicationDto constructor: domain name, volume
			// name and controller id; then the enabled flag and status; then space saved, percent
			// saved and the last run's start and end strings.
			DeduplicationDto dedupDto = new DeduplicationDto(storageDomainName,volumeName,controllerId,dedupState, dedupStatus,
					spaceSaved,percentSaved, lastStart, lastEnd);
			LoadDedupActionResult result = new LoadDedupActionResult(dedupDto);
			logger.exiting(className, "execute", result);
			return result;
		} catch (Exception e) { 
			// This catch also receives the volume-info exception thrown above. An existing
			// VSCActionException is rethrown unchanged, and only other exceptions are wrapped.
			VSCActionException actionExc;
			if (e instanceof VSCActionException) {
				actionExc = (VSCActionException)e;
			} else {
				actionExc = new VSCActionException(e);
			}
			logger.throwing(className, "execute", e);
			throw actionExc;
		}
	}
	
	/**
	 * undo does nothing, so the controller refreshes requested in execute stay in effect.
	 */
	@Override
	public void undo(LoadDedupAction action, LoadDedupActionResult result,
			ExecutionContext context) throws VSCActionException {
	}
	
	/**
	 * Tells the dispatcher which action class this handler serves.
	 */
	@Override
	public Class<LoadDedupAction> getActionType() {
		return LoadDedupAction.class;
	}
}
