/*
 * Drives ControllerManager from end to end against the controller set up by StandInTestBase, using
 * the base class's helpers addDataVServer, addFiler, createVolume and volume. Each test calls
 * manager operations on a cluster data vserver and then repeats them on a 7-mode filer or its
 * vfiler. The test checks both the model the manager holds and the files under data or filerFolder
 * that back each volume on disk. Several checks first call an update method so that the model
 * reflects the change.
 */
package com.soltevo.offtap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import com.soltevo.offtap.data.NtapAdminVServer;
import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapDataVServer;
import com.soltevo.offtap.data.NtapExport;
import com.soltevo.offtap.data.NtapExportRule;
import com.soltevo.offtap.data.NtapFile;
import com.soltevo.offtap.data.NtapFiler;
import com.soltevo.offtap.data.NtapHoleList;
import com.soltevo.offtap.data.NtapVolume;

import netapp.manage.NaAPIFailedException;

/** One test a job of the library (L1, L2, L3, L5, L6), each through ControllerManager. */
public class ControllerJobsTest extends StandInTestBase {

	@Test
	public void registersReadsAndRemovesController() throws Exception {
		// verifyConnectivity only probes the connection, and the probe must already see a cluster
		// admin vserver. The same connection details are then registered through addConnection.
		NtapController checked = factory.getControllerConnectivityChecker().verifyConnectivity(connection(standIn.getPassword()));
		assertTrue(checked instanceof NtapAdminVServer);

		// Registering the cluster adds the admin vserver and the one data vserver it lists, so
		// getControllers holds exactly those two ids.
		NtapAdminVServer admin = (NtapAdminVServer) manager.addConnection(connection(standIn.getPassword()));
		assertEquals("cluster1", admin.getName());
		assertEquals(1, admin.getvServers().size());
		String vs = admin.getvServers().get(0).getId();
		assertEquals(new HashSet<>(Arrays.asList(admin.getId(), vs)), idsOf(manager.getControllers()));

		// Each update call refreshes one part of the data vserver's model, and the assertions
		// below read that model back.
		manager.updateController(admin.getId());
		manager.updateVolumes(vs);
		manager.updateAggregates(vs);
		manager.updateExports(vs);
		manager.updateInterfaces(vs);
		manager.updateLicenses(vs);
		manager.updateServices(vs);
		NtapController model = manager.getController(vs);
		assertEquals("vs1", model.getName());
		assertEquals(new HashSet<>(Arrays.asList("vs1_root", "data1")), model.getVolumes().keySet());
		assertEquals(new HashSet<>(Arrays.asList("aggr1", "aggr2")), model.getAggregates().keySet());
		// 107374182400 is 100 * 1024^3, so aggr1 totals 100 GiB.
		assertEquals(107374182400L, model.getAggregates().get("aggr1").getSizeTotal());
		assertEquals(new HashSet<>(Arrays.asList("127.0.0.2", "127.0.0.3")), model.getInterfaces().keySet());
		assertEquals(new HashSet<>(Arrays.asList("/", "/data1")), model.getExports().keySet());
		assertTrue(model.getLicenses().contains("nfs"));
		assertTrue(model.isNfsEnabled());

		// Removing the admin vserver leaves the registry empty, so its data vserver goes with it.
		assertTrue(manager.removeController(admin));
		assertTrue(manager.getControllers().isEmpty());

		String filer = addFiler(); // a filer's space totals come from its disks
		manager.updateController(filer);
		// Capacity adds up the disk sizes: 53687091200 (50 GiB) plus 107374182400 (100 GiB) gives
		// 161061273600.
		assertEquals(53687091200L + 107374182400L, manager.getController(filer).getUsage().getCapacity());
		assertEquals("enabled", ((NtapFiler) manager.getController(filer)).getVstorageStatus());

		// a controller equal by IP (no id) or by id (other IP) is found in a set of the registered one
		HashSet<NtapController> registered = new HashSet<>(Collections.singleton(manager.getController(filer)));
		NtapFiler sameIp = new NtapFiler();
		sameIp.setConnectIpAddress("127.0.0.1");
		assertTrue(registered.contains(sameIp));
		NtapFiler sameId = new NtapFiler();
		sameId.setId(filer);
		sameId.setConnectIpAddress("127.0.0.9");
		assertTrue(registered.contains(sameId));
	}

