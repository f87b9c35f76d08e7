/*
 * Works out the size range a storage domain's backing volume may be resized to, and returns it
 * with the domain and volume details. execute resolves the domain to a volume and controller
 * through StorageDomainUtil and asks the controller manager to refresh that aggregate and volume.
 * It then reads the controller's aggregates through ControllerManagerInstance. The upper bound is
 * the controller model's volume maximum for the aggregate, capped by real free space unless the
 * volume is thin provisioned. The lower bound comes from used and snapshot space, with a floor of
 * 2 GB.
 */
package com.soltevo.mobius.server;

import com.google.inject.Inject;
import com.gwtplatform.dispatch.server.ExecutionContext;
import com.gwtplatform.dispatch.server.actionhandler.ActionHandler;
import com.soltevo.mobius.client.ByteConverter;
import com.soltevo.mobius.server.domain.StorageDomainUtil;
import com.soltevo.mobius.server.i18n.MessageKey;
import com.soltevo.mobius.server.i18n.Messages;
import com.soltevo.mobius.server.rhev.RHEVConnectionManager;
import com.soltevo.mobius.shared.VSCActionException;
import com.soltevo.mobius.shared.action.LoadResizeStorageDomainAction;
import com.soltevo.mobius.shared.action.LoadResizeStorageDomainActionResult;
import com.soltevo.mobius.shared.data.NtapVolumeDto;
import com.soltevo.mobius.shared.data.ProvisioningController;
import com.soltevo.mobius.shared.data.StorageDomainDto;
import com.soltevo.offtap.data.NtapAggregate;
import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapVolume;

import java.util.Map;
import java.util.logging.Logger;

import org.ovirt.engine.sdk.Api;

public class LoadResizeStorageDomainActionHandler implements ActionHandler<LoadResizeStorageDomainAction, LoadResizeStorageDomainActionResult> {

	private final static String className = LoadResizeStorageDomainActionHandler.class.getSimpleName();
	private final static Logger logger = Logger.getLogger(LoadResizeStorageDomainActionHandler.class.getName());
	
	/**
	 * Injected; it supplies both the provisioning view of a controller and the underlying
	 * controller manager used for refreshes and volume maximums.
	 */
	private ControllerManagerInstance cmi;
	
	@Inject
	public LoadResizeStorageDomainActionHandler(ControllerManagerInstance cmi) {
		this.cmi = cmi;
	}
	
	@Override
	public LoadResizeStorageDomainActionResult execute(LoadResizeStorageDomainAction action, ExecutionContext context) throws VSCActionException {
		logger.entering(className, "execute", action);

		try {
			String domainId = action.getDomainId();
			RHEVConnectionManager connectionManager = new RHEVConnectionManager();
			Api rhevApi = connectionManager.createConnection(action.getServerInfo());
			StorageDomainUtil.VolumeInfo volumeInfo = StorageDomainUtil.getVolumeForStorageDomainId(domainId, rhevApi);
			// Every later step dereferences the volume and controller, so missing info stops the
			// action with the localized volume-info message.
			if (volumeInfo == null || volumeInfo.getVolume() == null || volumeInfo.getController() == null) {
				VSCActionException e = new VSCActionException(Messages.getString(MessageKey.volumeInfoUnavailable));
				logger.throwing(className, "execute", e);
				throw e;
			}
			// force update aggregate and volume in controller manager for current info
			cmi.getControllerManager().updateAggregate(volumeInfo.getController().getId(), volumeInfo.getVolume().getContainingAggregate());
			// The aggregate is refreshed by the name the volume reports as its container, and the
			// volume by the name held in the volume info.
			cmi.getControllerManager().updateVolume(volumeInfo.getController().getId(), volumeInfo.getVolumeName());
			StorageDomainDto storageDomainDto = volumeInfo.getStorageDomainDto();
			NtapController controller = volumeInfo.getController();
			// The provisioning controller is looked up by the same id, so its aggregate map and
			// model can be used for the limits.
			ProvisioningController pController = cmi.getController(controller.getId());
			NtapVolume volume = volumeInfo.getVolume();
			// Both -1 starting values are always overwritten below before the result is built.
			long maxSize = -1;
			long minSize = -1;
			
			// Max size is determined by the volume maximums for the containing aggregate
			Map<String, NtapAggregate> aggregateMap = pController.getAggregates();
			// The aggregate is found by the name the volume reports, so aggr, its free space and
			// its dense-volume maximum all describe the aggregate holding this volume.
			NtapAggregate aggr = aggregateMap.get(volume.getContainingAggregate());
			maxSize = cmi.getControllerManager().getVolumeMaximums(pController.getModel()).getMaxDenseVolumeSize(aggr);
			
			// unless thin provisioned, cap at the aggregate free space plus the current volume size
			long realMax = aggr.getFreeSpace() + volume.getSizeTotal();
			// Example: 100 GB of aggregate free space plus a 50 GB volume gives realMax 150 GB. A
			// model maximum of 16 TB is then cut to 150 GB for a thick volume, while a thin volume
			// keeps 16 TB.
			if (maxSize > realMax && !volume.isThinProvisioned()) {
				maxSize = realMax;
			}
			
			// Min size is the used space plus snapshot space, excluding the snapshot reserve share,
			// padded by 10%
			double percentage = 1 - volume.getSnapshotPercentReserved()/100.0;
			// Example: 40 GB used plus 10 GB of snapshot space, padded by 1.1, is 55 GB. With a
			// 20% snapshot reserve the factor is 0.8, which gives 44 GB. The cast to long drops
			// any fractional part.
			minSize = (long) (percentage * ((volume.getSizeUsed()+volume.getTotalSnapshotSpace()) * 1.1));
	
			// never go below 2 GB
			if (minSize < ByteConverter.fromGB(2)) {
				// A computed minimum below the floor, such as 1.5 GB for a nearly empty volume, is
				// raised to the value ByteConverter gives for 2 GB.
				minSize = ByteConverter.fromGB(2);
			}
			
			// The maximum is passed before the minimum in the result constructor.
			LoadResizeStorageDomainActionResult result = new LoadResizeStorageDomainActionResult(storageDomainDto, new NtapVolumeDto(volume), maxSize, minSize);;
			logger.exiting(className, "execute", result);
			return result;
		} catch (Exception e) { 
			VSCActionException actionExc;
			// The localized volume-info exception is passed on unchanged, and everything else is
			// wrapped.
			if (e instanceof VSCActionException) {
				actionExc = (VSCActionException)e;
			} else {
				actionExc = new VSCActionException(e);
			}
			logger.throwing(className, "execute", actionExc);
			throw actionExc;
		} 
	}

	/**
	 * undo does not revert the aggregate and volume refreshes requested in execute.
	 */
	@Override
	public void undo(LoadResizeStorageDomainAction action, LoadResizeStorageDomainActionResult result, ExecutionContext context) throws VSCActionException {  }

	/**
	 * Tells the dispatcher which action class this handler serves.
	 */
	@Override
	public Class<LoadResizeStorageDomainAction> getActionType() {
		return  LoadResizeStorageDomainAction.class;
	}
}
