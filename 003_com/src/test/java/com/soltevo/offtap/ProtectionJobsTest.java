package com.soltevo.offtap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import com.soltevo.offtap.data.NtapAdminVServer;
import com.soltevo.offtap.data.NtapClusterPeer;
import com.soltevo.offtap.data.NtapConnectionInfo;
import com.soltevo.offtap.data.NtapDataVServer;
import com.soltevo.offtap.data.NtapDataVServerPeer;
import com.soltevo.offtap.data.NtapDataset;
import com.soltevo.offtap.data.NtapLun;
import com.soltevo.offtap.data.NtapStorageService;
import com.soltevo.offtap.data.NtapSnapMirrorInfo;
import com.soltevo.offtap.data.NtapSnapMirrorSchedule;
import com.soltevo.offtap.data.NtapSnapVault;
import com.soltevo.offtap.data.NtapSnapVaultSchedule;
import com.soltevo.offtap.data.NtapVServer;
import com.soltevo.offtap.utils.OntapScheduleUtils;
import com.soltevo.offtap.utils.Pair;

import netapp.manage.NaAPIFailedException;
import stubs.controller.ControllerStandIn;
import stubs.controller.ProtectionHandlers;
import stubs.ndmp.NdmpServerStandIn;

/** One test a job of the library (L8, L9, L10, L13, L14, L17), then the rules they rest on. */
public class ProtectionJobsTest extends StandInTestBase {

	@Test
	public void mirrorsVolumeWhoseCopyFollowsSource() throws Exception {
		String vs = addDataVServer();
		createVolume(vs, "src", 100);
		manager.createVolume(vs, new NtapVolumeSpec.Builder("dst", "aggr1", 100).volumeType(VolumeType.dp).build());
		Path src = data.toPath().resolve("vs1/src/a.txt");
		Path dst = data.toPath().resolve("vs1/dst/a.txt");
		Files.write(src, "one".getBytes(StandardCharsets.UTF_8));

		manager.initializeSnapMirror(vs, "vs1:dst", "vs1:src");
		assertEquals("one", text(dst));
		NtapSnapMirrorInfo info = only(manager.getSnapMirrorStatus(vs));
		assertEquals("vs1:src", info.getSourceLocation());
		assertEquals("snapmirrored", info.getState());
		assertTrue(manager.isSnapMirrorSource(vs, "src"));
		assertFalse(manager.isSnapMirrorSource(vs, "dst"));
		assertTrue(manager.isSnapMirrorDestination(vs, "dst"));
		assertFalse(manager.isSnapMirrorDestination(vs, "src"));

		Files.write(src, "two".getBytes(StandardCharsets.UTF_8));
		manager.updateSnapMirror(vs, "vs1:dst", "vs1:src");
		assertEquals("two", text(dst));
		Files.write(src, "three".getBytes(StandardCharsets.UTF_8));
		manager.updateSnapMirrorIter(vs, null, "vs1:dst", null, null, null);
		assertEquals("three", text(dst));
		manager.setSnapMirrorSchedule(vs, "vs1:dst", "vs1:src", new NtapSnapMirrorSchedule("0", "9", "*", "*", "*"));
		manager.updateVolume(vs, "src");
		assertEquals("0 0 9 ? * * ", only(manager.getController(vs).getVolumes().get("src").getSnapMirrorInfos()).getScheduleInCronJobFormat());
		manager.deleteSnapMirrorSchedule(vs, only(manager.getSnapMirrorStatus(vs)).getScheduleName());
		assertNull(only(manager.getSnapMirrorStatus(vs)).getScheduleName());

		manager.breakSnapMirrorRelation(vs, "vs1:dst");
		assertEquals("broken-off", only(manager.getSnapMirrorStatus(vs, "vs1:dst", "vs1:src")).getState());
		Files.write(dst, "changed on the copy".getBytes(StandardCharsets.UTF_8));
		manager.turnOffSnapMirror(vs);
		manager.turnOnSnapMirror(vs);
		manager.resyncSnapMirror(vs, "vs1:dst");
		assertEquals("three", text(dst));
		assertEquals("snapmirrored", only(manager.getSnapMirrorStatus(vs)).getState());
		Files.write(src, "lost".getBytes(StandardCharsets.UTF_8));
		manager.snapMirrorRestore(vs, "vs1:src", "vs1:dst", null);
		assertEquals("three", text(src));

		manager.destroySnapMirror(vs, "vs1:src", "vs1:dst");
		assertTrue(manager.getSnapMirrorStatus(vs).isEmpty());
		assertFalse(manager.isSnapMirrorDestination(vs, "dst"));

		ControllerStandIn filer = filer(); // its destination is a restricted volume
		try {
			String id = manager.addConnection(connection(filer)).getId();
			manager.createVolume(id, new NtapVolumeSpec.Builder("src", "aggr1", 100).build());
			manager.createVolume(id, new NtapVolumeSpec.Builder("dst", "aggr1", 100).build());
			manager.restrictVolume(id, "dst");
			manager.initializeSnapMirror(id, "dst", "src");
			assertEquals("vfiler0:src", only(manager.getSnapMirrorStatus(id, "dst")).getSourceLocation());
			assertTrue(manager.isSnapMirrorDestination(id, "dst"));
			manager.setSnapMirrorSchedule(id, "dst", "src", new NtapSnapMirrorSchedule("0", "9", "*", "*", "*"));
			manager.deleteSnapMirrorSchedule(id, "dst");
			try {
				manager.deleteSnapMirrorSchedule(id, "dst");
				fail("the schedule was deleted");
			} catch (NaAPIFailedException expected) {
			}
			manager.turnOffSnapMirror(id);
			assertFalse(manager.isSnapMirrorAvailable(id));
			manager.turnOnSnapMirror(id);
			assertTrue(manager.isSnapMirrorAvailable(id));
		} finally {
			filer.stop();
		}
	}

