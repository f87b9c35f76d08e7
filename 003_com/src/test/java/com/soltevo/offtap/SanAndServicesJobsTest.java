/*
 * Drives the SAN, snapshot, QoS, SNMP, EMS, licence, CIFS and performance-counter calls of
 * ControllerManager against the controller the base class starts for each test. Results are
 * checked both through return values and through the files the controller keeps in its data
 * folder. Most tests make a change, refresh the manager's cached model with the matching update
 * method, and then read that model through getController. Filer cases start a second controller
 * with addFiler. Tests that need another seed start their own through start and stop it in a
 * finally block. Controller-side refusals are checked with expectFailure, which accepts only
 * NaAPIFailedException.
 */
package com.soltevo.offtap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

import com.soltevo.offtap.data.NtapAdminVServer;
import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapDataVServer;
import com.soltevo.offtap.data.NtapFcInterface;
import com.soltevo.offtap.data.NtapFcpAdapter;
import com.soltevo.offtap.data.NtapFiler;
import com.soltevo.offtap.data.NtapIGroup;
import com.soltevo.offtap.data.NtapLun;
import com.soltevo.offtap.data.NtapLunMapInfo;
import com.soltevo.offtap.data.NtapObject;
import com.soltevo.offtap.data.NtapPortSet;
import com.soltevo.offtap.data.NtapQosThroughput;
import com.soltevo.offtap.data.NtapSnapshot;
import com.soltevo.offtap.utils.NtapQosThroughputParser;

import netapp.manage.NaAPIFailedException;
import stubs.controller.ControllerStandIn;

/** One test a job of the library (L4, L7, L11, L12, L15, L16), each through ControllerManager, then their rules. */
public class SanAndServicesJobsTest extends StandInTestBase {

	/**
	 * Initiator name that is added to igroups and passed as the iSCSI initiator in several tests;
	 * the assertions only compare it back whole.
	 */
	private static final String HOST = "iqn.1998-01.com.example:host1";

