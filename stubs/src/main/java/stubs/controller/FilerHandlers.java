/*
 * Part of the controller stand-in (see ControllerStandIn): its role as a controller of the older,
 * non-clustered kind, taken when the seed names the filer's own vserver (filer=vfiler0), used by
 * the tests of 003_com that need such a filer (SnapVault, vfilers, the controller-side NDMP copy)
 * and by those of 001_mobius (seed stubs/controller/filer.properties: a filer with vfiler vf1).
 * The seed's other vservers are its vfilers; a request that is not tunnelled acts in the filer's
 * vserver, so the volume and file requests are the same handlers as the cluster's. SnapVault
 * relationships are seeded (snapvault=PRIMARY_PATH>SECONDARY_PATH,.. on this filer); a primary
 * snapshot of a volume, or an update, copies the primary paths in it to their secondaries, and a
 * restore a secondary path back. Its own requests for file clones, consistency group deletes, CIFS
 * share lists, directory listings and SnapMirror status (relationships are the cluster's records,
 * SnapMirror can be turned off) answer from the cluster's state too, as do its SAN listing requests
 * (LUNs, igroups, portsets, iSCSI sessions, LUN statistics) and its LUN clones, copies of a LUN in a
 * snapshot, and its disks and plexes, a volume's options, autosize settings and quotas; NFS export
 * rules (by pathname, in each vfiler) and SnapMirror schedules (by destination) are the filer's
 * own, as are its copy offload state (seed key copyoffload.state) and SNMP's global status (normal
 * unless one of its volumes is full).
 */
package stubs.controller;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import netapp.manage.NaElement;

import stubs.controller.ControllerStandIn.Call;
import stubs.controller.ControllerStandIn.Failure;
import stubs.controller.ControllerStandIn.Handler;

import static stubs.controller.ControllerStandIn.children;
import static stubs.controller.ControllerStandIn.first;
import static stubs.controller.ControllerStandIn.get;
import static stubs.controller.ControllerStandIn.put;
import static stubs.controller.ControllerStandIn.wrap;

final class FilerHandlers {

	private FilerHandlers() {
	}