	@Test
	public void createsChangesAndDestroysVolume() throws Exception {
		// The new volume comes up online, mounted at a junction named after it.
		String vs = addDataVServer();
		createVolume(vs, "v1", 100);
		assertEquals("online", volume(vs, "v1").getState());
		assertEquals("/v1", volume(vs, "v1").getJunctionPath());

		// The size is passed as a string. The following calls change options, autosize, snap
		// reserve and dedup in turn, and a single re-read then checks them all.
		manager.resizeVolume(vs, "v1", "200");
		manager.setVolumeOptions(vs, "v1", new String[][] { { "no_atime_update", "on" } });
		manager.setVolumeAutoSize(vs, "v1", 10L, 400L, true);
		manager.setVolumeSnapReserve(vs, "v1", 10);
		manager.setVolumeSis(vs, "v1", true, false, false);
		NtapVolume v1 = volume(vs, "v1");
		// With a 10 percent snap reserve, the usable total is 90 percent of 200 MiB: 209715200 *
		// 90 / 100 = 188743680 bytes.
		assertEquals(200L * 1024 * 1024 * 90 / 100, v1.getSizeTotal());
		assertEquals(10, v1.getSnapshotPercentReserved());
		// Setting no_atime_update to on turns atime updates off, hence false.
		assertFalse(v1.isAtimeUpdateEnabled());
		assertTrue(v1.isAutoSizeEnabled());
		assertTrue(v1.isSisEnabled());
		// 109951162777600 bytes is 100 * 2^40, which is 100 TiB.
		assertEquals(109951162777600L, manager.getVolumeMaximums(manager.getController(vs)).getMax64BitDenseVolumeSize());
		// Flipping the second flag of setVolumeSis to true makes isSisActive true, and setting it
		// back to false makes it false again.
		manager.setVolumeSis(vs, "v1", true, true, false);
		assertTrue(volume(vs, "v1").isSisActive());
		manager.setVolumeSis(vs, "v1", true, false, false);
		assertFalse(volume(vs, "v1").isSisActive());

		assertEquals("vs1_root", manager.getRootVolumeName(vs));
		assertFalse(manager.isVolumeMoving(vs, "v1"));
		manager.moveVolume(vs, "v1", "aggr2", true);
		assertEquals("aggr2", volume(vs, "v1").getContainingAggregate());
		// The rename also renames the backing directory, so vs1/v2 exists on disk after the
		// refresh.
		manager.renameVolume(vs, "v1", "v2");
		manager.updateVolumes(vs);
		assertEquals(new HashSet<>(Arrays.asList("vs1_root", "data1", "v2")), manager.getController(vs).getVolumes().keySet());
		assertTrue(new File(data, "vs1/v2").isDirectory());
		// Aggregates belong to the admin vserver, so the rename goes through its id, and the
		// volume then reports aggr3.
		manager.renameAggr(((NtapDataVServer) manager.getController(vs)).getAdminVServer().getId(), "aggr2", "aggr3");
		assertEquals("aggr3", volume(vs, "v2").getContainingAggregate());

		// The volume is taken offline before destroyVolume. Destroying it removes both the model
		// entry and its directory.
		manager.offlineVolume(vs, "v2");
		assertEquals("offline", volume(vs, "v2").getState());
		manager.destroyVolume(vs, "v2");
		manager.updateVolumes(vs);
		assertFalse(manager.getController(vs).getVolumes().containsKey("v2"));
		assertFalse(new File(data, "vs1/v2").exists());

		// The same calls also work on a 7-mode filer, where an option such as fractional_reserve
		// reads back as a number.
		String filer = addFiler();
		manager.createVolume(filer, new NtapVolumeSpec.Builder("f1", "aggr1", 100).build());
		manager.setVolumeOptions(filer, "f1", new String[][] { { "fractional_reserve", "20" } });
		manager.setVolumeAutoSize(filer, "f1", 10L, 400L, true);
		NtapVolume f1 = volume(filer, "f1");
		assertEquals(20, f1.getFractionalReserve());
		assertTrue(f1.isAutoSizeEnabled());
		assertEquals(400L, f1.getAutoSizeMax());
	}