	@Test
	public void schedulesSnapVaultSnapshotsThatReachTheSecondary() throws Exception {
		ControllerStandIn filer = filer();
		try {
			String id = manager.addConnection(connection(filer)).getId();
			manager.createVolume(id, new NtapVolumeSpec.Builder("prim", "aggr1", 100).build());
			manager.createVolume(id, new NtapVolumeSpec.Builder("vault", "aggr1", 100).build());
			Files.createDirectories(filerData.resolve("vfiler0/prim/data"));
			Files.write(filerData.resolve("vfiler0/prim/data/a.txt"), "one".getBytes(StandardCharsets.UTF_8));

			manager.setSnapvaultPrimarySnapshotSchedule(id, "prim", "sv_hourly", 2);
			manager.updateSnapVaultSchedules(id, null);
			NtapSnapVaultSchedule schedule = manager.getController(id).getVolumes().get("prim").getSnapVaultSchedules().get(0);
			assertEquals("sv_hourly", schedule.getName());
			assertEquals(2, schedule.getRetentionCount());

			manager.snapvaultPrimaryInitiateSnapshot(id, "prim", "sv_hourly");
			assertEquals("one", text(filerData.resolve("vfiler0/vault/data/a.txt")));
			manager.updateSnapVaultsPrimary(id);
			NtapSnapVault vault = manager.getController(id).getSnapVaultsPrimary().get(0);
			assertEquals("/vol/prim/data", vault.getSourcePath());
			assertEquals("sv_hourly.0", vault.getBaseSnapshot());
			assertEquals("snapvaulted", vault.getState());
			manager.updateSnapVaultsSecondary(id);
			assertEquals("/vol/vault/data", manager.getController(id).getSnapVaultsSecondary().get(0).getDestinationPath());
			Files.write(filerData.resolve("vfiler0/prim/data/a.txt"), "two".getBytes(StandardCharsets.UTF_8));
			manager.snapVaultSecondaryInitiateIncrementalTransfer(id, "/vol/vault/data");
			assertEquals("two", text(filerData.resolve("vfiler0/vault/data/a.txt")));
			manager.snapvaultPrimaryInitiateRestoreTransfer(id, "filer1", "/vol/vault/data", "/vol/prim/restored", null);
			assertEquals("two", text(filerData.resolve("vfiler0/prim/restored/a.txt")));
			Files.write(filerData.resolve("vfiler0/prim/data/a.txt"), "lost".getBytes(StandardCharsets.UTF_8));
			manager.snapvaultPrimaryInitiateIncrementalRestoreTransfer(id, "filer1", "/vol/vault/data", "/vol/prim/data", null);
			assertEquals("two", text(filerData.resolve("vfiler0/prim/data/a.txt")));

			manager.deleteSnapvaultPrimarySnapshotSchedule(id, "prim", "sv_hourly");
			manager.updateSnapVaultSchedules(id, "prim");
			assertTrue(manager.getController(id).getVolumes().get("prim").getSnapVaultSchedules().isEmpty());
			try {
				manager.snapvaultPrimaryInitiateSnapshot(id, "prim", "sv_hourly");
				fail("no snapshot without its schedule");
			} catch (NaAPIFailedException expected) {
			}
		} finally {
			filer.stop();
		}
	}

