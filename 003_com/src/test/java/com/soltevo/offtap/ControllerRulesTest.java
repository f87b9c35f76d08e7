package com.soltevo.offtap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import com.soltevo.offtap.data.NtapVolume;
import com.soltevo.offtap.support.ZAPIStatsCounter;
import com.soltevo.offtap.support.ZapiCache;
import com.soltevo.offtap.utils.StatsCollector;

import netapp.manage.NaAPIFailedException;
import netapp.manage.NaAuthenticationException;
import netapp.manage.NaElement;
import netapp.manage.NaServer;

/** The rules the controller jobs rest on: errors, sizes and units, the request cache. */
public class ControllerRulesTest extends StandInTestBase {

	@Test
	public void wrongPasswordEndsInAuthenticationError() throws Exception {
		try {
			manager.addConnection(connection("wrong"));
			fail("a wrong password was taken");
		} catch (NaAuthenticationException expected) {
			// The refused connection must not be kept in the manager's controller list.
			assertTrue(manager.getControllers().isEmpty());
		}
	}

	@Test
	public void failedRequestsErrnoReachesCaller() throws Exception {
		String vs = addDataVServer();
		createVolume(vs, "v1", 100);
		// A second create under the same name fails, and its errno reaches the caller unchanged.
		assertErrno(17, () -> createVolume(vs, "v1", 100));
		assertErrno(2, () -> manager.getFile(vs, "/vol/v1/nosuch"));
		// With retry off, the same errno still reaches the caller.
		preferences.setProperty("offtap.wants.retry.on.recoverable.zapi.failure", "false");
		assertErrno(17, () -> createVolume(vs, "v1", 100));
	}

	@Test
	public void sizesKeepTheirUnits() throws Exception {
		String vs = addDataVServer();
		createVolume(vs, "v1", 100);
		manager.setVolumeSnapReserve(vs, "v1", 0);
		manager.setVolumeAutoSize(vs, "v1", 10L, 400L, true);
		NtapVolume v1 = volume(vs, "v1");
		// The size of 100 was given in megabytes and is reported in bytes: 100 << 20 = 104857600.
		assertEquals(100L << 20, v1.getSizeTotal());
		// The autosize increment and maximum come back exactly as they were given, with no
		// conversion.
		assertEquals(10, v1.getAutoSizeIncrement());
		assertEquals(400, v1.getAutoSizeMax());
		// the controller reports only the largest volume; the other limits are defaults in terabytes
		assertEquals(14L << 40, manager.getVolumeMaximums(manager.getController(vs)).getMax32BitDenseVolumeSize());
	}

	@Test
	public void zapiCacheServesCachedResultUntilAChangeDropsIt() throws Exception {
		ZapiCache.enableCaching();
		try {
			// The manager is rebuilt after caching is turned on, from the same preferences.
			manager = new OfftapFactory(new OfftapPreferences(preferences)).getControllerManager();
			String vs = addDataVServer();
			manager.createExportPolicy(vs, "p1");
			assertEquals(0, manager.getExportRules(vs).size());

			// another client adds a rule, which the cached answer doesn't show
			NaServer other = new NaServer("127.0.0.1");
			other.setPort(standIn.getPort());
			other.setAdminUser(standIn.getUser(), standIn.getPassword());
			other.setVfilerTunneling("vs1");
			NaElement rule = new NaElement("export-rule-create");
			rule.addNewChild("policy-name", "p1");
			rule.addNewChild("client-match", "127.0.0.5");
			other.invokeElem(rule);
			// The rule added by the other client is not shown, because the manager answers from
			// its cache.
			assertEquals(0, manager.getExportRules(vs).size());

			manager.createExportPolicyRule(vs, "p1", "127.0.0.6", "sys", "sys", false, false, "nfs", "65534", "sys", 2);
			// The manager's own rule change drops the cached list, so both rules now show.
			assertEquals(2, manager.getExportRules(vs).size());
		} finally {
			// Turns off the cache shared through getInstance, so the tests that follow run without
			// it.
			ZapiCache.getInstance().disableCaching();
		}
	}

	@Test
	public void statsKeepCallsAndCounters() throws Exception {
		ZAPIStatsCounter stats = ZAPIStatsCounter.getInstance();
		stats.addZAPICall("zapi-test-call", 5);
		// each call's dates, and all of them pooled, under the keys of its durations
		Set<String> keys = new HashSet<String>(stats.getAllValues().keySet());
		// On failure, the message shows both key sets side by side.
		assertTrue(keys + " " + stats.getAllDates().keySet(), stats.getAllDates().keySet().containsAll(keys));

		// a timeout's duration is rounded to its leading digit; a timeout without one is kept as given
		StatsCollector.getInstance().addCounter("Operation timed out running 4567 milliseconds test", 1L);
		// 4567 is rounded to its leading digit, 4000, and one value is stored under that key.
		assertEquals(1, StatsCollector.getInstance().getValuesForCounter("Operation timed out running 4000 milliseconds test").size());
		StatsCollector.getInstance().addCounter("Operation timed out test", 3L);
		assertEquals(3, StatsCollector.getInstance().getTotalValueForCounter("Operation timed out test"));
	}

	/**
	 * Lets lambdas that throw checked exceptions be passed, which Runnable does not allow.
	 */
	interface Job {
		void run() throws Exception;
	}

	/**
	 * Fails if the job returns normally; any exception other than NaAPIFailedException passes
	 * through to the test.
	 */
	private static void assertErrno(int errno, Job job) throws Exception {
		try {
			job.run();
			fail("no failure, expected errno " + errno);
		} catch (NaAPIFailedException e) {
			assertEquals(e.getMessage(), errno, e.getErrno());
		}
	}
}
