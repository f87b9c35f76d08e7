package com.soltevo.offtap;
import com.soltevo.offtap.data.NtapAdminVServer;
import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapDataVServer;
import com.soltevo.offtap.data.NtapFiler;
import com.soltevo.offtap.data.NtapISCSISession;
import com.soltevo.offtap.data.NtapLun;
import com.soltevo.offtap.data.NtapVServer;
import com.soltevo.offtap.data.NtapVersion;
import com.soltevo.offtap.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import netapp.manage.NaAPIFailedException;
import netapp.manage.NaAuthenticationException;
import netapp.manage.NaProtocolException;
import netapp.manage.NaServer;

public class ControllerManager {

    /*
     * ContollerUtil contains code to establish a connection (NaServer) to the
     * controllers. We also delegate a lot of lower level tasks to have helper
     * functions
     */
    final ControllerUtil controllerUtil;
    private SnapshotUtil snapshotUtil;
    private ExportUtil exportUtil;
    private ConsistencyGroupUtil cgUtil;
    private VolumeUtil volumeUtil;
    private SnapVaultUtil snapVaultUtil;
    private PortSetUtil portSetUtil;
    private PerformanceUtil performanceUtil;
    private ScsiUtil scsiUtil;
    private LunUtil lunUtil;
    private VServerUtil vserverUtil;
    private CloneUtil cloneUtil;

    /*
     * Current controller list, keyed by controller id.
     */
    private final ConcurrentHashMap<String, NtapController> controllers = new ConcurrentHashMap<String, NtapController>();

    public Boolean isNDMPConfiguredInVserverAwareMode(String sourceControllerId)
            throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {

        // The version is read from the admin vserver reached through this controller, not from the
        // controller itself. Releases older than SN throw UnsupportedOperationException instead of
        // returning false, so callers must handle both the exception and a Boolean result.
        NtapController sourceController = demandCModeController(sourceControllerId);
        NtapAdminVServer sourceAdminVS = controllerUtil.getNtapAdminVServer(sourceController);
        NaServer naSourceServer = controllerUtil.getNaServer(sourceAdminVS);
        // The connection is obtained before the version check, so an unsupported version still
        // reaches getNaServer before the throw.
        NtapVersion version = NtapVersion.create(sourceAdminVS);
        if (version.atLeastSN()) {
            return vserverUtil.isNDMPConfiguredInVserverAwareMode(sourceAdminVS, naSourceServer);
        } else {
            throw new UnsupportedOperationException(
                    "NDMP Vserver Aware Mode is only available in SN and above" + sourceAdminVS);
        }
    }