	/**
	 * Takes one LUN from creation through mapping, unmapping and removal, then a second LUN made
	 * from a file through reservation, move, offline and online, raw I/O and attributes, and ends
	 * with bind, unbind and an igroup rename, all on one vserver.
	 */
	@Test
	public void createsMapsAndDestroysLun() throws Exception {
		String vs = addDataVServer();
		// The 100 MB volume leaves room for the 20 MB LUNs below, and createVolume in the base
		// class gives it the junction /v1.
		createVolume(vs, "v1", 100);
		// The builder's size is in MB, so the LUN file under data/vs1/v1 is checked next at 20 <<
		// 20 = 20971520 bytes.
		NtapLun lun = manager.createLun(vs, new NtapLunSpec.Builder("/vol/v1/lun", "v1", "linux", 20).comment("db").build());
		assertEquals("/vol/v1/lun", lun.getPath());
		assertEquals(20L << 20, Files.size(new File(data, "vs1/v1/lun").toPath()));
		// resizeLun takes the new size as a decimal byte count in a string, here 30 << 20 =
		// 31457280, and getLunSize reads it back as a long.
		manager.resizeLun(vs, "/vol/v1/lun", String.valueOf(30L << 20));
		assertEquals(30L << 20, manager.getLunSize(vs, "/vol/v1/lun"));

		assertEquals("hosts", manager.createIGroup(vs, "hosts", "iscsi", "linux", false).getName());
		manager.addToIGroup(vs, "hosts", HOST);
		// The binding to ps_iscsi is also visible from the port set side, read by portSet after
		// updatePortSets.
		manager.igroupBindToPortset(vs, "hosts", "ps_iscsi");
		assertEquals(Arrays.asList("hosts"), portSet(vs, "ps_iscsi").getIgroupNames());
		// mapLun returns 0 for this first mapping, and getLunInitListMap then lists exactly one
		// igroup and path pair.
		assertEquals(0, manager.mapLun(vs, "/vol/v1/lun", "hosts"));
		List<NtapLunMapInfo> maps = manager.getLunInitListMap(vs);
		assertEquals(1, maps.size());
		assertEquals("hosts", maps.get(0).getIGroup());
		assertEquals("/vol/v1/lun", maps.get(0).getPath());

		// The cached model is refreshed only after all the changes, so the igroup's initiators,
		// its port set and the LUN's mapping are all read from the controller.
		manager.updateIGroups(vs);
		manager.updateLuns(vs);
		NtapController model = manager.getController(vs);
		NtapIGroup hosts = model.getIGroups().get("hosts");
		assertEquals(Collections.singleton(HOST), hosts.getInitiatorIds());
		assertEquals("ps_iscsi", hosts.getPortsetName());
		assertTrue(model.getLuns().get("/vol/v1/lun").isMapped());
		assertEquals("hosts", model.getLuns().get("/vol/v1/lun").getIgroups().iterator().next().getName());

		// Unmapping from an igroup the LUN is not mapped to is a controller failure and leaves the
		// real mapping in place for the next line.
		expectFailure(() -> manager.unmapLun(vs, "/vol/v1/lun", "others"));
		manager.unmapLun(vs, "/vol/v1/lun", "hosts");
		assertTrue(manager.getLunInitListMap(vs).isEmpty());
		manager.destroyLun(vs, "/vol/v1/lun");
		manager.destroyIGroup(vs, "hosts");
		// The refresh after destroy is what lets the empty LUN and igroup maps, and the port set
		// without its binding, be read back; the LUN file is gone from disk as well.
		manager.updateLuns(vs);
		manager.updateIGroups(vs);
		assertTrue(manager.getController(vs).getLuns().isEmpty());
		assertTrue(manager.getController(vs).getIGroups().isEmpty());
		assertTrue(portSet(vs, "ps_iscsi").getIgroupNames().isEmpty());
		assertFalse(new File(data, "vs1/v1/lun").exists());

		manager.fileWriteFile(vs, "/vol/v1/disk.img", "disk");
		// A LUN made from an existing file with false reports no space reservation; reservation is
		// then switched on and checked only after a move and an offline, which shows it survives
		// both.
		assertFalse(manager.createLunFromFile(vs, "/vol/v1/disk.img", "linux", false, null).isSpaceReserve());
		manager.lunSetSpaceReservation(vs, "/vol/v1/disk.img", true);
		manager.moveLun(vs, "/vol/v1/disk.img", "/vol/v1/disk.lun");
		manager.offlineLun(vs, "/vol/v1/disk.lun");
		// updateLun refreshes just this one LUN, which is enough to read its reservation and
		// online state.
		manager.updateLun(vs, "/vol/v1/disk.lun");
		NtapLun disk = manager.getController(vs).getLuns().get("/vol/v1/disk.lun");
		assertTrue(disk.isSpaceReserve());
		assertFalse(disk.isOnline());
		manager.onlineLun(vs, "/vol/v1/disk.lun");
		// The raw write takes Base64; the 4-byte read at offset 0 returns the same Base64 text,
		// and the file on disk holds the plain four bytes.
		manager.lunWriteRaw(vs, "/vol/v1/disk.lun", Base64.getEncoder().encodeToString("boot".getBytes(StandardCharsets.UTF_8)));
		assertEquals("Ym9vdA==", manager.lunReadRaw(vs, "/vol/v1/disk.lun", 4, 0));
		assertEquals("boot", new String(Files.readAllBytes(new File(data, "vs1/v1/disk.lun").toPath()), StandardCharsets.UTF_8));
		// Only four bytes were written, yet 4096 is reported as occupied, so occupied size is not
		// the file's byte length.
		assertEquals(4096, manager.getLunOccupiedSize(vs, "/vol/v1/disk.lun"));
		manager.lunSetAttribute(vs, "/vol/v1/disk.lun", "owner", "db1");
		assertEquals("db1", manager.lunGetAttribute(vs, "/vol/v1/disk.lun", "owner"));

		// A vmware LUN in the same volume is the first path given to lunBind and disk.lun the
		// second; getLunBindInfo then reports the second as the vvol path.
		manager.createLun(vs, new NtapLunSpec.Builder("/vol/v1/pe", "v1", "vmware", 20).build());
		assertEquals("1", manager.lunBind(vs, "/vol/v1/pe", "/vol/v1/disk.lun").get(1));
		assertEquals("/vol/v1/disk.lun", manager.getLunBindInfo(vs).get(0).getVvolPath());
		manager.lunUnBind(vs, "/vol/v1/pe", "/vol/v1/disk.lun");
		assertTrue(manager.getLunBindInfo(vs).isEmpty());

		// The name hosts is free again after destroyIGroup, and the rename is seen through
		// getController without another updateIGroups.
		manager.createIGroup(vs, "hosts", "iscsi", "linux", false);
		manager.renameIGroup(vs, "hosts", "servers");
		assertEquals(Collections.singleton("servers"), manager.getController(vs).getIGroups().keySet());
	}