	static void register(ControllerStandIn s) {
		if (s.seed.getProperty("filer") == null) {
			return;
		}
		Map<String, Handler> h = s.handlers;
		h.put("system-get-version", c -> {
			c.put("version", s.seed.getProperty("version"));
			c.put("is-clustered", "false");
		});
		h.put("system-get-info", c -> {
			String node = s.list("nodes").get(0);
			NaElement info = new NaElement("system-info");
			// a vfiler answers with its own name
			info.addNewChild("system-name", c.vserver.equals(s.seed.getProperty("filer")) ? s.seed.getProperty("cluster.name") : c.vserver);
			info.addNewChild("system-id", s.seed.getProperty("node." + node + ".serial"));
			info.addNewChild("system-model", s.seed.getProperty("node." + node + ".model"));
			info.addNewChild("system-serial-number", s.seed.getProperty("node." + node + ".serial"));
			c.out.addChildElem(info);
		});
		// vfilers (with the multistore licence): all of them to the filer, only itself to a vfiler
		h.put("vfiler-list-info", c -> {
			NaElement vfilers = new NaElement("vfilers");
			for (NaElement vs : s.tables.get("vserver").rows) {
				String name = vs.getChildContent("vserver-name");
				if (!"data".equals(vs.getChildContent("vserver-type"))
						|| !c.vserver.equals(s.seed.getProperty("filer")) && !c.vserver.equals(name)) {
					continue;
				}
				NaElement info = new NaElement("vfiler-info");
				info.addNewChild("name", name);
				info.addNewChild("uuid", vs.getChildContent("uuid"));
				NaElement vfnets = new NaElement("vfnets");
				s.tables.get("lif").rows.stream().filter(l -> name.equals(l.getChildContent("vserver"))).forEach(l -> {
					NaElement vfnet = new NaElement("vfnet-info");
					vfnet.addNewChild("ipaddress", l.getChildContent("address"));
					vfnet.addNewChild("netmask", l.getChildContent("netmask"));
					vfnet.addNewChild("interface", l.getChildContent("interface-name"));
					vfnets.addChildElem(vfnet);
				});
				info.addChildElem(vfnets);
				NaElement root = new NaElement("vfstore-info");
				root.addNewChild("path", "/vol/" + vs.getChildContent("root-volume"));
				root.addNewChild("is-etc", "true");
				info.addChildElem(wrap("vfstores", root));
				vfilers.addChildElem(info);
			}
			c.out.addChildElem(vfilers);
		});
		h.put("vfiler-get-status", c -> {
			vfiler(s, c.need("vfiler"));
			c.put("status", "running");
		});
		h.put("vfiler-add-storage", c -> {
			NaElement vfiler = vfiler(s, c.need("vfiler"));
			NaElement v = s.volume(c, c.need("storage-path").replaceFirst("^/vol/", ""));
			Path from = s.volumeDir(v);
			String name = vfiler.getChildContent("vserver-name");
			s.tables.get("qtree").rows.stream().filter(q -> q.getChildContent("vserver").equals(c.vserver)
					&& q.getChildContent("volume").equals(get(v, "volume-id-attributes/name"))).forEach(q -> put(q, "vserver", name));
			put(v, "volume-id-attributes/owning-vserver-name", name);
			Files.createDirectories(s.volumeDir(v).getParent());
			Files.move(from, s.volumeDir(v));
		});
		h.put("aggr-list-info", c -> {
			NaElement aggregates = new NaElement("aggregates");
			for (NaElement a : rows(s, c, "aggr-get-iter")) {
				if (c.arg("aggregate") != null && !c.arg("aggregate").equals(a.getChildContent("aggregate-name"))) {
					continue;
				}
				NaElement info = new NaElement("aggr-info");
				info.addNewChild("name", a.getChildContent("aggregate-name"));
				info.addNewChild("uuid", a.getChildContent("aggregate-uuid"));
				info.addNewChild("type", "aggr");
				info.addNewChild("state", get(a, "aggr-raid-attributes/state"));
				info.addNewChild("block-type", get(a, "aggr-fs-attributes/block-type"));
				info.addNewChild("size-total", get(a, "aggr-space-attributes/size-total"));
				info.addNewChild("size-used", get(a, "aggr-space-attributes/size-used"));
				info.addNewChild("size-available", get(a, "aggr-space-attributes/size-available"));
				info.addNewChild("size-percentage-used", get(a, "aggr-space-attributes/percent-used-capacity"));
				info.addNewChild("disk-count", get(a, "aggr-raid-attributes/disk-count"));
				NaElement volumes = new NaElement("volumes");
				for (NaElement v : s.tables.get("volume").rows) {
					if (a.getChildContent("aggregate-name").equals(get(v, "volume-id-attributes/containing-aggregate-name"))) {
						volumes.addChildElem(wrap("contained-volume-info", new NaElement("name", get(v, "volume-id-attributes/name"))));
					}
				}
				info.addChildElem(volumes);
				info.addChildElem(wrap("plexes", wrap("plex-info", new NaElement("name", "/" + info.getChildContent("name") + "/plex0"))));
				aggregates.addChildElem(info);
			}
			c.out.addChildElem(aggregates);
		});
		// the seed's disks, one a data disk of each aggregate in their order (ControllerStandIn), and
		// the one plex of each aggregate
		h.put("disk-list-info", c -> {
			NaElement disks = new NaElement("disk-details");
			for (NaElement d : rows(s, c, "storage-disk-get-iter")) {
				NaElement info = new NaElement("disk-detail-info");
				info.addNewChild("name", d.getChildContent("disk-name"));
				info.addNewChild("raid-state", "spare".equals(get(d, "disk-raid-info/position")) ? "spare" : "present");
				info.addNewChild("raid-type", get(d, "disk-raid-info/position"));
				info.addNewChild("physical-space", String.valueOf(Long.parseLong(get(d, "disk-raid-info/physical-blocks")) * 4096));
				disks.addChildElem(info);
			}
			c.out.addChildElem(disks);
		});
		h.put("raid-info-listdisk", c -> {
			NaElement disks = new NaElement("disks");
			List<NaElement> all = rows(s, c, "storage-disk-get-iter");
			for (int i = 0; i < all.size(); i++) {
				NaElement info = new NaElement("disk-info");
				info.addNewChild("name", all.get(i).getChildContent("disk-name"));
				info.addNewChild("plex-id", String.valueOf(i));
				disks.addChildElem(info);
			}
			c.out.addChildElem(disks);
		});
		h.put("raid-info-listplex", c -> {
			NaElement plexes = new NaElement("plexes");
			List<NaElement> aggregates = rows(s, c, "aggr-get-iter");
			for (int i = 0; i < aggregates.size(); i++) {
				NaElement info = new NaElement("plex-info");
				info.addNewChild("raid-name", "/" + aggregates.get(i).getChildContent("aggregate-name") + "/plex0");
				info.addNewChild("id", String.valueOf(i));
				plexes.addChildElem(info);
			}
			c.out.addChildElem(plexes);
		});
		h.put("qtree-list", c -> {
			NaElement qtrees = new NaElement("qtrees");
			for (NaElement q : rows(s, c, "qtree-list-iter")) {
				if (c.arg("volume") == null || c.arg("volume").equals(q.getChildContent("volume"))) {
					put(q, "owning-vfiler", q.getChildContent("vserver"));
					qtrees.addChildElem(q);
				}
			}
			c.out.addChildElem(qtrees);
		});
		// a volume's options and autosize settings, as volume-set-option and volume-autosize-set keep
		// them in its record (autosize sizes in megabytes), and the quotas of its trees
		h.put("volume-options-list-info", c -> {
			NaElement v = s.volume(c, c.need("volume"));
			NaElement options = new NaElement("options");
			boolean atime = Boolean.parseBoolean(get(v, "volume-performance-attributes/is-atime-update-enabled"));
			for (String[] o : new String[][] { { "convert_ucode", get(v, "volume-language-attributes/is-convert-ucode-enabled") },
					{ "create_ucode", get(v, "volume-language-attributes/is-create-ucode-enabled") }, { "no_atime_update", String.valueOf(!atime) },
					{ "fractional_reserve", get(v, "volume-space-attributes/percentage-fractional-reserve") } }) {
				NaElement info = new NaElement("volume-option-info");
				info.addNewChild("name", o[0]);
				info.addNewChild("value", o[1].matches("true|false") ? Boolean.parseBoolean(o[1]) ? "on" : "off" : o[1]);
				options.addChildElem(info);
			}
			c.out.addChildElem(options);
		});
		h.put("volume-autosize-get", c -> {
			NaElement v = s.volume(c, c.need("volume"));
			c.put("is-enabled", get(v, "volume-autosize-attributes/is-enabled"));
			c.put("increment-size", Long.parseLong(get(v, "volume-autosize-attributes/increment-size")) >> 10);
			c.put("maximum-size", Long.parseLong(get(v, "volume-autosize-attributes/maximum-size")) >> 10);
		});
		h.put("quota-report", c -> {
			String volume = c.arg("volume") == null ? null : get(s.volume(c, c.arg("volume")), "volume-id-attributes/name");
			List<NaElement> quotas = rows(s, c, "quota-report-iter");
			quotas.removeIf(q -> volume != null && !volume.equals(q.getChildContent("volume")));
			list(c, "quotas", quotas, "tree");
		});
		Map<String, List<NaElement>> iterations = new java.util.HashMap<String, List<NaElement>>();
		int[] tags = { 0 };
		h.put("volume-list-info-iter-start", c -> {
			List<NaElement> volumes = new ArrayList<NaElement>();
			for (NaElement v : rows(s, c, "volume-get-iter")) {
				if (c.arg("volume") == null || c.arg("volume").equals(get(v, "volume-id-attributes/name"))) {
					NaElement info = new NaElement("volume-info");
					info.addNewChild("name", get(v, "volume-id-attributes/name"));
					info.addNewChild("uuid", get(v, "volume-id-attributes/instance-uuid"));
					info.addNewChild("type", "flex");
					info.addNewChild("state", get(v, "volume-state-attributes/state"));
					info.addNewChild("containing-aggregate", get(v, "volume-id-attributes/containing-aggregate-name"));
					info.addNewChild("size-total", get(v, "volume-space-attributes/size-total"));
					info.addNewChild("size-used", get(v, "volume-space-attributes/size-used"));
					info.addNewChild("size-available", get(v, "volume-space-attributes/size-available"));
					info.addNewChild("percentage-used", get(v, "volume-space-attributes/percentage-size-used"));
					info.addNewChild("snapshot-percent-reserved", get(v, "volume-space-attributes/percentage-snapshot-reserve"));
					info.addNewChild("space-reserve", get(v, "volume-space-attributes/space-guarantee"));
					info.addNewChild("space-reserve-enabled", "true");
					info.addNewChild("is-inconsistent", "false");
					// deduplication as the cluster's sis-get tells it, its times as dates
					NaElement status = first(s.run(c, "sis-get", "path", "/vol/" + info.getChildContent("name")).getChildByName("attributes"));
					NaElement sisInfo = new NaElement("sis-info");
					for (String field : new String[] { "state", "status", "type", "schedule" }) {
						sisInfo.addNewChild(field, status.getChildContent(field));
					}
					for (String field : new String[] { "begin", "end" }) {
						long at = Long.parseLong(status.getChildContent("last-op-" + field + "-timestamp"));
						if (at > 0) {
							sisInfo.addNewChild("last-operation-" + field, new java.util.Date(at * 1000).toString());
						}
					}
					info.addChildElem(wrap("sis", sisInfo));
					volumes.add(info);
				}
			}
			start(iterations, c, "volumes:" + tags[0]++, volumes);
		});
		h.put("volume-list-info-iter-next", c -> next(iterations, c, "volumes"));
		h.put("volume-list-info-iter-end", c -> iterations.remove(c.need("tag")));
		h.put("file-list-directory-iter-start", c -> start(iterations, c, "files:" + tags[0]++, rows(s, c, "file-list-directory-iter", "path", c.need("path"))));
		h.put("file-list-directory-iter-next", c -> next(iterations, c, "files"));
		h.put("file-list-directory-iter-end", c -> iterations.remove(c.need("tag")));
		// NFS exports: the rules of each vfiler by pathname, taking effect as they are written
		Map<String, NaElement> exports = new java.util.LinkedHashMap<String, NaElement>();
		h.put("nfs-exportfs-list-rules-2", c -> {
			NaElement rules = new NaElement("rules");
			exports.forEach((key, rule) -> {
				if (key.startsWith(c.vserver + ":") && (c.arg("pathname") == null || c.arg("pathname").equals(rule.getChildContent("pathname")))) {
					rules.addChildElem(ControllerStandIn.copy(rule));
				}
			});
			c.out.addChildElem(rules);
		});
		for (String api : new String[] { "nfs-exportfs-append-rules-2", "nfs-exportfs-modify-rule-2" }) {
			h.put(api, c -> {
				for (NaElement rule : children(c.in.getChildByName(api.contains("append") ? "rules" : "rule"))) {
					String key = c.vserver + ":" + rule.getChildContent("pathname");
					if (api.contains("modify") && !exports.containsKey(key)) {
						throw new Failure(13001, "No export rule for " + rule.getChildContent("pathname"));
					}
					s.existing(c, ControllerStandIn.value(rule.getChildContent("actual-pathname"), rule.getChildContent("pathname")));
					NaElement kept = ControllerStandIn.copy(rule);
					// listed with its security flavors as sec-flavor-info elements, "sys" unless named
					for (NaElement sec : children(kept.getChildByName("security-rules"))) {
						NaElement flavor = sec.getChildByName("sec-flavor");
						if (flavor == null || !flavor.hasChildren()) {
							sec.getChildren().remove(flavor);
							put(sec, "sec-flavor/sec-flavor-info/flavor", flavor == null || flavor.getContent().isEmpty() ? "sys" : flavor.getContent());
						}
					}
					exports.put(key, kept);
				}
			});
		}
		h.put("nfs-exportfs-load-exports", c -> {
		});
		// a destroyed volume's rules go with it
		Handler destroy = h.get("volume-destroy");
		h.put("volume-destroy", c -> {
			destroy.handle(c);
			exports.keySet().removeIf(key -> (key + "/").startsWith(c.vserver + ":/vol/" + c.arg("name") + "/"));
		});
		h.put("nfs-exportfs-delete-rules", c -> {
			for (NaElement path : children(c.in.getChildByName("pathnames"))) {
				if (exports.remove(c.vserver + ":" + path.getChildContent("name")) == null) {
					throw new Failure(13001, "No export rule for " + path.getChildContent("name"));
				}
			}
		});
		// the rule of the longest exported pathname that holds the path; read-write hosts may also read
		h.put("nfs-exportfs-check-permission", c -> {
			String path = c.need("pathname");
			NaElement rule = null;
			for (Map.Entry<String, NaElement> e : exports.entrySet()) {
				String at = e.getValue().getChildContent("pathname");
				if (e.getKey().startsWith(c.vserver + ":") && (path.equals(at) || path.startsWith(at + "/"))
						&& (rule == null || at.length() > rule.getChildContent("pathname").length())) {
					rule = e.getValue();
				}
			}
			boolean permitted = false;
			for (NaElement sec : children(rule == null ? null : rule.getChildByName("security-rules"))) {
				for (String list : c.need("permission").equals("read-only") ? new String[] { "read-only", "read-write" } : new String[] { c.arg("permission") }) {
					permitted |= children(sec.getChildByName(list)).stream().anyMatch(host -> ControllerStandIn.takes(host.getChildContent("name"), c.arg("host")));
				}
			}
			c.put("is-permissible", permitted);
		});
		// SnapVault: schedules and snapshots of primary volumes, seeded relationships
		List<NaElement> schedules = new ArrayList<NaElement>();
		List<NaElement> vaults = new ArrayList<NaElement>();
		for (String pair : s.list("snapvault")) {
			NaElement info = new NaElement("snapvault-status-info");
			for (String end : new String[] { "source", "destination" }) {
				info.addNewChild(end + "-system", s.seed.getProperty("cluster.name"));
				info.addNewChild(end + "-path", pair.split(">")[end.equals("source") ? 0 : 1]);
			}
			info.addNewChild("state", "uninitialized");
			info.addNewChild("status", "idle");
			vaults.add(info);
		}
		h.put("snapvault-primary-set-snapshot-schedule", c -> {
			NaElement schedule = first(c.in.getChildByName("snapshot-schedule"));
			if (schedule == null) {
				throw new Failure(13115, "Missing input: snapshot-schedule");
			}
			s.volume(c, schedule.getChildContent("volume-name"));
			schedules.removeIf(old -> same(old, schedule.getChildContent("volume-name"), schedule.getChildContent("schedule-name")));
			schedules.add(ControllerStandIn.copy(schedule));
		});
		h.put("snapvault-primary-snapshot-schedule-list-info", c -> {
			NaElement list = new NaElement("snapshot-schedules");
			schedules.stream().filter(old -> same(old, c.arg("volume-name"), null)).forEach(old -> list.addChildElem(ControllerStandIn.copy(old)));
			c.out.addChildElem(list);
		});
		h.put("snapvault-primary-delete-snapshot-schedule", c -> {
			if (!schedules.removeIf(old -> same(old, c.need("volume-name"), c.arg("schedule-name")))) {
				throw new Failure(13001, "No snapshot schedule on volume " + c.arg("volume-name"));
			}
		});
		h.put("snapvault-primary-initiate-snapshot-create", c -> {
			String volume = c.need("volume-name");
			String name = c.need("schedule-name");
			NaElement schedule = schedules.stream().filter(old -> same(old, volume, name)).findFirst()
					.orElseThrow(() -> new Failure(13001, "No snapshot schedule " + name + " on volume " + volume));
			// the snapshots of a schedule are NAME.0 (newest), NAME.1, ... up to its retention count
			List<String> snapshots = s.list("snapvault.snapshots." + volume);
			List<String> kept = new ArrayList<String>();
			for (String old : snapshots) {
				int at = old.lastIndexOf('.');
				boolean ours = old.substring(0, at).equals(name);
				int next = Integer.parseInt(old.substring(at + 1)) + 1;
				if (!ours || next < Long.parseLong(schedule.getChildContent("retention-count"))) {
					kept.add(ours ? name + "." + next : old);
				}
			}
			kept.add(0, name + ".0");
			s.seed.setProperty("snapvault.snapshots." + volume, String.join(",", kept));
			for (NaElement vault : vaults) {
				String from = vault.getChildContent("source-path");
				if (from.equals("/vol/" + volume) || from.startsWith("/vol/" + volume + "/")) {
					put(vault, "base-snapshot", name + ".0");
					transfer(s, c, vault, "scheduled");
				}
			}
		});
		for (String side : new String[] { "primary", "secondary" }) {
			String api = "snapvault-" + side + "-relationship-status-list-iter-";
			String system = side.equals("primary") ? "source-system" : "destination-system";
			h.put(api + "start", c -> {
				List<NaElement> hits = new ArrayList<NaElement>();
				vaults.stream().filter(v -> s.seed.getProperty("cluster.name").equals(v.getChildContent(system)))
						.forEach(v -> hits.add(ControllerStandIn.copy(v)));
				start(iterations, c, side + ":" + tags[0]++, hits);
			});
			h.put(api + "next", c -> next(iterations, c, "status-list"));
			h.put(api + "end", c -> iterations.remove(c.need("tag")));
		}
		h.put("snapvault-secondary-initiate-incremental-transfer", c -> {
			String path = c.need("secondary-path");
			NaElement vault = vaults.stream().filter(v -> path.equals(v.getChildContent("destination-path"))).findFirst()
					.orElseThrow(() -> new Failure(13001, "No SnapVault relationship to " + path));
			if ("uninitialized".equals(vault.getChildContent("state"))) {
				throw new Failure(13001, "SnapVault relationship to " + path + " has no baseline transfer");
			}
			transfer(s, c, vault, "update");
		});
		// a restore copies a secondary path of this filer to a new primary path, an incremental one
		// over an existing primary path
		for (String kind : new String[] { "", "incremental-" }) {
			h.put("snapvault-primary-initiate-" + kind + "restore-transfer", c -> {
				if (!s.seed.getProperty("cluster.name").equals(c.need("secondary-system"))) {
					throw new Failure(13001, "Unknown secondary system " + c.arg("secondary-system"));
				}
				Path from = s.existing(c, c.need("secondary-path"));
				Path to = s.file(c, c.need("primary-path"));
				if (Files.exists(to) == kind.isEmpty()) {
					throw new Failure(kind.isEmpty() ? 17 : 2, "Primary path " + c.arg("primary-path") + (kind.isEmpty() ? " exists" : " does not exist"));
				}
				ProtectionHandlers.copyTree(from, to);
			});
		}
		// clones of files, made at their start; their status then tells they are completed
		List<NaElement> clones = new ArrayList<NaElement>();
		h.put("clone-start", c -> {
			Path[] files = s.sourceAndTarget(c, c.need("source-path"), c, c.need("destination-path"), false);
			Files.copy(files[0], files[1]);
			NaElement ops = new NaElement("ops-info");
			ops.addNewChild("clone-op-id", String.valueOf(clones.size() + 1));
			ops.addNewChild("clone-state", "completed");
			ops.addNewChild("source-file", c.arg("source-path"));
			ops.addNewChild("destination-file", c.arg("destination-path"));
			ops.addNewChild("percent-done", "100");
			ops.addNewChild("blocks-copied", "0");
			ops.addNewChild("total-blocks", String.valueOf((Files.size(files[1]) + 4095) / 4096));
			clones.add(ops);
			c.out.addChildElem(wrap("clone-id", wrap("clone-id-info", new NaElement("clone-op-id", ops.getChildContent("clone-op-id")))));
		});
		h.put("clone-list-status", c -> {
			String id = get(c.in, "clone-id/clone-id-info/clone-op-id");
			NaElement ops = clones.stream().filter(o -> o.getChildContent("clone-op-id").equals(id)).findFirst()
					.orElseThrow(() -> new Failure(13001, "No clone operation " + id));
			c.out.addChildElem(wrap("status", ControllerStandIn.copy(ops)));
		});
		// a consistency group's snapshot is deleted as one snapshot of several volumes
		h.put("cg-delete", c -> {
			NaElement delete = new NaElement("snapshot-multidelete");
			delete.addNewChild("snapshot", c.need("snapshot"));
			NaElement names = new NaElement("volume-names");
			children(c.in.getChildByName("volumes")).forEach(v -> names.addNewChild("volume-name", v.getContent()));
			delete.addChildElem(names);
			s.handlers.get("snapshot-multidelete").handle(new Call(delete, c.vserver));
		});
		// CIFS shares, as the cluster's
		h.put("cifs-share-list-iter-start", c -> {
			List<NaElement> shares = new ArrayList<NaElement>();
			for (NaElement share : rows(s, c, "cifs-share-get-iter")) {
				NaElement info = new NaElement("cifs-share-info");
				info.addNewChild("share-name", share.getChildContent("share-name"));
				info.addNewChild("mount-point", share.getChildContent("path"));
				shares.add(info);
			}
			start(iterations, c, "cifs:" + tags[0]++, shares);
		});
		h.put("cifs-share-list-iter-next", c -> next(iterations, c, "cifs-shares"));
		h.put("cifs-share-list-iter-end", c -> iterations.remove(c.need("tag")));
		// SnapMirror: turned on (seed key snapmirror.state unset or on) or off; its relationships are
		// the cluster's records (ProtectionHandlers), to locations "vfiler:volume" or "volume"
		h.put("snapmirror-on", c -> s.seed.setProperty("snapmirror.state", "on"));
		h.put("snapmirror-off", c -> s.seed.setProperty("snapmirror.state", "off"));
		// schedules of the relationships to each destination location, as set
		Map<String, NaElement> mirrorSchedules = new java.util.HashMap<String, NaElement>();
		h.put("snapmirror-set-schedule", c -> {
			ProtectionHandlers.location(c, c.need("source-location"));
			mirrorSchedules.put(ProtectionHandlers.location(c, c.need("destination-location")), ControllerStandIn.copy(c.in));
		});
		h.put("snapmirror-delete-schedule", c -> {
			if (mirrorSchedules.remove(ProtectionHandlers.location(c, c.need("destination-location"))) == null) {
				throw new Failure(13001, "No SnapMirror schedule to " + c.arg("destination-location"));
			}
		});
		h.put("snapmirror-get-status", c -> {
			boolean on = !"off".equals(s.seed.getProperty("snapmirror.state"));
			String location = c.arg("location") == null ? null : ProtectionHandlers.location(c, c.arg("location"));
			NaElement list = new NaElement("snapmirror-status");
			for (NaElement r : s.tables.get("snapmirror-get-iter").rows) {
				if (on && (location == null || location.equals(r.getChildContent("source-location"))
						|| location.equals(r.getChildContent("destination-location")))) {
					NaElement info = new NaElement("snapmirror-status-info");
					info.addNewChild("source-location", r.getChildContent("source-location"));
					info.addNewChild("destination-location", r.getChildContent("destination-location"));
					info.addNewChild("state", r.getChildContent("mirror-state"));
					info.addNewChild("status", r.getChildContent("relationship-status"));
					for (String[] field : new String[][] { { "lag-time", "lag-time" }, { "mirror-timestamp", "last-transfer-end-timestamp" },
							{ "last-transfer-size", "last-transfer-size" }, { "transfer-progress", "" }, { "last-transfer-duration", "" } }) {
						info.addNewChild(field[0], ControllerStandIn.value(r.getChildContent(field[1]), "0"));
					}
					list.addChildElem(info);
				}
			}
			c.put("is-available", on);
			c.out.addChildElem(list);
		});
		h.put("snapmirror-get-volume-status", c -> {
			String at = c.vserver + ":" + get(s.volume(c, c.need("volume")), "volume-id-attributes/name");
			List<NaElement> mirrors = s.tables.get("snapmirror-get-iter").rows;
			c.put("is-source", mirrors.stream().anyMatch(r -> at.equals(r.getChildContent("source-location"))));
			c.put("is-destination", mirrors.stream().anyMatch(r -> at.equals(r.getChildContent("destination-location"))));
			c.put("is-transfer-broken", mirrors.stream().anyMatch(r -> at.equals(r.getChildContent("destination-location"))
					&& "broken-off".equals(r.getChildContent("mirror-state"))));
		});
		// SAN: LUNs, igroups, portsets, iSCSI sessions and LUN statistics are the cluster's records of
		// the request's vserver (SanHandlers); a LUN clone copies its parent's file in a snapshot
		h.put("lun-list-info", c -> list(c, "luns", rows(s, c, "lun-get-iter", "path", c.arg("path"), 9017, "No such LUN exists: %s"),
				"path", "uuid", "multiprotocol-type", "share-state", "serial-number", "online", "read-only",
				"is-space-reservation-enabled", "size", "size-used", "creation-timestamp"));
		h.put("igroup-list-info", c -> list(c, "initiator-groups", rows(s, c, "igroup-get-iter", "initiator-group-name",
				c.arg("initiator-group-name"), 9003, "Initiator group %s does not exist"), "initiator-group-name", "initiator-group-type",
				"initiator-group-os-type", "initiator-group-alua-enabled", "initiator-group-portset-name", "initiators"));
		h.put("portset-list-info", c -> list(c, "portset-sets", rows(s, c, "portset-get-iter"),
				"portset-name", "portset-type", "portset-port-info", "initiator-group-info"));
		h.put("iscsi-session-list-info", c -> list(c, "iscsi-session-list-entries", rows(s, c, "iscsi-session-get-iter"),
				"initiator-nodename", "initiator-alias", "iscsi-session-connection-list-entries"));
		h.put("lun-stats-list-info", c -> list(c, "lun-stats", rows(s, c, "lun-stats-get-iter", "path", c.arg("path"), 9017, "No such LUN exists: %s"),
				"path", "vserver", "block-size", "read-ops", "write-ops", "other-ops", "read-blocks", "write-blocks", "scsi-errors", "last-zeroed"));
		h.put("lun-create-clone", c -> {
			String parent = c.need("parent-lun-path");
			NaElement lun = rows(s, c, "lun-get-iter", "path", parent, 9017, "No such LUN exists: %s").get(0);
			String volume = lun.getChildContent("volume");
			String snapshot = c.need("parent-snap");
			if (rows(s, c, "snapshot-get-iter").stream().noneMatch(n -> volume.equals(n.getChildContent("volume")) && snapshot.equals(n.getChildContent("name")))) {
				throw new Failure(15661, "Snapshot " + snapshot + " of volume " + volume + " does not exist");
			}
			// SanHandlers keeps a snapshot's files under <data>/.snapshots/<vserver>/<volume>/<name>
			Path from = s.data.toPath().resolve(".snapshots").resolve(c.vserver).resolve(volume).resolve(snapshot)
					.resolve(parent.substring(6 + volume.length()));
			String path = c.need("path");
			Path to = s.file(c, path);
			if (!Files.isRegularFile(from)) {
				throw new Failure(9017, "No such LUN exists in snapshot " + snapshot + ": " + parent);
			}
			if (Files.exists(to) || !path.startsWith("/vol/" + volume + "/")) {
				throw new Failure(17, "LUN " + path + " exists or is not in volume " + volume);
			}
			Files.copy(from, to);
			s.run(c, "lun-create-from-file", "file-name", path, "ostype", lun.getChildContent("multiprotocol-type"),
					"space-reservation-enabled", ControllerStandIn.value(c.arg("space-reservation-enabled"), "true"));
		});
		// copy offload as the seed sets it (copyoffload.state); SNMP's global status: normal unless a
		// volume of the filer is full
		h.put("copyoffload-show", c -> c.put("copyoffload-state", s.seed.getProperty("copyoffload.state", "disabled")));
		h.put("snmp-get", c -> {
			List<String> full = new ArrayList<String>();
			for (NaElement v : rows(s, new Call(c.in, null), "volume-get-iter")) {
				if ("online".equals(get(v, "volume-state-attributes/state")) && "0".equals(get(v, "volume-space-attributes/size-available"))) {
					full.add("/vol/" + get(v, "volume-id-attributes/name") + " is full.");
				}
			}
			switch (c.need("object-id")) {
			case ".1.3.6.1.4.1.789.1.2.2.4.0": c.put("value", full.isEmpty() ? 3 : 4); break;
			case ".1.3.6.1.4.1.789.1.2.2.25.0": c.put("value", full.isEmpty() ? "The system's global status is normal." : String.join(" ", full)); break;
			default: throw new Failure(13001, "Unknown object-id " + c.arg("object-id"));
			}
		});
		// a filer without the cluster failover licence has no failover partner to tell of
		Handler cf = h.get("cf-status");
		h.put("cf-status", c -> {
			if (!s.list("licenses").contains("cluster")) {
				throw new Failure(13114, "Cluster failover is not licensed");
			}
			cf.handle(c);
		});
		h.put("license-list-info", c -> {
			NaElement licenses = new NaElement("licenses");
			for (String service : s.list("licenses")) {
				NaElement info = new NaElement("license-info");
				info.addNewChild("service", service);
				info.addNewChild("is-licensed", "true");
				licenses.addChildElem(info);
			}
			c.out.addChildElem(licenses);
		});
	}

