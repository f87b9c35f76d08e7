/*
 * Holds the controller configurations in memory, keyed by id, and mirrors them to one file of
 * serialized objects. initialize loads the map from the file. The map stays empty when the file is
 * missing, and also when the file is unreadable, in which case the file is moved aside. Each save,
 * and each remove that finds its id, then rewrites the whole file from the map. Every public
 * method is synchronized on the instance, so reads, updates and file writes do not interleave.
 */
package com.soltevo.mobius.server.persistence;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the controller configurations in one file of serialized objects, written anew on every
 * change.
 */
public class ControllerConfigurationDAOSerializedFile implements ControllerConfigurationDAO {
	private static final Logger logger = Logger.getLogger(ControllerConfigurationDAOSerializedFile.class.getName());

	private final String fileName;
	/**
	 * LinkedHashMap keeps ids in the order they were first added; saving an id that is already
	 * present replaces its value but keeps its place.
	 */
	private final Map<String, ControllerConfiguration> controllers = new LinkedHashMap<String, ControllerConfiguration>();

	public ControllerConfigurationDAOSerializedFile(String fileName) {
		this.fileName = fileName;
	}

	@Override
	@SuppressWarnings("unchecked")
	public synchronized void initialize() {
		// Clearing first means a second call reloads from the file instead of merging into what is
		// already in memory.
		controllers.clear();
		File file = new File(fileName);
		if (!file.exists()) {
			return;
		}
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			// The cast checks only that the object is a Map; a file holding some other object type
			// fails here with the ClassCastException caught below.
			controllers.putAll((Map<String, ControllerConfiguration>) in.readObject());
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			logger.log(Level.WARNING, "Unable to read the controller configurations from " + fileName, e);
			// kept aside, so that the next write does not overwrite it
			file.renameTo(new File(fileName + ".unreadable"));
		}
	}

	@Override
	public synchronized Collection<ControllerConfiguration> getControllers() {
		// Returns a copy of the values, so callers can iterate it while other threads save or
		// remove.
		return new ArrayList<ControllerConfiguration>(controllers.values());
	}

	@Override
	public synchronized void saveController(ControllerConfiguration controller) {
		controllers.put(controller.getId(), controller);
		write();
	}

	@Override
	public synchronized void removeController(String id) {
		// The file is rewritten only when an entry was actually removed; an unknown id leaves the
		// file untouched.
		if (controllers.remove(id) != null) {
			write();
		}
	}

	private void write() {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(fileName))) {
			out.writeObject(new LinkedHashMap<String, ControllerConfiguration>(controllers));
		} catch (IOException e) {
			logger.log(Level.WARNING, "Unable to write the controller configurations to " + fileName, e);
			// The in-memory change made before this call is kept even though the file was not
			// written; the caller sees the failure as an unchecked exception.
			throw new IllegalStateException("Unable to write the controller configurations to " + fileName, e);
		}
	}
}
