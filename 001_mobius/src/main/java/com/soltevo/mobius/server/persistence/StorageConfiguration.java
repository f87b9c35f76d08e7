package com.soltevo.mobius.server.persistence;

import com.soltevo.mobius.shared.UsageControls;

import java.util.Collection;

/**
 * The stored configuration of the controllers the application manages.
 */
public interface StorageConfiguration {

	Collection<ControllerConfiguration> getControllers();

	void addController(ControllerConfiguration controller);

	void removeController(String controllerId);

	/**
	 * Stores the resources that may be used on the controller.
	 */
	void updateController(String controllerId, UsageControls usables);
}