	@Test
	public void exportsVolumeWithPoliciesUsersAndGroups() throws Exception {
		String vs = addDataVServer();
		createVolume(vs, "v1", 100);
		manager.createExportPolicy(vs, "p1");
		// The last argument is the rule index, which destroyExportPolicyRule and
		// setExportPolicyRuleIndex use below.
		manager.createExportPolicyRule(vs, "p1", "127.0.0.9", "sys", "sys", false, false, "nfs", "65534", "sys", 1);
		List<NtapExportRule> rules = manager.getExportRules(vs);
		assertEquals(1, rules.size());
		assertEquals("127.0.0.9", rules.get(0).getClientMatch());
		// The client appears in /v1's read-write hosts only after the policy is put on the volume
		// and both volumes and exports are refreshed.
		manager.setVolumeExportPolicy(vs, "v1", "p1");
		manager.updateVolumes(vs);
		manager.updateExports(vs);
		assertEquals(Arrays.asList("127.0.0.9"), manager.getController(vs).getExports().get("/v1").getReadWriteHosts());

		manager.destroyExportPolicyRule(vs, "p1", 1);
		manager.exportVolume(vs, "v1", Collections.singleton("127.0.0.7"));
		NtapExport export = manager.getController(vs).getExports().get("/v1");
		assertEquals(Arrays.asList("127.0.0.7"), export.getRootAccessHosts());
		manager.createExportPolicyRule(vs, "p1", "127.0.0.0/24", "sys", "never", false, false, "nfs", "65534", "none", 2);
		assertTrue(manager.checkExportPermissions(vs, "127.0.0.7", "/v1", "read-write"));
		manager.setExportPolicyRuleIndex(vs, "p1", 2, 1);
		assertFalse(manager.checkExportPermissions(vs, "127.0.0.7", "/v1", "read-write"));
		assertTrue(manager.checkExportPermissions(vs, "127.0.0.7", "/v1", "read-only"));
		// After the delete, /v1 is still in the export map, now with an empty read-only list.
		manager.deleteVolumeExport(vs, "/v1");
		assertEquals(Collections.emptyList(), manager.getController(vs).getExports().get("/v1").getReadOnlyHosts());

		// Group 501 is created before user 502 names it as its primary group, and then the user is
		// added to the group's member list.
		manager.createUnixGroup(vs, "g1", 501);
		manager.createUnixUser(vs, "u1", 502, 501);
		manager.addUserToGroup(vs, "g1", "u1");
		assertEquals(502, manager.getUnixUsers(vs).get("u1").getUserId());
		assertEquals(Arrays.asList("u1"), manager.getUnixGroups(vs).get("g1").getUsers());
		// The mode is an octal string, and the uid and gid are applied together with it.
		manager.setVolumeUnixPermissions(vs, "v1", "0770", 502, 501);
		assertEquals("0770", volume(vs, "v1").getUnixPermissions());
		assertEquals(502, volume(vs, "v1").getUnixUserId());
		// On a data vserver, setQtreeSecurity throws UnsupportedOperationException, while the
		// vfiler below accepts the same call.
		try {
			manager.setQtreeSecurity(vs, "/vol/v1", SecurityStyle.unix);
			fail("qtree security is set on 7-mode controllers only");
		} catch (UnsupportedOperationException expected) {
		}

		// addFiler registers a filer whose vfiler set holds a vfiler. Its id is used here with
		// 7-mode /vol paths.
		String vf1 = ((NtapFiler) manager.getController(addFiler())).getvFilerSet().iterator().next().getId();
		manager.createVolume(vf1, new NtapVolumeSpec.Builder("f1", "aggr1", 100).build());
		manager.setQtreeSecurity(vf1, "/vol/f1", SecurityStyle.ntfs);
		// A path to a volume that does not exist makes the controller command fail, and the
		// failure reaches the caller as NaAPIFailedException.
		try {
			manager.setQtreeSecurity(vf1, "/vol/nosuch", SecurityStyle.unix);
			fail("a failed qtree security command was taken");
		} catch (NaAPIFailedException expected) {
		}
		manager.exportVolume(vf1, "f1", Collections.singleton("127.0.0.7"));
		assertTrue(manager.checkExportPermissions(vf1, "127.0.0.7", "/vol/f1", "root"));
		manager.updateExports(vf1);
		assertEquals(Arrays.asList("127.0.0.7"), manager.getController(vf1).getExports().get("/vol/f1").getRootAccessHosts());
		manager.exportVolume(vf1, "f1", "/vol/f1", false, true, false, true, Collections.singleton("127.0.0.8"));
		assertTrue(manager.checkExportPermissions(vf1, "127.0.0.8", "/vol/f1", "read-only"));
		assertFalse(manager.checkExportPermissions(vf1, "127.0.0.7", "/vol/f1", "read-only"));
		manager.deleteVolumeExport(vf1, "/vol/f1");
		assertFalse(manager.checkExportPermissions(vf1, "127.0.0.8", "/vol/f1", "read-only"));
	}

