/*
 * Reads and changes DFM datasets, provisioning policies, storage services, LUNs and volumes by
 * sending ZAPI requests through the invokeZAPI of BaseControllerUtil. Every listing goes through
 * the private list method, which turns one iterator into a flat list of info elements. The getters
 * then copy chosen child values from those elements into the data objects. createDataset and the
 * member removals each make several round trips in a fixed order: createDataset sends a create
 * call, then a provision call, then reads the dataset back, and each removal reads the member list
 * before it removes anything. Apart from the MAX_GRAB constant, the class holds no state of its
 * own.
 */
package com.soltevo.offtap;

import com.soltevo.offtap.data.NtapDataset;
import com.soltevo.offtap.data.NtapLun;
import com.soltevo.offtap.data.NtapProvisioningPolicy;
import com.soltevo.offtap.data.NtapResourcePool;
import com.soltevo.offtap.data.NtapStorageService;
import com.soltevo.offtap.data.NtapStorageServiceNode;
import com.soltevo.offtap.data.NtapVolume;
import com.soltevo.offtap.utils.StringUtils;
import com.soltevo.offtap.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import netapp.manage.NaAPIFailedException;
import netapp.manage.NaElement;
import netapp.manage.NaServer;

/**
 * Dataset calls to a DFM server. Lists are read with the DFM iterators: iter-start gives the
 * record count and a tag, iter-next fetches at most MAX_GRAB records a call, and iter-end always
 * releases the tag.
 */
class DfmUtil extends BaseControllerUtil {

	/**
	 * Sent as maximum on each iter-next call. With 23 records, list makes three calls that ask for
	 * 10, 10 and 3.
	 */
	private static final long MAX_GRAB = 10;

	DfmUtil(ControllerUtil controllerUtil, OfftapPreferences prefs) {
		super(controllerUtil, prefs);
	}

	/**
	 * Returns the info elements of every record of the named iterator. The filter child is sent
	 * only when its value is given.
	 */
	private List<NaElement> list(NaServer naServer, String api, String filterName, String filterValue, String listName) throws NaAPIFailedException {
		// The filter child is added only for a non-null value, so a caller such as getLuns passing
		// null gets every record the api lists.
		NaElement xi = new NaElement(api + "-iter-start");
		if (filterValue != null) {
			xi.addNewChild(filterName, filterValue);
		}
		NaElement xo = invokeZAPI(naServer, xi, 0L);
		// A reply without records counts as 0. The loop is then skipped, but iter-end still runs
		// for the tag.
		long records = xo.getChildLongValue("records", 0L);
		String tag = xo.getChildContent("tag");
		List<NaElement> infos = new ArrayList<NaElement>();
		// The try starts only after iter-start has succeeded, so a failed start sends no iter-end.
		// Once a tag exists, the finally block ends it even when an iter-next call throws.
		try {
			while (records > 0) {
				// The remaining count drops by the amount asked for, not by the amount returned.
				// The loop therefore runs ceil(records / MAX_GRAB) times, whatever each reply
				// holds.
				long grab = Math.min(records, MAX_GRAB);
				xi = new NaElement(api + "-iter-next");
				xi.addNewChild("tag", tag);
				xi.addNewChild("maximum", Long.toString(grab));
				xo = invokeZAPI(naServer, xi, 0L);
				// A reply without the list element adds nothing, but its grab is still subtracted.
				if (xo.getChildByName(listName) != null) {
					infos.addAll(getChildren(xo.getChildByName(listName).getChildren()));
				}
				records -= grab;
			}
		} finally {
			xi = new NaElement(api + "-iter-end");
			xi.addNewChild("tag", tag);
			// If this call throws, its exception replaces any exception already thrown inside the
			// try.
			invokeZAPI(naServer, xi, 0L);
		}
		return infos;
	}