	@Test
	public void createsChangesAndDeletesVServerAndReadsPeers() throws Exception {
		NtapAdminVServer admin = (NtapAdminVServer) manager.addConnection(connection(standIn.getPassword()));
		manager.createVServer(admin.getId(), "vs9", "aggr2");
		NtapDataVServer vs9 = ((NtapAdminVServer) manager.getController(admin.getId())).getvServer("vs9");
		assertEquals("vs9_rootvol", vs9.getRootVolume());
		assertEquals(NtapVServer.State.running, vs9.getState());

		manager.stopVServer(admin.getId(), "vs9");
		manager.updateVServerAttributes(vs9.getId(), "vs9");
		assertEquals(NtapVServer.State.stopped, ((NtapVServer) manager.getController(vs9.getId())).getState());

		manager.renameVServer(admin.getId(), "vs9", "vs8");
		assertEquals("vs9_rootvol", ((NtapAdminVServer) manager.getController(admin.getId())).getvServer("vs8").getRootVolume());
		assertTrue(new File(data, "vs8/vs9_rootvol").isDirectory());
		manager.deleteVServer(admin.getId(), "vs8");
		admin = (NtapAdminVServer) manager.addConnection(connection(standIn.getPassword()));
		assertNull(admin.getvServer("vs9"));
		assertFalse(new File(data, "vs9").exists());

		List<NtapClusterPeer> peers = manager.getClusterPeers(admin.getId());
		assertEquals(1, peers.size());
		assertEquals("cluster2", peers.get(0).getName());
		assertEquals("127.0.0.1", peers.get(0).getAddress());
		List<NtapDataVServerPeer> vserverPeers = manager.getVServerPeers(admin.getvServer("vs1").getId());
		assertEquals(1, vserverPeers.size());
		assertEquals("vs2", vserverPeers.get(0).getPeerVServerName());
		assertEquals("cluster2", vserverPeers.get(0).getVServerPeerCluster());
	}

	@Test
	public void reportsSiteSwitchAndTellsListener() throws Exception {
		ControllerStandIn a = cluster(false);
		ControllerStandIn b = cluster(true);
		try {
			NtapAdminVServer adminA = (NtapAdminVServer) manager.addConnection(connection(a));
			String vsA = adminA.getvServers().get(0).getId();
			assertTrue(adminA.isMCC());
			assertFalse(manager.isPreparedForMCCFailover(vsA));
			NtapAdminVServer adminB = (NtapAdminVServer) manager.addConnection(connection(b));
			assertTrue(manager.isPreparedForMCCFailover(vsA));
			List<MCCSwitchEvent> events = new CopyOnWriteArrayList<MCCSwitchEvent>();
			MCCManager.getInstance(manager).addMccSwitchEventListener(events::add);

			assertEquals(adminA.getId(), manager.checkForMccFailover(adminA.getId()).getA());
			assertEquals(adminA.getId() + " vs1", failoverTarget(vsA));
			assertEquals("normal", manager.getMccState(adminB.getId()));

			ProtectionHandlers.switchSite(b, "switchover", null);
			long before = System.currentTimeMillis();
			assertEquals(adminB.getId(), manager.checkForMccFailover(adminA.getId()).getA());
			assertEquals(adminB.getId() + " vs1-mc", failoverTarget(vsA));
			assertEquals("switchover", manager.getMccState(adminB.getId()));
			assertEquals("not-reachable", manager.getMccState(adminA.getId()));
			assertTrue(manager.getMccStateDate(adminB.getId()) >= before);

			MCCManager.getInstance(manager).runAllMccSlappers();
			for (int i = 0; i < 50 && events.isEmpty(); i++) {
				Thread.sleep(100); // listeners are told on threads of their own
			}
			assertEquals(1, events.size());
			assertEquals(adminA.getId(), events.get(0).getOldControllerId());
			assertEquals(adminB.getId(), events.get(0).getNewControllerId());

			ProtectionHandlers.switchSite(b, "normal", "normal");
			assertEquals(adminA.getId() + " vs1", failoverTarget(vsA));
		} finally {
			a.stop();
			b.stop();
			resetMccManager();
		}
	}