	@Test
	public void writesReadsAndDeletesFiles() throws Exception {
		String vs = addDataVServer();
		createVolume(vs, "v1", 100);
		// A path /vol/<volume>/... maps onto data/vs1/<volume>/... on disk, as the byte check
		// below shows.
		manager.mkdir(vs, "/vol/v1/d");
		manager.fileWriteFile(vs, "/vol/v1/d/f.txt", "hello");
		assertTrue(manager.fileExists(vs, "/vol/v1/d/f.txt"));
		assertFalse(manager.fileExists(vs, "/vol/v1/d/other.txt"));
		NtapFile file = manager.getFile(vs, "/vol/v1/d/f.txt");
		assertEquals(5, file.getFileSize());
		// Asks for up to 100 bytes from offset 0, but the file holds only 5.
		assertEquals("hello", manager.fileReadFile(vs, file, 100, 0));
		assertEquals("hello", new String(Files.readAllBytes(new File(data, "vs1/v1/d/f.txt").toPath())));
		NtapHoleList holes = new NtapHoleList();
		// Zeroes bytes 1 to 3 of "hello", leaving 68 00 00 00 6f: 'h', three zero bytes, then 'o'.
		holes.add(1, 3);
		manager.filePunchHoles(vs, "/vol/v1/d/f.txt", holes);
		assertEquals("680000006f", manager.fileReadFileBin(vs, file, 100, 0));
		// Truncating to 1 << 20 grows the file to 1048576 bytes, while getUniqueBytes reports
		// 4096.
		manager.fileTruncateFile(vs, "/vol/v1/d/f.txt", 1 << 20);
		assertEquals(1 << 20, manager.getFileSize(vs, "/vol/v1/d/f.txt"));
		assertEquals(4096, manager.getUniqueBytes(vs, "/vol/v1/d/f.txt"));
		// With the reservation on, bytes used equals the full 1048576-byte size.
		manager.setFileReservation(vs, "/vol/v1/d/f.txt", true);
		assertEquals(1 << 20, manager.getFile(vs, "/vol/v1/d/f.txt").getBytesUsed());
		assertEquals("127.0.0.2", manager.getOptimalInterfaceForFile(vs, "/vol/v1/d/f.txt"));

		// The file is deleted first, so that the plain two-argument rmdir can then remove its
		// directory.
		manager.fileDeleteFile(vs, "/vol/v1/d/f.txt");
		manager.rmdir(vs, "/vol/v1/d");
		assertFalse(new File(data, "vs1/v1/d").exists());
		assertFalse(manager.fileExists(vs, "/vol/v1/d"));

		String filer = addFiler();
		manager.createVolume(filer, new NtapVolumeSpec.Builder("f1", "aggr1", 100).build());
		manager.mkdir(filer, "/vol/f1/d");
		manager.fileWriteFile(filer, "/vol/f1/d/f.txt", "hello");
		// Directory contents come back as full paths, not bare names.
		assertEquals(Arrays.asList("/vol/f1/d/f.txt"), manager.getDirectoryContents(filer, "/vol/f1/d"));
		// The three-argument rmdir with true removes the directory while the file is still inside
		// it.
		manager.rmdir(filer, "/vol/f1/d", true);
		assertFalse(new File(filerFolder, "vfiler0/f1/d").exists());
	}

