package com.soltevo.offtap;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import com.soltevo.offtap.data.NtapAdminVServer;
import com.soltevo.offtap.data.NtapConnectionInfo;
import com.soltevo.offtap.data.NtapVolume;

import stubs.controller.ControllerStandIn;

/**
 * Starts the controller stand-in on a free loopback port with its data folder in a temporary
 * folder, and builds the library as 001_mobius does (ServerModule.getControllerManager).
 */
public abstract class StandInTestBase {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	protected ControllerStandIn standIn;
	protected File data;
	/** A second stand-in in the role of a non-clustered filer, once addFiler has started it. */
	protected ControllerStandIn filerStandIn;
	protected File filerFolder;
	protected Properties preferences;
	protected OfftapFactory factory;
	protected ControllerManager manager;

	@Before
	public void startStandIn() throws Exception {
		data = tmp.newFolder("data");
		standIn = ControllerStandIn.start(0, data);
		preferences = new Properties();
		preferences.setProperty("offtap.zapiTimeout", String.valueOf(0));
		preferences.setProperty("offtap.wants.retry.on.recoverable.zapi.failure", "true");
		preferences.setProperty("offtap.persistor.fileName", new File(tmp.getRoot(), "info.x").getPath());
		preferences.setProperty("offtap.wants.volume.maximums", "true");
		factory = new OfftapFactory(new OfftapPreferences(preferences));
		manager = factory.getControllerManager();
	}

	@After
	public void stopStandIn() {
		standIn.stop();
		if (filerStandIn != null) {
			filerStandIn.stop();
		}
	}

	protected NtapConnectionInfo connection(String password) {
		NtapConnectionInfo info = new NtapConnectionInfo();
		info.setConnectIpAddress("127.0.0.1");
		info.setConnectPort(standIn.getPort());
		info.setConnectUserName(standIn.getUser());
		info.setConnectPassword(password);
		return info;
	}

	/** Registers the stand-in's cluster and returns the id of its data vserver. */
	protected String addDataVServer() throws Exception {
		NtapAdminVServer admin = (NtapAdminVServer) manager.addConnection(connection(standIn.getPassword()));
		return admin.getvServers().get(0).getId();
	}

	/** Starts the filer stand-in (seed stubs/controller/filer.properties), registers it and returns its id. */
	protected String addFiler() throws Exception {
		File seed = tmp.newFile("filer.properties");
		try (InputStream in = ControllerStandIn.class.getResourceAsStream("/stubs/controller/filer.properties")) {
			Files.write(seed.toPath(), in.readAllBytes());
		}
		filerFolder = tmp.newFolder("filer-data");
		filerStandIn = ControllerStandIn.start("127.0.0.1", 0, filerFolder, seed);
		return manager.addConnection(connection(filerStandIn)).getId();
	}

	/** The connection to another stand-in, with its port and login. */
	protected NtapConnectionInfo connection(ControllerStandIn s) {
		NtapConnectionInfo info = connection(s.getPassword());
		info.setConnectPort(s.getPort());
		return info;
	}

	protected void createVolume(String vserverId, String name, int sizeInMB) throws Exception {
		manager.createVolume(vserverId, new NtapVolumeSpec.Builder(name, "aggr1", sizeInMB).junctionPath("/" + name).build());
	}

	/** The volume as the next update reads it from the controller. */
	protected NtapVolume volume(String vserverId, String name) throws Exception {
		manager.updateVolume(vserverId, name);
		return manager.getController(vserverId).getVolumes().get(name);
	}
}