	@Test
	public void copiesFileBetweenControllersThroughNdmp() throws Exception {
		String vs = addDataVServer();
		createVolume(vs, "v1", 100);
		createVolume(vs, "v2", 100);
		byte[] bytes = new byte[300000];
		new Random(1).nextBytes(bytes);
		Files.write(data.toPath().resolve("vs1/v1/disk.img"), bytes);
		try (NdmpServerStandIn ndmp = new NdmpServerStandIn(data.toPath(), standIn.getUser(), "ndmp1!", "127.0.0.1", 10000).start()) {
			assertEquals(bytes.length, manager.ndmpCopyDirect(vs, "/vs1/v1/disk.img", vs, "/vs1/v2/disk.img"));
			assertArrayEquals(bytes, Files.readAllBytes(data.toPath().resolve("vs1/v2/disk.img")));

			Files.delete(data.toPath().resolve("vs1/v2/disk.img"));
			manager.ndmpCopyDirectWithNoPolling(vs, "/vs1/v1/disk.img", vs, "/vs1/v2/");
			Path copy = data.toPath().resolve("vs1/v2/disk.img");
			for (int i = 0; i < 100 && !(Files.exists(copy) && Files.size(copy) == bytes.length); i++) {
				Thread.sleep(100);
			}
			assertArrayEquals(bytes, Files.readAllBytes(copy));
		}
	}

	@Test
	public void addsVolumeToVFiler() throws Exception {
		ControllerStandIn filer = filer();
		try {
			String id = manager.addConnection(connection(filer)).getId();
			manager.createVolume(id, new NtapVolumeSpec.Builder("lent", "aggr1", 100).build());
			Files.write(filerData.resolve("vfiler0/lent/a.txt"), "one".getBytes(StandardCharsets.UTF_8));
			manager.addToVFiler(id, "vs1", "lent");
			assertEquals("one", text(filerData.resolve("vs1/lent/a.txt")));
			manager.updateVolumes(id);
			assertFalse(manager.getController(id).getVolumes().containsKey("lent"));
		} finally {
			filer.stop();
		}
	}

	@Test
	public void copiesFileOnFilerWithItsOwnNdmp() throws Exception {
		ControllerStandIn filer = filer();
		try {
			String id = manager.addConnection(connection(filer)).getId();
			manager.createVolume(id, new NtapVolumeSpec.Builder("v1", "aggr1", 100).build());
			manager.createVolume(id, new NtapVolumeSpec.Builder("v2", "aggr1", 100).build());
			Files.write(filerData.resolve("vfiler0/v1/disk.img"), new byte[5000]);
			assertEquals(5000, manager.ndmpCopy(id, "/vol/v1/disk.img", "/vol/v2/copy.img"));
			assertEquals(5000, Files.size(filerData.resolve("vfiler0/v2/copy.img")));
			assertFalse(Files.exists(filerData.resolve("vfiler0/v2/.tmpNdmpDir")));
		} finally {
			filer.stop();
		}
	}