	/**
	 * Keyed by policy name.
	 */
	Map<String, NtapProvisioningPolicy> getProvisioningPolicies(NaServer naServer) throws NaAPIFailedException {
		Map<String, NtapProvisioningPolicy> policies = new HashMap<String, NtapProvisioningPolicy>();
		// No filter is sent, so every provisioning policy is read.
		for (NaElement info : list(naServer, "provisioning-policy-list", null, null, "provisioning-policies")) {
			NtapProvisioningPolicy policy = new NtapProvisioningPolicy();
			policy.setId(info.getChildContent("provisioning-policy-id"));
			policy.setName(info.getChildContent("provisioning-policy-name"));
			policy.setDescription(info.getChildContent("provisioning-policy-description"));
			policy.setStorageType(info.getChildContent("provisioning-policy-type"));
			// The map is keyed by name, so two policies with the same name leave only the one
			// listed last.
			policies.put(policy.getName(), policy);
		}
		return policies;
	}

	/**
	 * Keyed by service name. Each service holds its nodes, with their policies and resource pools.
	 */
	Map<String, NtapStorageService> getStorageServices(NaServer naServer) throws NaAPIFailedException {
		Map<String, NtapStorageService> services = new HashMap<String, NtapStorageService>();
		for (NaElement info : list(naServer, "storage-service-list-info", null, null, "storage-services")) {
			NtapStorageService service = new NtapStorageService();
			service.setId(info.getChildContent("storage-service-id"));
			service.setName(info.getChildContent("storage-service-name"));
			service.setDescription(info.getChildContent("storage-service-description"));
			service.setProtectionPolicyId(info.getChildContent("protection-policy-id"));
			service.setProtectionPolicyName(info.getChildContent("protection-policy-name"));
			List<NtapStorageServiceNode> nodes = new ArrayList<NtapStorageServiceNode>();
			// A missing storage-service-nodes element leaves the service with an empty node list
			// rather than null. The same holds for a node without resource-pools below.
			if (info.getChildByName("storage-service-nodes") != null) {
				for (NaElement nodeInfo : getChildren(info.getChildByName("storage-service-nodes").getChildren())) {
					NtapStorageServiceNode node = new NtapStorageServiceNode();
					node.setId(nodeInfo.getChildContent("node-id"));
					node.setName(nodeInfo.getChildContent("node-name"));
					node.setProvisioningPolicyId(nodeInfo.getChildContent("provisioning-policy-id"));
					node.setProvisioningPolicyName(nodeInfo.getChildContent("provisioning-policy-name"));
					node.setVfilerTemplateId(nodeInfo.getChildContent("vfiler-template-id"));
					node.setVfilerTemplateName(nodeInfo.getChildContent("vfiler-template-name"));
					List<NtapResourcePool> pools = new ArrayList<NtapResourcePool>();
					if (nodeInfo.getChildByName("resource-pools") != null) {
						for (NaElement poolInfo : getChildren(nodeInfo.getChildByName("resource-pools").getChildren())) {
							NtapResourcePool pool = new NtapResourcePool();
							pool.setId(poolInfo.getChildContent("resourcepool-id"));
							pool.setName(poolInfo.getChildContent("resourcepool-name"));
							pools.add(pool);
						}
					}
					node.setResourcePools(pools);
					nodes.add(node);
				}
			}
			service.setNodes(nodes);
			// As with policies, a repeated service name keeps only the service listed last.
			services.put(service.getName(), service);
		}
		return services;
	}