	@Test
	public void clonesFile() throws Exception {
		String vs = addDataVServer();
		createVolume(vs, "v1", 100);
		manager.fileWriteFile(vs, "/vol/v1/disk.img", "disk content");
		// A clone within one volume gives a file whose bytes match the source on disk.
		manager.sisClone(vs, "/vol/v1/disk.img", "/vol/v1/clone.img", false);
		assertEquals("disk content", manager.fileReadFile(vs, manager.getFile(vs, "/vol/v1/clone.img"), 100, 0));
		assertArrayEquals(Files.readAllBytes(new File(data, "vs1/v1/disk.img").toPath()),
				Files.readAllBytes(new File(data, "vs1/v1/clone.img").toPath()));
		// A clone token is made first and then handed to the long sisClone overload, which yields
		// a copy with the same content.
		String token = manager.createSisCloneTokenForSplit(vs, "/vol/v1/disk.img", 12, 60, 0);
		manager.sisClone(vs, "/vol/v1/disk.img", "/vol/v1/split.img", false, false, false, 0, null, token, false, null, null, false);
		assertEquals("disk content", text("vs1/v1/split.img"));

		createVolume(vs, "v2", 100);
		// The call returns only after the cross-volume copy is done, so the target can be read at
		// once.
		manager.crossVolumeCopyWaitUntilFinished(vs, "/vol/v1/disk.img", "/vol/v2/copy.img");
		assertEquals("disk content", text("vs1/v2/copy.img"));
		// Takes a map from source path to target path and returns a job id, whose status reports
		// the target as ready.
		String job = manager.fileCopySFOD(vs, vs, Collections.singletonMap("/vol/v1/disk.img", "/vol/v2/sfod.img"), null);
		assertTrue(manager.getFileCopySFODStatus(vs, job).get(0).isDestinationReady());
		assertEquals("disk content", text("vs1/v2/sfod.img"));
		// The move reports its target as vserver:path and removes the source file.
		job = manager.fileMoveSFOD(vs, vs, Collections.singletonMap("/vol/v1/clone.img", "/vol/v2/moved.img"), null);
		assertEquals("vs1:/vol/v2/moved.img", manager.getFileMoveSFODStatus(vs, job).get(0).getDestinationPath());
		assertFalse(new File(data, "vs1/v1/clone.img").exists());
		assertEquals("disk content", text("vs1/v2/moved.img"));

		// The snapshot keeps disk.img, so the clone made from base.0 still holds the file after it
		// is deleted from v1.
		manager.createSnapshot(vs, "v1", "base");
		manager.fileDeleteFile(vs, "/vol/v1/disk.img");
		// createVolumeClone returns the new volume's name, and the clone records v1 as its parent.
		assertEquals("v1c", manager.createVolumeClone(vs, "v1", "base.0", "none", Collections.<String> emptyList(), "v1c"));
		assertEquals("v1", volume(vs, "v1c").getParentVolumeName());
		assertEquals("disk content", text("vs1/v1c/disk.img"));
		manager.destroyVolume(vs, "v1c");
		assertFalse(manager.getController(vs).getVolumes().containsKey("v1c"));

		// On a filer, the clone lands under filerFolder/vfiler0.
		String filer = addFiler();
		manager.createVolume(filer, new NtapVolumeSpec.Builder("f1", "aggr1", 100).build());
		manager.fileWriteFile(filer, "/vol/f1/disk.img", "filer disk");
		manager.sisClone(filer, "/vol/f1/disk.img", "/vol/f1/clone.img", false);
		assertEquals("filer disk", new String(Files.readAllBytes(new File(filerFolder, "vfiler0/f1/clone.img").toPath())));
	}

	/**
	 * Reads a file under the data folder as text, decoded with the platform's default charset.
	 */
	private String text(String path) throws Exception {
		return new String(Files.readAllBytes(new File(data, path).toPath()));
	}

	/**
	 * Collects the ids into a set, so the comparison ignores order.
	 */
	private static HashSet<String> idsOf(Iterable<NtapController> controllers) {
		HashSet<String> ids = new HashSet<>();
		for (NtapController controller : controllers) {
			ids.add(controller.getId());
		}
		return ids;
	}
}