	/**
	 * Reads the FC adapters through the admin vserver's node, then toggles iSCSI and FCP and reads
	 * each state back with updateServices.
	 */
	@Test
	public void enablesIscsiAndFcpAndReadsAdapters() throws Exception {
		String vs = addDataVServer();
		NtapDataVServer model = (NtapDataVServer) manager.getController(vs);
		List<String> adapters = new ArrayList<>();
		// A data vserver has no adapters of its own; they are reached through its admin vserver's
		// node vserver cluster1-01, in the order that node lists them.
		for (NtapFcpAdapter adapter : model.getAdminVServer().getNodeVServers().get("cluster1-01").getFcpAdapters()) {
			adapters.add(adapter.getName() + " " + adapter.getPort());
		}
		assertEquals(Arrays.asList("0c 50:0a:00:00:00:01:0c:01", "0d 50:0a:00:00:00:01:0d:01"), adapters);

		// model is the object the manager holds, so each updateServices below changes it in place
		// and the same reference is asserted again.
		assertTrue(manager.enableISCSI(vs));
		manager.updateServices(vs);
		assertTrue(model.isIscsiEnabled());
		assertEquals("iqn.2016-04.com.soltevo.standin:sn.vs1", model.getiScsiNodeName());
		assertTrue(manager.disableISCSI(vs));
		manager.updateServices(vs);
		assertFalse(model.isIscsiEnabled());
		assertTrue(manager.enableISCSI(vs)); // the service is there: it is started again
		manager.updateServices(vs);
		assertTrue(model.isIscsiEnabled());
		assertTrue(manager.getIscsiSessions(vs).isEmpty());
		// An initiator can be tied to the data interface vs1_data1, but naming vs1_fc9 instead is
		// refused by the controller.
		manager.addInterfacesToIscsiInitiators(vs, Collections.singleton(HOST), Arrays.asList("vs1_data1"));
		expectFailure(() -> manager.addInterfacesToIscsiInitiators(vs, Collections.singleton(HOST), Arrays.asList("vs1_fc9")));

		// enableFCP returns true only when it changed the state; the second call, made with FCP
		// already on, returns false.
		assertTrue(manager.enableFCP(vs));
		assertFalse(manager.enableFCP(vs));
		manager.updateServices(vs);
		assertTrue(model.isFcpEnabled());
		// The first FC interface after updateServices is vs1_fc1, and its node name is asserted in
		// full.
		NtapFcInterface lif = model.getFcInterfaces().get(0);
		assertEquals("vs1_fc1", lif.getInterfaceName());
		assertEquals("20:00:02:00:00:00:01:01", lif.getNodeName());

		// adapters and iSCSI connections of a data vserver are read from its nodes, not asked for
		try {
			manager.updateAdapters(vs);
			fail();
		} catch (UnsupportedOperationException expected) {
		}
		try {
			manager.updateISCSIConnections(vs);
			fail();
		} catch (UnsupportedOperationException expected) {
		}
	}

	/**
	 * Uses a separate controller seeded as a filer with iSCSI and FCP, because only on a filer are
	 * adapters and iSCSI connections read directly.
	 */
	@Test
	public void readsAdaptersAndIscsiConnectionsOfFiler() throws Exception {
		// These keys override the default seed. This controller is not filerStandIn, so the base
		// class will not stop it and the finally block has to.
		ControllerStandIn filer = start("filer=vfiler0\ncluster.name=filer1\nversion=Release 8.1.4 7-Mode: stand-in\nvservers=vfiler0\n"
				+ "vserver.vfiler0.uuid=9c2b5b3e-0b90-11e6-8d2a-00a0985f1c00\nvserver.vfiler0.aggregates=aggr1\n"
				+ "vserver.vfiler0.root-aggregate=aggr1\nvserver.vfiler0.interfaces=e0a:127.0.0.1\nvserver.vfiler0.netmask=255.0.0.0\n"
				+ "vserver.vfiler0.san-services=iscsi,fcp\n");
		try {
			String id = manager.addConnection(connection(filer)).getId();
			manager.updateServices(id);
			// The FCP adapters read are 0c and 0d, the only iSCSI adapter is the seed's interface
			// e0a, and no iSCSI connection exists.
			manager.updateAdapters(id);
			manager.updateISCSIConnections(id);
			NtapController model = manager.getController(id);
			assertEquals(Arrays.asList("0c", "0d"), names(model.getFcpAdapters()));
			assertEquals(Arrays.asList("e0a"), names(model.getIscsiAdapters()));
			assertTrue(model.getIscsiConnections().isEmpty());
		} finally {
			filer.stop();
		}
	}