    public String createVolumeClone(String controllerId, String volumeName, String snapName, String spaceReserve,
            List<String> existingNames, String cloneName)
                    throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        // Wraps the single requested name in a one-element list and asks for exactly one clone.
        List<String> cloneNames = new ArrayList<String>();
        cloneNames.add(cloneName);
        List<String> returnedClones = createVolumeClones(controllerId, volumeName, snapName, spaceReserve, 1,
                existingNames, cloneNames);
        // Takes the first returned name. If the helper returns an empty list, this throws
        // IndexOutOfBoundsException.
        return returnedClones.get(0);
    }

    public List<String> createVolumeClones(String controllerId, String volumeName, String snapName,
            String spaceReserve, int numClones, List<String> existingNames)
                    throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        // Passes null for cloneNames, so the clone helper receives no requested names for the
        // numClones clones.
        return createVolumeClones(controllerId, volumeName, snapName, spaceReserve, numClones, existingNames, null);
    }

    public List<String> createVolumeClones(String controllerId, String volumeName, String snapName,
            String spaceReserve, int numClones, List<String> existingNames, List<String> cloneNames)
                    throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        // This empty list is always replaced by the helper's result and is never returned as is.
        List<String> returnedCloneNames = new ArrayList<String>();

        NtapController controller = demandController(controllerId);
        returnedCloneNames = cloneUtil.createVolumeClones(controller, controllerUtil.getNaServer(controller),
                volumeName, snapName, spaceReserve, numClones, existingNames, cloneNames);

        return returnedCloneNames;
    }

    /*
     * Snapshot Functions here
     */

    public void renameSnapshot(String controllerId, String volumeName, String snapshotName, String snapshotNewName)
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        NtapController controller = demandController(controllerId);
        snapshotUtil.renameSnapshot(controller, controllerUtil.getNaServer(controller), volumeName, snapshotName,
                snapshotNewName);
    }

    public void updatePortSets(String controllerId)
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        NtapController controller = demandController(controllerId);
        // demandController accepts any registered type, so every controller that is not an
        // NtapFiler is cast to NtapVServer. A controller that is neither would throw
        // ClassCastException here.
        if (controller instanceof NtapFiler) {
            portSetUtil.updatePortSets((NtapFiler) controller, controllerUtil.getNaServer(controller));
        } else {
            portSetUtil.updatePortSets((NtapVServer) controller, controllerUtil.getNaServer(controller));
        }
    }

    public void igroupBindToPortset(String controllerId, String igroupName, String portsetName)
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        NtapController controller = demandDataController(controllerId);
        portSetUtil.igroupBindToPortset(controller, controllerUtil.getNaServer(controller), igroupName, portsetName);
        // Port sets are refreshed after the bind so that the cached state reflects the new
        // binding. This call looks up the controller again and accepts any controller type. Unbind
        // follows the same pattern.
        this.updatePortSets(controllerId);
    }

    public void igroupUnBindFromPortset(String controllerId, String igroupName)
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        NtapController controller = demandDataController(controllerId);
        portSetUtil.igroupUnBindFromPortset(controller, controllerUtil.getNaServer(controller), igroupName);
        this.updatePortSets(controllerId);
    }

    /*
     * SnapVault Wrapper Functions
     */

    public void updateSnapVaultsPrimary(String controllerId)
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        // All SnapVault operations here are 7-mode only. A C-mode controller throws
        // UnsupportedOperationException before any connection is made.
        NtapFiler filer = demand7ModeController(controllerId);
        snapVaultUtil.updateSnapvaultFromPrimary(filer, controllerUtil.getNaServer(filer));
    }

    public void updateSnapVaultSchedules(String controllerId, String optionalVolumeName)
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        NtapFiler filer = demand7ModeController(controllerId);
        snapVaultUtil.updateSnapVaultSchedules(filer, controllerUtil.getNaServer(filer), optionalVolumeName);
    }

    public void updateSnapVaultsSecondary(String controllerId)
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        NtapFiler filer = demand7ModeController(controllerId);
        snapVaultUtil.updateSnapvaultFromSecondary(filer, controllerUtil.getNaServer(filer));
    }

    public void deleteSnapvaultPrimarySnapshotSchedule(String controllerId, String volumeName,
            String optionalScheduleName)
                    throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        NtapFiler filer = demand7ModeController(controllerId);
        snapVaultUtil.deleteSnapvaultPrimarySnapshotSchedule(filer, controllerUtil.getNaServer(filer), volumeName,
                optionalScheduleName);
    }

    public void snapVaultSecondaryInitiateIncrementalTransfer(String controllerId, String secondaryPath)
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        NtapFiler filer = demand7ModeController(controllerId);
        snapVaultUtil.snapVaultSecondaryInitiateIncrementalTransfer(filer, controllerUtil.getNaServer(filer),
                secondaryPath);
    }

    /*
     * Performance Functions
     */
    public List<String> performanceObjectInstanceList(String controllerId, String objectName)
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        // Performance queries accept any registered controller type, including admin vservers.
        NtapController controller = demandController(controllerId);
        return performanceUtil.performanceObjectInstanceList(controller, controllerUtil.getNaServer(controller),
                objectName);
    }

    public Map<String, Long> getPerformanceCounters(String controllerId, String counter, String objectName,
            List<String> objectInstances)
                    throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        NtapController controller = demandController(controllerId);
        return performanceUtil.getPerformanceCounters(controller, controllerUtil.getNaServer(controller), counter,
                objectName, objectInstances);
    }

    /*
     * Incremental restore from the SnapVault secondary back to the primary.
     */
    public void snapvaultPrimaryInitiateIncrementalRestoreTransfer(String controllerId, String secondarySystem,
            String secondaryPath, String primaryPath, String optionalSecondarySnapshot)
                    throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        NtapFiler filer = demand7ModeController(controllerId);
        // true selects the incremental restore. The non-incremental variant below passes false to
        // the same helper.
        snapVaultUtil.snapvaultPrimaryInitiateRestoreTransfer(filer, controllerUtil.getNaServer(filer), secondarySystem,
                secondaryPath, primaryPath, true, optionalSecondarySnapshot);
    }

    public void snapvaultPrimaryInitiateSnapshot(String controllerId, String volumeName, String scheduleName)
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        NtapFiler filer = demand7ModeController(controllerId);
        snapVaultUtil.snapvaultPrimaryInitiateSnapshot(filer, controllerUtil.getNaServer(filer), volumeName,
                scheduleName);
    }

    /*
     * Non-incremental restore from the SnapVault secondary back to the primary.
     */
    public void snapvaultPrimaryInitiateRestoreTransfer(String controllerId, String secondarySystem,
            String secondaryPath, String primaryPath, String optionalSecondarySnapshot)
                    throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        NtapFiler filer = demand7ModeController(controllerId);
        snapVaultUtil.snapvaultPrimaryInitiateRestoreTransfer(filer, controllerUtil.getNaServer(filer), secondarySystem,
                secondaryPath, primaryPath, false, optionalSecondarySnapshot);
    }

    public void setSnapvaultPrimarySnapshotSchedule(String controllerId, String volumeName, String scheduleName,
            int retentionCount)
                    throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        NtapFiler filer = demand7ModeController(controllerId);
        snapVaultUtil.setSnapvaultPrimarySnapshotSchedule(filer, controllerUtil.getNaServer(filer), volumeName,
                scheduleName, retentionCount);
    }

    public boolean checkExportPermissions(String controllerId, String host, String pathname, String permission)
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        // Export permission checks require a data-serving controller. An admin vserver is
        // rejected.
        NtapController controller = demandDataController(controllerId);
        return exportUtil.checkExportPermissions(controller, controllerUtil.getNaServer(controller), host, pathname,
                permission);
    }

    public String getRootVolumeName(String controllerId)
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        NtapController controller = demandDataController(controllerId);
        return volumeUtil.getRootVolumeName(controller, controllerUtil.getNaServer(controller));
    }

    /*
     * Consistency Group Functions
     */
    public String consistencyGroupStart(String controllerId, String snapshotName, List<String> volumeNames,
            String optionalTimeout)
                    throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        NtapController controller = demandDataController(controllerId);
        return cgUtil.consistencyGroupStart(controller, controllerUtil.getNaServer(controller), snapshotName,
                volumeNames, optionalTimeout);
    }

    public void waflSync(String controllerId, List<String> volumeNames)
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        NtapController controller = demandDataController(controllerId);
        cgUtil.waflSync(controller, controllerUtil.getNaServer(controller), volumeNames);
    }

    public void consistencyGroupCommit(String controllerId, String consistencyGroupId)
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        NtapController controller = demandDataController(controllerId);
        cgUtil.consistencyGroupCommit(controller, controllerUtil.getNaServer(controller), consistencyGroupId);
    }

    public void consistencyGroupDelete(String controllerId, String snapshotName, List<String> volumeNames)
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        NtapController controller = demandDataController(controllerId);
        // The two kinds of data controller use different delete paths. A filer goes through the
        // consistency group helper, and any other data controller is a data vserver that goes
        // through snapshotMultiDelete. The cast cannot fail because demandDataController admits
        // only these two types.
        if (controller instanceof NtapFiler) {
            cgUtil.consistencyGroupDelete(controller, controllerUtil.getNaServer(controller), snapshotName, volumeNames);
        } else {
            snapshotUtil.snapshotMultiDelete((NtapVServer) controller, controllerUtil.getNaServer(controller),
                    snapshotName, volumeNames);
        }
    }

    /*
     * Syncs the given volumes, then starts and commits a consistency group
     * snapshot across them.
     */
    public void orchestrateConsistencyGroup(String controllerId, String snapshotName, List<String> volumeNames,
            String optionalTimeout)
                    throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        // This check runs before any controller call, so input it rejects sends nothing to the
        // controller.
        if (!Utils.isReal(volumeNames)) {
            throw new UnsupportedOperationException(
                    "No volumes specified, orchestrateConsistencyGroup requires explicit volumes to be specified");
        }
        // The order is fixed. Volumes are synced first, then the group is started, and commit
        // needs the id that start returns. If the sync or start step throws, commit is never
        // attempted, and nothing here undoes the earlier steps. Each step resolves the controller
        // again by id.
        waflSync(controllerId, volumeNames);
        String cgId = consistencyGroupStart(controllerId, snapshotName, volumeNames, optionalTimeout);
        consistencyGroupCommit(controllerId, cgId);
    }

    public void snapshotMultiDelete(String controllerId, String snapshotName, List<String> volumeNames)
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        // Requires a C-mode controller. consistencyGroupDelete reaches the same helper only for
        // data vservers.
        NtapVServer controller = demandCModeController(controllerId);
        snapshotUtil.snapshotMultiDelete(controller, controllerUtil.getNaServer(controller), snapshotName, volumeNames);
    }

    public void updateLunStats(String controllerId, String optionalPathName)
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        NtapController controller = demandController(controllerId);
        // Same split as updatePortSets. Non-filer controllers are cast to NtapVServer, so the
        // controller must be one of the two kinds.
        if (controller instanceof NtapFiler) {
            lunUtil.updateLunStats((NtapFiler) controller, controllerUtil.getNaServer(controller), optionalPathName);
        } else {
            lunUtil.updateLunStats((NtapVServer) controller, controllerUtil.getNaServer(controller), optionalPathName);
        }
    }

    public long getLunOccupiedSize(String controllerId, String lunPath)
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        NtapController controller = demandDataController(controllerId);
        return lunUtil.getLunOccupiedSize(controller, controllerUtil.getNaServer(controller), lunPath);
    }

    public String getVolumePath(String controllerId, String volumeName, boolean nfsStyle)
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        // Volume paths are available only on C-mode data vservers. 7-mode filers and admin
        // vservers throw UnsupportedOperationException.
        NtapVServer controller = demandCModeDataVS(controllerId);
        return volumeUtil.getVolumePath(controller, controllerUtil.getNaServer(controller), volumeName, nfsStyle);
    }

    public void snapshotRestoreFile(String controllerId, String snapshotName, String filename, String restoreFileName,
            String optionalVolumeName)
                    throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        NtapController controller = demandDataController(controllerId);
        snapshotUtil.snapshotRestoreFile(controller, controllerUtil.getNaServer(controller), snapshotName, filename,
                restoreFileName, optionalVolumeName);
    }

    private NtapController demandController(String controllerId) {
        // ConcurrentHashMap rejects null keys, so a null controllerId throws NullPointerException
        // here rather than the UnsupportedOperationException below. An id that is not in the map
        // throws UnsupportedOperationException. Every public operation resolves its controller
        // through this lookup or one of the demand methods built on it.
        if (controllers.containsKey(controllerId)) {
            NtapController controller = controllers.get(controllerId);
            return controller;
        }
        throw new UnsupportedOperationException("Controller of " + controllerId + " missing");
    }

    /**
     * Accepts a 7-mode NtapFiler or an NtapAdminVServer, meaning the top-level object rather than
     * a data vserver. Any other type throws UnsupportedOperationException, and the message names
     * the actual class.
     */
    private NtapController demandTopLevelController(String controllerId) {
        NtapController foundController = demandController(controllerId);
        if (foundController instanceof NtapFiler) {
            return foundController;
        }
        if (foundController instanceof NtapAdminVServer) {
            return foundController;
        }
        throw new UnsupportedOperationException("Controller of " + controllerId + " was a "
                + foundController.getClass().getName() + " which was not a 7-mode filer or admin vserver");
    }

    /**
     * Accepts only a 7-mode NtapFiler or a C-mode NtapDataVServer. Any other registered type, such
     * as an admin vserver, is rejected. Callers depend on this guarantee: their instanceof
     * branches cover exactly these two cases, and their NtapVServer casts cannot fail.
     */
    private NtapController demandDataController(String controllerId) {
        if (controllers.containsKey(controllerId)) {
            NtapController controller = controllers.get(controllerId);

            if (controller instanceof NtapFiler) {
                return controller;
            } else if (controller instanceof NtapDataVServer) {
                return controller;
            }
            throw new UnsupportedOperationException("Controller of " + controllerId + " was a "
                    + controller.getClass().getName() + " which was not a data serving controller");
        }
        throw new UnsupportedOperationException("Controller of " + controllerId + " missing");
    }

    /**
     * The error message is built from the controller object's string form, not from the id.
     */
    private NtapFiler demand7ModeController(String controllerId) {
        NtapController controller = demandController(controllerId);
        if (!(controller instanceof NtapFiler)) {
            throw new UnsupportedOperationException(
                    "Controller of " + controller + " was not a 7-mode filer - operation only supported on 7-mode");
        }
        return (NtapFiler) controller;
    }

    /**
     * Accepts any NtapVServer, which includes data vservers. 7-mode filers are rejected.
     */
    private NtapVServer demandCModeController(String controllerId) {
        NtapController controller = demandController(controllerId);
        if (!(controller instanceof NtapVServer)) {
            throw new UnsupportedOperationException(
                    "Controller of " + controller + " was not a C-mode filer - operation only supported on C-mode");
        }
        return (NtapVServer) controller;
    }

    /**
     * Applies two checks in order. The controller must first be a C-mode data vserver, and only
     * then is the version taken from that vserver and required to be at least FS.
     */
    private NtapDataVServer demandCModeDataVSAtLeastFS(String controllerId) {
        NtapDataVServer retVal = demandCModeDataVS(controllerId);
        NtapVersion versionDst = NtapVersion.create(retVal);
        if (!versionDst.atLeastFS()) {
            throw new UnsupportedOperationException(
                    "This operation requires Ontap version 8.3(FS) and above");
        }

        return retVal;
    }

    /**
     * Narrower than demandCModeController because only data vservers pass. An admin vserver or a
     * 7-mode filer throws.
     */
    private NtapDataVServer demandCModeDataVS(String controllerId) {
        NtapController controller = demandController(controllerId);
        if (!(controller instanceof NtapDataVServer)) {
            throw new UnsupportedOperationException("Controller of " + controller + " was not a C-mode data vserver");
        }
        return (NtapDataVServer) controller;
    }

    /**
     * Only NtapAdminVServer passes. Data vservers and filers throw.
     */
    private NtapAdminVServer demandCModeAdminVS(String controllerId) {
        NtapController controller = demandController(controllerId);
        if (!(controller instanceof NtapAdminVServer)) {
            throw new UnsupportedOperationException("Controller of " + controller + " was not a C-mode admin vserver");
        }
        return (NtapAdminVServer) controller;
    }

    /*
     * createSnapshot returns a String with the name of the snapshot as reported
     * back by the snapshot helper.
     */
    public String createSnapshot(String controllerId, String volumeName, String snapshotName)
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        // The returned name comes from the snapshot helper and may differ from the requested
        // snapshotName.
        String newName = null;

        NtapController controller = demandDataController(controllerId);
        newName = snapshotUtil.createSnapshot(controller, controllerUtil.getNaServer(controller), volumeName,
                snapshotName);
        return newName;
    }

    /*
     * Reverts the volume to a specific snapshot. WARNING: Any changes to the volume
     * since the snapshot was taken will be LOST.
     */
    public void restoreFromSnapshot(String controllerId, String volumeName, String snapshotName)
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        NtapController controller = demandDataController(controllerId);
        snapshotUtil.restoreFromSnapshot(controller, controllerUtil.getNaServer(controller), volumeName, snapshotName);
    }

    /*
     * Deletes a specific snapshot
     */
    public String deleteSnaphot(String controllerId, String volumeName, String snapshotName)
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        // Delegates directly to deleteSnapshot, so it also always returns null.
        return deleteSnapshot(controllerId, volumeName, snapshotName);
    }

    /*
     * Deletes a snapshot. The returned name is always null.
     */
    public String deleteSnapshot(String controllerId, String volumeName, String snapshotName)
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        String newName = null;

        NtapController controller = demandDataController(controllerId);
        snapshotUtil.deleteSnapshot(controller, controllerUtil.getNaServer(controller), volumeName, snapshotName);

        return newName;
    }

    /*
     * Adds a volume (wrapper call of vfiler add volume)
     */
    public void addToVFiler(String controllerId, String vfilerName, String volumeName)
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        // Only 7-mode filers are accepted, because vfilers exist only there.
        NtapFiler controller = demand7ModeController(controllerId);
        volumeUtil.addToVFiler(controller, controllerUtil.getNaServer(controller), vfilerName, volumeName);
    }

    /*
     * LUN Handling methods
     */
    public String resizeLun(String controllerId, String lunPath, String sizeInBytes)
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        // sizeInBytes is passed through unchanged as a String, and the returned value is whatever
        // the LUN helper reports.
        String size = null;
        NtapController controller = demandDataController(controllerId);
        size = lunUtil.resizeLun(controller, controllerUtil.getNaServer(controller), lunPath, sizeInBytes);
        return size;
    }

    /*
     * Creates a LUN for us.
     */
    public NtapLun createLun(String controllerId, NtapLunSpec lunSpec)
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        NtapLun lun = null;
        NtapController controller = demandDataController(controllerId);
        // demandDataController admits only these two types, so one branch always runs and lun is
        // assigned from the helper. The null initializer is returned only if the helper itself
        // returns null.
        if (controller instanceof NtapFiler) {
            lun = lunUtil.createLun((NtapFiler) controller, controllerUtil.getNaServer(controller), lunSpec);
        } else if (controller instanceof NtapDataVServer) {
            lun = lunUtil.createLun((NtapDataVServer) controller, controllerUtil.getNaServer(controller), lunSpec);
        }
        return lun;
    }

    public void moveLun(String controllerId, String sourcePath, String destPath)
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        NtapController controller = demandDataController(controllerId);
        lunUtil.moveLun(controller, controllerUtil.getNaServer(controller), sourcePath, destPath);
    }

    /*
     * Onlines a single LUN.
     */
    public void onlineLun(String controllerId, String lunPath)
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        NtapController controller = demandDataController(controllerId);
        lunUtil.onlineLun(controller, controllerUtil.getNaServer(controller), lunPath);
    }

    /*
     * Offline a single LUN.
     */
    public void offlineLun(String controllerId, String lunPath)
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        NtapController controller = demandDataController(controllerId);
        lunUtil.offlineLun(controller, controllerUtil.getNaServer(controller), lunPath);
    }

    /*
     *
     * SCSI Methods - Interfaces etc
     *
     */
    public void addInterfacesToIscsiInitiators(String controllerId, Set<String> iscsiInitiators,
            List<String> interfaceNames)
                    throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        NtapController controller = demandDataController(controllerId);
        // Both branches call the same helper name with different controller types.
        // demandDataController ensures one of them runs.
        if (controller instanceof NtapFiler) {
            scsiUtil.addInterfacesToIscsiInitiators((NtapFiler) controller, controllerUtil.getNaServer(controller),
                    iscsiInitiators, interfaceNames);
        } else if (controller instanceof NtapDataVServer) {
            scsiUtil.addInterfacesToIscsiInitiators((NtapDataVServer) controller,
                    controllerUtil.getNaServer(controller), iscsiInitiators, interfaceNames);
        }
    }

    /*
     * getIscsiSessions returns a list of Iscsi sessions(connections) on a
     * controller.
     */
    public List<NtapISCSISession> getIscsiSessions(String controllerId)
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        // This empty list is replaced by the helper's result in either branch, because
        // demandDataController admits only these two types.
        List<NtapISCSISession> iscsiSessions = new ArrayList<NtapISCSISession>();

        NtapController controller = demandDataController(controllerId);
        if (controller instanceof NtapFiler) {
            iscsiSessions = scsiUtil.getIscsiSessions((NtapFiler) controller, controllerUtil.getNaServer(controller));
        } else if (controller instanceof NtapDataVServer) {
            iscsiSessions = scsiUtil.getIscsiSessions((NtapDataVServer) controller,
                    controllerUtil.getNaServer(controller));
        }
        return iscsiSessions;
    }

    /*
     *
     * LUN Mapping Functions
     *
     */
    public int mapLun(String controllerId, String lunPath, String igroup)
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        // Delegates to the four-argument overload with null as the last argument and returns its
        // int result unchanged.
        return mapLun(controllerId, lunPath, igroup, null);
    }

}
