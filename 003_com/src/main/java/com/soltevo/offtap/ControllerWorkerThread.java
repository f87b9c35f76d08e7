package com.soltevo.offtap;

import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapFiler;
import com.soltevo.offtap.utils.NtapThreadSpecificInfo;

import netapp.manage.NaServer;

import org.apache.log4j.Logger;

/**
 * ControllerWorker threads grab controller specific information: the system
 * status (for non-vfilers) and the volume list.
 */
class ControllerWorkerThread extends Thread {

	NtapController controller;
	final ControllerUtil controllerUtil;

	private static Logger logger = Logger.getLogger(ControllerWorkerThread.class);

	// thread specific info captured when this worker is created and applied when it runs
	private NtapThreadSpecificInfo threadInfo;

	/**
	 * Constructor to create a new instance of the ControllerWorkerThread
	 *
	 * @param controller the controller to connect to
	 */
	public ControllerWorkerThread(NtapController controller, ControllerUtil controllerUtil) {
		this.controller = controller;
		this.controllerUtil = controllerUtil;
		// The info is captured here on the creating thread, because run executes on this new
		// thread.
		this.threadInfo = new NtapThreadSpecificInfo();
	}

	/**
	 * Entry point for the ControllerWorkerThread
	 */
	@Override
	public void run() {
		// apply the threadInfo from the creating thread
		threadInfo.applyToCurrentThread();
		
		NaServer threadNaServer=null;
		try{
			threadNaServer = controllerUtil.getNaServer(controller);

			// Controllers that are not filers get no data. Vfilers get volumes but no system
			// status.
			if(controller instanceof NtapFiler) {
				if(!((NtapFiler)controller).isVfiler()){
					controllerUtil.clusterUtil.populateControllerStatus(controller, threadNaServer);
				}

				controllerUtil.volumeUtil.populateVolumes(((NtapFiler) controller), threadNaServer);
			}
		}catch(Exception e) {
			// run cannot throw checked exceptions, so failures are recorded on the controller for
			// callers to read.
			logger.error("WorkerThread caught an exception. ", e);
			controller.setErrorEncountered(true);
			controller.setErrorMessage("WorkerThread caught an exception." + e.getMessage());
		}
        finally {
            // This is null when getNaServer itself failed.
            if(threadNaServer != null) {
                threadNaServer.close();
            }
        }
	}
}