	@Test
	public void provisionsAndDestroysDatasetOnDfmServer() throws Exception {
		ControllerStandIn dfmServer = ControllerStandIn.start(0, tmp.newFolder());
		try {
			NtapConnectionInfo dfm = connection(dfmServer);
			dfm.setServerType(4);
			NtapStorageService silver = manager.getStorageServices(dfm).get("silver");
			assertEquals("san-thick", silver.getNodes().get(0).getProvisioningPolicyName());
			assertEquals("san", manager.getProvisioningPolicies(dfm).get("san-thick").getStorageType());

			NtapDataset ds = manager.createDataset(dfm, "silver", "ds1", 100, "me", "test", null, null, "iscsi",
					Collections.singleton("iqn.1998-01.com.example:h1"), null);
			assertEquals("silver", ds.getStorageServiceName());
			assertEquals(Collections.singletonList("ds1"), ds.getMembers());
			assertEquals(100L << 20, manager.getVolume(dfm, ds.getId()).getSizeTotal());
			List<NtapLun> luns = manager.getLuns(dfm);
			assertEquals(1, luns.size());
			assertEquals(Collections.singletonList(ds.getId()), luns.get(0).getDatasetIds());

			assertTrue(manager.destroyDatasetMember(dfm, ds.getId(), "ds1"));
			assertFalse(manager.destroyDatasetMember(dfm, ds.getId(), "ds1"));
			assertTrue(manager.getDataset(dfm, ds.getId()).getMembers().isEmpty());
			assertNull(manager.getVolume(dfm, ds.getId()));
			manager.destroyDataset(dfm, ds.getId(), false);
			assertNull(manager.getDataset(dfm, ds.getId()));
		} finally {
			dfmServer.stop();
		}
	}

	// ---- the rules ----

	@Test
	public void readsDfmListsAcrossPagesAndRefusesUnknownService() throws Exception {
		ControllerStandIn dfmServer = ControllerStandIn.start(0, tmp.newFolder());
		try {
			NtapConnectionInfo dfm = connection(dfmServer);
			for (int i = 0; i < 12; i++) {
				manager.createDataset(dfm, "gold", "ds" + i, 20, null, null, null);
			}
			assertEquals(12, manager.getVolumes(dfm).size());
			try {
				manager.createDataset(dfm, "bronze", "other", 20, null, null, null);
				fail("no such storage service");
			} catch (NaAPIFailedException expected) {
			}
		} finally {
			dfmServer.stop();
		}
	}

	@Test
	public void buildsLocationsOfTypedRelationshipAndRefusesWrongStates() throws Exception {
		String vs = addDataVServer();
		createVolume(vs, "src", 100);
		createVolume(vs, "rw", 100);
		manager.createVolume(vs, new NtapVolumeSpec.Builder("dst", "aggr1", 100).volumeType(VolumeType.dp).build());
		try {
			manager.initializeSnapMirror(vs, "vs1:rw", "vs1:src");
			fail("a read-write volume can't be a destination");
		} catch (NaAPIFailedException expected) {
		}
		manager.initializeSnapMirror(vs, "vs1", "dst", "vs1", "src", SnapMirrorRelationshipType.vault);
		NtapSnapMirrorInfo info = only(manager.getSnapMirrorStatus(vs, "vs1:dst", null));
		assertEquals("vs1:src", info.getSourceLocation());
		assertEquals("vault", info.getRelationshipType());
		manager.breakSnapMirrorRelation(vs, "vs1:dst");
		try {
			manager.updateSnapMirror(vs, "vs1:dst", "vs1:src");
			fail("a broken-off relationship is not updated");
		} catch (NaAPIFailedException expected) {
		}
	}

	@Test
	public void countsFailedSiteChecksUntilOneSucceeds() throws Exception {
		ControllerStandIn a = cluster(false);
		ControllerStandIn b = cluster(true);
		try {
			String idA = manager.addConnection(connection(a)).getId();
			String idB = manager.addConnection(connection(b)).getId();
			ProtectionHandlers.switchSite(b, null, null);
			assertNull(manager.checkForMccFailover(idA));
			assertNull(manager.checkForMccFailover(idA));
			assertEquals(Long.valueOf(2), manager.getMccFailoverCounts().get(idB));
			ProtectionHandlers.switchSite(b, "normal", "normal");
			assertEquals(idA, manager.checkForMccFailover(idA).getA());
			assertEquals(Long.valueOf(0), manager.getMccFailoverCounts().get(idB));
		} finally {
			a.stop();
			b.stop();
			resetMccManager();
		}
	}

