/*
 * Reports which proposed clone VM names already exist on the RHEV server. `execute` expands the
 * requested base name, count, starting number and increment into names with
 * `Utils.buildCloneNames`. It splits them into batches of VM_CHECK_MAX and sends each batch to
 * `checkNames` as one OR search. The result carries the names of matching VMs, so an empty list
 * means every name is free, and any exception becomes a VSCActionException.
 */
package com.soltevo.mobius.server;

import com.google.inject.Inject;
import com.gwtplatform.dispatch.server.ExecutionContext;
import com.gwtplatform.dispatch.server.actionhandler.ActionHandler;
import com.soltevo.mobius.shared.VSCActionException;
import com.soltevo.mobius.shared.action.ValidateCloneNameAction;
import com.soltevo.mobius.shared.action.ValidateCloneNameActionResult;
import com.soltevo.mobius.shared.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import org.apache.http.client.ClientProtocolException;
import org.ovirt.engine.sdk.Api;
import org.ovirt.engine.sdk.decorators.VM;
import org.ovirt.engine.sdk.exceptions.ServerException;

/**
 * GWT Action Handler is called when the client side code calls
 * dispatch.execute() passing in a ValidateCloneNameAction
 * 
 * It is similar to a Servlet or a Jax-RS REST handler, it responds to
 * an action and produces a result.
 */
public class ValidateCloneNameActionHandler extends BaseRHEVActionHandler implements
		ActionHandler<ValidateCloneNameAction, ValidateCloneNameActionResult> {
	private static final String className = ValidateCloneNameActionHandler.class.getSimpleName();
	private static final Logger logger = Logger.getLogger(ValidateCloneNameActionHandler.class.getName());
	/**
	 * Batch size for the name searches, also passed to each VM search as its maximum result count.
	 */
	private static final int VM_CHECK_MAX = 40;

	@Inject
	public ValidateCloneNameActionHandler() {
	}

	@Override
	public ValidateCloneNameActionResult execute(ValidateCloneNameAction action, ExecutionContext context) throws VSCActionException {
		logger.entering(className, "execute", action);

		try {
			Api rhevApi = getRhevApi(action.getServerInfo());
			List<String> cloneNames = Utils.buildCloneNames(action.getCloneName(), action.getNumberOfClones(), action.getStartingNumber(),
					action.getIncrement());

			// -- check names in batches of VM_CHECK_MAX
			List<String> cloneNameViolations = new ArrayList<String>();
			// Example: 95 names are checked as slices [0,40), [40,80) and [80,95).
			for (int i = 0; i < cloneNames.size(); i += VM_CHECK_MAX) {
				int end = i + VM_CHECK_MAX;
				// Clamps the last batch so `subList` never goes past the end of the list.
				if (end > cloneNames.size()) {
					end = cloneNames.size();
				}
				// `subList` is a view of cloneNames, used only for the duration of one
				// `checkNames` call.
				List<String> cloneNameSub = cloneNames.subList(i, end);
				cloneNameViolations.addAll(checkNames(cloneNameSub, rhevApi));
			}

			ValidateCloneNameActionResult result = new ValidateCloneNameActionResult(cloneNameViolations);
			logger.exiting(className, "execute", result);
			return result;

		} catch (Exception e) {
			logger.throwing(className, "execute", e);
			throw new VSCActionException(e);
		}
	}

	/**
	 * Example: for [web1, web2] where only web2 exists, the query matches one VM and the method
	 * returns [web2].
	 */
	private List<String> checkNames(List<String> names, Api rhevApi) throws ClientProtocolException, ServerException, IOException {
		// Builds "name = "a" or name = "b" ..." with each name in double quotes. The separator goes
		// only between terms.
		StringBuilder query = new StringBuilder();
		for (String name : names) {
			if (query.length() != 0) {
				query.append(" or ");
			}
			query.append("name = \"");
			query.append(name);
			query.append('"');
		}
		// The second argument asks the SDK for a case-sensitive search. The third caps the results
		// at the batch size, so a full batch can still report every one of its names.
		List<VM> vms = rhevApi.getVMs().list(query.toString(), true, VM_CHECK_MAX);
		if (!vms.isEmpty()) {
			List<String> nameViolations = new ArrayList<String>();
			for (VM vm : vms) {
				nameViolations.add(vm.getName());
			}
			return nameViolations;
		}
		// Shared immutable empty list, which is fine because the caller only reads it through
		// `addAll`.
		return Collections.emptyList();
	}

	/**
	 * Validation has no side effects, so there is nothing to undo.
	 */
	@Override
	public void undo(ValidateCloneNameAction action, ValidateCloneNameActionResult result, ExecutionContext context) throws VSCActionException {
		// ignore
	}

	public Class<ValidateCloneNameAction> getActionType() {
		return ValidateCloneNameAction.class;
	}

}
