/*
 * Applies the client's requested NFS export changes to storage domains on their controllers.
 * `execute` opens an RHEV connection and creates a Task that records progress, then handles each
 * UpdateExportDto. Cluster-mode controllers get export policy rules destroyed by rule index and
 * then created. 7-mode controllers have their whole host set recomputed and the volume exported
 * again with it. Once every DTO is applied, `refreshExports` asks the controller manager to update
 * exports for each distinct controller, and any failure is wrapped in VSCActionException.
 */
package com.soltevo.mobius.server;

import com.google.inject.Inject;
import com.gwtplatform.dispatch.server.ExecutionContext;
import com.gwtplatform.dispatch.server.actionhandler.ActionHandler;
import com.gwtplatform.dispatch.shared.ActionException;
import com.soltevo.mobius.server.domain.StorageDomainUtil;
import com.soltevo.mobius.server.rhev.RHEVConnectionManager;
import com.soltevo.mobius.server.tasks.Task;
import com.soltevo.mobius.shared.VSCActionException;
import com.soltevo.mobius.shared.action.UpdateExportsAction;
import com.soltevo.mobius.shared.action.UpdateExportsActionResult;
import com.soltevo.mobius.shared.data.ProvisioningController;
import com.soltevo.mobius.shared.data.UpdateExportDto;
import com.soltevo.offtap.data.NtapExport;
import com.soltevo.offtap.data.NtapExportRule;
import com.soltevo.offtap.data.NtapVolume;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.ovirt.engine.sdk.Api;

/**
 * GWT Action Handler is called when the client side code calls
 * dispatch.execute() passing in an UpdateExportsAction
 * 
 * It is similar to a Servlet or a Jax-RS REST handler, it responds to
 * an action and produces a result.
 */
public class UpdateExportsActionHandler implements ActionHandler<UpdateExportsAction, UpdateExportsActionResult> {

	private RHEVConnectionManager connectionManager;
	private ControllerManagerInstance cmi;
	private static final String className = UpdateExportsActionHandler.class.getSimpleName();
	private static final Logger logger = Logger.getLogger(UpdateExportsActionHandler.class.getName());

	@Inject
	public UpdateExportsActionHandler(RHEVConnectionManager connectionManager, ControllerManagerInstance cmi) {
		this.connectionManager = connectionManager;
		this.cmi = cmi;
	}

	@Override
	public UpdateExportsActionResult execute(UpdateExportsAction action, ExecutionContext context) throws ActionException {
		logger.entering(className, "execute", action);

		Task task;
		try {
			// Failures here happen before the task exists, so they can only go to the logger and
			// not to the task log.
			Api rhevApi = connectionManager.createConnection(action.getServerInfo());
			task = new Task("Update Storage Domain NFS Exports", "Update NFS exports for all storage domains.", rhevApi);
			task.logMessage("Beginning NFS exports updates");

		} catch (Exception e) {
			logger.throwing(className, "execute", e);
			throw new VSCActionException(e);
		}

		try {
			// -- update exports for cluster-mode or 7-mode controllers
			ArrayList<UpdateExportDto> exports = action.getUpdateExports();
			// DTOs are applied one after another in list order. An exception stops the loop, so
			// the DTOs already processed keep their changes and the refresh step is skipped.
			for (UpdateExportDto exportDto : exports) {
				ProvisioningController controller = cmi.getController(exportDto.getControllerId());
				if (controller.isClusterMode()) {
					updateClusterExports(exportDto, controller);
				} else {
					update7modeExports(exportDto, controller);
				}
			}
			// -- refresh exports
			refreshExports(exports);

		} catch (Exception e) {
			// The failure is written to the task log before it is rethrown, so the task shows why
			// the update stopped.
			task.logErrMessage("NFS exports update failed: " + e.getMessage());
			logger.throwing(className, "execute", e);
			throw new VSCActionException(e);
		}
		// Reached only when every update and the refresh succeeded.
		task.logMessage("Completed NFS exports updates");
		logger.exiting(className, "execute");
		return new UpdateExportsActionResult();
	}