	/**
	 * On a filer, builds the LUN, igroup, port set and mapping chain, then reads LUN stats, clones
	 * a LUN from a snapshot, and checks that a vfiler's LUNs stay apart from the filer's.
	 */
	@Test
	public void listsLunsIGroupsAndPortSetsOfFilerAndClonesLun() throws Exception {
		String filer = addFiler();
		manager.createVolume(filer, new NtapVolumeSpec.Builder("f1", "aggr1", 100).build());
		// On a filer the LUN is given by its bare name and lands at /vol/f1/lun.
		manager.createLun(filer, new NtapLunSpec.Builder("lun", "f1", "linux", 20).build());
		manager.createIGroup(filer, "hosts", "iscsi", "linux", false);
		manager.addToIGroup(filer, "hosts", HOST);
		manager.igroupBindToPortset(filer, "hosts", "ps1");
		assertEquals(0, manager.mapLun(filer, "/vol/f1/lun", "hosts"));
		manager.updateIGroups(filer);
		manager.updateLuns(filer);
		// The filer's model also carries port sets, and its first port set holds the bound igroup.
		NtapFiler model = (NtapFiler) manager.getController(filer);
		assertEquals(Collections.singleton(HOST), model.getIGroups().get("hosts").getInitiatorIds());
		assertEquals("ps1", model.getIGroups().get("hosts").getPortsetName());
		assertEquals(Arrays.asList("hosts"), model.getPortSets().get(0).getIgroupNames());
		assertEquals("hosts", model.getLuns().get("/vol/f1/lun").getIgroups().iterator().next().getName());
		assertTrue(manager.getIscsiSessions(filer).isEmpty());
		// With a path, only that LUN's stats are read; with null, every LUN is read. The read-op
		// counter grows between the two reads.
		manager.updateLunStats(filer, "/vol/f1/lun");
		long ops = model.getLuns().get("/vol/f1/lun").getLunStats().getReadOps();
		manager.updateLunStats(filer, null);
		assertTrue(ops > 0 && model.getLuns().get("/vol/f1/lun").getLunStats().getReadOps() > ops);

		// a clone is the LUN as its snapshot holds it
		Path lun = filerFolder.toPath().resolve("vfiler0/f1/lun");
		// WRITE without TRUNCATE_EXISTING overwrites only the first four bytes, so the LUN file
		// keeps its 20 MiB size.
		Files.write(lun, "boot".getBytes(StandardCharsets.UTF_8), StandardOpenOption.WRITE);
		String snapshot = manager.createSnapshot(filer, "f1", "before");
		// These bytes are written after the snapshot, so the clone must show the snapshot's bytes
		// instead of these.
		Files.write(lun, "wipe".getBytes(StandardCharsets.UTF_8), StandardOpenOption.WRITE);
		// The clone is read from the model with no updateLuns, so the clone call itself adds it;
		// its size matches the source, and its file starts with the bytes from before the
		// snapshot.
		manager.lunCreateCloneFromSnapshot(filer, "/vol/f1/lun", "/vol/f1/clone", snapshot, false);
		assertEquals(20L << 20, model.getLuns().get("/vol/f1/clone").getTotalSize());
		try (InputStream in = Files.newInputStream(lun.resolveSibling("clone"))) {
			assertEquals("boot", new String(in.readNBytes(4), StandardCharsets.UTF_8));
		}

		// a vfiler lists its own LUNs
		String vf1 = model.getvFilerSet().iterator().next().getId();
		manager.createVolume(vf1, new NtapVolumeSpec.Builder("g1", "aggr1", 100).build());
		manager.createLun(vf1, new NtapLunSpec.Builder("lun", "g1", "linux", 20).build());
		manager.updateLuns(vf1);
		manager.updateLuns(filer);
		assertEquals(Collections.singleton("/vol/g1/lun"), manager.getController(vf1).getLuns().keySet());
		assertEquals(new HashSet<>(Arrays.asList("/vol/f1/lun", "/vol/f1/clone")), model.getLuns().keySet());
	}

