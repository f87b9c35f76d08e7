package com.soltevo.offtap;

/**
 * Use OfftapFactory as your sole front end for creating instances of Offtap objects. Provides services including:
 * 
 * 1. specifying control over properties affecting performance and behavior
 * 2. specifying control over how connection information is managed
 * 3. construction of minimal intact Offtap objects (Controller Manager and Controller Util)
 *  concrete classes.
 */
public class OfftapFactory {

    private final ControllerManager controllerManager;
    private final ControllerConnectivityChecker connChecker;
    private final ControllerUtil controllerUtil;
    private final VirtualDiskUtil virtualDiskUtil;

    /**
     * ControllerUtil is built first because the manager and the connectivity checker take it. The
     * persistor and virtualDiskUtil must exist before the manager. All of them share the same
     * prefs.
     */
    public OfftapFactory(
            OfftapPreferences prefs) {
        
        controllerUtil = new ControllerUtil(
                prefs.getZapiTimeout(),
                prefs.getMaxRunningControllerThreads(),
                prefs.getMaxRunningVolumeThreads(),
                prefs.getMaxRunningExportTaskThreads(),
                prefs.getMaxRunningLunTaskThreads(),
                prefs.getIteratorSize(),
                prefs);
        ConnectionInfoPersistor persistor = buildConnectionInfoPersistor(prefs);
        virtualDiskUtil = new VirtualDiskUtil();
        controllerManager = new ControllerManager(
            prefs.getManagerMaxRunningControllerThreads(),
            controllerUtil,
            persistor,
            virtualDiskUtil,
            prefs);
            
        connChecker = new ControllerConnectivityChecker(controllerUtil);
    }

    public ControllerManager getControllerManager() {
        return controllerManager;
    }

    public ControllerConnectivityChecker getControllerConnectivityChecker() {
        return connChecker;
    }

    public ControllerUtil getControllerUtil() {
        return controllerUtil;
    }

    public VirtualDiskUtil getVirtualDiskUtil() {
        return virtualDiskUtil;
    }

    /**
     * This is called from the constructor. An override therefore runs before a subclass's own
     * fields are initialised. File persistence is used when offtap.persistor.type is unset.
     */
    protected ConnectionInfoPersistor buildConnectionInfoPersistor(OfftapPreferences prefs) {
        if (prefs.isFilePersisted())
            return new ConnectionInfoPersistor(prefs.getPersistorFileName());
        else
            return new ConnectionInfoNoPersistor();
    }
}
