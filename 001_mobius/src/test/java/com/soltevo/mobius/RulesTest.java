/*
 * Checks, without a server, the rules the jobs rely on: the bean-validation constraints on the
 * provisioning, resize and cloning models, the CIDR and controller-network helpers in NetworkUtil,
 * and the rollback of a Task by Transactional. Each validation case builds a model, runs it
 * through the default Validator and compares the sorted set of violated property paths with an
 * exact expected set, so a test fails both when a rule stops firing and when an extra one fires.
 * The rollback case drives Task and Transactional with recording actions and inspects both the
 * order of the calls and the exception that escapes.
 */
package com.soltevo.mobius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltevo.mobius.client.ByteConverter;
import com.soltevo.mobius.server.tasks.RollbackAction;
import com.soltevo.mobius.server.tasks.RollbackFailedException;
import com.soltevo.mobius.server.tasks.Task;
import com.soltevo.mobius.server.tasks.Transactional;
import com.soltevo.mobius.server.util.VSCException;
import com.soltevo.mobius.shared.CloningModel;
import com.soltevo.mobius.shared.DomainProvisioningModel;
import com.soltevo.mobius.shared.ResizeModel;
import com.soltevo.mobius.shared.data.ClusterDto;
import com.soltevo.mobius.shared.data.DataCenterDto;
import com.soltevo.mobius.shared.data.HostDto;
import com.soltevo.mobius.shared.data.ProvisioningController;
import com.soltevo.mobius.shared.data.StorageDomainDto;
import com.soltevo.mobius.shared.util.NetworkUtil;
import com.soltevo.offtap.data.NtapAggregate;
import com.soltevo.offtap.data.NtapInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;

import org.junit.Test;

/** The rules the jobs rest on: sizes, the validators, networks and rollback. */
public class RulesTest {
	/** As ServerModule provides it. */
	private final Validator validator = Validation.buildDefaultValidatorFactory().getValidator();

	/**
	 * Collects the property path of every violation into a TreeSet, so the result is sorted and
	 * free of duplicates and can be compared with an exact expected set whatever order the
	 * validator reports them in.
	 */
	private Set<String> violated(Object model) {
		Set<String> paths = new TreeSet<String>();
		for (ConstraintViolation<Object> violation : validator.validate(model)) {
			paths.add(violation.getPropertyPath().toString());
		}
		return paths;
	}

	/**
	 * Fills every field the checks below look at, so the only violations left are the ones a test
	 * provokes through size, available space, name or the grow settings; the aggregate's available
	 * space is what the domain size is checked against.
	 */
	private static DomainProvisioningModel domain(long size, long available) {
		DomainProvisioningModel model = new DomainProvisioningModel();
		NtapAggregate aggregate = new NtapAggregate();
		aggregate.setSizeAvailable(available);
		model.setAggregate(aggregate);
		model.setDomainName("sd1");
		model.setDomainSize(size);
		model.setController(new ProvisioningController());
		model.setDataCenter(new DataCenterDto());
		model.setHost(new HostDto());
		return model;
	}

	@Test
	public void storageDomainSizeLimits() {
		// 2 GB fits within 10 GB available and passes; 11 GB exceeds what is available and 1 GB
		// falls under the lower bound, and each of those flags only domainSize.
		assertEquals(Collections.emptySet(), violated(domain(ByteConverter.fromGB(2), ByteConverter.fromGB(10))));
		assertEquals(Collections.singleton("domainSize"), violated(domain(ByteConverter.fromGB(11), ByteConverter.fromGB(10))));
		assertEquals(Collections.singleton("domainSize"), violated(domain(ByteConverter.fromGB(1), ByteConverter.fromGB(10))));

		DomainProvisioningModel grow = domain(ByteConverter.fromGB(5), ByteConverter.fromGB(10));
		// Removing the aggregate and turning auto-grow on with a 5 GB maximum and a 50 MB step is
		// expected to flag the aggregate and both grow settings together, while domainSize stays
		// clean.
		grow.setAggregate(null);
		grow.setAutoGrow(true);
		grow.setMaxGrowSize(ByteConverter.fromGB(5));
		grow.setGrowIncrement(ByteConverter.fromMB(50));
		assertEquals(new TreeSet<String>(Arrays.asList("aggregate", "growIncrement", "maxGrowSize")), violated(grow));

		ResizeModel resize = new ResizeModel();
		resize.setMinSize(ByteConverter.fromGB(2));
		resize.setMaxSize(ByteConverter.fromGB(8));
		// 1 GB is under the 2 GB minimum and 9 GB is over the 8 GB maximum; 8 GB, equal to the
		// maximum, passes, so the upper bound is inclusive.
		for (long gb : new long[] { 1, 9 }) {
			resize.setSize(ByteConverter.fromGB(gb));
			assertEquals(Collections.singleton("size"), violated(resize));
		}
		resize.setSize(ByteConverter.fromGB(8));
		assertEquals(Collections.emptySet(), violated(resize));
	}