	@Test
	public void buildsAndMeasuresCronSchedules() {
		assertEquals("0 0,30 9 ? 1,12 * ", OntapScheduleUtils.constructCronJobString(list(0, 30), list(9), list(), list(0, 11), list()));
		assertEquals("0 0 * ? * 1,7 ", OntapScheduleUtils.constructCronJobString(list(), list(), list(), list(), list(0, 6)));
		assertEquals(Long.valueOf(16 * 60), OntapScheduleUtils.parseCronJobStringAndReturnScheduleInMins(
				OntapScheduleUtils.constructCronJobString(list(0), list(9, 17), list(), list(), list())));
		assertNotNull(OntapScheduleUtils.parseCronJobStringAndReturnScheduleInMins(
				OntapScheduleUtils.constructCronJobString(list(0), list(9), list(1, 15), list(), list())));
		assertNull(OntapScheduleUtils.parseCronJobStringAndReturnScheduleInMins("not a schedule"));
	}

	// ---- helpers ----

	private static final String FILER = "\nfiler=vfiler0\ncluster.name=filer1\nversion=Release 8.1.4: stand-in filer\n"
			+ "licenses=base,nfs,snapvault_primary,snapvault_secondary\nvservers=vfiler0,vs1\n"
			+ "vserver.vfiler0.uuid=9c2b5b3e-0b90-11e6-8d2a-00a0985f1c00\nvserver.vfiler0.nfs=true\n"
			+ "vserver.vfiler0.aggregates=aggr1,aggr2\nvserver.vfiler0.root-aggregate=aggr1\n"
			+ "vserver.vfiler0.interfaces=e0a:127.0.0.1\nvserver.vfiler0.netmask=255.0.0.0\nsnapvault=/vol/prim/data>/vol/vault/data\n";

	private Path filerData;

	/** Starts a stand-in in the role of a non-clustered filer, with vfiler vs1. */
	private ControllerStandIn filer() throws Exception {
		filerData = tmp.newFolder().toPath();
		return start(defaultSeed() + FILER, filerData.toFile());
	}

	/** Pairs of site-switch stand-ins started; each pair has ids of its own, the bookkeeping being static. */
	private static int pairs = 1;

	/**
	 * Starts one of two peered site-switch stand-ins: the default seed with the pair's own ids,
	 * cluster1 with vs1 or, swapped, cluster2 with vs1's site switch copy vs1-mc, each the other's peer.
	 */
	private ControllerStandIn cluster(boolean second) throws Exception {
		resetMccManager();
		String one = String.format("%02xa1", pairs);
		String other = String.format("%02xa2", second ? pairs++ : pairs);
		String seed = defaultSeed().replace("1c01", one).replace("1c02", other)
				+ "\nmcc.local-mode=normal\nmcc.remote-mode=normal\nvserver.vs1.subtype=sync_source\n";
		if (second) { // site B holds vs1's site switch copy, vs1-mc
			seed = swap(swap(seed, "cluster1", "cluster2"), one, other).replace("vs1", "vs1-mc")
					.replace("sync_source", "sync_destination");
		}
		return start(seed, tmp.newFolder());
	}

	private static String defaultSeed() throws Exception {
		try (InputStream in = ControllerStandIn.class.getResourceAsStream("/stubs/controller/cluster.properties")) {
			return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}

	private ControllerStandIn start(String seed, File dataFolder) throws Exception {
		File seedFile = tmp.newFile();
		Files.write(seedFile.toPath(), seed.getBytes(StandardCharsets.ISO_8859_1));
		return ControllerStandIn.start("127.0.0.1", 0, dataFolder, seedFile);
	}

	private static String swap(String text, String one, String other) {
		return text.replace(one, "\u0000").replace(other, one).replace("\u0000", other);
	}

	/** The cluster and the vserver name that checkForMccFailover finds. */
	private String failoverTarget(String id) throws Exception {
		Pair<String, String> target = manager.checkForMccFailover(id);
		return target.getA() + " " + target.getB();
	}

	/** The site switch manager is one for the program: bind it to this test's manager. */
	private static void resetMccManager() throws Exception {
		Field instance = MCCManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	private static NtapSnapMirrorInfo only(Set<NtapSnapMirrorInfo> infos) {
		assertEquals(1, infos.size());
		return infos.iterator().next();
	}

	private static String text(Path file) throws Exception {
		return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
	}

	private static List<Integer> list(Integer... values) {
		return java.util.Arrays.asList(values);
	}
}
