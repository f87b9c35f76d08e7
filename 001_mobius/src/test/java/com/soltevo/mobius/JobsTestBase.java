package com.soltevo.mobius;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.servlet.GuiceFilter;
import com.google.inject.servlet.ServletModule;
import com.gwtplatform.dispatch.server.Dispatch;
import com.gwtplatform.dispatch.shared.Action;
import com.gwtplatform.dispatch.shared.Result;
import com.soltevo.mobius.server.guice.ServerModule;
import com.soltevo.mobius.shared.ConnectionInfoDto;
import com.soltevo.mobius.shared.RHEVServerInfo;
import com.soltevo.mobius.shared.action.AddControllerAction;
import com.soltevo.mobius.shared.data.ProvisioningController;
import com.soltevo.offtap.ControllerManager;
import com.soltevo.offtap.OfftapFactory;
import com.soltevo.offtap.OfftapPreferences;
import com.soltevo.offtap.data.NtapAdminVServer;
import com.soltevo.offtap.data.NtapConnectionInfo;
import com.soltevo.offtap.data.NtapDataVServer;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.rules.TemporaryFolder;
import org.ovirt.engine.sdk.Api;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import stubs.controller.ControllerStandIn;
import stubs.engine.EngineStandIn;

/**
 * Starts the controller and engine stand-ins and the server's injector as the web application
 * builds it (ServerModule and the servlet bindings), and runs actions through its Dispatch inside a
 * request, as the dispatch servlet does. The server keeps controllers.dat, info.x and
 * user-preferences.properties in the working directory (no /usr/local/vsc here): they are removed
 * before and after.
 */
public abstract class JobsTestBase {
	@ClassRule
	public static final TemporaryFolder tmp = new TemporaryFolder();
	protected static ControllerStandIn controller;
	protected static EngineStandIn engine;
	protected static Injector injector;
	protected static RHEVServerInfo server;
	private static GuiceFilter filter;

	@BeforeClass
	public static void startStandInsAndServer() throws Exception {
		removeServerFiles();
		vs1Manager = null;
		controller = ControllerStandIn.start(0, tmp.newFolder("controller"));
		engine = EngineStandIn.start(0);
		engine.export("127.0.0.2", new File(tmp.getRoot(), "controller/vs1")); // vs1's data interfaces
		engine.export("127.0.0.3", new File(tmp.getRoot(), "controller/vs1"));
		server = new RHEVServerInfo(engine.getUrl(), "console-session-0001");
		injector = Guice.createInjector(new ServerModule(), new ServletModule());
		filter = new GuiceFilter();
		filter.init(new MockFilterConfig());
	}

	@AfterClass
	public static void stopStandInsAndServer() {
		filter.destroy();
		controller.stop();
		engine.stop();
		removeServerFiles();
	}

	protected static void removeServerFiles() {
		for (String name : new String[] { "controllers.dat", "info.x", "user-preferences.properties" }) {
			new File(name).delete();
		}
	}

	/** The engine stand-in's state as the engine SDK reads it. */
	protected static Api engineApi() throws Exception {
		return new Api(engine.getUrl() + "/api", "admin@internal", "engine", true);
	}

	/** A library connection of its own to the controller stand-in, and its data vserver vs1. */
	protected static ControllerManager vs1Manager;
	private static String vs1Id;

	/** The controller stand-in's data vserver vs1, its volumes read anew. */
	protected static NtapDataVServer vs1() throws Exception {
		if (vs1Manager == null) {
			Properties prefs = new Properties();
			prefs.setProperty("offtap.persistor.type", "none");
			vs1Manager = new OfftapFactory(new OfftapPreferences(prefs)).getControllerManager();
			NtapConnectionInfo info = new NtapConnectionInfo("127.0.0.1");
			info.setConnectPort(controller.getPort());
			info.setConnectUserName(controller.getUser());
			info.setConnectPassword(controller.getPassword());
			vs1Id = ((NtapAdminVServer) vs1Manager.addConnection(info)).getvServers().get(0).getId();
		}
		vs1Manager.updateVolumes(vs1Id);
		return (NtapDataVServer) vs1Manager.getController(vs1Id);
	}

	/** Starts a controller stand-in of the older, non-clustered kind (its seed filer.properties). */
	protected static ControllerStandIn startFiler(String address, File data) throws Exception {
		File seed = tmp.newFile();
		try (InputStream in = ControllerStandIn.class.getResourceAsStream("/stubs/controller/filer.properties")) {
			Files.copy(in, seed.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return ControllerStandIn.start(address, 0, data, seed);
	}

	/** Executes the action through the server's Dispatch within a request to /dispatch/. */
	@SuppressWarnings("unchecked")
	protected static <R extends Result> R execute(Action<R> action) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/dispatch/");
		request.setServerName("127.0.0.1");
		request.setServerPort(8080);
		Object[] result = new Object[1];
		Exception[] failure = new Exception[1];
		filter.doFilter(request, new MockHttpServletResponse(), (req, resp) -> {
			try {
				result[0] = injector.getInstance(Dispatch.class).execute(action);
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		if (failure[0] != null) {
			throw failure[0];
		}
		return (R) result[0];
	}

	protected static ConnectionInfoDto connection(ControllerStandIn standIn, String password) {
		return new ConnectionInfoDto("", "127.0.0.1", standIn.getPort(), standIn.getUser(), password, false);
	}

	/** Adds the stand-in controller as the controllers screen does. */
	protected static ProvisioningController addController(ControllerStandIn standIn) throws Exception {
		return execute(new AddControllerAction(connection(standIn, standIn.getPassword()), server)).getController();
	}
}
