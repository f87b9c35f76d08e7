/*
 * Part of the controller stand-in (see ControllerStandIn): its SAN and service requests, used by
 * the tests of 003_com. LUNs are real sparse files in their volume's folder, mapped to igroups of
 * initiators, taken offline and online, moved, given attributes, read and written raw (in base64) and
 * bound to protocol endpoint LUNs; igroups are renamed and their ALUA set; portsets, the iSCSI node name, the FCP node name, FC interfaces and the nodes' FC
 * adapters are seeded; the iSCSI and FCP services are made, started and stopped. A snapshot is a
 * copy of its volume's files under <data>/.snapshots/<vserver>/<volume>/<name>, which a restore
 * copies back (the volume, or one file), and a volume clone copies to its new volume; a consistency
 * group copies its volumes at its start and lists the snapshots at its commit. QoS policy groups are
 * kept with the files they are assigned to; SNMP trap hosts are kept; an EMS entry is appended to
 * <data>/ems.log; a license code adds the package the seed names for it (license.codes=CODE
 * package,..); CIFS shares name a folder under a volume's junction path (a filer's by its /vol/
 * path); performance counters (and LUN statistics) grow at each read.
 */
package stubs.controller;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import netapp.manage.NaElement;

import stubs.controller.ControllerStandIn.Call;
import stubs.controller.ControllerStandIn.Failure;
import stubs.controller.ControllerStandIn.Handler;
import stubs.controller.ControllerStandIn.Table;

import static stubs.controller.ControllerStandIn.children;
import static stubs.controller.ControllerStandIn.first;
import static stubs.controller.ControllerStandIn.get;
import static stubs.controller.ControllerStandIn.matches;
import static stubs.controller.ControllerStandIn.put;
import static stubs.controller.ControllerStandIn.remove;
import static stubs.controller.ControllerStandIn.wrap;

final class SanHandlers {

	private static final List<String> OS_TYPES = Arrays.asList("linux", "windows", "windows_2008", "windows_gpt",
			"vmware", "hyper_v", "xen", "solaris", "solaris_efi", "aix", "hpux", "netware", "openvms", "image");
	/** The counters of each performance object. */
	private static final Map<String, List<String>> COUNTERS = new HashMap<String, List<String>>();
	static {
		COUNTERS.put("volume", Arrays.asList("total_ops", "read_ops", "write_ops", "other_ops", "read_data", "write_data", "avg_latency"));
		COUNTERS.put("lun", Arrays.asList("read_ops", "write_ops", "other_ops", "read_data", "write_data", "avg_latency"));
		COUNTERS.put("aggregate", Arrays.asList("total_transfers", "user_reads", "user_writes"));
	}

	private final ControllerStandIn s;
	private final Map<String, Handler> h;
	private final Table luns = new Table("vserver");
	private final Table maps = new Table("vserver");
	private final Table igroups = new Table("vserver");
	private final Table portsets = new Table("vserver");
	private final Table iscsi = new Table("vserver");
	private final Table fcp = new Table("vserver");
	private final Table adapters = new Table("node");
	private final Table snapshots = new Table("vserver");
	private final Table policies = new Table("vserver");
	private final Table workloads = new Table("vserver");
	private final Table trapHosts = new Table(null);
	private final Table binds = new Table("vserver");
	private final Table accesslist = new Table("vserver");
	private final Table sessions = new Table("vserver");
	private final Table shares = new Table("vserver");
	/** Counter value and time of its last read, by object/instance/counter. */
	private final Map<String, long[]> counters = new HashMap<String, long[]>();
	/** The snapshots of each started consistency group, listed at its commit. */
	private final Map<String, List<NaElement>> groups = new HashMap<String, List<NaElement>>();
	private int nextId = 1;

	private SanHandlers(ControllerStandIn s) {
		this.s = s;
		this.h = s.handlers;
	}

	static void register(ControllerStandIn s) {
		new SanHandlers(s).register();
	}