	/**
	 * Covers single-volume snapshots, renaming, whole-volume and single-file restore, and
	 * consistency-group snapshots on a vserver and on a filer.
	 */
	@Test
	public void takesRestoresAndDeletesSnapshots() throws Exception {
		String vs = addDataVServer();
		createVolume(vs, "v1", 100);
		createVolume(vs, "v2", 100);
		manager.updateVolumes(vs);
		manager.fileWriteFile(vs, "/vol/v1/f.txt", "one");
		// Snapshots taken with the same base name get a counter suffix that starts at 0:
		// nightly.0, then nightly.1.
		assertEquals("nightly.0", manager.createSnapshot(vs, "v1", "nightly"));
		assertEquals("nightly.1", manager.createSnapshot(vs, "v1", "nightly"));
		manager.renameSnapshot(vs, "v1", "nightly.0", "keep");
		manager.fileDeleteFile(vs, "/vol/v1/f.txt");
		// Restoring the whole volume from keep, which is the renamed nightly.0, brings back f.txt,
		// deleted after that snapshot was taken.
		manager.restoreFromSnapshot(vs, "v1", "keep");
		assertEquals("one", new String(Files.readAllBytes(new File(data, "vs1/v1/f.txt").toPath()), StandardCharsets.UTF_8));
		manager.fileWriteFile(vs, "/vol/v1/f.txt", "two", 0, true, true);
		// f.txt now holds two, yet restoring it from keep into g.txt gives the snapshot's one.
		manager.snapshotRestoreFile(vs, "keep", "/vol/v1/f.txt", "/vol/v1/g.txt", "v1");
		assertEquals("one", new String(Files.readAllBytes(new File(data, "vs1/v1/g.txt").toPath()), StandardCharsets.UTF_8));
		manager.deleteSnapshot(vs, "v1", "nightly.1");
		// snapshots reads the cached model, so updateSnapshots has to come first each time.
		manager.updateSnapshots(vs);
		assertEquals(Arrays.asList("keep"), snapshots(vs, "v1"));

		// Between start and commit no snapshot is visible on v2; commit makes cg1 on both volumes,
		// and snapshotMultiDelete removes it from both by name.
		String cg = manager.consistencyGroupStart(vs, "cg1", Arrays.asList("v1", "v2"), "urgent");
		manager.updateSnapshots(vs);
		assertEquals(Collections.emptyList(), snapshots(vs, "v2"));
		manager.consistencyGroupCommit(vs, cg);
		manager.updateSnapshots(vs);
		assertEquals(new HashSet<>(Arrays.asList("keep", "cg1")), new HashSet<>(snapshots(vs, "v1")));
		assertEquals(Arrays.asList("cg1"), snapshots(vs, "v2"));
		manager.snapshotMultiDelete(vs, "cg1", Arrays.asList("v1", "v2"));
		manager.updateSnapshots(vs);
		assertEquals(Collections.emptyList(), snapshots(vs, "v2"));

		String filer = addFiler();
		manager.createVolume(filer, new NtapVolumeSpec.Builder("f1", "aggr1", 100).build());
		// No separate commit is called here; consistencyGroupDelete is then called with the same
		// name, and f1 ends up with no snapshots.
		manager.orchestrateConsistencyGroup(filer, "cg2", Arrays.asList("f1"), "urgent");
		manager.consistencyGroupDelete(filer, "cg2", Arrays.asList("f1"));
		manager.updateSnapshots(filer);
		assertEquals(Collections.emptyList(), snapshots(filer, "f1"));
	}

	@Test
	public void createsAssignsAndDeletesQosPolicies() throws Exception {
		String vs = addDataVServer();
		createVolume(vs, "v1", 100);
		manager.fileWriteFile(vs, "/vol/v1/disk.img", "disk");
		// Throughputs come from NtapQosThroughputParser strings, a policy name may contain a
		// space, and max, min and both bounds each have their own create call.
		manager.createQosPolicyWithMaxThroughput(vs, "gold policy", NtapQosThroughputParser.parse("2048KB/s"));
		manager.createQosPolicyWithMinThroughput(vs, "floor", NtapQosThroughputParser.parse("100iops"));
		manager.createQosPolicyWithMaxAndMinThroughput(vs, "band", NtapQosThroughputParser.parse("1000iops"),
				NtapQosThroughputParser.parse("100iops"));
		manager.assignQosPolicyToFile(vs, "gold policy", "v1", "disk.img");
		expectFailure(() -> manager.deleteQosPolicy(vs, "gold policy")); // a file is in it
		manager.removeQosPolicyFromFile(vs, "v1", "disk.img");
		manager.deleteQosPolicy(vs, "gold policy");
		// Deleting the same policy a second time is a failure, and so is assigning an existing
		// policy to a file that does not exist.
		expectFailure(() -> manager.deleteQosPolicy(vs, "gold policy"));
		expectFailure(() -> manager.assignQosPolicyToFile(vs, "band", "v1", "missing.img"));
	}

