/*
 * Part of the controller stand-in (see ControllerStandIn): the requests a storage management (DFM)
 * server answers, used by 003_com's DfmUtil and its test, which starts a second stand-in as that
 * server on its own port. Provisioning policies, resource pools and storage services are seeded
 * (dfm.provisioning-policies=NAME:TYPE,..; dfm.resource-pools=NAME,..;
 * dfm.storage-services=NAME:POLICY:POOL,..); datasets, their members and the volumes, LUNs and
 * igroups provisioned for them are records that the requests make and remove. It provisions
 * nothing on a controller. Lists are read with iter-start (records, tag), iter-next (tag,
 * maximum) and iter-end (tag).
 */
package stubs.controller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import netapp.manage.NaElement;

import stubs.controller.ControllerStandIn.Call;
import stubs.controller.ControllerStandIn.Failure;

import static stubs.controller.ControllerStandIn.put;
import static stubs.controller.ControllerStandIn.wrap;

final class DfmHandlers {

	private final ControllerStandIn s;
	private final List<NaElement> policies = new ArrayList<NaElement>();
	private final List<NaElement> services = new ArrayList<NaElement>();
	private final List<NaElement> datasets = new ArrayList<NaElement>();
	private final List<NaElement> members = new ArrayList<NaElement>();
	private final List<NaElement> volumes = new ArrayList<NaElement>();
	private final List<NaElement> luns = new ArrayList<NaElement>();
	private final List<NaElement> igroups = new ArrayList<NaElement>();
	private final Map<String, List<NaElement>> iterations = new HashMap<String, List<NaElement>>();
	private int nextId = 100;

	private DfmHandlers(ControllerStandIn s) {
		this.s = s;
	}

	static void register(ControllerStandIn s) {
		new DfmHandlers(s).register();
	}

	private void register() {
		Map<String, String> pools = new HashMap<String, String>();
		for (String pool : s.list("dfm.resource-pools")) {
			pools.put(pool, id());
		}
		for (String policy : s.list("dfm.provisioning-policies")) {
			NaElement info = new NaElement("provisioning-policy-info");
			info.addNewChild("provisioning-policy-id", id());
			info.addNewChild("provisioning-policy-name", policy.split(":")[0]);
			info.addNewChild("provisioning-policy-description", policy.split(":")[1] + " storage");
			info.addNewChild("provisioning-policy-type", policy.split(":")[1]);
			policies.add(info);
		}
		for (String service : s.list("dfm.storage-services")) {
			String[] parts = service.split(":");
			NaElement policy = named(policies, "provisioning-policy", parts[1]);
			NaElement info = new NaElement("storage-service-info");
			info.addNewChild("storage-service-id", id());
			info.addNewChild("storage-service-name", parts[0]);
			info.addNewChild("storage-service-description", parts[0] + " service");
			NaElement node = new NaElement("storage-service-node-info");
			node.addNewChild("node-id", "1");
			node.addNewChild("node-name", "Primary data");
			node.addNewChild("provisioning-policy-id", policy.getChildContent("provisioning-policy-id"));
			node.addNewChild("provisioning-policy-name", parts[1]);
			NaElement pool = new NaElement("resource-pool-info");
			pool.addNewChild("resourcepool-id", pools.get(parts[2]));
			pool.addNewChild("resourcepool-name", parts[2]);
			node.addChildElem(wrap("resource-pools", pool));
			info.addChildElem(wrap("storage-service-nodes", node));
			services.add(info);
		}

		iterator("provisioning-policy-list", "provisioning-policies", (c, f) -> policies);
		iterator("storage-service-list-info", "storage-services", (c, f) -> services);
		iterator("dataset-list-info", "datasets", (c, f) -> f == null ? datasets : matching(datasets, f, "dataset-id", "dataset-name"));
		iterator("dataset-member-list-info", "dataset-members", (c, f) -> f == null ? members : matching(members, dataset(f).getChildContent("dataset-id"), "dataset-id"));
		iterator("volume-list-info", "volumes", (c, f) -> f == null ? volumes : matching(volumes, f, "dataset-ids/dataset-id", "volume-id", "volume-name", "host-id"));
		iterator("lun-list-info", "luns", (c, f) -> f == null ? luns : matching(luns, f, "dataset-ids/dataset-id", "volume-id", "host-id"));
		iterator("igroup-list-info", "igroups", (c, f) -> f == null ? igroups : matching(igroups, f, "dataset-id"));

		s.handlers.put("dataset-create", c -> {
			String name = c.need("dataset-name");
			if (!matching(datasets, name, "dataset-name").isEmpty()) {
				throw new Failure(14, "Dataset " + name + " already exists");
			}
			NaElement service = named(services, "storage-service", c.need("storage-service-name-or-id"));
			NaElement info = new NaElement("dataset-info");
			info.addNewChild("dataset-id", id());
			info.addNewChild("dataset-name", name);
			info.addNewChild("dataset-description", value(c.arg("dataset-description")));
			info.addNewChild("dataset-owner", value(c.arg("dataset-owner")));
			info.addNewChild("storage-service-name", service.getChildContent("storage-service-name"));
			if (c.arg("vfiler-name-or-id") != null) {
				info.addNewChild("vfiler-name", c.arg("vfiler-name-or-id"));
			}
			datasets.add(info);
			c.put("dataset-id", info.getChildContent("dataset-id"));
		});
		s.handlers.put("dataset-provision-member", c -> {
			NaElement dataset = dataset(c.need("dataset-name-or-id"));
			String datasetId = dataset.getChildContent("dataset-id");
			String name = c.need("member-name");
			if (!matching(volumes, name, "volume-name").isEmpty()) {
				throw new Failure(14, "Volume " + name + " already exists");
			}
			long size = Long.parseLong(c.need("size"));
			NaElement member = new NaElement("dataset-member-info");
			member.addNewChild("member-id", id());
			member.addNewChild("member-name", name);
			member.addNewChild("member-type", "volume");
			member.addNewChild("dataset-id", datasetId);
			members.add(member);
			NaElement volume = new NaElement("volume-info");
			volume.addNewChild("volume-id", member.getChildContent("member-id"));
			volume.addNewChild("volume-name", name);
			volume.addNewChild("volume-size", String.valueOf(size));
			volume.addNewChild("host-id", s.seed.getProperty("cluster.uuid"));
			put(volume, "dataset-ids/dataset-id", datasetId);
			volumes.add(volume);
			String protocol = c.arg("protocol");
			if ("iscsi".equals(protocol) || "fcp".equals(protocol)) {
				NaElement lun = new NaElement("lun-info");
				lun.addNewChild("lun-path", "/vol/" + name + "/lun0");
				lun.addNewChild("lun-size", String.valueOf(size));
				lun.addNewChild("volume-id", member.getChildContent("member-id"));
				lun.addNewChild("host-id", s.seed.getProperty("cluster.uuid"));
				put(lun, "dataset-ids/dataset-id", datasetId);
				luns.add(lun);
				NaElement igroup = new NaElement("igroup-info");
				igroup.addNewChild("igroup-name", dataset.getChildContent("dataset-name") + "_" + protocol);
				igroup.addNewChild("dataset-id", datasetId);
				if (c.in.getChildByName("initiators") != null) {
					igroup.addChildElem(ControllerStandIn.copy(c.in.getChildByName("initiators")));
				}
				if (matching(igroups, datasetId, "dataset-id").isEmpty()) {
					igroups.add(igroup);
				}
			}
		});
		s.handlers.put("dataset-remove-member", c -> {
			String datasetId = dataset(c.need("dataset-name-or-id")).getChildContent("dataset-id");
			String wanted = c.need("member-name-or-id");
			List<NaElement> hits = matching(matching(members, datasetId, "dataset-id"), wanted, "member-id", "member-name");
			if (hits.isEmpty()) {
				throw new Failure(22, "Dataset " + datasetId + " has no member " + wanted);
			}
			String memberId = hits.get(0).getChildContent("member-id");
			members.remove(hits.get(0));
			if (Boolean.parseBoolean(c.arg("destroy"))) {
				volumes.removeIf(v -> memberId.equals(v.getChildContent("volume-id")));
				luns.removeIf(l -> memberId.equals(l.getChildContent("volume-id")));
			}
		});
		s.handlers.put("dataset-destroy", c -> {
			NaElement dataset = dataset(c.need("dataset-name-or-id"));
			String datasetId = dataset.getChildContent("dataset-id");
			if (!matching(members, datasetId, "dataset-id").isEmpty() && !Boolean.parseBoolean(c.arg("force"))) {
				throw new Failure(22, "Dataset " + dataset.getChildContent("dataset-name") + " still has members");
			}
			datasets.remove(dataset);
			members.removeIf(m -> datasetId.equals(m.getChildContent("dataset-id")));
			igroups.removeIf(i -> datasetId.equals(i.getChildContent("dataset-id")));
		});
	}

