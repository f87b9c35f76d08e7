/*
 * Wraps the ZAPI calls for consistency-group snapshots across several volumes. cg-start takes a
 * snapshot name, the volume names and an optional timeout and returns a cg-id, which cg-commit
 * needs afterwards; cg-delete works by snapshot name and volumes instead. Commit and delete clear
 * cached "snapshot-" values after their call, while start does not. waflSync sends wafl-sync,
 * limited to given volumes only when a list is supplied.
 */
package com.soltevo.offtap;

import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.utils.Utils;

import java.util.List;

import netapp.manage.NaAPIFailedException;
import netapp.manage.NaElement;
import netapp.manage.NaServer;

class ConsistencyGroupUtil extends BaseControllerUtil {

	ConsistencyGroupUtil(ControllerUtil controllerUtil, OfftapPreferences prefs) {
		super(controllerUtil, prefs);
	}

	String consistencyGroupStart(NtapController controller, NaServer naServer,
			String snapshotName, List<String> volumeNames, String optionalTimeout)
			throws NaAPIFailedException {

		NaElement xi = new NaElement("cg-start");
		xi.addNewChild("snapshot", snapshotName);

		NaElement volumes = new NaElement("volumes");

        // only add timeout if one was provided
        if(optionalTimeout != null)
            xi.addNewChild("timeout", optionalTimeout);

        xi.addChildElem(volumes);

		// A null volumeNames throws NullPointerException here; an empty list sends an empty
		// volumes element.
		for (String currVolume : volumeNames) {
			volumes.addNewChild("volume-name", currVolume);
		}

		NaElement xo = controllerUtil.invokeZAPI(controller, naServer, xi, 0);

		// This cg-id is the value consistencyGroupCommit expects as consistencyGroupId.
		return xo.getChildContent("cg-id");
	}

	void consistencyGroupCommit(NtapController controller, NaServer naServer,
			String consistencyGroupId) throws NaAPIFailedException {

		NaElement xi = new NaElement("cg-commit");
		xi.addNewChild("cg-id", consistencyGroupId);

		controllerUtil.invokeZAPI(controller, naServer, xi, 0);

		controllerUtil.blastCacheValues("snapshot-");
	}

	void consistencyGroupDelete(NtapController controller, NaServer naServer,
			String snapshotName, List<String> volumeNames)
			throws NaAPIFailedException {

		NaElement xi = new NaElement("cg-delete");
		xi.addNewChild("snapshot", snapshotName);

		NaElement volumes = new NaElement("volumes");
		xi.addChildElem(volumes);

		for (String currVolume : volumeNames) {
			volumes.addNewChild("volume-name", currVolume);
		}

		controllerUtil.invokeZAPI(controller, naServer, xi, 0);

		controllerUtil.blastCacheValues("snapshot-");
	}

	void waflSync(NtapController controller, NaServer naServer,
			List<String> volumeNames) throws NaAPIFailedException {

		NaElement xi = new NaElement("wafl-sync");

		// When Utils.isReal rejects the list, no volumes element is sent at all.
		if (Utils.isReal(volumeNames)) {
			NaElement volumes = new NaElement("volumes");
			xi.addChildElem(volumes);

			for (String currVolume : volumeNames) {
				volumes.addNewChild("volume-name", currVolume);
			}
		}

		controllerUtil.invokeZAPI(controller, naServer, xi, 0);
	}

}
