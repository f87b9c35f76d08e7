package com.soltevo.offtap;

import com.soltevo.offtap.data.NtapConnectionInfo;
import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.utils.NtapCallable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import netapp.manage.NaAPIFailedException;

import org.apache.log4j.Logger;

/**
 * Thread for connecting to and retrieving hardware info from a controller
 */
class ControllerThread extends NtapCallable<NtapController> {
	private static Logger logger = Logger.getLogger(ControllerThread.class);

	// the controller we were spawned to communicate with
	private NtapController controller = null;

	// the error raised while building the controller from connection info, if any
	private NaAPIFailedException buildError = null;

	private static enum Action {add, remove}

	/**
	 * These are the controllers currently being populated by any instance. The list is only
	 * touched inside the static synchronized testAndSet, and entries are matched with equals.
	 */
	private static List<NtapController> inProcess = new ArrayList<>();

	private ConcurrentHashMap<String, NtapController> controllerMap;
	private final ControllerUtil controllerUtil;

	/**
	 * The add action claims the controller and returns true only if no one holds it. The remove
	 * action releases it and returns true if it was held. A controller with no id always passes
	 * without being recorded.
	 */
	private synchronized static boolean testAndSet(NtapController controller, Action action)
	{
		// A null controller is never claimed, so callLocal returns null.
		if(controller == null)
		{
			logger.trace("testAndSet: [INIT] not a refresh, returning false because controller was null.");
			return false;
		}

		if(controller.getId() == null)
		{
			logger.trace("testAndSet: [INIT] not a refresh, returning true because id was null (no lock set) " + controller + " locks: " + inProcess);
			return true;
		}

		switch(action)
		{
			case add:
				if(!inProcess.contains(controller))
				{
					inProcess.add(controller);
					return true;
				}
				break;

			case remove:
				if(inProcess.remove(controller))
				{
					logger.trace("testAndSet: removed " + controller + " locks: " + inProcess);
					return true;
				}
				else
				{
					logger.trace("testAndSet: [INIT] didn't find " + controller + " locks: " + inProcess);
				}
				break;
		}
		return false;
	}
	/**
	 * Constructor to create a new instance of the ControllerThread
	 *
	 * @param connectionInfo The connection information used to build the controller
	 * @param cMap Concurrent hash map used to store the controller map
	 */
	public ControllerThread(NtapConnectionInfo connectionInfo, ConcurrentHashMap<String, NtapController> cMap, ControllerUtil controllerUtil) {
		controllerMap = cMap;
		this.controllerUtil = controllerUtil;
		try {
			// On failure, controller stays null and the later call rethrows the error.
			controller = controllerUtil.populateController(connectionInfo, controllerMap);
		} catch (NaAPIFailedException ex) {
			logger.error("Failed to build controller", ex);
			buildError = ex;
		}
	}
	/**
	 * Constructor to create a new instance of the ControllerThread
	 *
	 * @param c Controller object used to store connection information
	 * @param cMap Concurrent hash map used to store the controller map
	 */
	public ControllerThread(NtapController c, ConcurrentHashMap<String, NtapController> cMap, ControllerUtil controllerUtil) {
		this.controller = c;
		controllerMap = cMap;
		this.controllerUtil = controllerUtil;
	}

	/**
	 * Entry point for the ControllerThread
	 */
	@Override
	public NtapController callLocal() throws Exception {
		logger.debug("call: thread started for " + controller);
		if(controller == null && buildError != null)
		{
			throw buildError;
		}
		// If another thread holds the controller, it is returned as is, without waiting for that
		// run.
		if(testAndSet(controller, Action.add))
		{

			try
			{
				controllerUtil.populateController(controller, controllerMap);
			}
			catch (Exception e)
			{
				controller.setErrorEncountered(true);
				controller.setErrorMessage(e.getLocalizedMessage());
				logger.error("run: thread for " + controller + " encountered an exception: " + e.getLocalizedMessage(), e);
				throw e;
			}
			finally
			{
				// The lock is released even when populating throws, so a failure doesn't block
				// later refreshes of the same controller.
				testAndSet(controller, Action.remove);
			}
		}
		else
		{
			logger.debug("run: process for " + controller + " is already running.");
		}
		return controller;
	}
}