	@Test
	public void domainNamesAndCloneModelRules() {
		DomainProvisioningModel named = domain(ByteConverter.fromGB(2), ByteConverter.fromGB(10));
		named.setExistingStorageDomainNames(Arrays.asList("DATA1"));
		// The name differs from the existing DATA1 only in case and is still flagged, so the
		// comparison ignores case.
		named.setDomainName("data1");
		assertEquals(Collections.singleton("domainName"), violated(named));
		// With two domains requested and custom names set, '1data' is also expected to be refused
		// as domainName, and the pair 'a' and 'A' flags setStorageDomainNames.
		named.setDomainName("1data");
		named.setStorageDomainCount(2);
		named.shouldSetStorageDomainNames(true);
		named.setStorageDomainNames(Arrays.asList("a", "A"));
		assertEquals(new TreeSet<String>(Arrays.asList("domainName", "setStorageDomainNames")), violated(named));

		CloningModel clone = new CloningModel();
		clone.setDataCenter(new DataCenterDto());
		clone.setCluster(new ClusterDto());
		clone.setController(new ProvisioningController());
		StorageDomainDto destination = new StorageDomainDto();
		destination.setFreeSpace(ByteConverter.fromGB(10));
		clone.setDestinationStorageDomain(destination);
		// 16 processors and 20 GB of memory pass for a 32-bit machine, while one more processor or
		// one more gigabyte fails below.
		clone.setVirtualProcessors(16);
		clone.setMemorySize(ByteConverter.fromGB(20));
		assertEquals(Collections.emptySet(), violated(clone));
		clone.setVirtualProcessors(17); // neither 17 sockets nor 17 cores fit
		clone.setMemorySize(ByteConverter.fromGB(21)); // above the 32-bit limit
		assertEquals(new TreeSet<String>(Arrays.asList("memorySize", "virtualProcessors")), violated(clone));
		// Switching to 64-bit with one processor leaves the memory at 21 GB, now accepted, so the
		// only violation left is the missing destination storage domain.
		clone.set64bit(true);
		clone.setVirtualProcessors(1);
		clone.setDestinationStorageDomain(null);
		assertEquals(Collections.singleton("destinationStorageDomain"), violated(clone));
	}

	@Test
	public void networks() {
		// A dotted mask and a prefix length give the same kind of result; prefix 0 yields the
		// all-zero network, while a three-part address or a prefix above 32 returns null instead
		// of throwing.
		assertEquals("127.1.0.0/16", NetworkUtil.getCIDRAddress("127.1.2.3", "255.255.0.0"));
		assertEquals("127.0.0.0/8", NetworkUtil.getCIDRAddress("127.1.2.3", "8"));
		assertEquals("0.0.0.0/0", NetworkUtil.getCIDRAddress("127.1.2.3", "0"));
		assertNull(NetworkUtil.getCIDRAddress("127.1.2", "8"));
		assertNull(NetworkUtil.getCIDRAddress("127.1.2.3", "33"));
		assertTrue(NetworkUtil.isIpv6("::1"));

		NtapInterface data = new NtapInterface("127.0.0.2");
		data.setNetmask("255.0.0.0");
		data.setFirewallPolicy("data");
		data.setProtocols(Arrays.asList("nfs"));
		Set<String> hostNets = Collections.singleton("127.0.0.0/8");
		assertTrue(NetworkUtil.checkControllerNetwork(true, data, null, hostNets));
		assertFalse(NetworkUtil.checkControllerNetwork(true, data, Collections.singleton("10.0.0.0/8"), hostNets));
		// Once the interface is marked down it fails while the first argument is true and passes
		// while it is false, so that flag decides whether the up state counts.
		data.setIsUp(false);
		assertFalse(NetworkUtil.checkControllerNetwork(true, data, null, hostNets));
		assertTrue(NetworkUtil.checkControllerNetwork(false, data, null, hostNets));
		data.setFirewallPolicy("mgmt");
		assertFalse(NetworkUtil.checkControllerNetwork(true, data, null, hostNets));
	}

	/**
	 * Makes a rollback action that records its name in done on success, or throws
	 * RollbackFailedException carrying the name as its message when fails is set, so a test sees
	 * both which steps ran and what text reaches the final error.
	 */
	private static RollbackAction step(List<String> done, String name, boolean fails) {
		return new RollbackAction() {
			@Override
			public void rollback() throws RollbackFailedException {
				if (fails) {
					throw new RollbackFailedException(name);
				}
				done.add(name);
			}

			@Override
			public String getDescription() {
				return name;
			}
		};
	}

	@Test
	public void rollbackRunsStepsInOrderAndReportsFailure() throws Exception {
		List<String> done = new ArrayList<String>();
		Task task = new Task("t", "a task", null);
		task.addRollbackAction(step(done, "volume", false));
		task.addRollbackAction(step(done, "export", false));
		// With a cause given, rollback is expected to run the actions in the order they were
		// added, volume then export, and then rethrow that very cause object rather than a
		// wrapper.
		IOException cause = new IOException("engine refused");
		try {
			new Transactional().rollback(task, "failed", cause);
			fail();
		} catch (IOException e) {
			assertSame(cause, e);
		}
		assertEquals(Arrays.asList("volume", "export"), done);

		done.clear();
		// When the first action fails the second is not run, so done stays empty, and a
		// VSCException is thrown whose message joins the given text, a blank line and the quoted
		// task name before the failure detail.
		Task failing = new Task("t2", "a task", null);
		failing.addRollbackAction(step(done, "volume", true));
		failing.addRollbackAction(step(done, "export", false));
		try {
			new Transactional().rollback(failing, "failed");
			fail();
		} catch (VSCException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("failed\n\nRollback of task \"t2\" failed: "));
		}
		assertEquals(Collections.emptyList(), done);

		// With a null name the action's exception has a null message; the expected text ends right
		// after the colon and space, so a null message adds nothing, not the word null.
		Task noMessage = new Task("t3", "a task", null);
		noMessage.addRollbackAction(step(done, null, true));
		try {
			new Transactional().rollback(noMessage, "failed");
			fail();
		} catch (VSCException e) {
			assertEquals("failed\n\nRollback of task \"t3\" failed: ", e.getMessage());
		}
	}
}
