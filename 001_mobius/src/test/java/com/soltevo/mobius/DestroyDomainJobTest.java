/*
 * Destroys the storage domain data1, after first checking that loading it lists the VMs that sit
 * on it. The domain and every engine VM must then be gone, and so must the data1 volume on vs1.
 */
package com.soltevo.mobius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.soltevo.mobius.shared.action.DestroyStorageDomainAction;
import com.soltevo.mobius.shared.action.LoadDestroyStorageDomainAction;
import com.soltevo.mobius.shared.action.LoadDestroyStorageDomainActionResult;
import com.soltevo.mobius.shared.data.StorageDomainVMDto;

import java.util.TreeSet;

import org.junit.Test;

/** W4: destroy a storage domain with the VMs on it. */
public class DestroyDomainJobTest extends JobsTestBase {

	@Test
	public void destroyStorageDomain() throws Exception {
		addController(controller);
		String data1 = "00000005-0000-0000-0000-000000000001";
		LoadDestroyStorageDomainActionResult loaded = execute(new LoadDestroyStorageDomainAction(server, data1));
		assertEquals("data1", loaded.getStorageDomain().getName());
		// A TreeSet sorts the names, so the comparison does not depend on the order the server
		// returns them in.
		TreeSet<String> vms = new TreeSet<String>();
		for (StorageDomainVMDto vm : loaded.getVms()) {
			vms.add(vm.getName());
		}
		assertEquals("[db1, web1, web2]", vms.toString());

		execute(new DestroyStorageDomainAction(server, data1));
		// Destroying the domain also removes its VMs, and db1, web1 and web2 were the only ones,
		// so the engine's VM list ends empty.
		assertTrue(engineApi().getStorageDomains().list().stream().noneMatch(d -> d.getName().equals("data1")));
		assertTrue(engineApi().getVMs().list().isEmpty());
		vs1Manager = null; // a new connection, which reads the volumes that remain
		assertFalse(vs1().getVolumes().containsKey("data1"));
	}
}
