package com.soltevo.mobius.server.persistence;

import java.util.Collection;

/**
 * Keeps the configurations of the known controllers.
 */
public interface ControllerConfigurationDAO {

	/**
	 * Reads the stored configurations.
	 */
	void initialize();

	Collection<ControllerConfiguration> getControllers();

	/**
	 * Stores the configuration, replacing one with the same id.
	 */
	void saveController(ControllerConfiguration controller);

	void removeController(String id);
}
