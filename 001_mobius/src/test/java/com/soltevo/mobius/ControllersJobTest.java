/*
 * Drives the controllers screen's actions through the server's Dispatch against the controller and
 * engine started by JobsTestBase. The first test adds a controller with a wrong and then the right
 * password, lists, edits, refreshes and deletes it. The second selects resources on a second,
 * non-clustered controller from startFiler. The third saves and reloads user preferences, also
 * from a freshly initialized DAO, and the last exports logs and reads the version. The tests share
 * server state, so each removes what it adds. Otherwise the first test's count of one listed
 * controller could fail, whatever order JUnit picks.
 */
package com.soltevo.mobius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltevo.mobius.server.ControllerManagerInstance;
import com.soltevo.mobius.server.persistence.LogExportServlet;
import com.soltevo.mobius.server.persistence.UserPreferencesDAOProperties;
import com.soltevo.mobius.shared.ConnectionInfoDto;
import com.soltevo.mobius.shared.UserPreferences;
import com.soltevo.mobius.shared.VSCActionException;
import com.soltevo.mobius.shared.VersionInfoDto;
import com.soltevo.mobius.shared.action.AddControllerAction;
import com.soltevo.mobius.shared.action.ConfirmCredentialsAction;
import com.soltevo.mobius.shared.action.DeleteControllerAction;
import com.soltevo.mobius.shared.action.EditControllerAction;
import com.soltevo.mobius.shared.action.ExportLogsAction;
import com.soltevo.mobius.shared.action.GetVersionInfoAction;
import com.soltevo.mobius.shared.action.LoadControllersAction;
import com.soltevo.mobius.shared.action.LoadUserPreferencesAction;
import com.soltevo.mobius.shared.action.RefreshControllerAction;
import com.soltevo.mobius.shared.action.SaveUserPreferencesAction;
import com.soltevo.mobius.shared.action.UpdateResourcesAction;
import com.soltevo.mobius.shared.data.ProvisioningController;
import com.soltevo.offtap.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import stubs.controller.ControllerStandIn;

/** W1: the controllers screen and its dialogs. */
public class ControllersJobTest extends JobsTestBase {

	@Test
	public void addListEditRefreshDeleteController() throws Exception {
		// fail runs only if the add succeeds. The expected VSCActionException must mention the
		// password in its message.
		try {
			execute(new AddControllerAction(connection(controller, "wrong"), server));
			fail("a wrong password is refused");
		} catch (VSCActionException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("password"));
		}
		ProvisioningController added = addController(controller);
		// The controller added with the right password reports itself as an admin vserver.
		assertTrue(added.isAdminVServer());

		// Exactly one controller, this one, is expected, with vs1 among its vControllers.
		List<ProvisioningController> listed = execute(new LoadControllersAction(server, false)).getControllerList();
		assertEquals(1, listed.size());
		assertEquals(added.getId(), listed.get(0).getId());
		assertTrue(listed.get(0).getVControllers().values().stream().anyMatch(vs -> vs.getName().equals("vs1")));

		// Editing changes the connection's name but keeps the controller id, and a refresh by that
		// id returns the same controller.
		ProvisioningController edited = execute(new EditControllerAction(
				new ConnectionInfoDto("renamed", "127.0.0.1", controller.getPort(), controller.getUser(), controller.getPassword(), false),
				added.getId(), server)).getController();
		assertEquals(added.getId(), edited.getId());
		assertEquals(added.getId(), execute(new RefreshControllerAction(added.getId(), server)).getController().getId());
		// a vServer made on the controller after it was added is found by its id after a refresh
		injector.getInstance(ControllerManagerInstance.class).getControllerManager().createVServer(added.getId(), "vs2", "aggr1");
		// vs2's id comes from the refreshed admin controller. Refreshing by that id must then
		// return a controller whose own id is vs2.
		String vs2 = execute(new RefreshControllerAction(added.getId(), server)).getController().getVControllers().values().stream()
				.filter(vs -> vs.getName().equals("vs2")).findFirst().get().getId();
		assertEquals(vs2, execute(new RefreshControllerAction(vs2, server)).getController().getId());