	private void register() {
		seed();
		iter("lun-get-iter", luns);
		iter("lun-map-get-iter", maps);
		iter("igroup-get-iter", igroups);
		iter("portset-get-iter", portsets);
		iter("iscsi-service-get-iter", iscsi);
		iter("fcp-service-get-iter", fcp);
		iter("fcp-adapter-get-iter", adapters);
		iter("snapshot-get-iter", snapshots);
		iter("cifs-share-get-iter", shares);
		iter("lun-bind-get-iter", binds);
		// no host logs in to the stand-in: there are no iSCSI sessions
		iter("iscsi-session-get-iter", sessions);

		// LUNs
		h.put("lun-create-by-size", c -> {
			String path = c.need("path");
			if (lun(c, path, false) != null) {
				throw new Failure(17, "LUN already exists: " + path);
			}
			String name = path.substring(path.lastIndexOf('/') + 1);
			if (!path.matches("/vol/[^/]+/([^/]+/)?[^/]+") || !name.matches("[A-Za-z0-9_.-]{1,255}")) {
				throw new Failure(13115, "Invalid LUN path " + path);
			}
			String ostype = c.need("ostype");
			if (!OS_TYPES.contains(ostype)) {
				throw new Failure(13115, "Invalid ostype " + ostype);
			}
			Path file = s.file(c, path);
			if (!Files.isDirectory(file.getParent())) {
				throw new Failure(2, "No such qtree for " + path);
			}
			long size = ControllerStandIn.bytes(c.need("size"));
			if (size <= 0) {
				throw new Failure(13115, "Invalid LUN size " + c.arg("size"));
			}
			checkSpace(c, path, size);
			try (RandomAccessFile f = new RandomAccessFile(file.toFile(), "rw")) {
				f.setLength(size);
			}
			addLun(c, path, ostype, size);
			c.put("actual-size", size);
		});
		h.put("lun-resize", c -> {
			NaElement lun = lun(c, c.need("path"), true);
			long old = Long.parseLong(lun.getChildContent("size"));
			long size = ControllerStandIn.bytes(c.need("size"));
			if (size <= 0 || size < old && !"true".equals(c.arg("force"))) {
				throw new Failure(13115, "Shrinking LUN " + c.arg("path") + " needs force");
			}
			checkSpace(c, c.arg("path"), size - old);
			try (RandomAccessFile f = new RandomAccessFile(s.file(c, c.arg("path")).toFile(), "rw")) {
				f.setLength(size);
			}
			put(lun, "size", String.valueOf(size));
			c.put("actual-size", size);
		});
		h.put("lun-destroy", c -> {
			NaElement lun = lun(c, c.need("path"), true);
			if (Boolean.parseBoolean(lun.getChildContent("mapped")) && !"true".equals(c.arg("force"))) {
				throw new Failure(9008, "LUN " + c.arg("path") + " is mapped");
			}
			maps.rows.removeIf(m -> mapOf(m, lun));
			luns.rows.remove(lun);
			Files.deleteIfExists(s.file(c, c.arg("path")));
		});
		h.put("lun-set-comment", c -> put(lun(c, c.need("path"), true), "comment", c.need("comment")));
		h.put("lun-set-space-alloc", c -> put(lun(c, c.need("path"), true), "is-space-alloc-enabled", String.valueOf(Boolean.parseBoolean(c.need("enable")))));
		h.put("lun-create-from-file", c -> {
			String path = c.need("file-name");
			String ostype = c.need("ostype");
			if (lun(c, path, false) != null || !OS_TYPES.contains(ostype)) {
				throw new Failure(17, "LUN " + path + " already exists, or invalid ostype " + ostype);
			}
			Path file = s.existing(c, path);
			if (Files.isDirectory(file) || Files.size(file) == 0) {
				throw new Failure(13115, "Not a file with data: " + path);
			}
			addLun(c, path, ostype, Files.size(file));
		});
		h.put("lun-set-space-reservation-info", c -> put(lun(c, c.need("path"), true), "is-space-reservation-enabled",
				String.valueOf(Boolean.parseBoolean(c.need("enable")))));
		h.put("lun-get-occupied-size", c -> {
			lun(c, c.need("path"), true);
			c.put("occupied-size", ControllerStandIn.allocated(s.file(c, c.arg("path"))));
		});
		for (String state : new String[] { "online", "offline" }) {
			h.put("lun-" + state, c -> {
				NaElement lun = lun(c, c.need("path"), true);
				if (lun.getChildContent("online").equals(String.valueOf(state.equals("online")))) {
					throw new Failure(state.equals("online") ? 9015 : 9014, "LUN " + c.arg("path") + " is already " + state);
				}
				put(lun, "online", String.valueOf(state.equals("online")));
			});
		}
		// a LUN moves within its volume; its maps and bindings follow it
		h.put("lun-move", c -> {
			NaElement lun = lun(c, c.need("path"), true);
			String path = c.need("new-path");
			if (lun(c, path, false) != null || !path.startsWith("/vol/" + lun.getChildContent("volume") + "/")) {
				throw new Failure(13115, "LUN " + c.arg("path") + " can't move to " + path);
			}
			Path to = s.file(c, path);
			if (Files.exists(to) || !Files.isDirectory(to.getParent())) {
				throw new Failure(17, "Can't move LUN to " + path);
			}
			Files.move(s.file(c, c.arg("path")), to);
			for (NaElement row : Stream.concat(maps.rows.stream(), binds.rows.stream()).toArray(NaElement[]::new)) {
				for (String field : new String[] { "path", "protocol-endpoint-path", "vvol-path" }) {
					if (c.arg("path").equals(row.getChildContent(field)) && lun.getChildContent("vserver").equals(row.getChildContent("vserver"))) {
						put(row, field, path);
					}
				}
			}
			put(lun, "path", path);
			put(lun, "qtree", path.split("/").length == 5 ? path.split("/")[3] : "");
			put(lun, "lun", path.substring(path.lastIndexOf('/') + 1));
		});
		// named attributes kept with the LUN
		h.put("lun-set-attribute", c -> {
			NaElement lun = lun(c, c.need("path"), true);
			attribute(lun, c.need("name"), true).setContent(c.need("value"));
		});
		h.put("lun-unset-attribute", c -> {
			NaElement lun = lun(c, c.need("path"), true);
			lun.getChildByName("attributes").getChildren().remove(attribute(lun, c.need("name"), false));
		});
		h.put("lun-get-attribute", c -> c.put("value", attribute(lun(c, c.need("path"), true), c.need("name"), false).getContent()));
		// raw data in base64 (encoded-data), written into and read from the LUN's file
		h.put("lun-write-raw", c -> {
			NaElement lun = lun(c, c.need("path"), true);
			byte[] bytes = base64(c.need("encoded-data"));
			long offset = Long.parseLong(ControllerStandIn.value(c.arg("offset"), "0"));
			if (offset < 0 || offset + bytes.length > Long.parseLong(lun.getChildContent("size"))) {
				throw new Failure(13115, "Write past the end of LUN " + c.arg("path"));
			}
			try (RandomAccessFile f = new RandomAccessFile(s.file(c, c.arg("path")).toFile(), "rw")) {
				f.seek(offset);
				f.write(bytes);
			}
			c.put("length", bytes.length);
		});
		h.put("lun-read-raw", c -> {
			NaElement lun = lun(c, c.need("path"), true);
			long offset = Long.parseLong(ControllerStandIn.value(c.arg("offset"), "0"));
			long size = Long.parseLong(lun.getChildContent("size"));
			byte[] bytes = new byte[(int) Math.max(0, Math.min(Long.parseLong(c.need("length")), size - Math.min(offset, size)))];
			try (RandomAccessFile f = new RandomAccessFile(s.file(c, c.arg("path")).toFile(), "r")) {
				f.seek(offset);
				f.readFully(bytes);
			}
			c.put("length", bytes.length);
			c.put("data", Base64.getEncoder().encodeToString(bytes));
		});
		// a virtual volume LUN bound to a protocol endpoint LUN, counted by binding
		h.put("lun-bind", c -> {
			NaElement endpoint = lun(c, c.need("protocol-endpoint-path"), true);
			NaElement vvol = lun(c, c.need("vvol-path"), true);
			NaElement bind = binding(c, endpoint, vvol);
			if (bind == null) {
				List<String> used = new ArrayList<String>();
				s.visible(c, binds).stream().filter(b -> endpoint.getChildContent("path").equals(b.getChildContent("protocol-endpoint-path")))
						.forEach(b -> used.add(b.getChildContent("secondary-lun")));
				int id = 1;
				while (used.contains(String.valueOf(id))) {
					id++;
				}
				bind = new NaElement("lun-bind-info");
				bind.addNewChild("vserver", endpoint.getChildContent("vserver"));
				bind.addNewChild("protocol-endpoint-path", endpoint.getChildContent("path"));
				bind.addNewChild("vvol-path", vvol.getChildContent("path"));
				bind.addNewChild("secondary-lun", String.valueOf(id));
				bind.addNewChild("reference-count", "0");
				bind.addNewChild("is-optimal", "true");
				binds.rows.add(bind);
			}
			put(bind, "reference-count", String.valueOf(Integer.parseInt(bind.getChildContent("reference-count")) + 1));
			c.put("protocol-endpoint-identifier", endpoint.getChildContent("serial-number"));
			c.put("secondary-lun", bind.getChildContent("secondary-lun"));
		});
		h.put("lun-unbind", c -> {
			NaElement bind = binding(c, lun(c, c.need("protocol-endpoint-path"), true), lun(c, c.need("vvol-path"), true));
			if (bind == null) {
				throw new Failure(9016, "LUN " + c.arg("vvol-path") + " is not bound to " + c.arg("protocol-endpoint-path"));
			}
			put(bind, "reference-count", String.valueOf(Integer.parseInt(bind.getChildContent("reference-count")) - 1));
			if ("0".equals(bind.getChildContent("reference-count"))) {
				binds.rows.remove(bind);
			}
		});
		h.put("lun-get-geometry", c -> {
			NaElement lun = lun(c, c.need("path"), true);
			long size = Long.parseLong(lun.getChildContent("size"));
			c.put("size", size);
			c.put("bytes-per-sector", 512);
			c.put("sectors-per-track", 256);
			c.put("tracks-per-cylinder", 255);
			c.put("cylinders", size / (512L * 256 * 255));
			c.put("max-resize-size", size + available(c, c.arg("path")));
		});
		h.put("lun-map-list-info", c -> {
			NaElement lun = lun(c, c.need("path"), true);
			NaElement list = new NaElement("initiator-groups");
			for (NaElement m : maps.rows) {
				if (mapOf(m, lun)) {
					NaElement g = copy(igroup(c, m.getChildContent("initiator-group")), "initiator-group-name",
							"initiator-group-type", "initiator-group-os-type", "initiator-group-alua-enabled",
							"initiator-group-portset-name", "initiators");
					g.addNewChild("lun-id", m.getChildContent("lun-id"));
					list.addChildElem(g);
				}
			}
			c.out.addChildElem(list);
		});
		h.put("lun-map", c -> {
			NaElement lun = lun(c, c.need("path"), true);
			NaElement group = igroup(c, c.need("initiator-group"));
			List<String> used = new ArrayList<String>();
			for (NaElement m : maps.rows) {
				if (m.getChildContent("initiator-group-uuid").equals(group.getChildContent("initiator-group-uuid"))) {
					if (mapOf(m, lun)) {
						throw new Failure(9023, "LUN " + c.arg("path") + " is already mapped to " + c.arg("initiator-group"));
					}
					used.add(m.getChildContent("lun-id"));
				}
			}
			int id = 0;
			if (c.arg("lun-id") != null) {
				id = Integer.parseInt(c.arg("lun-id"));
				if (used.contains(String.valueOf(id)) || id < 0 || id > 4095) {
					throw new Failure(9024, "LUN ID " + id + " is not free in " + c.arg("initiator-group"));
				}
			}
			while (used.contains(String.valueOf(id))) {
				id++;
			}
			NaElement m = new NaElement("lun-map-info");
			m.addNewChild("vserver", lun.getChildContent("vserver"));
			m.addNewChild("path", lun.getChildContent("path"));
			m.addNewChild("initiator-group", group.getChildContent("initiator-group-name"));
			m.addNewChild("initiator-group-uuid", group.getChildContent("initiator-group-uuid"));
			m.addNewChild("lun-id", String.valueOf(id));
			maps.rows.add(m);
			put(lun, "mapped", "true");
			c.put("lun-id-assigned", id);
		});
		h.put("lun-unmap", c -> {
			NaElement lun = lun(c, c.need("path"), true);
			String uuid = igroup(c, c.need("initiator-group")).getChildContent("initiator-group-uuid");
			if (!maps.rows.removeIf(m -> mapOf(m, lun) && uuid.equals(m.getChildContent("initiator-group-uuid")))) {
				throw new Failure(9016, "LUN " + c.arg("path") + " is not mapped to " + c.arg("initiator-group"));
			}
			put(lun, "mapped", String.valueOf(maps.rows.stream().anyMatch(m -> mapOf(m, lun))));
		});
		h.put("lun-stats-get-iter", c -> {
			Table stats = new Table("vserver");
			for (NaElement lun : s.visible(c, luns)) {
				String key = "lun/" + lun.getChildContent("vserver") + ":" + lun.getChildContent("path") + "/";
				NaElement info = new NaElement("lun-stats-info");
				info.addNewChild("vserver", lun.getChildContent("vserver"));
				info.addNewChild("path", lun.getChildContent("path"));
				info.addNewChild("block-size", "512");
				for (String counter : new String[] { "read-ops", "write-ops", "other-ops", "read-blocks", "write-blocks" }) {
					info.addNewChild(counter, String.valueOf(count(key + counter)));
				}
				// This stub always reports scsi-errors and last-zeroed as 0; a real controller
				// reports them from the LUN's actual history.
				info.addNewChild("scsi-errors", "0");
				info.addNewChild("last-zeroed", "0");
				stats.rows.add(info);
			}
			answer(c, stats);
		});

		// igroups and portsets
		h.put("igroup-create", c -> {
			String name = c.need("initiator-group-name");
			if (find(c, igroups, "initiator-group-name", name) != null) {
				throw new Failure(9004, "Initiator group already exists: " + name);
			}
			String type = ControllerStandIn.value(c.arg("initiator-group-type"), "iscsi");
			if (!name.matches("[A-Za-z0-9_.:-]{1,96}") || !Arrays.asList("iscsi", "fcp", "mixed").contains(type)
					|| !OS_TYPES.contains(c.need("os-type"))) {
				throw new Failure(13115, "Invalid initiator group " + name + " of type " + type + " for " + c.arg("os-type"));
			}
			NaElement group = new NaElement("initiator-group-info");
			group.addNewChild("vserver", s.vserverOf(c));
			group.addNewChild("initiator-group-name", name);
			group.addNewChild("initiator-group-type", type);
			group.addNewChild("initiator-group-os-type", c.arg("os-type"));
			group.addNewChild("initiator-group-uuid", UUID.randomUUID().toString());
			group.addNewChild("initiator-group-alua-enabled", "true");
			group.addChildElem(new NaElement("initiators"));
			igroups.rows.add(group);
		});
		h.put("igroup-add", c -> {
			NaElement group = igroup(c, c.need("initiator-group-name"));
			String initiator = c.need("initiator").toLowerCase();
			String type = group.getChildContent("initiator-group-type");
			boolean iqn = initiator.matches("iqn\\.\\d{4}-\\d{2}\\.[a-z0-9.-]+(:\\S+)?|eui\\.[0-9a-f]{16}");
			boolean wwpn = initiator.matches("([0-9a-f]{2}:){7}[0-9a-f]{2}");
			if ("iscsi".equals(type) && !iqn || "fcp".equals(type) && !wwpn || !iqn && !wwpn) {
				throw new Failure(13115, "Invalid " + type + " initiator " + initiator);
			}
			if (initiators(group).contains(initiator)) {
				throw new Failure(9008, "Initiator " + initiator + " is already in " + c.arg("initiator-group-name"));
			}
			group.getChildByName("initiators").addChildElem(wrap("initiator-info", new NaElement("initiator-name", initiator)));
		});
		h.put("igroup-remove", c -> {
			NaElement group = igroup(c, c.need("initiator-group-name"));
			String initiator = c.need("initiator").toLowerCase();
			if (!initiators(group).contains(initiator)) {
				throw new Failure(9007, "Initiator " + initiator + " is not in " + c.arg("initiator-group-name"));
			}
			if (mapped(group) && !"true".equals(c.arg("force"))) {
				throw new Failure(9007, "Initiator group " + c.arg("initiator-group-name") + " has mapped LUNs");
			}
			group.getChildByName("initiators").getChildren().removeIf(i -> initiator.equals(i.getChildContent("initiator-name")));
		});
		h.put("igroup-destroy", c -> {
			NaElement group = igroup(c, c.need("initiator-group-name"));
			if (mapped(group) && !"true".equals(c.arg("force"))) {
				throw new Failure(9006, "Initiator group " + c.arg("initiator-group-name") + " has mapped LUNs");
			}
			maps.rows.removeIf(m -> group.getChildContent("initiator-group-uuid").equals(m.getChildContent("initiator-group-uuid")));
			for (NaElement lun : luns.rows) {
				put(lun, "mapped", String.valueOf(maps.rows.stream().anyMatch(m -> mapOf(m, lun))));
			}
			unbind(c, group);
			igroups.rows.remove(group);
		});
		h.put("igroup-rename", c -> {
			NaElement group = igroup(c, c.need("initiator-group-name"));
			String name = c.need("initiator-group-new-name");
			if (find(c, igroups, "initiator-group-name", name) != null || !name.matches("[A-Za-z0-9_.:-]{1,96}")) {
				throw new Failure(9004, "Initiator group " + name + " already exists or is not a valid name");
			}
			maps.rows.stream().filter(m -> group.getChildContent("initiator-group-uuid").equals(m.getChildContent("initiator-group-uuid")))
					.forEach(m -> put(m, "initiator-group", name));
			String portset = group.getChildContent("initiator-group-portset-name");
			if (portset != null) {
				find(c, portsets, "portset-name", portset).getChildByName("initiator-group-info").getChildren().stream()
						.filter(n -> n.getContent().equals(c.arg("initiator-group-name"))).forEach(n -> n.setContent(name));
			}
			put(group, "initiator-group-name", name);
		});
		h.put("igroup-set-attribute", c -> {
			NaElement group = igroup(c, c.need("initiator-group-name"));
			if (!"alua".equals(c.need("attribute"))) {
				throw new Failure(13115, "Invalid initiator group attribute " + c.arg("attribute"));
			}
			put(group, "initiator-group-alua-enabled", String.valueOf(Boolean.parseBoolean(c.need("value"))));
		});
		h.put("igroup-bind-portset", c -> {
			NaElement group = igroup(c, c.need("initiator-group-name"));
			NaElement portset = find(c, portsets, "portset-name", c.need("portset-name"));
			if (portset == null) {
				throw new Failure(2, "Portset " + c.arg("portset-name") + " does not exist");
			}
			if (group.getChildContent("initiator-group-portset-name") != null) {
				throw new Failure(13001, "Initiator group " + c.arg("initiator-group-name") + " is already bound to a portset");
			}
			String type = portset.getChildContent("portset-type");
			if (!"mixed".equals(type) && !type.equals(group.getChildContent("initiator-group-type"))) {
				throw new Failure(13001, "Portset " + c.arg("portset-name") + " is of type " + type);
			}
			group.addNewChild("initiator-group-portset-name", c.arg("portset-name"));
			portset.getChildByName("initiator-group-info").addNewChild("initiator-group-name", group.getChildContent("initiator-group-name"));
		});
		h.put("igroup-unbind-portset", c -> {
			NaElement group = igroup(c, c.need("initiator-group-name"));
			if (group.getChildContent("initiator-group-portset-name") == null) {
				throw new Failure(13001, "Initiator group " + c.arg("initiator-group-name") + " is not bound to a portset");
			}
			unbind(c, group);
		});

		// iSCSI and FCP services
		service("iscsi", iscsi);
		service("fcp", fcp);
		h.put("iscsi-node-set-name", c -> {
			NaElement service = find(c, iscsi, "vserver", s.vserverOf(c));
			String name = c.need("node-name");
			if (service == null || Boolean.parseBoolean(service.getChildContent("is-available"))) {
				throw new Failure(13001, "The iSCSI service must exist and be stopped to change its node name");
			}
			if (name.equals(service.getChildContent("node-name"))) {
				throw new Failure(13001, "Specified target name is same as current target name");
			}
			if (!name.matches("iqn\\.\\d{4}-\\d{2}\\.[a-z0-9.-]+(:\\S+)?|eui\\.[0-9a-fA-F]{16}")) {
				throw new Failure(13115, "Invalid iSCSI node name " + name);
			}
			put(service, "node-name", name);
		});
		h.put("fcp-interface-get-iter", c -> {
			Table lifs = new Table("vserver");
			for (NaElement service : s.visible(c, fcp)) {
				String vserver = service.getChildContent("vserver");
				for (String lif : s.list("vserver." + vserver + ".fc-interfaces")) {
					String[] f = lif.split("\\s+");
					NaElement info = new NaElement("fcp-interface-info");
					info.addNewChild("vserver", vserver);
					info.addNewChild("interface-name", f[0]);
					// The stub always names the first seeded node as current-node and makes the
					// port address from the row's position (the first is 0x10000, the next
					// 0x10001), whereas a real FC interface reports the node and address it
					// actually has.
					info.addNewChild("current-node", s.list("nodes").get(0));
					info.addNewChild("current-port", f[1]);
					info.addNewChild("node-name", service.getChildContent("node-name"));
					info.addNewChild("port-name", f[2]);
					info.addNewChild("port-address", "0x" + Integer.toHexString(0x10000 + lifs.rows.size()));
					lifs.rows.add(info);
				}
			}
			answer(c, lifs);
		});

		// the adapters of a non-clustered filer: its FC adapters and, for iSCSI, its interfaces; no
		// host ever logs in to the stand-in, so none has initiators or connections
		h.put("fcp-adapter-list-info", c -> {
			NaElement list = new NaElement("fcp-config-adapters");
			for (NaElement adapter : adapters.rows) {
				list.addChildElem(copy(adapter, "adapter", "port-name", "state", "node"));
			}
			c.out.addChildElem(list);
		});
		h.put("fcp-adapter-initiators-list-info", c -> {
			NaElement list = new NaElement("fcp-adapters");
			for (NaElement adapter : adapters.rows) {
				NaElement info = new NaElement("fcp-adapter-initiators-info");
				info.addNewChild("adapter", adapter.getChildContent("adapter"));
				info.addChildElem(new NaElement("fcp-connected-initiators"));
				list.addChildElem(info);
			}
			c.out.addChildElem(list);
		});
		h.put("iscsi-adapter-list-info", c -> c.out.addChildElem(iscsiAdapters(c, "iscsi-config-adapters", "iscsi-config-adapter-info")));
		h.put("iscsi-adapter-initiators-list-info", c -> {
			NaElement list = iscsiAdapters(c, "iscsi-adapters", "iscsi-adapter-initiators-info");
			list.getChildren().forEach(a -> a.addChildElem(new NaElement("iscsi-connected-initiators")));
			c.out.addChildElem(list);
		});
		h.put("iscsi-connection-list-info", c -> c.out.addChildElem(new NaElement("iscsi-connection-list-entries")));
		// which interfaces an initiator may log in through: kept, though no host logs in
		h.put("iscsi-interface-accesslist-add", c -> {
			String initiator = c.need("initiator");
			String lif = c.need("interface-name");
			if (s.find(c, "lif", "interface-name", lif) == null || find(c, iscsi, "vserver", s.vserverOf(c)) == null) {
				throw new Failure(13001, "No iSCSI service or interface " + lif + " on Vserver " + c.vserver);
			}
			NaElement entry = new NaElement("iscsi-interface-accesslist-entry-info");
			entry.addNewChild("vserver", c.vserver);
			entry.addNewChild("initiator-name", initiator);
			entry.addNewChild("interface-name", lif);
			if (s.visible(c, accesslist).stream().noneMatch(e -> e.toString().equals(entry.toString()))) {
				accesslist.rows.add(entry);
			}
		});

		// snapshots and consistency groups
		h.put("snapshot-create", c -> snapshots.rows.add(snapshot(c, volume(c, c.need("volume")), c.need("snapshot"))));
		h.put("snapshot-list-info", c -> {
			NaElement v = volume(c, c.need("volume"));
			NaElement list = new NaElement("snapshots");
			for (NaElement snap : snapshotsOf(v)) {
				list.addChildElem(copy(snap, "name", "access-time", "busy", "snapshot-instance-uuid"));
			}
			c.out.addChildElem(list);
		});
		h.put("snapshot-rename", c -> {
			NaElement v = volume(c, c.need("volume"));
			NaElement snap = snapshot(v, c.need("current-name"));
			String name = c.need("new-name");
			checkSnapshotName(v, name);
			Files.move(snapshotDir(v, snap.getChildContent("name")), snapshotDir(v, name));
			put(snap, "name", name);
		});
		h.put("snapshot-delete", c -> deleteSnapshot(volume(c, c.need("volume")), c.need("snapshot")));
		h.put("snapshot-multidelete", c -> {
			List<NaElement> volumes = new ArrayList<NaElement>();
			for (NaElement name : children(c.in.getChildByName("volume-names"))) {
				volumes.add(volume(c, name.getContent()));
				snapshot(volumes.get(volumes.size() - 1), c.need("snapshot"));
			}
			for (NaElement v : volumes) {
				deleteSnapshot(v, c.arg("snapshot"));
			}
		});
		h.put("snapshot-restore-volume", c -> {
			if (!s.list("licenses").contains("snaprestore")) {
				throw new Failure(13001, "SnapRestore is not licensed");
			}
			NaElement v = volume(c, c.need("volume"));
			Path from = snapshotDir(v, snapshot(v, c.need("snapshot")).getChildContent("name"));
			clear(s.volumeDir(v));
			copyTree(from, s.volumeDir(v));
		});
		h.put("snapshot-restore-file", c -> {
			if (!s.list("licenses").contains("snaprestore")) {
				throw new Failure(13001, "SnapRestore is not licensed");
			}
			String path = c.need("path");
			Path file = s.file(c, path);
			NaElement v = volume(c, path.substring(5).split("/")[0]);
			Path from = snapshotDir(v, snapshot(v, c.need("snapshot")).getChildContent("name")).resolve(s.volumeDir(v).relativize(file).toString());
			String restorePath = ControllerStandIn.value(c.arg("restore-path"), path);
			Path to = s.file(c, restorePath);
			if (!Files.isRegularFile(from) || !Files.isDirectory(to.getParent())) {
				throw new Failure(2, "No such file or directory: " + (Files.isRegularFile(from) ? restorePath : path));
			}
			Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
		});
		// a volume clone is a copy of its parent's snapshot, or of its parent when no snapshot is named
		h.put("volume-clone-create", c -> {
			if (!s.list("licenses").contains("flexclone") && !s.list("licenses").contains("flex_clone")) {
				throw new Failure(14616, "FlexClone not licensed");
			}
			NaElement parent = volume(c, c.need("parent-volume"));
			String name = c.need("volume");
			s.checkNewVolumeName(c, name);
			String snapshot = c.arg("parent-snapshot");
			Path from = snapshot == null || snapshot.isEmpty() ? s.volumeDir(parent) : snapshotDir(parent, snapshot(parent, snapshot).getChildContent("name"));
			NaElement v = s.addVolume(get(parent, "volume-id-attributes/owning-vserver-name"), name,
					get(parent, "volume-id-attributes/containing-aggregate-name"), Long.parseLong(get(parent, "volume-space-attributes/size")),
					ControllerStandIn.value(c.arg("space-reserve"), "volume"), c.arg("junction-path"));
			put(v, "volume-clone-attributes/volume-clone-parent-attributes/name", c.arg("parent-volume"));
			if (snapshot != null && !snapshot.isEmpty()) {
				put(v, "volume-clone-attributes/volume-clone-parent-attributes/snapshot-name", snapshot);
			}
			String count = "volume-clone-attributes/clone-child-count";
			put(parent, count, String.valueOf(Integer.parseInt(get(parent, count)) + 1));
			copyTree(from, s.volumeDir(v));
		});
		// This stub only checks that each named volume exists and is online; nothing is flushed,
		// unlike a real controller, which writes pending data to disk on this request.
		h.put("wafl-sync", c -> {
			for (NaElement name : children(c.in.getChildByName("volumes"))) {
				volume(c, name.getContent());
			}
		});
		h.put("cg-start", c -> {
			String timeout = ControllerStandIn.value(c.arg("timeout"), "medium");
			if (!Arrays.asList("urgent", "medium", "relaxed").contains(timeout)) {
				throw new Failure(13115, "Invalid timeout " + timeout);
			}
			List<NaElement> volumes = new ArrayList<NaElement>();
			for (NaElement name : children(c.in.getChildByName("volumes"))) {
				volumes.add(volume(c, name.getContent()));
				checkSnapshotName(volumes.get(volumes.size() - 1), c.need("snapshot"));
			}
			if (volumes.isEmpty()) {
				throw new Failure(13115, "Missing input: volumes");
			}
			List<NaElement> taken = new ArrayList<NaElement>();
			for (NaElement v : volumes) {
				taken.add(snapshot(c, v, c.arg("snapshot")));
			}
			String id = String.valueOf(nextId++);
			groups.put(id, taken);
			c.put("cg-id", id);
		});
		h.put("cg-commit", c -> {
			List<NaElement> taken = groups.remove(c.need("cg-id"));
			if (taken == null) {
				throw new Failure(13001, "No consistency group " + c.arg("cg-id") + " was started");
			}
			snapshots.rows.addAll(taken);
		});

		// QoS policy groups
		h.put("qos-policy-group-create", c -> {
			String name = c.need("policy-group");
			String vserver = c.need("vserver");
			if (!"data".equals(get(s.find(c, "vserver", "vserver-name", vserver), "vserver-type"))) {
				throw new Failure(15698, "Specified Vserver not found: " + vserver);
			}
			if (find(c, policies, "policy-group", name) != null || !name.matches("[A-Za-z0-9_.-]{1,127}")) {
				throw new Failure(13130, "Invalid or duplicate policy group " + name);
			}
			String max = ControllerStandIn.value(c.arg("max-throughput"), "INF");
			String min = ControllerStandIn.value(c.arg("min-throughput"), "0");
			double maxValue = throughput(max);
			double minValue = throughput(min);
			if (maxValue >= 0 && minValue > 0 && max.toLowerCase().endsWith("iops") == min.toLowerCase().endsWith("iops")
					&& minValue > maxValue) {
				throw new Failure(13115, "min-throughput " + min + " is above max-throughput " + max);
			}
			NaElement policy = new NaElement("qos-policy-group-info");
			policy.addNewChild("policy-group", name);
			policy.addNewChild("vserver", vserver);
			policy.addNewChild("policy-group-class", "user_defined");
			policy.addNewChild("pgid", String.valueOf(nextId++));
			policy.addNewChild("max-throughput", max);
			policy.addNewChild("min-throughput", min);
			policy.addNewChild("num-workloads", "0");
			policies.rows.add(policy);
		});
		h.put("qos-policy-group-get", c -> c.out.addChildElem(wrap("attributes", policy(c, c.need("policy-group")))));
		h.put("qos-policy-group-delete", c -> {
			NaElement policy = policy(c, c.need("policy-group"));
			// a deleted file leaves its policy group
			workloads.rows.removeIf(w -> !Files.exists(s.data.toPath().resolve(w.getChildContent("vserver"))
					.resolve(w.getChildContent("volume")).resolve(w.getChildContent("file"))));
			recount();
			if (!"0".equals(policy.getChildContent("num-workloads"))) {
				throw new Failure(13001, "Policy group " + c.arg("policy-group") + " is in use by " + policy.getChildContent("num-workloads") + " workloads");
			}
			policies.rows.remove(policy);
		});
		h.put("file-assign-qos", c -> {
			String vserver = c.need("vserver");
			String volume = c.need("volume");
			String file = c.need("file").replaceFirst("^/vol/" + java.util.regex.Pattern.quote(volume) + "/", "").replaceFirst("^/+", "");
			s.existing(new Call(c.in, vserver), "/vol/" + volume + "/" + file);
			String name = c.need("qos-policy-group-name");
			NaElement policy = "none".equals(name) ? null : policy(c, name);
			workloads.rows.removeIf(w -> vserver.equals(w.getChildContent("vserver")) && volume.equals(w.getChildContent("volume"))
					&& file.equals(w.getChildContent("file")));
			if (policy != null) {
				NaElement w = new NaElement("qos-workload-info");
				w.addNewChild("vserver", vserver);
				w.addNewChild("volume", volume);
				w.addNewChild("file", file);
				w.addNewChild("policy-group", name);
				workloads.rows.add(w);
			}
			recount();
		});

		// SNMP trap hosts, the EMS log and licenses
		h.put("snmp-status", c -> {
			c.put("is-trap-enabled", Boolean.parseBoolean(s.seed.getProperty("snmp.traps-enabled")));
			NaElement list = new NaElement("traphosts");
			for (NaElement host : trapHosts.rows) {
				list.addChildElem(ControllerStandIn.copy(host));
			}
			c.out.addChildElem(list);
		});
		h.put("snmp-traphost-add", c -> {
			String host = c.need("host");
			if (!host.matches("(\\d{1,3}\\.){3}\\d{1,3}") || Arrays.stream(host.split("\\.")).anyMatch(b -> Integer.parseInt(b) > 255)) {
				throw new Failure(13115, "Invalid trap host address " + host);
			}
			if (find(c, trapHosts, "ip-address", host) != null) {
				throw new Failure(13130, "Trap host " + host + " is already added");
			}
			NaElement info = new NaElement("traphost-info");
			info.addNewChild("host-name", host);
			info.addNewChild("ip-address", host);
			trapHosts.rows.add(info);
		});
		h.put("snmp-traphost-delete", c -> {
			if (!trapHosts.rows.remove(find(c, trapHosts, "ip-address", c.need("host")))) {
				throw new Failure(15661, "Trap host " + c.arg("host") + " is not added");
			}
		});
		h.put("ems-autosupport-log", c -> {
			if (c.vserver == null || !s.list("nodes").contains(c.vserver) && !c.vserver.equals(s.seed.getProperty("filer"))) {
				throw new Failure(13001, "ems-autosupport-log must be sent to a node or a filer");
			}
			int level = Integer.parseInt(c.need("log-level"));
			if (level < 0 || level > 7) {
				throw new Failure(13115, "Invalid log-level " + level);
			}
			String line = String.join("\t", Instant.now().toString(), c.vserver, c.need("computer-name"), c.need("event-source"),
					ControllerStandIn.value(c.arg("app-version"), "-"), ControllerStandIn.value(c.arg("event-id"), "0"),
					ControllerStandIn.value(c.arg("category"), " ").trim(), String.valueOf(level),
					ControllerStandIn.value(c.arg("auto-support"), "false"), c.need("event-description").replace('\n', ' ')) + "\n";
			Files.write(s.data.toPath().resolve("ems.log"), line.getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		});
		h.put("license-v2-add", c -> {
			List<String> licenses = new ArrayList<String>(s.list("licenses"));
			for (NaElement code : children(c.in.getChildByName("codes"))) {
				String pkg = null;
				for (String known : s.list("license.codes")) {
					if (known.split("\\s+")[0].equals(code.getContent().trim())) {
						pkg = known.split("\\s+")[1];
					}
				}
				if (pkg == null) {
					throw new Failure(13001, "Invalid license code " + code.getContent());
				}
				if (!licenses.contains(pkg)) {
					licenses.add(pkg);
				}
			}
			s.seed.setProperty("licenses", String.join(",", licenses));
		});
		h.put("license-v2-delete", c -> {
			List<String> licenses = new ArrayList<String>(s.list("licenses"));
			String pkg = c.need("package").toLowerCase();
			if ("base".equals(pkg) || !licenses.remove(pkg)) {
				throw new Failure(15661, "No license for package " + pkg + " can be deleted");
			}
			s.seed.setProperty("licenses", String.join(",", licenses));
		});

		// CIFS shares
		h.put("cifs-share-create", c -> {
			String name = c.need("share-name");
			String path = c.need("path");
			NaElement volume = null;
			String rest = null;
			for (NaElement v : s.visible(c, s.tables.get("volume"))) {
				String junction = get(v, "volume-id-attributes/junction-path");
				if (junction != null && (path.equals(junction) || path.startsWith(junction.endsWith("/") ? junction : junction + "/"))
						&& (volume == null || junction.length() > get(volume, "volume-id-attributes/junction-path").length())) {
					volume = v;
					rest = path.substring(junction.length());
				}
			}
			if (volume == null || !Files.isDirectory(s.file(c, "/vol/" + get(volume, "volume-id-attributes/name") + "/" + rest))) {
				throw new Failure(13040, "Path " + path + " does not exist in the namespace");
			}
			addShare(c, name, path, get(volume, "volume-id-attributes/name"));
		});
		// as a non-clustered filer, by the folder's /vol/ path
		h.put("cifs-share-add", c -> {
			String path = c.need("path");
			if (!Files.isDirectory(s.existing(c, path))) {
				throw new Failure(20, "Not a directory: " + path);
			}
			addShare(c, c.need("share-name"), path, path.substring(5).split("/")[0]);
		});
		h.put("cifs-share-delete", c -> {
			if (!shares.rows.remove(find(c, shares, "share-name", c.need("share-name")))) {
				throw new Failure(15661, "Share " + c.arg("share-name") + " does not exist");
			}
		});

		// performance counters
		h.put("perf-object-instance-list-info-iter", c -> {
			Table list = new Table(null);
			for (String name : instances(c, c.need("objectname"))) {
				NaElement info = new NaElement("instance-info");
				info.addNewChild("name", name);
				info.addNewChild("uuid", name);
				list.rows.add(info);
			}
			answer(c, list);
		});
		h.put("perf-object-instance-list-info", c -> {
			NaElement list = new NaElement("instances");
			for (String name : instances(c, c.need("objectname"))) {
				list.addChildElem(wrap("instance-info", new NaElement("name", name)));
			}
			c.out.addChildElem(list);
		});
		h.put("perf-object-get-instances", c -> {
			String object = c.need("objectname");
			List<String> known = instances(c, object);
			NaElement out = new NaElement("instances");
			// no instance named: all of them
			List<NaElement> wanted = children(c.in.getChildByName("instances"));
			if (wanted.isEmpty()) {
				known.forEach(name -> wanted.add(new NaElement("instance", name)));
			}
			for (NaElement instance : wanted) {
				if (!known.contains(instance.getContent())) {
					throw new Failure(13115, "No instance " + instance.getContent() + " of object " + object);
				}
				NaElement values = new NaElement("counters");
				for (NaElement counter : children(c.in.getChildByName("counters"))) {
					if (!COUNTERS.get(object).contains(counter.getContent())) {
						throw new Failure(13115, "No counter " + counter.getContent() + " of object " + object);
					}
					NaElement data = new NaElement("counter-data");
					data.addNewChild("name", counter.getContent());
					data.addNewChild("value", String.valueOf(count(object + "/" + instance.getContent() + "/" + counter.getContent())));
					values.addChildElem(data);
				}
				NaElement instanceData = new NaElement("instance-data");
				instanceData.addNewChild("name", instance.getContent());
				instanceData.addNewChild("uuid", instance.getContent());
				instanceData.addChildElem(values);
				out.addChildElem(instanceData);
			}
			c.put("timestamp", System.currentTimeMillis() / 1000);
			c.out.addChildElem(out);
		});
	}

	/** Records a LUN of the request's vserver at the path, whose file is there. */
	private void addLun(Call c, String path, String ostype, long size) {
		NaElement lun = new NaElement("lun-info");
		lun.addNewChild("path", path);
		lun.addNewChild("vserver", s.vserverOf(c));
		lun.addNewChild("volume", path.split("/")[2]);
		lun.addNewChild("qtree", path.split("/").length == 5 ? path.split("/")[3] : "");
		lun.addNewChild("lun", path.substring(path.lastIndexOf('/') + 1));
		lun.addNewChild("uuid", UUID.randomUUID().toString());
		lun.addNewChild("serial-number", UUID.randomUUID().toString().replace("-", "").substring(0, 12));
		lun.addNewChild("multiprotocol-type", ostype);
		lun.addNewChild("share-state", "none");
		lun.addNewChild("online", "true");
		lun.addNewChild("read-only", "false");
		lun.addNewChild("mapped", "false");
		lun.addNewChild("is-space-reservation-enabled", ControllerStandIn.value(c.arg("space-reservation-enabled"), "true"));
		lun.addNewChild("is-space-alloc-enabled", "false");
		lun.addNewChild("size", String.valueOf(size));
		lun.addNewChild("size-used", "0");
		lun.addNewChild("creation-timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		lun.addNewChild("prefix-size", ControllerStandIn.value(c.arg("prefix-size"), "0"));
		lun.addNewChild("class", ControllerStandIn.value(c.arg("class"), "regular"));
		lun.addNewChild("comment", "");
		luns.rows.add(lun);
	}

	/** The seeded portsets, services' names, FC interfaces and FC adapters. */
	private void seed() {
		for (String node : s.list("nodes")) {
			for (String adapter : s.list("node." + node + ".fc-adapters")) {
				String[] f = adapter.split("\\s+");
				NaElement info = new NaElement("fcp-config-adapter-info");
				info.addNewChild("node", node);
				info.addNewChild("adapter", f[0]);
				info.addNewChild("port-name", f[1]);
				info.addNewChild("state", "online");
				adapters.rows.add(info);
			}
		}
		for (String vserver : s.list("vservers")) {
			for (String service : s.list("vserver." + vserver + ".san-services")) {
				addService(service, "iscsi".equals(service) ? iscsi : fcp, vserver, true);
			}
			for (String portset : s.list("vserver." + vserver + ".portsets")) {
				String[] f = portset.split("\\s+");
				NaElement info = new NaElement("portset-info");
				info.addNewChild("vserver", vserver);
				info.addNewChild("portset-name", f[0]);
				info.addNewChild("portset-type", f[1]);
				info.addNewChild("portset-port-total", String.valueOf(f.length - 2));
				NaElement ports = new NaElement("portset-port-info");
				for (int i = 2; i < f.length; i++) {
					ports.addNewChild("portset-port-name", f[i]);
				}
				info.addChildElem(ports);
				info.addChildElem(new NaElement("initiator-group-info"));
				portsets.rows.add(info);
			}
		}
	}

	/** Registers a -get-iter answered from the table's rows that the request may see. */
	private void iter(String api, Table t) {
		s.tables.put(api, t);
		h.put(api, c -> {
			if (t == luns || t == maps || t == snapshots) {
				prune();
			}
			answer(c, t);
		});
	}

	private void answer(Call c, Table t) {
		NaElement query = first(c.in.getChildByName("query"));
		List<NaElement> hits = new ArrayList<NaElement>();
		for (NaElement row : s.visible(c, t)) {
			if (query == null || matches(row, query)) {
				hits.add(row);
			}
		}
		s.page(c, t, hits);
	}

	/** Drops the LUNs and snapshots whose volume or file is gone (destroyed, or undone by a restore). */
	private void prune() {
		luns.rows.removeIf(l -> !Files.exists(s.data.toPath().resolve(l.getChildContent("vserver")).resolve(l.getChildContent("path").substring(5))));
		maps.rows.removeIf(m -> luns.rows.stream().noneMatch(l -> mapOf(m, l)));
		for (String end : new String[] { "vvol-path", "protocol-endpoint-path" }) {
			binds.rows.removeIf(b -> luns.rows.stream().noneMatch(l -> l.getChildContent("vserver").equals(b.getChildContent("vserver"))
					&& l.getChildContent("path").equals(b.getChildContent(end))));
		}
		for (NaElement n : new ArrayList<NaElement>(snapshots.rows)) {
			if (!Files.isDirectory(s.data.toPath().resolve(n.getChildContent("vserver")).resolve(n.getChildContent("volume")))) {
				snapshots.rows.remove(n);
				try {
					clear(s.data.toPath().resolve(".snapshots").resolve(n.getChildContent("vserver")).resolve(n.getChildContent("volume")));
				} catch (IOException e) {
					throw new Failure(13114, e.getMessage());
				}
			}
		}
	}

	private void addShare(Call c, String name, String path, String volume) {
		if (!name.matches("[A-Za-z0-9_.$-]{1,80}") || find(c, shares, "share-name", name) != null) {
			throw new Failure(13130, "Invalid or duplicate share name " + name);
		}
		NaElement share = new NaElement("cifs-share");
		share.addNewChild("vserver", s.vserverOf(c));
		share.addNewChild("share-name", name);
		share.addNewChild("path", path);
		share.addNewChild("volume", volume);
		shares.rows.add(share);
	}

	/** Makes a service on the request's vserver, and starts and stops it. */
	private void service(String protocol, Table t) {
		String label = "iscsi".equals(protocol) ? "iSCSI" : "FCP";
		h.put(protocol + "-service-create", c -> {
			String vserver = s.vserverOf(c);
			if (find(c, t, "vserver", vserver) != null) {
				throw new Failure(13130, "The " + label + " service already exists on Vserver " + vserver);
			}
			addService(protocol, t, vserver, !"false".equals(c.arg("start")));
		});
		h.put(protocol + "-service-start", c -> setAvailable(c, t, label, true));
		h.put(protocol + "-service-stop", c -> setAvailable(c, t, label, false));
		// as a non-clustered filer
		h.put(protocol + "-service-status", c -> {
			NaElement service = find(c, t, "vserver", s.vserverOf(c));
			c.put("is-available", service != null && Boolean.parseBoolean(service.getChildContent("is-available")));
		});
	}

	private void addService(String protocol, Table t, String vserver, boolean available) {
		NaElement info = new NaElement(protocol + "-service-info");
		info.addNewChild("vserver", vserver);
		info.addNewChild("node-name", s.seed.getProperty("vserver." + vserver + "." + protocol + "-node-name"));
		info.addNewChild("alias-name", vserver);
		info.addNewChild("is-available", String.valueOf(available));
		t.rows.add(info);
	}

	private NaElement iscsiAdapters(Call c, String listName, String name) {
		NaElement list = new NaElement(listName);
		for (NaElement lif : s.visible(c, s.tables.get("lif"))) {
			NaElement info = new NaElement(name);
			info.addNewChild("name", lif.getChildContent("interface-name"));
			info.addNewChild("state", "up".equals(lif.getChildContent("operational-status")) ? "online" : "offline");
			list.addChildElem(info);
		}
		return list;
	}

	private void setAvailable(Call c, Table t, String label, boolean on) {
		NaElement service = find(c, t, "vserver", s.vserverOf(c));
		if (service == null) {
			throw new Failure(13001, "The " + label + " service does not exist on Vserver " + c.vserver);
		}
		if (on == Boolean.parseBoolean(service.getChildContent("is-available"))) {
			throw new Failure(13013, "The " + label + " service is already " + (on ? "started" : "stopped"));
		}
		put(service, "is-available", String.valueOf(on));
	}

	private NaElement find(Call c, Table t, String path, String value) {
		for (NaElement row : s.visible(c, t)) {
			if (value.equals(get(row, path))) {
				return row;
			}
		}
		return null;
	}

	private NaElement lun(Call c, String path, boolean needed) {
		prune();
		NaElement lun = find(c, luns, "path", path);
		if (lun == null && needed) {
			throw new Failure(9017, "No such LUN exists: " + path);
		}
		return lun;
	}

	private NaElement igroup(Call c, String name) {
		NaElement group = find(c, igroups, "initiator-group-name", name);
		if (group == null) {
			throw new Failure(9003, "Initiator group " + name + " does not exist");
		}
		return group;
	}

	/** The LUN's attribute of that name, made when asked to, else a failure when missing. */
	private static NaElement attribute(NaElement lun, String name, boolean make) {
		if (lun.getChildByName("attributes") == null) {
			lun.addChildElem(new NaElement("attributes"));
		}
		for (NaElement a : lun.getChildByName("attributes").getChildren()) {
			if (name.equals(a.getChildContent("name"))) {
				return a.getChildByName("value");
			}
		}
		if (!make) {
			throw new Failure(9047, "No such attribute " + name + " on LUN " + lun.getChildContent("path"));
		}
		NaElement a = new NaElement("lun-attribute-info");
		a.addNewChild("name", name);
		a.addNewChild("value", "");
		lun.getChildByName("attributes").addChildElem(a);
		return a.getChildByName("value");
	}

	private NaElement binding(Call c, NaElement endpoint, NaElement vvol) {
		for (NaElement b : s.visible(c, binds)) {
			if (endpoint.getChildContent("path").equals(b.getChildContent("protocol-endpoint-path"))
					&& vvol.getChildContent("path").equals(b.getChildContent("vvol-path"))) {
				return b;
			}
		}
		return null;
	}

	private static byte[] base64(String text) {
		try {
			return Base64.getDecoder().decode(text.trim());
		} catch (IllegalArgumentException e) {
			throw new Failure(13115, "Invalid data: not base64");
		}
	}

	private static boolean mapOf(NaElement map, NaElement lun) {
		return map.getChildContent("path").equals(lun.getChildContent("path"))
				&& map.getChildContent("vserver").equals(lun.getChildContent("vserver"));
	}

	private boolean mapped(NaElement group) {
		return maps.rows.stream().anyMatch(m -> group.getChildContent("initiator-group-uuid").equals(m.getChildContent("initiator-group-uuid")));
	}

	private static List<String> initiators(NaElement group) {
		List<String> names = new ArrayList<String>();
		for (NaElement i : group.getChildByName("initiators").getChildren()) {
			names.add(i.getChildContent("initiator-name"));
		}
		return names;
	}

	private void unbind(Call c, NaElement group) {
		String portset = group.getChildContent("initiator-group-portset-name");
		if (portset != null) {
			find(c, portsets, "portset-name", portset).getChildByName("initiator-group-info").getChildren()
					.removeIf(n -> n.getContent().equals(group.getChildContent("initiator-group-name")));
			remove(group, "initiator-group-portset-name");
		}
	}

	/** Bytes free in the volume of a /vol/ path: its size less its snapshot reserve and its files. */
	private long available(Call c, String path) throws IOException {
		NaElement v = volume(c, path.split("/")[2]);
		long size = Long.parseLong(get(v, "volume-space-attributes/size"));
		long total = size - size * Integer.parseInt(get(v, "volume-space-attributes/percentage-snapshot-reserve")) / 100;
		try (Stream<Path> files = Files.walk(s.volumeDir(v))) {
			return total - files.filter(Files::isRegularFile).mapToLong(f -> f.toFile().length()).sum();
		}
	}

	private void checkSpace(Call c, String path, long grows) throws IOException {
		if (grows > available(c, path)) {
			throw new Failure(28, "Not enough space in volume " + path.split("/")[2]);
		}
	}

	/** An online volume of the request's vserver. */
	private NaElement volume(Call c, String name) {
		NaElement v = s.volume(c, name);
		if (!"online".equals(get(v, "volume-state-attributes/state"))) {
			throw new Failure(13042, "Volume " + name + " is not online");
		}
		return v;
	}

	private List<NaElement> snapshotsOf(NaElement v) {
		prune();
		List<NaElement> list = new ArrayList<NaElement>();
		for (NaElement snap : snapshots.rows) {
			if (snap.getChildContent("volume").equals(get(v, "volume-id-attributes/name"))
					&& snap.getChildContent("vserver").equals(get(v, "volume-id-attributes/owning-vserver-name"))) {
				list.add(snap);
			}
		}
		return list;
	}

	private NaElement snapshot(NaElement v, String name) {
		for (NaElement snap : snapshotsOf(v)) {
			if (snap.getChildContent("name").equals(name)) {
				return snap;
			}
		}
		throw new Failure(15661, "Snapshot " + name + " of volume " + get(v, "volume-id-attributes/name") + " does not exist");
	}

	private void checkSnapshotName(NaElement v, String name) {
		if (!name.matches("[A-Za-z0-9_.-]{1,255}") || snapshotsOf(v).stream().anyMatch(n -> name.equals(n.getChildContent("name")))
				|| Files.exists(snapshotDir(v, name))) {
			throw new Failure(17, "Invalid or existing snapshot name " + name);
		}
	}

	/** Copies the volume's files as a new snapshot, and returns its record. */
	private NaElement snapshot(Call c, NaElement v, String name) throws IOException {
		checkSnapshotName(v, name);
		// The stub copies every file of the volume, so the time and disk space this takes grow
		// with the volume's data, whereas a real snapshot shares the volume's blocks instead of
		// copying them.
		copyTree(s.volumeDir(v), snapshotDir(v, name));
		NaElement snap = new NaElement("snapshot-info");
		snap.addNewChild("vserver", get(v, "volume-id-attributes/owning-vserver-name"));
		snap.addNewChild("volume", get(v, "volume-id-attributes/name"));
		snap.addNewChild("name", name);
		snap.addNewChild("access-time", String.valueOf(System.currentTimeMillis() / 1000));
		snap.addNewChild("busy", "false");
		snap.addNewChild("snapshot-instance-uuid", UUID.randomUUID().toString());
		return snap;
	}

	private void deleteSnapshot(NaElement v, String name) throws IOException {
		NaElement snap = snapshot(v, name);
		clear(snapshotDir(v, name));
		Files.deleteIfExists(snapshotDir(v, name));
		snapshots.rows.remove(snap);
	}

	private Path snapshotDir(NaElement v, String name) {
		return s.data.toPath().resolve(".snapshots").resolve(get(v, "volume-id-attributes/owning-vserver-name"))
				.resolve(get(v, "volume-id-attributes/name")).resolve(name);
	}

	private static void copyTree(Path from, Path to) throws IOException {
		Files.createDirectories(to);
		try (Stream<Path> files = Files.walk(from)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				Path target = to.resolve(from.relativize(f).toString());
				if (Files.isDirectory(f)) {
					Files.createDirectories(target);
				} else {
					Files.copy(f, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	/** Deletes what a folder holds, keeping the folder. */
	private static void clear(Path dir) throws IOException {
		if (Files.isDirectory(dir)) {
			try (Stream<Path> files = Files.walk(dir)) {
				for (Path f : (Iterable<Path>) files.sorted(java.util.Comparator.reverseOrder())::iterator) {
					if (!f.equals(dir)) {
						Files.delete(f);
					}
				}
			}
		}
	}

	private NaElement policy(Call c, String name) {
		NaElement policy = find(c, policies, "policy-group", name);
		if (policy == null) {
			throw new Failure(15661, "Policy group " + name + " does not exist");
		}
		return policy;
	}

	private void recount() {
		for (NaElement p : policies.rows) {
			put(p, "num-workloads", String.valueOf(workloads.rows.stream().filter(w -> p.getChildContent("policy-group")
					.equals(w.getChildContent("policy-group")) && p.getChildContent("vserver").equals(w.getChildContent("vserver"))).count()));
		}
	}

	/** A throughput such as "100iops", "2.5MB/s", "INF" or "none" as a number (-1: no limit). */
	private static double throughput(String text) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+(\\.\\d+)?)(iops|b/s|kb/s|mb/s|gb/s|tb/s|pb/s)?").matcher(text.toLowerCase());
		if ("inf".equalsIgnoreCase(text) || "none".equalsIgnoreCase(text)) {
			return -1;
		}
		if (!m.matches()) {
			throw new Failure(13115, "Invalid throughput " + text);
		}
		String unit = m.group(3) == null ? "iops" : m.group(3);
		return Double.parseDouble(m.group(1)) * (unit.equals("iops") ? 1 : Math.pow(1024, "bkmgtp".indexOf(unit.charAt(0))));
	}

	/** The instances of a performance object that the request may see. */
	private List<String> instances(Call c, String object) {
		if (!COUNTERS.containsKey(object)) {
			throw new Failure(13005, "No performance object " + object);
		}
		List<String> names = new ArrayList<String>();
		if ("aggregate".equals(object)) {
			s.tables.get("aggr").rows.forEach(a -> names.add(a.getChildContent("aggregate-name")));
		} else if ("volume".equals(object)) {
			s.visible(c, s.tables.get("volume")).forEach(v -> names.add(get(v, "volume-id-attributes/name")));
		} else {
			prune();
			s.visible(c, luns).forEach(l -> names.add(l.getChildContent("path")));
		}
		return names;
	}

	/** A counter's value, grown at each read by the milliseconds since its last read, and one. */
	private long count(String key) {
		long now = System.currentTimeMillis();
		long[] counter = counters.computeIfAbsent(key, k -> new long[] { 0, now });
		// The stub's counter values come from elapsed time, not from real I/O as on a controller:
		// a read 250 ms after the last one adds 251, or 251 × 4096 = 1,028,096 for _data and
		// -blocks counters. Two reads in the same millisecond still add 1, so the value always
		// grows.
		counter[0] += (1 + now - counter[1]) * (key.endsWith("_data") || key.endsWith("-blocks") ? 4096 : 1);
		counter[1] = now;
		return counter[0];
	}

	/** A copy of the record with only the named children. */
	static NaElement copy(NaElement e, String... names) {
		NaElement copy = new NaElement(e.getName());
		for (String name : names) {
			if (e.getChildByName(name) != null) {
				copy.addChildElem(ControllerStandIn.copy(e.getChildByName(name)));
			}
		}
		return copy;
	}
}
