/*
 * Clones web1 through the server's Dispatch and reads the result back through the engine SDK and
 * the controller's files. Class set-up adds the controller and loads the data center once, and
 * cloneWeb1 builds the wizard's model from them. One test checks clone names and clones into the
 * existing data1. The other creates a new domain named clones on aggr1 together with the clones.
 * JUnit runs JobsTestBase's set-up before addCluster, so the controller and engine already run
 * when the shared cluster and dataCenter are loaded.
 */
package com.soltevo.mobius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.soltevo.mobius.client.ByteConverter;
import com.soltevo.mobius.shared.CloningModel;
import com.soltevo.mobius.shared.DomainProvisioningModel;
import com.soltevo.mobius.shared.VMAffinity;
import com.soltevo.mobius.shared.action.CloneVMAction;
import com.soltevo.mobius.shared.action.LoadDataCentersAction;
import com.soltevo.mobius.shared.action.LoadStorageDomainsAction;
import com.soltevo.mobius.shared.action.ValidateCloneNameAction;
import com.soltevo.mobius.shared.data.DataCenterDto;
import com.soltevo.mobius.shared.data.ProvisioningController;
import com.soltevo.mobius.shared.data.StorageDomainDto;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.ovirt.engine.sdk.decorators.VM;
import org.ovirt.engine.sdk.decorators.VMDisk;

/** W7: clone a VM to an existing or a new storage domain, and the clone name check. */
public class CloneJobTest extends JobsTestBase {
	/**
	 * Id that both loads the data center and is set as the model's VM context for web1.
	 */
	private static final String WEB1 = "00000007-0000-0000-0000-000000000001";
	/**
	 * Set once by addCluster and read by every model cloneWeb1 builds.
	 */
	private static ProvisioningController cluster;
	private static DataCenterDto dataCenter;

	@BeforeClass
	public static void addCluster() throws Exception {
		// Added through the same Dispatch path as the controllers screen, so the cluster carries
		// the server's ids.
		cluster = addController(controller);
		dataCenter = execute(new LoadDataCentersAction(server, WEB1)).getDataCenters().get(0);
	}

	/** The model the cloning wizard sends for two clones NAME1, NAME2 of the stopped VM web1. */
	private static CloningModel cloneWeb1(String name) {
		CloningModel model = new CloningModel();
		model.setController(cluster);
		model.setVController(cluster.getVControllers().values().iterator().next());
		model.setVMContext(WEB1);
		model.setSourceVMName("web1");
		model.setDataCenter(dataCenter);
		model.setCluster(dataCenter.getClusters().get(0));
		model.setHost(dataCenter.getHosts().get(0));
		model.setCloneName(name);
		model.setNumberOfClones(2);
		model.setMemorySize(ByteConverter.fromGB(1));
		return model;
	}

	/**
	 * Finds the clone by name and expects exactly one disk. It then builds the image path under
	 * the controller folder: controller/vs1, then domainPath, then the domain id, images, the disk
	 * id and the image id. For copy1 in data1 that is controller/vs1/data1/<domain
	 * id>/images/<disk id>/<image id>.
	 */
	private static void assertClonedWithDisks(String name, String domainPath) throws Exception {
		VM clone = engineApi().getVMs().list("name=" + name).get(0);
		List<VMDisk> disks = clone.getDisks().list();
		assertEquals(1, disks.size());
		String domain = disks.get(0).getStorageDomains().getStorageDomains().get(0).getId();
		Path image = tmp.getRoot().toPath().resolve("controller/vs1" + domainPath + "/" + domain + "/images/" + disks.get(0).getId() + "/"
				+ disks.get(0).getImageId());
		// The image must hold web1's disk content, which shows the bytes were copied and not just
		// allocated.
		assertEquals("disk web1_Disk1", new String(Files.readAllBytes(image), StandardCharsets.UTF_8));
		String meta = new String(Files.readAllBytes(image.resolveSibling(image.getFileName() + ".meta")), StandardCharsets.UTF_8);
		// The .meta sibling must start with the DOMAIN line and then the IMAGE line for this disk,
		// in that order.
		assertTrue(meta, meta.startsWith("DOMAIN=" + domain + "\nIMAGE=" + disks.get(0).getId() + "\n"));
	}

	@Test
	public void cloneToExistingDomain() throws Exception {
		// Asking for two names, web$ID gives web1 and web2, which already exist, so both come back
		// as invalid. copy gives none.
		assertEquals(Arrays.asList("web1", "web2"), execute(new ValidateCloneNameAction("web$ID", 2, 1, 1, server)).getInvalidNames());
		assertEquals(Collections.emptyList(), execute(new ValidateCloneNameAction("copy", 2, 1, 1, server)).getInvalidNames());

		// loaded anew, the data center, its clusters and hosts, which link back to it, equal the wizard's
		assertEquals(dataCenter, execute(new LoadDataCentersAction(server, WEB1)).getDataCenters().get(0));
		CloningModel model = cloneWeb1("copy");
		// Domains are listed for the model's active controller, and data1 is picked by name, as
		// the user would pick it.
		List<StorageDomainDto> domains = execute(new LoadStorageDomainsAction(server, dataCenter, model.getActiveControllerId(), false)).getStorageDomains();
		model.setDestinationStorageDomain(domains.stream().filter(d -> d.getName().equals("data1")).findFirst().get());
		// Checked on copy1 afterwards, which shows the placement setting reaches the engine.
		model.setAffinity(VMAffinity.user_migratable);
		execute(new CloneVMAction(server, new CloningModel(model))); // the wizard sends a copy
		assertEquals("user_migratable", engineApi().getVMs().list("name=copy1").get(0).getPlacementPolicy().getAffinity());
		// Two clones were asked for, so copy1 and copy2 must each have their disk in data1.
		assertClonedWithDisks("copy1", "/data1");
		assertClonedWithDisks("copy2", "/data1");
	}

	@Test
	public void cloneToNewDomain() throws Exception {
		CloningModel model = cloneWeb1("fresh");
		// The new domain uses the clone model's controller, vserver, data center and first host,
		// with 10 GB on aggr1. setNewStorageDomain attaches it under the name clones.
		DomainProvisioningModel domain = new DomainProvisioningModel();
		domain.setController(model.getController());
		domain.setVController(model.getVController());
		domain.setAggregate(model.getVController().getAggregates().get("aggr1"));
		domain.setDomainName("clones");
		domain.setDomainSize(ByteConverter.fromGB(10));
		domain.setDataCenter(dataCenter);
		domain.setHost(dataCenter.getHosts().get(0));
		model.setNewStorageDomain(domain, "clones");
		execute(new CloneVMAction(server, new CloningModel(model)));
		assertClonedWithDisks("fresh1", "/clones");
		assertClonedWithDisks("fresh2", "/clones");
		// The vserver must gain a volume named after the domain, and the engine must list the
		// domain as active in its first data center.
		assertTrue(vs1().getVolumes().containsKey("clones"));
		assertEquals("active", engineApi().getDataCenters().list().get(0).getStorageDomains().list().stream()
				.filter(d -> d.getName().equals("clones")).findFirst().get().getStatus().getState());
	}
}