	@Test
	public void keepsTrapHostsLogsEventsAndLicenses() throws Exception {
		String vs = addDataVServer();
		String admin = ((NtapDataVServer) manager.getController(vs)).getAdminVServer().getId();
		// Adding the same listener twice keeps only one entry.
		manager.addSnmpTrapListener(admin, "127.0.0.5");
		manager.addSnmpTrapListener(admin, "127.0.0.5");
		assertEquals(Collections.singleton("127.0.0.5"), new HashSet<>(manager.getSnmpHosts(admin, false)));
		manager.deleteSnmpTrapListener(admin, "127.0.0.5");
		assertTrue(manager.getSnmpHosts(admin, false).isEmpty());

		manager.emsLogger(vs, "provisioned v1", EmsLogLevel.INFO, "offtap", "1.0");
		String log = new String(Files.readAllBytes(new File(data, "ems.log").toPath()), StandardCharsets.UTF_8);
		// Each EMS entry is one tab-separated line in ems.log at the data folder root; INFO is
		// written as 6, and the message comes last.
		assertTrue(log, log.contains("\tofftap\t1.0\t") && log.endsWith("\t6\tfalse\tprovisioned v1\n"));
		String filer = addFiler();
		assertEquals(3, manager.getController(filer).getGlobalStatus()); // read through SNMP: normal
		manager.emsLogger(filer, "provisioned f1", EmsLogLevel.INFO, "offtap", "1.0");
		// The filer writes its EMS log into its own folder, not into data.
		log = new String(Files.readAllBytes(new File(filerFolder, "ems.log").toPath()), StandardCharsets.UTF_8);
		assertTrue(log, log.endsWith("\tprovisioned f1\n"));

		assertFalse(manager.getLicenses(vs).contains("iscsi"));
		// Adding the key makes iscsi appear in getLicenses, and deleteLicense removes it by that
		// name rather than by key.
		manager.addLicenses(vs, Arrays.asList("ISCSIKEYAAAAAAAAAAAAAAAAAAAA"));
		assertTrue(manager.getLicenses(vs).contains("iscsi"));
		manager.deleteLicense(vs, "iscsi");
		assertFalse(manager.getLicenses(vs).contains("iscsi"));
	}

	/**
	 * JUnit fails the test if it runs past 120000 ms.
	 */
	@Test(timeout = 120000)
	public void addsAndDeletesCifsShare() throws Exception {
		String vs = addDataVServer();
		createVolume(vs, "v1", 100);
		manager.mkdir(vs, "/vol/v1/docs");
		// On a data vserver the share path is the junction /v1 plus the folder, not the /vol/ path
		// that mkdir used.
		addAndDeleteShare(vs, "/v1/docs");
		// A share on a folder that does not exist is refused.
		expectFailure(() -> manager.addCifsShare(vs, "missing", "/v1/missing"));

		String filer = addFiler(); // a filer names the folder by its /vol/ path
		manager.createVolume(filer, new NtapVolumeSpec.Builder("f1", "aggr1", 100).build());
		manager.mkdir(filer, "/vol/f1/docs");
		manager.setIterationSize(0); // no page size: the whole listing at once
		addAndDeleteShare(filer, "/vol/f1/docs");
	}

	/**
	 * Adds the share docs at path, refreshes, checks that the first share's mount point equals
	 * path, then deletes and refreshes to see the list empty; it relies on docs being the only
	 * share.
	 */
	private void addAndDeleteShare(String id, String path) throws Exception {
		manager.addCifsShare(id, "docs", path);
		manager.updateCifsShares(id);
		assertEquals(path, manager.getController(id).getCifsShares().get(0).getMountPoint());
		manager.deleteCifsShare(id, "docs");
		manager.updateCifsShares(id);
		assertTrue(manager.getController(id).getCifsShares().isEmpty());
	}

