/*
 * Runs the storage-domain jobs end to end through the server's actions and checks the outcome on
 * the controller and in the engine: provisioning a domain, provisioning and destroying one on a
 * second filer, rolling back a failed provision, resizing, switching deduplication, and analysing
 * and updating NFS exports. A controller is added once for the class and shared by every test, so
 * volumes and export policies made by one test stay in place for the others; the tests use
 * distinct domain names such as sd2, sdf and sdr. Results are read back through vs1Manager and the
 * engine API, not only from what the jobs return.
 */
package com.soltevo.mobius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltevo.mobius.client.ByteConverter;
import com.soltevo.mobius.server.ControllerManagerInstance;
import com.soltevo.mobius.shared.ConnectionInfoDto;
import com.soltevo.mobius.shared.DomainProvisioningModel;
import com.soltevo.mobius.shared.VSCActionException;
import com.soltevo.mobius.shared.action.AddControllerAction;
import com.soltevo.mobius.shared.action.AnalyzeExportsAction;
import com.soltevo.mobius.shared.action.CreateStorageDomainAction;
import com.soltevo.mobius.shared.action.DestroyStorageDomainAction;
import com.soltevo.mobius.shared.action.LoadDataCentersAction;
import com.soltevo.mobius.shared.action.LoadDedupAction;
import com.soltevo.mobius.shared.action.LoadResizeStorageDomainAction;
import com.soltevo.mobius.shared.action.LoadResizeStorageDomainActionResult;
import com.soltevo.mobius.shared.action.ModifyDedupAction;
import com.soltevo.mobius.shared.action.RefreshControllerAction;
import com.soltevo.mobius.shared.action.ResizeStorageDomainAction;
import com.soltevo.mobius.shared.action.UpdateExportsAction;
import com.soltevo.mobius.shared.data.DataCenterDto;
import com.soltevo.mobius.shared.data.DedupAction;
import com.soltevo.mobius.shared.data.DeduplicationDto;
import com.soltevo.mobius.shared.data.DeduplicationStatus;
import com.soltevo.mobius.shared.data.ProvisioningController;
import com.soltevo.mobius.shared.data.UpdateExportDto;
import com.soltevo.mobius.shared.util.Utils;
import com.soltevo.offtap.ControllerManager;
import com.soltevo.offtap.data.NtapExportRule;
import com.soltevo.offtap.data.NtapVolume;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.ovirt.engine.sdk.decorators.DataCenterStorageDomain;
import org.ovirt.engine.sdk.decorators.StorageDomain;

import stubs.controller.ControllerStandIn;

/** W2, W3, W5 and W6: provision, resize, deduplication and NFS exports of storage domains. */
public class StorageDomainJobsTest extends JobsTestBase {
	/**
	 * Engine id of the existing domain whose volume the loaded results name data1; the resize and
	 * dedup tests address it by this id.
	 */
	private static final String DATA1 = "00000005-0000-0000-0000-000000000001";
	/**
	 * Set once by addCluster before any test runs and used by the one-argument provision.
	 */
	private static ProvisioningController cluster;

	@BeforeClass
	public static void addCluster() throws Exception {
		cluster = addController(controller);
	}

	private static CreateStorageDomainAction provision(String name) throws Exception {
		return provision(name, cluster);
	}

	/**
	 * Picks the first vController the controller reports (iterator().next() throws if there is
	 * none), its aggr1 aggregate, a 2 GB size, and the first data center with its first host as
	 * loaded from the server, then wraps the model in an action without running it.
	 */
	private static CreateStorageDomainAction provision(String name, ProvisioningController controller) throws Exception {
		DomainProvisioningModel model = new DomainProvisioningModel();
		ProvisioningController vs1 = controller.getVControllers().values().iterator().next();
		model.setController(controller);
		model.setVController(vs1);
		model.setAggregate(vs1.getAggregates().get("aggr1"));
		model.setDomainName(name);
		model.setDomainSize(ByteConverter.fromGB(2));
		List<DataCenterDto> dataCenters = execute(new LoadDataCentersAction(server, null)).getDataCenters();
		model.setDataCenters(dataCenters);
		model.setDataCenter(dataCenters.get(0));
		model.setHost(dataCenters.get(0).getHosts().get(0));
		return new CreateStorageDomainAction(model, server);
	}