		// The delete lists the deleted controller's id as its only success, and the list is empty
		// afterwards.
		assertEquals(Collections.singleton(added.getId()),
				execute(new DeleteControllerAction(Collections.singleton(added), server)).getSuccesses());
		assertTrue(execute(new LoadControllersAction(server, true)).getControllerList().isEmpty());
	}

	@Test
	public void manageResourcesOfNonClusterController() throws Exception {
		// A second controller with its own folder, seeded from filer.properties, so the shared
		// controller's data stays apart.
		ControllerStandIn filer = startFiler("127.0.0.1", tmp.newFolder());
		ProvisioningController added = addController(filer);
		try {
			// Not in cluster mode, it still exposes vf1 among its vControllers.
			assertFalse(added.isClusterMode());
			assertTrue(added.getVControllers().toString(), added.getVControllers().values().stream().anyMatch(vf -> vf.getName().equals("vf1")));
			try {
				// Wrong credentials must be refused with VSCActionException before the right ones
				// are confirmed.
				execute(new ConfirmCredentialsAction(added.getId(), filer.getUser(), "wrong"));
				fail("wrong credentials are refused");
			} catch (VSCActionException e) {
				// refused
			}
			execute(new ConfirmCredentialsAction(added.getId(), filer.getUser(), filer.getPassword()));
			// After aggr1 is selected, the controller and its first vController, both reloaded
			// from the server, list aggr1 as their only usable aggregate.
			execute(new UpdateResourcesAction(added.getId(), Utils.toSet("e0a"), Collections.<String>emptySet(), Utils.toSet("aggr1"), true, server));
			ProvisioningController reloaded = execute(new LoadControllersAction(server, false)).getControllerList().stream()
					.filter(c -> c.getId().equals(added.getId())).findFirst().get();
			assertEquals(Utils.toSet("aggr1"), reloaded.getUsables().getUsableAggregateNames());
			assertEquals(Utils.toSet("aggr1"), reloaded.getVControllers().values().iterator().next().getUsables().getUsableAggregateNames());
		} finally {
			// Runs even when an assertion fails, so the filer controller is deleted and stopped
			// and never seen by the first test's count.
			execute(new DeleteControllerAction(Collections.singleton(added), server));
			filer.stop();
		}
	}

	@Test
	public void userPreferencesLoadSaveReset() throws Exception {
		// Preferences that differ from the defaults, compared by equals after a save and a load.
		UserPreferences saved = new UserPreferences(true, false, "127.0.0.0/8", "", "", true, false, false, 5, 9);
		execute(new SaveUserPreferencesAction(saved, server));
		assertEquals(saved, execute(new LoadUserPreferencesAction(server)).getPreferences());
		// A freshly initialized DAO must read the same preferences, which shows the save reached
		// user-preferences.properties and was not only kept in memory.
		UserPreferencesDAOProperties restarted = new UserPreferencesDAOProperties();
		restarted.initialize();
		assertEquals(saved, restarted.getPreferences());

		// Saving the defaults returns the preferences to where the other tests expect them.
		execute(new SaveUserPreferencesAction(new UserPreferences(), server));
		assertEquals(new UserPreferences(), execute(new LoadUserPreferencesAction(server)).getPreferences());
	}

	@Test
	public void exportLogsAndAbout() throws Exception {
		new File("/var/log/vsc").mkdirs(); // as the server's logging set-up makes it
		String url = execute(new ExportLogsAction(server)).getKey();
		assertTrue(url, url.startsWith("http://127.0.0.1:8080/logs?key="));
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/logs");
		// The key is the text after key=. The servlet must answer 200 with a body whose first zip
		// entry can be read.
		request.setParameter("key", url.substring(url.indexOf("key=") + 4));
		MockHttpServletResponse response = new MockHttpServletResponse();
		new LogExportServlet().service(request, response);
		assertEquals(200, response.getStatus());
		new ZipInputStream(new ByteArrayInputStream(response.getContentAsByteArray())).getNextEntry();
		// Removes the zip the export leaves in /tmp under this key.
		new File("/tmp/vsc_logs_" + request.getParameter("key") + ".zip").delete();

		VersionInfoDto about = execute(new GetVersionInfoAction(server)).getVersionInfo();
		// The rhev version is the one the test engine reports, and the Java version must match the
		// running JVM.
		assertEquals("3.6.0-stand-in", about.getRhevVersion());
		assertEquals(System.getProperty("java.version"), about.getJavaVersion());
	}
}