	@Test
	public void readsGrowingPerformanceCounters() throws Exception {
		String vs = addDataVServer();
		createVolume(vs, "v1", 100);
		manager.createLun(vs, new NtapLunSpec.Builder("lun", "v1", "vmware", 20).build());
		// Instance names are compared as a set because their order is not checked; the vserver's
		// root volume and data1 appear alongside v1.
		assertEquals(new HashSet<>(Arrays.asList("vs1_root", "data1", "v1")), new HashSet<>(manager.performanceObjectInstanceList(vs, "volume")));
		Map<String, Long> first = manager.getPerformanceCounters(vs, "read_ops", "volume", Arrays.asList("v1"));
		// Two reads in a row, and the counter for v1 must be higher on the second.
		Map<String, Long> second = manager.getPerformanceCounters(vs, "read_ops", "volume", Arrays.asList("v1"));
		assertTrue(second.get("v1") > first.get("v1"));

		manager.updateLuns(vs);
		manager.updateLunStats(vs, "/vol/v1/lun");
		NtapLun lun = manager.getController(vs).getLuns().get("/vol/v1/lun");
		long ops = lun.getLunStats().getReadOps();
		// The second updateLunStats updates the same LUN object in place, so lun, fetched only
		// once, shows the larger count.
		manager.updateLunStats(vs, "/vol/v1/lun");
		assertTrue(ops > 0 && lun.getLunStats().getReadOps() > ops);
		try {
			// On a vserver an empty instance list is rejected with IllegalArgumentException rather
			// than a controller failure; the filer below reads every instance in that case.
			manager.getPerformanceCounters(vs, "read_ops", "volume", Collections.<String> emptyList());
			fail();
		} catch (IllegalArgumentException expected) {
		}

		String filer = addFiler(); // a filer lists its instances, and reads all when none is named
		assertEquals(Arrays.asList("vfiler0_root"), manager.performanceObjectInstanceList(filer, "volume"));
		assertEquals(Collections.singleton("vfiler0_root"),
				manager.getPerformanceCounters(filer, "read_ops", "volume", Collections.<String> emptyList()).keySet());
	}

	// ---- the rules the jobs rest on ----

	@Test
	public void namesLunsAndIGroupsApartFromTakenOnes() throws Exception {
		String vs = addDataVServer();
		createVolume(vs, "v1", 100);
		// The builder keeps only the last part of the path as the LUN name.
		assertEquals("lun", new NtapLunSpec.Builder("/vol/v1/lun", "v1", "linux", 20).build().getLunName());
		manager.createLun(vs, new NtapLunSpec.Builder("lun", "v1", "linux", 20).build());
		// A second LUN named lun in the same volume gets the suffix 01.
		assertEquals("/vol/v1/lun01", manager.createLun(vs, new NtapLunSpec.Builder("lun", "v1", "linux", 20).build()).getPath());
		expectFailure(() -> manager.createLun(vs, new NtapLunSpec.Builder("lun", "nothere", "linux", 20).build()));
		// Both are refused by the controller: one names a volume that does not exist, the other
		// asks for 200 MB in a 100 MB volume.
		expectFailure(() -> manager.createLun(vs, new NtapLunSpec.Builder("big", "v1", "linux", 200).build()));

		// When ALUA is asked for, _alua is added to the igroup name; after updateIGroups, the next
		// create for hosts yields hosts0001 instead of another hosts_alua.
		assertEquals("hosts_alua", manager.createIGroup(vs, "hosts", "iscsi", "linux", true).getName());
		manager.updateIGroups(vs);
		assertEquals("hosts0001", manager.createIGroup(vs, "hosts", "iscsi", "linux", true).getName());
		expectFailure(() -> manager.addToIGroup(vs, "hosts_alua", "50:0a:00:00:00:00:00:01")); // a WWPN in an iSCSI group
	}

	@Test
	public void turnsAluaOffOnlyOnClustersBeforeItWasAlwaysOn() throws Exception {
		String vs = addDataVServer();
		// Asking for ALUA off on the default cluster still gives it on, while the cluster seeded
		// with version.tuple 8.3.0 below keeps it off as asked.
		assertTrue(manager.createIGroup(vs, "hosts", "iscsi", "linux", false).isAluaEnabled());
		ControllerStandIn older = start("version.tuple=8.3.0\n");
		try {
			// addConnection returns the admin vserver, and the igroup is created on its first
			// vserver.
			String id = ((NtapAdminVServer) manager.addConnection(connection(older))).getvServers().get(0).getId();
			manager.createIGroup(id, "hosts", "iscsi", "linux", false);
			manager.updateIGroups(id);
			assertFalse(manager.getController(id).getIGroups().get("hosts").isAluaEnabled());
		} finally {
			older.stop();
		}
	}