	/**
	 * Creates the dataset on the storage service, then provisions one member of sizeInMB named like
	 * the dataset. Optional values that are null are left out of the request.
	 */
	NtapDataset createDataset(NaServer naServer, String storageServiceNameOrId, String dsName, long sizeInMB, String owner, String description,
			Long initialSnapshotSpace, Long maxSnapshotSpace, String protocol, Set<String> initiators, String vFilerName) throws NaAPIFailedException {
		NaElement xi = new NaElement("dataset-create");
		xi.addNewChild("dataset-name", dsName);
		xi.addNewChild("storage-service-name-or-id", storageServiceNameOrId);
		if (owner != null) {
			xi.addNewChild("dataset-owner", owner);
		}
		if (description != null) {
			xi.addNewChild("dataset-description", description);
		}
		// The vfiler must pass StringUtils.isReal, while owner and description need only be
		// non-null.
		if (StringUtils.isReal(vFilerName)) {
			xi.addNewChild("vfiler-name-or-id", vFilerName);
		}
		NaElement xo = invokeZAPI(naServer, xi, 0L);
		// The id from the create reply, not dsName, names the dataset in the provision request and
		// in the final read.
		String datasetId = xo.getChildContent("dataset-id");

		// If this call fails, the exception leaves the method and the dataset created above stays
		// on the server without this member.
		xi = new NaElement("dataset-provision-member");
		xi.addNewChild("dataset-name-or-id", datasetId);
		xi.addNewChild("member-name", dsName);
		// The size in MB goes through Utils.convertSizeInMBToBytes before it is sent as decimal
		// text.
		xi.addNewChild("size", Long.toString(Utils.convertSizeInMBToBytes(sizeInMB)));
		if (initialSnapshotSpace != null) {
			xi.addNewChild("initial-snapshot-space", initialSnapshotSpace.toString());
		}
		if (maxSnapshotSpace != null) {
			xi.addNewChild("maximum-snapshot-space", maxSnapshotSpace.toString());
		}
		if (protocol != null) {
			xi.addNewChild("protocol", protocol);
		}
		// An empty set still sends an empty initiators element; only null leaves the element out.
		if (initiators != null) {
			NaElement initiatorList = new NaElement("initiators");
			for (String initiator : initiators) {
				initiatorList.addNewChild("initiator-name", initiator);
			}
			xi.addChildElem(initiatorList);
		}
		invokeZAPI(naServer, xi, 0L);
		// The result comes from a fresh dataset-list-info read, so it is null if DFM does not list
		// the new id.
		return getDataset(naServer, datasetId);
	}

	void destroyDataset(NaServer naServer, String datasetId, boolean force) throws NaAPIFailedException {
		NaElement xi = new NaElement("dataset-destroy");
		xi.addNewChild("dataset-name-or-id", datasetId);
		// Sent as the text true or false.
		xi.addNewChild("force", Boolean.toString(force));
		invokeZAPI(naServer, xi, 0L);
	}

