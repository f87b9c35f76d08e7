/*
 * Passes every call through to the injected DAO. updateController finds the configuration with the
 * given id among those the DAO returns, sets its usage controls and saves it back, so the change
 * is also written by the DAO.
 */
package com.soltevo.mobius.server.persistence;

import com.google.inject.Inject;
import com.soltevo.mobius.shared.UsageControls;

import java.util.Collection;

/**
 * Storage configuration kept by the controller configuration DAO.
 */
public class StorageConfigurationImpl implements StorageConfiguration {
	private final ControllerConfigurationDAO dao;

	@Inject
	public StorageConfigurationImpl(ControllerConfigurationDAO dao) {
		this.dao = dao;
	}

	@Override
	public Collection<ControllerConfiguration> getControllers() {
		return dao.getControllers();
	}

	@Override
	public void addController(ControllerConfiguration controller) {
		dao.saveController(controller);
	}

	@Override
	public void removeController(String controllerId) {
		dao.removeController(controllerId);
	}

	@Override
	public void updateController(String controllerId, UsageControls usables) {
		for (ControllerConfiguration config : dao.getControllers()) {
			// The null check guards configurations without an id; an unknown or null controllerId
			// matches nothing, so nothing is changed or saved.
			if (config.getId() != null && config.getId().equals(controllerId)) {
				config.setUsageControls(usables);
				// Saving under the configuration's own id replaces the stored entry, and the loop
				// stops at the first match.
				dao.saveController(config);
				return;
			}
		}
	}
}