	/** The records the cluster's -get-iter of that name answers to the request's vserver, with the arguments (name, value, ..). */
	private static List<NaElement> rows(ControllerStandIn s, Call c, String iter, String... args) throws IOException {
		String[] all = java.util.Arrays.copyOf(args, args.length + 2);
		all[args.length] = "max-records";
		all[args.length + 1] = String.valueOf(Integer.MAX_VALUE);
		return children(s.run(c, iter, all).getChildByName("attributes-list"));
	}

	/** The cluster's records whose field has the value (all of them when it is null); none fails with that errno. */
	private static List<NaElement> rows(ControllerStandIn s, Call c, String iter, String field, String value, int errno, String missing)
			throws IOException {
		List<NaElement> hits = rows(s, c, iter);
		if (value != null) {
			hits.removeIf(r -> !value.equals(r.getChildContent(field)));
			if (hits.isEmpty()) {
				throw new Failure(errno, String.format(missing, value));
			}
		}
		return hits;
	}

	/** Answers the records in a list of that name, each with only the named fields. */
	private static void list(Call c, String listName, List<NaElement> records, String... fields) {
		NaElement list = new NaElement(listName);
		records.forEach(r -> list.addChildElem(SanHandlers.copy(r, fields)));
		c.out.addChildElem(list);
	}

