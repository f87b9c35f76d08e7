package com.soltevo.offtap;

import java.util.TimerTask;

/**
 * TimerTask to fire the updating of the data model.
 */
public class DataModelUpdater extends TimerTask {

	private final ControllerManager controllerManager;

	public DataModelUpdater(ControllerManager manager) {
		controllerManager = manager;
	}

	@Override
	public void run() {
		controllerManager.updateControllers();
	}

}