	/**
	 * Gathers the client matches of all export rules on the vs1() id that belong to the named
	 * policy, sorted, so tests compare them as one string.
	 */
	private static Set<String> exportedTo(String policy) throws Exception {
		Set<String> clients = new TreeSet<String>();
		for (NtapExportRule rule : vs1Manager.getExportRules(vs1().getId())) {
			if (rule.getPolicyName().equals(policy)) {
				clients.add(rule.getClientMatch());
			}
		}
		return clients;
	}

	@Test
	public void provisionStorageDomain() throws Exception {
		assertEquals("sd2", execute(provision("sd2")).getDomainName());

		assertTrue(vs1().getVolumes().containsKey("sd2"));
		assertEquals("[127.0.0.11, 127.0.0.12]", exportedTo("sd21").toString());
		DataCenterStorageDomain attached = engineApi().getDataCenters().list().get(0).getStorageDomains().list().stream()
				.filter(d -> d.getName().equals("sd2")).findFirst().get();
		assertEquals("active", attached.getStatus().getState());
		assertEquals("/sd2", engineApi().getStorageDomains().getById(attached.getId()).getStorage().getPath());
	}

	@Test
	public void provisionAndDestroyStorageDomainOnVFiler() throws Exception {
		File data = tmp.newFolder();
		ControllerStandIn filer = startFiler("127.0.0.4", data); // filer1's own interface
		try {
			File nfs = tmp.newFolder(); // vf1's interface serves /vol/VOLUME
			Files.createSymbolicLink(new File(nfs, "vol").toPath(), Files.createDirectories(new File(data, "vf1").toPath()));
			engine.export("127.0.0.5", nfs);
			ProvisioningController filer1 = execute(new AddControllerAction(
					new ConnectionInfoDto("", "127.0.0.4", filer.getPort(), filer.getUser(), filer.getPassword(), false), server)).getController();
			execute(provision("sdf", filer1));
			String vf1 = filer1.getVControllers().values().iterator().next().getId();
			ControllerManager manager = injector.getInstance(ControllerManagerInstance.class).getControllerManager();
			StorageDomain sdf = engineApi().getStorageDomains().list().stream().filter(d -> d.getName().equals("sdf")).findFirst().get();
			assertEquals("127.0.0.5:/vol/sdf/storagedomain", sdf.getStorage().getAddress() + ":" + sdf.getStorage().getPath());
			assertTrue(new File(data, "vf1/sdf/storagedomain").isDirectory());
			assertTrue(manager.checkExportPermissions(vf1, "127.0.0.11", "/vol/sdf/storagedomain", "root"));

			// Resize, enabling dedup and destroy run in turn against the new domain; after destroy
			// both the volume directory and the export permission must be gone.
			execute(new ResizeStorageDomainAction(server, sdf.getId(), ByteConverter.fromGB(5)));
			execute(new ModifyDedupAction(DedupAction.ENABLE, vf1, "sdf", server));
			assertTrue(execute(new LoadDedupAction(sdf.getId(), server)).getConfiguration().isDedupEnabled());
			execute(new DestroyStorageDomainAction(server, sdf.getId()));
			assertFalse(new File(data, "vf1/sdf").exists());
			assertFalse(manager.checkExportPermissions(vf1, "127.0.0.11", "/vol/sdf/storagedomain", "root"));
		} finally {
			// Stopping in finally keeps a failed assertion from leaving the second controller
			// running while later tests run.
			filer.stop();
		}
	}

	@Test
	public void failedProvisioningRollsBack() throws Exception {
		// The first sdr is provisioned, then its volume is taken offline and destroyed directly on
		// the controller, so the engine still holds a domain named sdr while the volume is free to
		// be made again.
		execute(provision("sdr"));
		vs1Manager.offlineVolume(vs1().getId(), "sdr");
		vs1Manager.destroyVolume(vs1().getId(), "sdr");
		try {
			execute(provision("sdr")); // the engine refuses the name in use, after the volume is made
			fail("the second domain of that name is refused");
		} catch (VSCActionException e) {
			vs1Manager = null; // a new connection, which reads the volumes that remain
			// Passes only if the rollback removed the volume the second job had already created
			// before the engine refused it.
			assertFalse(vs1().getVolumes().containsKey("sdr"));
		}
	}