	/**
	 * Removes and destroys the member, given by id or name. Returns false, sending nothing, when
	 * the dataset has no such member.
	 */
	boolean destroyDatasetMember(NaServer naServer, String datasetId, String memberId) throws NaAPIFailedException {
		// Each call lists the dataset's members first. A null memberId walks the whole list and
		// returns false.
		for (NaElement member : getMembers(naServer, datasetId)) {
			// A match on either id or name sends the caller's own memberId as member-name-or-id,
			// so a name match removes by name. Only the first match is removed.
			if (memberId != null && (memberId.equals(member.getChildContent("member-id")) || memberId.equals(member.getChildContent("member-name")))) {
				removeMember(naServer, datasetId, memberId);
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes and destroys every qtree member of the dataset.
	 */
	void removeQtree(NaServer naServer, String datasetId) throws NaAPIFailedException {
		// The member list is read once, before any removal. Each qtree member is then removed with
		// its own call, by its member-id.
		for (NaElement member : getMembers(naServer, datasetId)) {
			if ("qtree".equals(member.getChildContent("member-type"))) {
				removeMember(naServer, datasetId, member.getChildContent("member-id"));
			}
		}
	}

	/**
	 * Shared by destroyDatasetMember and removeQtree. The destroy flag sent here is always true.
	 */
	private void removeMember(NaServer naServer, String datasetId, String memberId) throws NaAPIFailedException {
		NaElement xi = new NaElement("dataset-remove-member");
		xi.addNewChild("dataset-name-or-id", datasetId);
		xi.addNewChild("member-name-or-id", memberId);
		xi.addNewChild("destroy", "true");
		invokeZAPI(naServer, xi, 0L);
	}

	private List<NaElement> getMembers(NaServer naServer, String datasetId) throws NaAPIFailedException {
		// Filters dataset-member-list-info by the dataset's name or id. Callers read member-id,
		// member-name and member-type from each info.
		return list(naServer, "dataset-member-list-info", "dataset-name-or-id", datasetId, "dataset-members");
	}

	/**
	 * Returns null when DFM lists no such dataset.
	 */
	NtapDataset getDataset(NaServer naServer, String datasetId) throws NaAPIFailedException {
		// Only the first listed info is used, so a filter that matches several datasets yields the
		// first one DFM returns.
		List<NaElement> infos = list(naServer, "dataset-list-info", "object-name-or-id", datasetId, "datasets");
		if (infos.isEmpty()) {
			return null;
		}
		NaElement info = infos.get(0);
		NtapDataset dataset = new NtapDataset();
		dataset.setId(info.getChildContent("dataset-id"));
		dataset.setName(info.getChildContent("dataset-name"));
		dataset.setDescription(info.getChildContent("dataset-description"));
		dataset.setOwner(info.getChildContent("dataset-owner"));
		dataset.setStorageServiceName(info.getChildContent("storage-service-name"));
		dataset.setVfilerName(info.getChildContent("vfiler-name"));
		// Members come from a second list call, keyed by the id read back from the reply, and only
		// their names are kept.
		for (NaElement member : getMembers(naServer, dataset.getId())) {
			dataset.getMembers().add(member.getChildContent("member-name"));
		}
		return dataset;
	}

	/**
	 * The name of the first igroup DFM lists for the dataset, or null.
	 */
	String getIGroupName(NaServer naServer, String datasetId) throws NaAPIFailedException {
		List<NaElement> infos = list(naServer, "igroup-list-info", "object-name-or-id", datasetId, "igroups");
		// Any igroups after the first are ignored.
		return infos.isEmpty() ? null : infos.get(0).getChildContent("igroup-name");
	}

	/**
	 * All LUNs, or with a name or id those of that object (dataset, volume or host).
	 */
	List<NtapLun> getLuns(NaServer naServer, String objectNameOrId) throws NaAPIFailedException {
		List<NtapLun> luns = new ArrayList<NtapLun>();
		// A null objectNameOrId sends no filter, so every LUN DFM lists is returned.
		for (NaElement info : list(naServer, "lun-list-info", "object-name-or-id", objectNameOrId, "luns")) {
			NtapLun lun = new NtapLun();
			// Name and path are both filled from lun-path, so a LUN's name is its full path.
			lun.setName(info.getChildContent("lun-path"));
			lun.setPath(info.getChildContent("lun-path"));
			// A missing lun-size reads as 0.
			lun.setTotalSize(info.getChildLongValue("lun-size", 0L));
			lun.setDfmVolumeId(info.getChildContent("volume-id"));
			lun.setDfmControllerId(info.getChildContent("host-id"));
			lun.setDatasetIds(getDatasetIds(info));
			luns.add(lun);
		}
		return luns;
	}

	/**
	 * The first LUN of the DFM volume, or null.
	 */
	NtapLun getLun(NaServer naServer, String volumeId) throws NaAPIFailedException {
		// volumeId is passed as the object filter, so a null id returns the first of all LUNs.
		List<NtapLun> luns = getLuns(naServer, volumeId);
		return luns.isEmpty() ? null : luns.get(0);
	}

	/**
	 * All volumes, or with a name or id those of that object (dataset, aggregate or host).
	 */
	List<NtapVolume> getVolumes(NaServer naServer, String objectNameOrId) throws NaAPIFailedException {
		List<NtapVolume> volumes = new ArrayList<NtapVolume>();
		// A null objectNameOrId lists every volume. A missing volume-size reads as 0.
		for (NaElement info : list(naServer, "volume-list-info", "object-name-or-id", objectNameOrId, "volumes")) {
			NtapVolume volume = new NtapVolume();
			volume.setName(info.getChildContent("volume-name"));
			volume.setSizeTotal(info.getChildLongValue("volume-size", 0L));
			volume.setDfmControllerId(info.getChildContent("host-id"));
			volume.setDatasetIds(getDatasetIds(info));
			volumes.add(volume);
		}
		return volumes;
	}

	/**
	 * The first volume of the dataset, or null.
	 */
	NtapVolume getVolume(NaServer naServer, String datasetId) throws NaAPIFailedException {
		// The dataset id is only a filter, so a null id returns the first of all volumes.
		List<NtapVolume> volumes = getVolumes(naServer, datasetId);
		return volumes.isEmpty() ? null : volumes.get(0);
	}

	/**
	 * Collects the text of each child of dataset-ids. Without that element the list is empty, not
	 * null.
	 */
	private List<String> getDatasetIds(NaElement info) {
		List<String> ids = new ArrayList<String>();
		if (info.getChildByName("dataset-ids") != null) {
			for (NaElement id : getChildren(info.getChildByName("dataset-ids").getChildren())) {
				ids.add(id.getContent());
			}
		}
		return ids;
	}

}