	/** Registers the iter-start, -next and -end of a list; the filter is the start's one child. */
	private void iterator(String api, String listName, BiFunction<Call, String, List<NaElement>> records) {
		s.handlers.put(api + "-iter-start", c -> {
			List<NaElement> hits = new ArrayList<NaElement>(records.apply(c, c.in.getChildren().isEmpty() ? null : c.in.getChildren().get(0).getContent()));
			String tag = api + ":" + id();
			iterations.put(tag, hits);
			c.put("records", hits.size());
			c.put("tag", tag);
		});
		s.handlers.put(api + "-iter-next", c -> {
			List<NaElement> hits = iteration(c);
			NaElement list = new NaElement(listName);
			int maximum = Integer.parseInt(c.need("maximum"));
			for (int i = 0; i < maximum && !hits.isEmpty(); i++) {
				list.addChildElem(ControllerStandIn.copy(hits.remove(0)));
			}
			c.put("records", list.getChildren().size());
			c.out.addChildElem(list);
		});
		s.handlers.put(api + "-iter-end", c -> {
			iteration(c);
			iterations.remove(c.arg("tag"));
		});
	}

	private List<NaElement> iteration(Call c) {
		List<NaElement> hits = iterations.get(c.need("tag"));
		if (hits == null) {
			throw new Failure(22, "Invalid tag " + c.arg("tag"));
		}
		return hits;
	}

	private NaElement dataset(String nameOrId) {
		List<NaElement> hits = matching(datasets, nameOrId, "dataset-id", "dataset-name");
		if (hits.isEmpty()) {
			throw new Failure(22, "Dataset " + nameOrId + " does not exist");
		}
		return hits.get(0);
	}

	private static NaElement named(List<NaElement> records, String kind, String nameOrId) {
		List<NaElement> hits = matching(records, nameOrId, kind + "-id", kind + "-name");
		if (hits.isEmpty()) {
			throw new Failure(22, kind + " " + nameOrId + " does not exist");
		}
		return hits.get(0);
	}

	/** The records with the value at one of the paths. */
	private static List<NaElement> matching(List<NaElement> records, String value, String... paths) {
		List<NaElement> hits = new ArrayList<NaElement>();
		for (NaElement r : records) {
			for (String path : paths) {
				if (value.equals(ControllerStandIn.get(r, path))) {
					hits.add(r);
					break;
				}
			}
		}
		return hits;
	}

	private static String value(String value) {
		return value == null ? "" : value;
	}

	private String id() {
		return String.valueOf(nextId++);
	}

}