	@Test
	public void resizeStorageDomainWithinLimits() throws Exception {
		// The new size is the loaded minimum plus 5 GB, checked to lie strictly above the minimum
		// and no higher than the maximum before the resize runs.
		LoadResizeStorageDomainActionResult limits = execute(new LoadResizeStorageDomainAction(server, DATA1));
		assertEquals("data1", limits.getVolume().getName());
		long size = limits.getMinSize() + ByteConverter.fromGB(5);
		assertTrue(limits.getMinSize() < size && size <= limits.getMaxSize());
		execute(new ResizeStorageDomainAction(server, DATA1, size));
		NtapVolume data1 = vs1().getVolumes().get("data1");
		// The reported total leaves out the snapshot reserve: with a 20 percent reserve, a 10 GB
		// request shows 10 * 80 / 100 = 8 GB, matched within a delta of 1.
		assertEquals(size * (100 - data1.getSnapshotPercentReserved()) / 100.0, data1.getSizeTotal(), 1);
	}

	@Test
	public void deduplication() throws Exception {
		// data1 starts with dedup off; ENABLE, START and STOP in that order must leave it enabled
		// and idle, with nothing saved and a last start time recorded.
		DeduplicationDto dedup = execute(new LoadDedupAction(DATA1, server)).getConfiguration();
		assertEquals("data1", dedup.getVolumeName());
		assertFalse(dedup.isDedupEnabled());
		for (DedupAction action : new DedupAction[] { DedupAction.ENABLE, DedupAction.START, DedupAction.STOP }) {
			execute(new ModifyDedupAction(action, dedup.getControllerId(), "data1", server));
		}
		dedup = execute(new LoadDedupAction(DATA1, server)).getConfiguration();
		assertTrue(dedup.isDedupEnabled());
		assertEquals(DeduplicationStatus.IDLE, dedup.getDedupStatus());
		assertEquals(0, dedup.getSpaceSaved());
		assertFalse(String.valueOf(dedup.getLastStart()), Utils.isEmpty(dedup.getLastStart()));
		// A SCAN is expected to leave the status active when read right after, and DISABLE turns
		// dedup off again.
		execute(new ModifyDedupAction(DedupAction.SCAN, dedup.getControllerId(), "data1", server));
		assertEquals(DeduplicationStatus.ACTIVE, execute(new LoadDedupAction(DATA1, server)).getConfiguration().getDedupStatus());
		execute(new ModifyDedupAction(DedupAction.DISABLE, dedup.getControllerId(), "data1", server));
		assertFalse(execute(new LoadDedupAction(DATA1, server)).getConfiguration().isDedupEnabled());
	}

	@Test
	public void updateExportsAddsMissingHosts() throws Exception {
		String vs1 = vs1().getId();
		vs1Manager.createExportPolicy(vs1, "data1");
		vs1Manager.setVolumeExportPolicy(vs1, "data1", "data1");
		execute(new RefreshControllerAction(vs1, server));
		ArrayList<UpdateExportDto> updates = execute(new AnalyzeExportsAction(server, "127.0.0.1")).getUpdateExports();
		UpdateExportDto data1 = updates.stream().filter(u -> u.getStorageDomain().getName().equals("data1")).findFirst().get();
		assertEquals("[127.0.0.11, 127.0.0.12]", new TreeSet<String>(data1.getExportsToAdd()).toString());
		execute(new UpdateExportsAction(server, updates));
		assertTrue(execute(new AnalyzeExportsAction(server, "127.0.0.1")).getUpdateExports().stream()
				.noneMatch(u -> u.getStorageDomain().getName().equals("data1")));
	}

	@Test
	public void exportAnalysisCoversSubnetsAndDropsStaleHosts() throws Exception {
		String vs1 = vs1().getId();
		vs1Manager.createExportPolicy(vs1, "rules");
		vs1Manager.createExportPolicyRule(vs1, "rules", "127.0.0.0/28", "sys", "sys", true, true, "nfs", "65534", "sys", 1);
		vs1Manager.createExportPolicyRule(vs1, "rules", "127.0.0.99", "sys", "sys", true, true, "nfs", "65534", "sys", 2);
		vs1Manager.setVolumeExportPolicy(vs1, "data1", "rules");
		execute(new RefreshControllerAction(vs1, server));
		ArrayList<UpdateExportDto> updates = execute(new AnalyzeExportsAction(server, "127.0.0.1")).getUpdateExports();
		UpdateExportDto data1 = updates.stream().filter(u -> u.getStorageDomain().getName().equals("data1")).findFirst().get();
		assertTrue(data1.getExportsToAdd().isEmpty());
		assertEquals("[127.0.0.99]", data1.getExportsToRemove().toString());
		execute(new UpdateExportsAction(server, updates));
		assertEquals("[127.0.0.0/28]", exportedTo("rules").toString());
	}
}