	private void updateClusterExports(UpdateExportDto exportDto, ProvisioningController controller) throws Exception {
		logger.entering(this.className, "updateClusterExports", new Object[] { exportDto, controller });
		// The volume is found by the storage domain name in the controller's model. Its export
		// policy name is the target for both removals and additions.
		NtapVolume volume = controller.getModel().getVolumes().get(exportDto.getStorageDomain().getName());
		// -- remove exports
		if (!exportDto.getExportsToRemove().isEmpty()) {
			// first, get rule indexes
			List<NtapExportRule> rules = cmi.getControllerManager().getExportRules(exportDto.getControllerId());
			// The rule list is fetched once, before any rule is destroyed, and every removal
			// resolves its index from that same list.
			for (String removeExport : exportDto.getExportsToRemove()) {
				int ruleIndex = getRuleIndex(volume.getExportPolicyName(), removeExport, rules);
				// A client with no matching rule is logged and skipped instead of failing the
				// whole action.
				if (ruleIndex == -1) {
					logger.warning("Export rule " + removeExport + " in policy " + volume.getExportPolicyName()
							+ " could not be found and is being skipped.");
				} else {
					cmi.getControllerManager().destroyExportPolicyRule(exportDto.getControllerId(), volume.getExportPolicyName(),
							ruleIndex);
				}
			}
		}
		// -- add exports
		for (String addExport : exportDto.getExportsToAdd()) {
			// Removals run before additions, so a client listed in both is destroyed and then
			// created again. Each added client becomes one new rule with the same fixed arguments.
			cmi.getControllerManager().createExportPolicyRule(
					exportDto.getControllerId(),
					volume.getExportPolicyName(),
					addExport,
					"sys",
					"sys",
					true,
					true,
					"nfs",
					"65534",
					"sys",
					1);
		}
		logger.exiting(this.className, "updateClusterExports");
	}

	private void update7modeExports(UpdateExportDto exportDto, ProvisioningController controller) throws Exception {
		logger.entering(this.className, "update7modeExports", new Object[] { exportDto, controller });
		Map<String, NtapExport> exports = controller.getModel().getExports();
		String volumeName = StorageDomainUtil.get7ModeVolNameFromPath(exportDto.getStorageDomain().getPath());
		String exportPath = StorageDomainUtil.getExportPath(volumeName, false);
		NtapExport export = exports.get(exportPath);
		// The host set starts from the read-write hosts, or empty when none are set. It then
		// merges root-access hosts, adds new clients and drops removed ones. Example: read-write
		// {a,b}, root {b}, add {c}, remove {a} gives {b,c}.
		Set<String> exportHosts = new HashSet<String>(
				export.getReadWriteHosts() == null ? Collections.<String> emptyList() : export.getReadWriteHosts());
		exportHosts.addAll(export.getRootAccessHosts());
		exportHosts.addAll(exportDto.getExportsToAdd());
		exportHosts.removeAll(exportDto.getExportsToRemove());
		// The complete resulting host set is passed, not just the changes.
		cmi.getControllerManager().exportVolume(exportDto.getControllerId(), volumeName, exportPath, true, true, true, true, exportHosts);
		logger.exiting(this.className, "update7modeExports");
	}

	private void refreshExports(ArrayList<UpdateExportDto> exports) throws Exception {
		logger.entering(this.className, "refreshExports", exports);
		// A set removes duplicate controller IDs, so DTOs on controllers A, A and B cause two
		// `updateExports` calls. The order of those calls is not defined.
		Set<String> controllerIds = new HashSet<String>();
		for (UpdateExportDto export : exports) {
			controllerIds.add(export.getControllerId());
		}
		for (String controllerId : controllerIds) {
			cmi.getControllerManager().updateExports(controllerId);
		}
		logger.exiting(this.className, "refreshExports");
	}

	/**
	 * Linear search returning the index of the first rule whose policy name and client match both
	 * equal the arguments exactly. It returns -1 when no rule matches, including for an empty
	 * list.
	 */
	private int getRuleIndex(String policyName, String clientMatch, List<NtapExportRule> rules) {
		for (NtapExportRule rule : rules) {
			if (rule.getPolicyName().equals(policyName) && rule.getClientMatch().equals(clientMatch)) {
				return rule.getRuleIndex();
			}
		}
		return -1;
	}

	/**
	 * No rollback: applied export changes stay in place.
	 */
	@Override
	public void undo(UpdateExportsAction action, UpdateExportsActionResult result, ExecutionContext context) throws ActionException {
		// ignore
	}

	public Class<UpdateExportsAction> getActionType() {
		return UpdateExportsAction.class;
	}
}