	@Test
	public void parsesAndScalesQosThroughputs() {
		// The unit of 12.5 IOPS is matched regardless of case, and toString drops the fraction,
		// which gives 12iops.
		NtapQosThroughput iops = NtapQosThroughputParser.parse("12.5 IOPS");
		assertEquals(NtapQosThroughput.Unit.IOPS, iops.getUnit());
		assertEquals("12iops", iops.toString());
		// Text with no number, or with an unknown unit, gives null rather than an exception.
		assertNull(NtapQosThroughputParser.parse("fast"));
		assertNull(NtapQosThroughputParser.parse("5 furlongs"));
		// toONTAPResolution turns 2048KB/s into 2.0MB/s, and the equality on the next line shows a
		// factor of 1024 between GB and MB.
		assertEquals("2.0MB/s", NtapQosThroughputParser.parse("2048KB/s").toONTAPResolution().toString());
		assertEquals(NtapQosThroughputParser.parse("1GB/s"), NtapQosThroughputParser.parse("1024MB/s"));
		// 8192PB/s is accepted and prints as INF, while one more PB/s throws
		// IllegalArgumentException.
		assertEquals("INF", NtapQosThroughputParser.parse("8192PB/s").toString());
		try {
			NtapQosThroughputParser.parse("8193PB/s");
			fail();
		} catch (IllegalArgumentException expected) {
		}
		// _gold-1! becomes N_gold-1_: an N goes in front, the ! becomes an underscore, and the
		// dash and digit stay.
		assertEquals("N_gold-1_", manager.sanitizePolicyName("_gold-1!"));
	}

	@Test
	public void keepsAtMostEightTrapHosts() throws Exception {
		String vs = addDataVServer();
		String admin = ((NtapDataVServer) manager.getController(vs)).getAdminVServer().getId();
		// Nine listeners are added; the list keeps eight, and the ninth is the one left out.
		for (int i = 1; i <= 9; i++) {
			manager.addSnmpTrapListener(admin, "127.0.0." + i);
		}
		assertEquals(8, manager.getSnmpHosts(admin, false).size());
		assertFalse(manager.getSnmpHosts(admin, false).contains("127.0.0.9"));
		expectFailure(() -> manager.getSnmpHosts(admin, true)); // traps are off
	}

	/**
	 * Lets the lambdas passed to expectFailure throw checked exceptions, which Runnable does not
	 * allow.
	 */
	private interface Call {
		void run() throws Exception;
	}

	/**
	 * Passes only when call throws NaAPIFailedException. A normal return reaches fail(), and any
	 * other exception propagates and fails the test.
	 */
	private static void expectFailure(Call call) throws Exception {
		try {
			call.run();
			fail();
		} catch (NaAPIFailedException expected) {
		}
	}

	/** Starts a second stand-in, its seed the default one with these properties changed. */
	private ControllerStandIn start(String changes) throws Exception {
		// A later load replaces keys already set, so changes overrides the default seed key by key
		// and keeps every other key.
		Properties seed = new Properties();
		try (InputStream in = ControllerStandIn.class.getResourceAsStream("/stubs/controller/cluster.properties")) {
			seed.load(in);
		}
		seed.load(new StringReader(changes));
		File seedFile = tmp.newFile();
		try (OutputStream out = new FileOutputStream(seedFile)) {
			seed.store(out, null);
		}
		// Port 0 lets the system pick a free port, and each controller gets a fresh data folder;
		// the caller owns the returned controller and must stop it.
		return ControllerStandIn.start("127.0.0.1", 0, tmp.newFolder(), seedFile);
	}

	/**
	 * Refreshes the port sets first, then returns the first one with this name, or null when none
	 * matches.
	 */
	private NtapPortSet portSet(String vs, String name) throws Exception {
		manager.updatePortSets(vs);
		for (NtapPortSet portSet : manager.getController(vs).getPortSets()) {
			if (name.equals(portSet.getName())) {
				return portSet;
			}
		}
		return null;
	}

	/**
	 * Keeps the order of objects, so callers can compare against an ordered list.
	 */
	private static List<String> names(List<? extends NtapObject> objects) {
		List<String> names = new ArrayList<>();
		for (NtapObject object : objects) {
			names.add(object.getName());
		}
		return names;
	}

	/**
	 * Reads the cached model without refreshing it, so callers run updateSnapshots first; the
	 * volume must already be in the model, or get returns null and the loop throws.
	 */
	private List<String> snapshots(String vs, String volume) {
		List<String> names = new ArrayList<>();
		for (NtapSnapshot snapshot : manager.getController(vs).getVolumes().get(volume).getSnapshots()) {
			names.add(snapshot.getName());
		}
		return names;
	}
}
