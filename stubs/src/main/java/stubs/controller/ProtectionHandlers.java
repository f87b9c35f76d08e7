/*
 * Part of the controller stand-in (see ControllerStandIn): the requests of data protection and of
 * the cluster's vservers, used by the tests of 003_com (SnapMirror, vservers and peers, the site
 * switch state, NDMP). SnapMirror relationships are records of the stand-in; a transfer copies the
 * source volume's files over the destination's, a restore the other way; their schedules are cron
 * job records. Cluster and vserver peers come from the seed
 * (peers=NAME, peer.NAME.uuid, peer.NAME.address; vserver.VS.peers=VS2@CLUSTER), the site switch
 * state too (mcc.local-mode, mcc.remote-mode; unset: none; a sync_destination vserver runs only
 * in switchover) and can be changed with switchSite. The password NDMP takes is seeded as ndmp.password. Of the command line it knows the
 * NDMP service commands, ifconfig, qtree security, SAN commands and a filer's own ndmpcopy and df.
 */
package stubs.controller;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import netapp.manage.NaElement;

import stubs.controller.ControllerStandIn.Call;
import stubs.controller.ControllerStandIn.Failure;
import stubs.controller.ControllerStandIn.Handler;
import stubs.controller.ControllerStandIn.Table;

import static stubs.controller.ControllerStandIn.get;
import static stubs.controller.ControllerStandIn.put;

/**
 * Registers the request handlers in the given controller's shared handler map. One Table holds the
 * relationship list and is stored under both snapmirror-get-iter and
 * snapmirror-get-destination-iter, so both queries see the same rows. The cron schedules are kept
 * in a list that only the handler lambdas can reach, so they exist only for that registration.
 * Transfers, restores and ndmpcopy move real files under the volume folders, and vserver-destroy
 * and vserver-rename change every table that has an owner column.
 */
public final class ProtectionHandlers {

	private ProtectionHandlers() {
	}

	/** Sets the site switch state the stand-in's cluster reports; null: not configured, unknown. */
	public static synchronized void switchSite(ControllerStandIn s, String localMode, String remoteMode) {
		if (localMode == null) {
			s.seed.remove("mcc.local-mode");
		} else {
			s.seed.setProperty("mcc.local-mode", localMode);
		}
		if (remoteMode == null) {
			s.seed.remove("mcc.remote-mode");
		} else {
			s.seed.setProperty("mcc.remote-mode", remoteMode);
		}
		siteStates(s);
	}

	/** A site switch pair's destination vservers run only while their site has switched over. */
	static void siteStates(ControllerStandIn s) {
		for (NaElement vs : s.tables.get("vserver").rows) {
			if ("sync_destination".equals(vs.getChildContent("vserver-subtype"))) {
				put(vs, "operational-state", "switchover".equals(s.seed.getProperty("mcc.local-mode")) ? "running" : "stopped");
			}
		}
	}