	/** Copies a relationship's primary path over its secondary path, as a transfer of that type. */
	private static void transfer(ControllerStandIn s, Call c, NaElement vault, String type) throws IOException {
		String from = vault.getChildContent("source-path");
		long size = ProtectionHandlers.copyTree(s.existing(c, from), s.file(c, vault.getChildContent("destination-path")));
		put(vault, "state", "snapvaulted");
		put(vault, "last-transfer-type", type);
		put(vault, "last-transfer-size", String.valueOf(size));
		put(vault, "last-transfer-from-system", vault.getChildContent("source-system"));
		put(vault, "last-transfer-from-path", from);
		put(vault, "mirror-timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		put(vault, "lag-time", "0");
	}

	/** Starts an iteration over the records: answers their number and the tag that reads them. */
	private static void start(Map<String, List<NaElement>> iterations, Call c, String tag, List<NaElement> records) {
		iterations.put(tag, records);
		c.put("records", records.size());
		c.put("tag", tag);
	}

	/** Answers the next records of the iteration the request's tag names, in a list of that name. */
	private static void next(Map<String, List<NaElement>> iterations, Call c, String listName) {
		List<NaElement> hits = iterations.get(c.need("tag"));
		NaElement list = new NaElement(listName);
		for (int i = Integer.parseInt(c.need("maximum")); i > 0 && hits != null && !hits.isEmpty(); i--) {
			list.addChildElem(hits.remove(0));
		}
		c.put("records", list.getChildren().size());
		c.out.addChildElem(list);
	}

	private static boolean same(NaElement schedule, String volume, String name) {
		return (volume == null || volume.equals(schedule.getChildContent("volume-name")))
				&& (name == null || name.equals(schedule.getChildContent("schedule-name")));
	}

	private static NaElement vfiler(ControllerStandIn s, String name) {
		for (NaElement vs : s.tables.get("vserver").rows) {
			if (name.equals(vs.getChildContent("vserver-name")) && "data".equals(vs.getChildContent("vserver-type"))) {
				return vs;
			}
		}
		throw new Failure(13001, "vfiler " + name + " does not exist");
	}
}