	static void register(ControllerStandIn s) {
		DfmHandlers.register(s);
		FilerHandlers.register(s);
		Map<String, Handler> h = s.handlers;
		Table mirrors = new Table(null);
		s.tables.put("snapmirror-get-iter", mirrors);
		s.tables.put("snapmirror-get-destination-iter", mirrors);
		List<NaElement> rows = mirrors.rows;

		h.put("snapmirror-create", c -> create(s, c, ControllerStandIn.value(c.arg("relationship-type"), "data_protection")));
		h.put("snapmirror-initialize", c -> {
			NaElement r = find(rows, location(c, c.need("destination-location")));
			if (r == null) {
				r = create(s, c, "data_protection");
			}
			if (!"uninitialized".equals(r.getChildContent("mirror-state"))) {
				throw new Failure(13001, "Destination " + r.getChildContent("destination-location") + " is already initialized");
			}
			transfer(s, r, "initialize");
		});
		h.put("snapmirror-update", c -> {
			NaElement r = existing(rows, c);
			if (!"snapmirrored".equals(r.getChildContent("mirror-state"))) {
				throw new Failure(13001, "Relationship to " + r.getChildContent("destination-location") + " is "
						+ r.getChildContent("mirror-state"));
			}
			transfer(s, r, "update");
		});
		h.put("snapmirror-break", c -> {
			NaElement r = existing(rows, c);
			if (!"snapmirrored".equals(r.getChildContent("mirror-state"))) {
				throw new Failure(13001, "Relationship to " + r.getChildContent("destination-location") + " is not snapmirrored");
			}
			put(r, "mirror-state", "broken-off");
			put(end(s, r, "destination"), "volume-id-attributes/type", "rw");
		});
		h.put("snapmirror-resync", c -> {
			NaElement r = existing(rows, c);
			if (!"broken-off".equals(r.getChildContent("mirror-state"))) {
				throw new Failure(13001, "Relationship to " + r.getChildContent("destination-location") + " is not broken off");
			}
			put(end(s, r, "destination"), "volume-id-attributes/type", "dp");
			transfer(s, r, "resync");
		});
		// This only checks that the relationship exists and changes nothing, whereas ONTAP's
		// snapmirror-release also removes the relationship's information and its base snapshots
		// from the source.
		h.put("snapmirror-release", c -> existing(rows, c));
		h.put("snapmirror-destroy", c -> rows.remove(existing(rows, c)));
		h.put("snapmirror-get", c -> {
			List<NaElement> hits = new ArrayList<NaElement>();
			for (NaElement r : rows) {
				if (same(r, "destination-location", c.arg("destination-location") == null ? null : location(c, c.arg("destination-location")))
						&& same(r, "source-location", c.arg("source-location") == null ? null : location(c, c.arg("source-location")))
						&& same(r, "destination-vserver", c.arg("destination-vserver"))
						&& same(r, "destination-volume", c.arg("destination-volume"))
						&& (c.vserver == null || c.vserver.equals(r.getChildContent("destination-vserver"))
								|| c.vserver.equals(r.getChildContent("source-vserver")))) {
					hits.add(ControllerStandIn.copy(r));
				}
			}
			if (hits.isEmpty() && !c.in.getChildren().isEmpty()) {
				throw new Failure(15661, "There are no entries matching your query");
			}
			NaElement attributes = new NaElement("attributes");
			hits.forEach(attributes::addChildElem);
			c.out.addChildElem(attributes);
		});

		h.put("snapmirror-update-iter", c -> {
			NaElement query = ControllerStandIn.first(c.in.getChildByName("query"));
			int succeeded = 0;
			int failed = 0;
			for (NaElement r : rows) {
				if ((query == null || ControllerStandIn.matches(r, query))
						&& (c.vserver == null || c.vserver.equals(r.getChildContent("destination-vserver")))) {
					if ("snapmirrored".equals(r.getChildContent("mirror-state"))) {
						transfer(s, r, "update");
						succeeded++;
					} else {
						failed++;
					}
				}
			}
			if (succeeded + failed == 0) {
				throw new Failure(15661, "There are no entries matching your query");
			}
			c.put("num-succeeded", succeeded);
			c.put("num-failed", failed);
		});
		// the destination volume's files become those of the source, or of the source's snapshot
		h.put("snapmirror-restore", c -> {
			String[] source = location(c, c.need("source-location")).split(":");
			String[] destination = location(c, c.need("destination-location")).split(":");
			Path from = s.volumeDir(s.volume(new Call(c.in, source[0]), source[1]));
			if (c.arg("source-snapshot") != null) {
				from = s.data.toPath().resolve(".snapshots").resolve(source[0]).resolve(source[1]).resolve(c.arg("source-snapshot"));
				if (!Files.isDirectory(from)) {
					throw new Failure(15661, "Snapshot " + c.arg("source-snapshot") + " of volume " + source[1] + " does not exist");
				}
			}
			Path to = s.volumeDir(s.volume(new Call(c.in, destination[0]), destination[1]));
			delete(to);
			copyTree(from, to);
		});
		// schedules of relationships: cron jobs (minute, hour, day, month, day-of-week lists)
		List<NaElement> schedules = new ArrayList<NaElement>();
		for (String op : new String[] { "create", "modify" }) {
			h.put("job-schedule-cron-" + op, c -> {
				String name = c.need("job-schedule-name");
				NaElement old = schedule(schedules, name, op.equals("modify"));
				if (old != null && op.equals("create")) {
					throw new Failure(13130, "Schedule " + name + " already exists");
				}
				NaElement info = old == null ? new NaElement("job-schedule-cron-info") : old;
				ControllerStandIn.put(info, "job-schedule-name", name);
				for (String field : new String[] { "minute", "hour", "day", "month", "day-of-week" }) {
					NaElement given = c.in.getChildByName("job-schedule-cron-" + field);
					if (given != null) {
						NaElement values = new NaElement(given.getName());
						for (NaElement value : given.getChildren()) {
							for (String one : value.getContent().split(",")) {
								if (!one.trim().matches("-?\\d+")) {
									throw new Failure(13115, "Invalid " + value.getName() + " " + value.getContent());
								}
								values.addNewChild(value.getName(), one.trim());
							}
						}
						ControllerStandIn.remove(info, given.getName());
						info.addChildElem(values);
					}
				}
				if (old == null) {
					schedules.add(info);
				}
			});
		}
		h.put("job-schedule-cron-get", c -> c.out.addChildElem(ControllerStandIn.wrap("attributes",
				ControllerStandIn.copy(schedule(schedules, c.need("job-schedule-name"), true)))));
		// a relationship keeps no schedule that is destroyed
		h.put("job-schedule-cron-destroy", c -> {
			String name = c.need("job-schedule-name");
			schedules.remove(schedule(schedules, name, true));
			rows.stream().filter(r -> name.equals(r.getChildContent("schedule"))).forEach(r -> ControllerStandIn.remove(r, "schedule"));
		});
		h.put("snapmirror-modify", c -> {
			NaElement r = existing(rows, c);
			if (c.arg("schedule") != null) {
				put(r, "schedule", schedule(schedules, c.arg("schedule"), true).getChildContent("job-schedule-name"));
			}
		});

		// cluster and vserver peers, as seeded
		Table clusterPeers = new Table(null);
		s.tables.put("cluster-peer-get-iter", clusterPeers);
		for (String peer : s.list("peers")) {
			NaElement info = new NaElement("cluster-peer-info");
			info.addNewChild("cluster-name", peer);
			info.addNewChild("cluster-uuid", s.seed.getProperty("peer." + peer + ".uuid"));
			info.addNewChild("availability", "available");
			info.addNewChild("is-cluster-healthy", "true");
			put(info, "peer-addresses/remote-inet-address", s.seed.getProperty("peer." + peer + ".address"));
			clusterPeers.rows.add(info);
		}
		Table vserverPeers = new Table("vserver");
		s.tables.put("vserver-peer-get-iter", vserverPeers);
		for (String vserver : s.list("vservers")) {
			for (String peer : s.list("vserver." + vserver + ".peers")) {
				NaElement info = new NaElement("vserver-peer-info");
				info.addNewChild("vserver", vserver);
				info.addNewChild("peer-vserver", peer.split("@")[0]);
				info.addNewChild("peer-cluster", peer.split("@")[1]);
				info.addNewChild("peer-state", "peered");
				put(info, "applications/vserver-peer-application", "snapmirror");
				vserverPeers.rows.add(info);
			}
		}

		h.put("metrocluster-get", c -> {
			String local = s.seed.getProperty("mcc.local-mode");
			if (local == null) {
				throw new Failure(13001, "No site switch is configured");
			}
			NaElement info = new NaElement("metrocluster-info");
			info.addNewChild("local-cluster-name", s.seed.getProperty("cluster.name"));
			info.addNewChild("local-mode", local);
			if (s.seed.getProperty("mcc.remote-mode") != null) {
				info.addNewChild("remote-mode", s.seed.getProperty("mcc.remote-mode"));
			}
			NaElement attributes = new NaElement("attributes");
			attributes.addChildElem(info);
			c.out.addChildElem(attributes);
		});

		h.put("vserver-create", c -> {
			String name = c.need("vserver-name");
			if (vserver(s, name) != null) {
				throw new Failure(13130, "Vserver " + name + " already exists");
			}
			String aggr = c.need("root-volume-aggregate");
			if (s.tables.get("aggr").rows.stream().noneMatch(a -> aggr.equals(a.getChildContent("aggregate-name")))) {
				throw new Failure(13115, "Aggregate " + aggr + " does not exist");
			}
			String root = c.need("root-volume");
			NaElement vs = s.addVserver(name, "data", UUID.randomUUID().toString());
			put(vs, "nfs", "false");
			put(vs, "root-volume", root);
			put(vs, "root-volume-aggregate", aggr);
			s.addExportPolicy(name, "default");
			NaElement v = s.addVolume(name, root, aggr, 20L << 20, "volume", "/");
			put(v, "volume-state-attributes/is-vserver-root", "true");
			put(v, "volume-security-attributes/style", ControllerStandIn.value(c.arg("root-volume-security-style"), "unix"));
			Files.createDirectories(s.volumeDir(v));
		});
		h.put("vserver-destroy", c -> {
			String name = c.need("vserver-name");
			NaElement vs = vserver(s, name);
			if (vs == null || !"data".equals(vs.getChildContent("vserver-type"))) {
				throw new Failure(15698, "Vserver " + name + " does not exist");
			}
			for (NaElement v : s.tables.get("volume").rows) {
				if (name.equals(get(v, "volume-id-attributes/owning-vserver-name"))
						&& !get(v, "volume-id-attributes/name").equals(vs.getChildContent("root-volume"))) {
					throw new Failure(13001, "Vserver " + name + " still has volume " + get(v, "volume-id-attributes/name"));
				}
			}
			for (Table t : s.tables.values()) {
				if (t.owner != null) {
					t.rows.removeIf(row -> name.equals(get(row, t.owner)));
				}
			}
			delete(s.data.toPath().resolve(name));
		});
		// its records, seed keys and folders take the new name
		h.put("vserver-rename", c -> {
			String name = c.need("vserver-name");
			String newName = c.need("new-name");
			NaElement vs = vserver(s, name);
			if (vs == null || !"data".equals(vs.getChildContent("vserver-type"))) {
				throw new Failure(15698, "Vserver " + name + " does not exist");
			}
			if (vserver(s, newName) != null || !newName.matches("[A-Za-z][A-Za-z0-9._-]{0,46}")) {
				throw new Failure(13130, "Vserver " + newName + " already exists or is not a valid name");
			}
			for (Table t : s.tables.values()) {
				if (t.owner != null) {
					t.rows.stream().filter(row -> name.equals(get(row, t.owner))).forEach(row -> put(row, t.owner, newName));
				}
			}
			for (String key : s.seed.stringPropertyNames()) {
				if (key.startsWith("vserver." + name + ".")) {
					s.seed.setProperty("vserver." + newName + key.substring(8 + name.length()), (String) s.seed.remove(key));
				}
			}
			s.seed.setProperty("vservers", String.join(",", s.list("vservers").stream().map(n -> n.equals(name) ? newName : n).toArray(String[]::new)));
			for (Path folder : new Path[] { s.data.toPath(), s.data.toPath().resolve(".snapshots") }) {
				if (Files.exists(folder.resolve(name))) {
					Files.move(folder.resolve(name), folder.resolve(newName));
				}
			}
		});
		h.put("vserver-stop", c -> state(s, c, "stopped"));
		h.put("vserver-start", c -> state(s, c, "running"));

		h.putIfAbsent("file-rename-file", c -> {
			Path from = s.existing(c, c.need("from-path"));
			Path to = s.file(c, c.need("to-path"));
			if (!Files.isDirectory(to.getParent())) {
				throw new Failure(2, "No such file or directory: " + c.arg("to-path"));
			}
			Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
		});

		// the command line: the NDMP service, a filer's copies, qtree security, interfaces, SAN
		// commands and df; a vfiler's command, sent to its filer, runs in that vfiler
		h.put("system-cli", c -> {
			List<String> args = new ArrayList<String>();
			for (NaElement arg : c.in.getChildByName("args") == null ? new ArrayList<NaElement>() : c.in.getChildByName("args").getChildren()) {
				args.addAll(java.util.Arrays.asList(arg.getContent().trim().split("\\s+")));
			}
			if (args.size() > 3 && args.get(0).equals("vfiler") && args.get(1).equals("run")) {
				if (vserver(s, args.get(2)) == null) {
					throw new Failure(13001, "vfiler " + args.get(2) + " does not exist");
				}
				NaElement rest = new NaElement("args");
				args.subList(3, args.size()).forEach(a -> rest.addNewChild("arg", a));
				Call inner = new Call(ControllerStandIn.wrap("system-cli", rest), args.get(2));
				s.handlers.get("system-cli").handle(inner);
				inner.out.getChildren().forEach(c.out::addChildElem);
				return;
			}
			String line = String.join(" ", args);
			String output;
			if (line.matches("vserver services ndmp generate-password -vserver \\S+ -user \\S+")) {
				if (vserver(s, args.get(5)) == null) {
					throw new Failure(15698, "Vserver " + args.get(5) + " does not exist");
				}
				output = "Vserver: " + args.get(5) + "\nUser: " + args.get(7) + "\nPassword: " + s.seed.getProperty("ndmp.password");
			} else if (line.matches("vserver services ndmp (on|off) -vserver \\S+")) {
				if (vserver(s, args.get(5)) == null) {
					throw new Failure(15698, "Vserver " + args.get(5) + " does not exist");
				}
				s.seed.setProperty("ndmp." + args.get(5), args.get(3));
				output = "";
			} else if (line.matches("(system services )?ndmp (on|off) \\*")) {
				s.seed.setProperty("ndmp.nodes", args.get(args.size() - 2));
				output = "";
			} else if (line.matches("ndmpd (on|off)")) {
				s.seed.setProperty("ndmp.nodes", args.get(1));
				output = "";
			} else if (args.size() > 2 && args.get(0).equals("ndmpcopy")) {
				// the filer's own copy: a file goes into the destination directory, a tree's files
				// under it; like a restore it leaves its symbol table there
				Path from = s.existing(c, args.get(args.size() - 2));
				Path to = s.file(c, args.get(args.size() - 1));
				long size = copyTree(from, Files.isDirectory(from) ? to : to.resolve(from.getFileName().toString()));
				Files.write(to.resolve("restore_symboltable"), new byte[0]);
				output = "Ndmpcopy: Transfer successful [ " + size + " bytes ]";
			} else if (line.matches("qtree security /vol/[^/ ]+(/[^/ ]+)? (unix|ntfs|mixed)")) {
				String[] path = args.get(2).substring(5).split("/");
				NaElement qtree = s.tables.get("qtree").rows.stream().filter(q -> q.getChildContent("vserver").equals(c.vserver)
						&& q.getChildContent("volume").equals(path[0]) && q.getChildContent("qtree").equals(path.length > 1 ? path[1] : ""))
						.findFirst().orElse(null);
				if (qtree == null) { // the command runs and fails, which its result value tells
					c.put("cli-output", "qtree: " + args.get(2) + ": No such qtree");
					c.put("cli-result-value", 0);
					return;
				}
				put(qtree, "security-style", args.get(3));
				output = "";
			} else if (line.equals("ifconfig -a")) {
				StringBuilder out = new StringBuilder();
				for (NaElement lif : s.tables.get("lif").rows) {
					if (lif.getChildContent("vserver").equals(c.vserver)) {
						byte[] mask = java.net.InetAddress.getByName(lif.getChildContent("netmask")).getAddress();
						out.append(lif.getChildContent("interface-name")).append(": flags=0x2d48867<UP,BROADCAST,RUNNING> mtu 1500\n\tinet ")
								.append(lif.getChildContent("address")).append(" netmask 0x").append(String.format("%02x%02x%02x%02x", mask[0], mask[1], mask[2], mask[3]))
								.append(" broadcast 127.255.255.255\n");
					}
				}
				output = out.toString();
			} else if (line.matches("df \\S+")) {
				// a volume's space and its snapshot reserve's in kilobytes; its snapshots use what they
				// hold apart from the active files (SanHandlers keeps them under <data>/.snapshots)
				Path dir = s.file(c, "/vol/" + args.get(1));
				NaElement v = s.volume(c, args.get(1));
				s.run(c, "volume-get-iter"); // computes the volume's space
				Path snapshots = s.data.toPath().resolve(".snapshots").resolve(s.data.toPath().relativize(dir));
				long held = 0;
				try (Stream<Path> files = Files.exists(snapshots) ? Files.walk(snapshots) : Stream.empty()) {
					for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
						Path in = snapshots.relativize(f);
						Path active = dir.resolve(in.subpath(1, in.getNameCount()).toString());
						held += Files.isRegularFile(active) && Files.mismatch(f, active) < 0 ? 0 : Files.size(f);
					}
				}
				long[] k = { 0, 0, 0, 0, held >> 10 };
				String[] fields = { "size-total", "size-used", "size-available", "snapshot-reserve-size" };
				for (int i = 0; i < 4; i++) {
					k[i] = Long.parseLong(get(v, "volume-space-attributes/" + fields[i])) >> 10;
				}
				String format = "%-24s %10d %10d %10d %7d%%  %1$s\n";
				output = "Filesystem               kbytes       used      avail capacity  Mounted on\n"
						+ String.format(format, "/vol/" + args.get(1) + "/", k[0], k[1], k[2], k[0] == 0 ? 0 : k[1] * 100 / k[0])
						+ String.format(format, "/vol/" + args.get(1) + "/.snapshot", k[3], k[4], Math.max(0, k[3] - k[4]), k[3] == 0 ? 0 : k[4] * 100 / k[3]);
			} else if (line.equals("system service ndmp node-scope-mode status")) {
				// This always reports disabled, whatever the ndmp seed keys hold, whereas the real
				// command reports the cluster's actual node-scope mode.
				output = "NDMP node-scope-mode is disabled.";
			} else if (line.matches("iscsi interface accesslist add -f \\S+( \\S+)+")) {
				for (String lif : args.subList(6, args.size())) {
					s.run(c, "iscsi-interface-accesslist-add", "initiator", args.get(5), "interface-name", lif);
				}
				output = "";
			} else if (line.matches("lun set space_alloc /vol/\\S+ (enable|disable)")) {
				s.run(c, "lun-set-space-alloc", "path", args.get(3), "enable", String.valueOf(args.get(4).equals("enable")));
				output = "";
			} else if (line.matches("lun create -s \\d+ -t \\S+ -P \\d+( -o noreserve)? /vol/\\S+")) {
				s.run(c, "lun-create-by-size", "size", args.get(3), "ostype", args.get(5), "prefix-size", args.get(7),
						"space-reservation-enabled", String.valueOf(!line.contains(" noreserve ")), "path", args.get(args.size() - 1));
				output = "";
			} else if (line.matches("lun show -v /vol/\\S+")) {
				NaElement lun = s.find(c, "lun-get-iter", "path", args.get(3));
				if (lun == null) {
					throw new Failure(9017, "No such LUN exists: " + args.get(3));
				}
				// This prints only the path and the prefix size, with the size shown twice, while
				// the real lun show -v lists many more attributes of the LUN.
				output = args.get(3) + "\n\tPrefix Size: " + lun.getChildContent("prefix-size") + " (" + lun.getChildContent("prefix-size") + ")\n";
			} else {
				throw new Failure(13005, "Unknown command: " + line);
			}
			c.put("cli-output", output);
			c.put("cli-result-value", 1);
		});
	}

	/** A relationship from the request's locations, its destination a volume of type DP. */
	private static NaElement create(ControllerStandIn s, Call c, String type) {
		String destination = location(c, c.need("destination-location"));
		String source = location(c, c.need("source-location"));
		List<NaElement> rows = s.tables.get("snapmirror-get-iter").rows;
		if (find(rows, destination) != null) {
			throw new Failure(13130, "A relationship with destination " + destination + " already exists");
		}
		NaElement r = new NaElement("snapmirror-info");
		r.addNewChild("source-location", source);
		r.addNewChild("destination-location", destination);
		for (String end : new String[] { "source", "destination" }) {
			String location = end.equals("source") ? source : destination;
			r.addNewChild(end + "-cluster", s.seed.getProperty("cluster.name"));
			r.addNewChild(end + "-vserver", location.substring(0, location.indexOf(':')));
			r.addNewChild(end + "-volume", location.substring(location.indexOf(':') + 1));
		}
		end(s, r, "source");
		// a non-clustered filer's destination is a restricted volume, which the mirror brings online
		NaElement to = end(s, r, "destination");
		if (s.seed.getProperty("filer") != null && "restricted".equals(get(to, "volume-state-attributes/state"))) {
			put(to, "volume-state-attributes/state", "online");
			put(to, "volume-id-attributes/type", "dp");
		}
		if (!"dp".equals(get(to, "volume-id-attributes/type"))) {
			throw new Failure(13001, "Destination volume " + destination + " must be a data protection (DP) volume");
		}
		r.addNewChild("vserver", r.getChildContent("destination-vserver"));
		r.addNewChild("relationship-type", type);
		// The policy is always DPDefault, and the request's policy and schedule arguments are
		// ignored, whereas ONTAP's snapmirror-create applies the ones it is given. A schedule can
		// only be attached afterwards with snapmirror-modify.
		r.addNewChild("policy", "DPDefault");
		r.addNewChild("mirror-state", "uninitialized");
		r.addNewChild("relationship-status", "idle");
		r.addNewChild("is-healthy", "true");
		rows.add(r);
		return r;
	}

	/** Makes the destination volume's files those of the source. */
	private static void transfer(ControllerStandIn s, NaElement r, String type) throws IOException {
		Path from = s.volumeDir(end(s, r, "source"));
		Path to = s.volumeDir(end(s, r, "destination"));
		delete(to);
		long size = copyTree(from, to);
		put(r, "mirror-state", "snapmirrored");
		put(r, "last-transfer-type", type);
		put(r, "last-transfer-size", String.valueOf(size));
		put(r, "last-transfer-end-timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		// The lag time is set to zero after every transfer and never grows, whereas ONTAP reports
		// the time since the newest transferred snapshot.
		put(r, "lag-time", "0");
	}

	/** The volume at one end of a relationship. */
	private static NaElement end(ControllerStandIn s, NaElement r, String end) {
		String vserver = r.getChildContent(end + "-vserver");
		String volume = r.getChildContent(end + "-volume");
		for (NaElement v : s.tables.get("volume").rows) {
			if (vserver.equals(get(v, "volume-id-attributes/owning-vserver-name")) && volume.equals(get(v, "volume-id-attributes/name"))) {
				return v;
			}
		}
		throw new Failure(13040, "Volume " + vserver + ":" + volume + " not found");
	}

	/** A location as "vserver:volume"; a bare volume name is in the request's vserver. */
	static String location(Call c, String location) {
		if (location.matches("[^:/]+:[^:/]+")) {
			return location;
		}
		if (c.vserver == null || !location.matches("[^:/]+")) {
			throw new Failure(13001, "Invalid location " + location);
		}
		return c.vserver + ":" + location;
	}

	private static NaElement find(List<NaElement> rows, String destination) {
		for (NaElement r : rows) {
			if (destination.equals(r.getChildContent("destination-location"))) {
				return r;
			}
		}
		return null;
	}

	/** The relationship to the request's destination, from its source when that is given. */
	private static NaElement existing(List<NaElement> rows, Call c) {
		NaElement r = find(rows, location(c, c.need("destination-location")));
		if (r == null || (c.arg("source-location") != null && !location(c, c.arg("source-location")).equals(r.getChildContent("source-location")))) {
			throw new Failure(15661, "No relationship to " + c.arg("destination-location"));
		}
		return r;
	}

	/** The named schedule, or null; a missing one fails when it is needed. */
	private static NaElement schedule(List<NaElement> schedules, String name, boolean needed) {
		for (NaElement schedule : schedules) {
			if (name.equals(schedule.getChildContent("job-schedule-name"))) {
				return schedule;
			}
		}
		if (needed) {
			throw new Failure(15661, "Schedule " + name + " does not exist");
		}
		return null;
	}

	private static boolean same(NaElement r, String name, String wanted) {
		return wanted == null || wanted.equals(r.getChildContent(name));
	}

	private static NaElement vserver(ControllerStandIn s, String name) {
		for (NaElement vs : s.tables.get("vserver").rows) {
			if (name.equals(vs.getChildContent("vserver-name"))) {
				return vs;
			}
		}
		return null;
	}

	private static void state(ControllerStandIn s, Call c, String state) {
		NaElement vs = vserver(s, c.need("vserver-name"));
		if (vs == null || !"data".equals(vs.getChildContent("vserver-type"))) {
			throw new Failure(15698, "Vserver " + c.arg("vserver-name") + " does not exist");
		}
		put(vs, "state", state);
		put(vs, "operational-state", state);
	}

	/** Copies a file or a tree over the target, returning the bytes copied. */
	static long copyTree(Path from, Path to) throws IOException {
		long size = 0;
		try (Stream<Path> files = Files.walk(from)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				Path target = to.resolve(from.relativize(f).toString());
				if (Files.isDirectory(f)) {
					Files.createDirectories(target);
				} else {
					Files.createDirectories(target.getParent());
					Files.copy(f, target, StandardCopyOption.REPLACE_EXISTING);
					size += Files.size(f);
				}
			}
		}
		return size;
	}

	private static void delete(Path dir) throws IOException {
		if (Files.exists(dir)) {
			try (Stream<Path> files = Files.walk(dir)) {
				for (Path f : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) {
					Files.delete(f);
				}
			}
		}
	}
}
