package com.soltevo.offtap3.ontap;

import com.soltevo.offtap3.ControllerLoader;
import com.soltevo.offtap3.ControllerResource;
import com.soltevo.offtap3.FileOperationException;
import com.soltevo.offtap3.HasParentController;
import com.soltevo.offtap3.HasUnixUsersAndGroups;
import com.soltevo.offtap3.UnixGroup;
import com.soltevo.offtap3.UnixUser;
import com.soltevo.offtap3.utils.Pair;

import java.util.List;
import java.util.Map;

/**
 * A SVM which is not used for management but serves data to clients. A Svm is either an AdminSvm, {@code bvserver}
 * or a data SVM.
 */
public interface DataSvm extends OntapDataController, Svm, HasFcInterfaces, HasPerformanceObjects, HasCModeAggregates,
        HasPortSets, SupportsNdmp, HasUnixUsersAndGroups, HasParentController {

    /**
     * Lifecycle states returned by getState(). Per their contracts, start() waits for STOPPED to
     * become RUNNING and stop() waits for the reverse.
     */
    enum State {
        RUNNING, STOPPED, STARTING, STOPPING, INITIALIZING, DELETING
    }

    /**
     * Comes from the protocols resource, which getNfsDetails() also uses. assignIscsiNodeName()
     * changes this value.
     */
    @ControllerLoader(ControllerResource.protocols)
    String getIscsiNodeName();

    /**
     * Peering matters for the on-demand copy and move methods below, which require the source and
     * destination SVMs to be peers.
     */
    @ControllerLoader(ControllerResource.svm_peers)
    List<SvmPeer> getSvmPeers();

    /**
     * Has the same signature as OntapDataController.getVolume(String), so this only narrows the
     * return type to CModeVolume. The parent contract returns null for an unknown volume.
     */
    @ControllerLoader(ControllerResource.volumes)
    CModeVolume getVolume(String volumeName);

    /**
     * Covariant override. The map is keyed by volume name and comes from the same volumes resource
     * as getVolume(String).
     */
    @Override
    @ControllerLoader(ControllerResource.volumes)
    Map<String, CModeVolume> getVolumes();

    /**
     * Has the same signature as OntapDataController.getLun(String), so this declaration narrows
     * its return type to CModeLun.
     */
    @ControllerLoader(ControllerResource.luns)
    CModeLun getLun(String lunName);

    /**
     * Narrows OntapDataController.createVolume to CModeVolume. As a write operation it has no
     * loader annotation.
     */
    CModeVolume createVolume(OntapVolumeSpec volumeSpec);

    /**
     * Narrows OntapDataController.createLun to CModeLun.
     */
    CModeLun createLun(OntapLunSpec lunSpec);

    /**
     * Loaded from its own lun_bindings resource, separate from the luns resource.
     */
    @ControllerLoader(ControllerResource.lun_bindings)
    List<LunBinding> getLunBindings();

    /**
     * Has no loader annotation, unlike the root volume getters in OntapDataController.
     */
    String getRootVolumeAggregate();

    String getSnapShotPolicy();

    /**
     * setLunComment() removes the cached comment for that path, so a later read does not return
     * the old comment from cache.
     */
    String getLunComment(String lunPath);

    /**
     * Updates the Snapmirror relation statuses.
     * Can be used to check the progress of a transfer. If {@link SnapMirrorRelation#transferInProgress()} is false,
     * no transfer is in progress.
     * For each relation, either update() or resync() must have been called before, or the status will be reported as
     * "Not updated".
     */
    void updateSnapMirrorRelations();

    /**
     * The create and modify operations take the same CModeSnapMirrorPolicy spec type.
     */
    void createSnapMirrorPolicy(CModeSnapMirrorPolicy policySpec);

    /**
     * Takes the same spec type as createSnapMirrorPolicy.
     */
    void modifySnapMirrorPolicy(CModeSnapMirrorPolicy policySpec);

    /**
     * The create and modify operations take the same SnapMirrorSchedule type.
     */
    void createSnapMirrorSchedule(SnapMirrorSchedule schedule);

    void modifySnapMirrorSchedule(SnapMirrorSchedule schedule);

    /**
     * Narrows the element type to CModeSnapMirrorRelation. Relation statuses stay "Not updated"
     * until update() or resync() has run and updateSnapMirrorRelations() has been called.
     */
    @Override
    @ControllerLoader(ControllerResource.snapmirror)
    List<CModeSnapMirrorRelation> getSnapMirrorRelations();

    /**
     * The relation is looked up by destination, given as an SVM name plus a volume name.
     */
    CModeSnapMirrorRelation getSnapMirrorRelation(String destinationSvm, String destinationVolume);

    /**
     * Users and groups share the unix_users_groups resource.
     */
    @Override
    @ControllerLoader(ControllerResource.unix_users_groups)
    Map<String, UnixGroup> getUnixGroups();

    /**
     * Same resource as getUnixGroups().
     */
    @Override
    @ControllerLoader(ControllerResource.unix_users_groups)
    Map<String, UnixUser> getUnixUsers();

    /**
     * @return {@code true} if the destination supports QoS policy groups
     */
    boolean supportsQos();

    /**
     * Obtain a data transfer object to copy or move files.
     *
     * @param sourcePath the source
     * @param destinationFile a destination of the source
     * @param restartable true if copy process can be restarted, false if not
     * @return a data transfer object
     */
    DataTransferProcess getDataTransfer(String sourcePath, boolean destinationFile, boolean restartable);

    /**
     * Obtain the root QoS group.
     *
     * @return the root QoS policy group
     */
    @ControllerLoader(ControllerResource.qos)
    QosPolicyGroup getQosPolicyGroup();

    /**
     * Keyed by group name. The no-argument getQosPolicyGroup() returns the root group instead.
     */
    @ControllerLoader(ControllerResource.qos)
    Map<String, QosPolicyGroup> getQosPolicyGroups();

    /**
     * Single-group lookup from the same qos resource as the map.
     */
    @ControllerLoader(ControllerResource.qos)
    QosPolicyGroup getQosPolicyGroup(String name);

    /**
     * supportsQos() reports whether QoS policy groups are supported at all.
     */
    QosPolicyGroup createQosPolicyGroup(String name, QosThroughput throughputLimits);

    /**
     * @return a map with export policies
     */
    @ControllerLoader(ControllerResource.export_policies)
    Map<String, ExportPolicy> getExportPolicies();

    /**
     * Creates a new export policy.
     *
     * @param exportPolicy the name of the new export-policy
     * @return a new export policy
     */
    ExportPolicy createExportPolicy(String exportPolicy);

    /**
     * Copies files on demand: Source and Destination svm must be peers, the destination may not yet exist.
     *
     * @param filesAndTargetDirs A map of Files (source) and directories (target)
     * @param destinationSvm the remote SVM
     * @return a handle to observe the progress of the copy operation
     */
    DataTransferProcess copyFilesOnDemand(List<Pair<CModeFile, CModeFile>> filesAndTargetDirs, DataSvm destinationSvm)
            throws FileOperationException;

    /**
     * Copies files on demand: Source and Destination svm must be peers, the destination may not yet exist.
     *
     * @param filesAndTargetFiles A map of Files (source) and new Files (target)
     * @param destinationSvm the remote SVM
     * @param expectedParentDir a directory in destination volume containing file copy, used as a check point that
     *                         destination SVM fits to the dialed IP address (ONTAP allows access on destination SVM
     *                         queried by any active cluster IP address). A null-check is performed on this argument
     * @return a handle to observe the progress of the copy operation
     */
    DataTransferProcess copyFilesOnDemand(List<Pair<CModeFile, CModeFile>> filesAndTargetFiles, DataSvm destinationSvm,
                                          CModeFile expectedParentDir) throws FileOperationException;

    /**
     * Moves files on demand: Source and Destination svm must be peers, the destination may not yet exist. Source files
     * will be removed.
     *
     * @param filesAndTargetDirs A map of Files (source) and directories (target), the source will be removed
     * @param destinationSvm the remote SVM
     * @return a handle to observe the progress of the copy operation
     */
    DataTransferProcess moveFilesOnDemand(List<Pair<CModeFile, CModeFile>> filesAndTargetDirs, DataSvm destinationSvm)
            throws FileOperationException;

    /**
     * Moves files on demand: Source and Destination svm must be peers, the destination may not yet exist. Source files
     * will be removed.
     *
     * @param filesAndTargetFiles A map of Files (source) and new Files (target), the source will be removed
     * @param destinationSvm the remote SVM
     * @param expectedParentDir a directory in destination volume containing file copy, used as a check point that
     *                         destination SVM fits to the dialed IP address (ONTAP allows access on destination SVM
     *                         queried by any active cluster IP address). A null-check is performed on this argument
     * @return a handle to observe the progress of the move operation
     */
    DataTransferProcess moveFilesOnDemand(List<Pair<CModeFile, CModeFile>> filesAndTargetFiles, DataSvm destinationSvm,
                                          CModeFile expectedParentDir) throws FileOperationException;

    /**
     * Copies files on demand: Source and Destination svm must be peers, the destination may not yet exist.
     *
     * @param lunsAndTargetDirs A map of LUNs (source) and directories (target)
     * @param destinationSvm the remote SVM
     * @return a handle to observe the progress of the copy operation
     */
    DataTransferProcess copyLunsOnDemand(List<Pair<CModeLun, String>> lunsAndTargetDirs, DataSvm destinationSvm)
            throws FileOperationException;

    /**
     * Copies files on demand: Source and Destination svm must be peers, the destination may not yet exist.
     *
     * @param lunsAndTargetFiles A map of LUNs (source) and new LUNs (target)
     * @param destinationSvm the remote SVM
     * @param expectedParentDir a directory in destination volume containing file copy, used as a check point that
     *                         destination SVM fits to the dialed IP address (ONTAP allows access on destination SVM
     *                         queried by any active cluster IP address). A null-check is performed on this argument
     * @return a handle to observe the progress of the copy operation
     */
    DataTransferProcess copyLunsOnDemand(List<Pair<CModeLun, String>> lunsAndTargetFiles,
            CModeLun expectedParentDir, DataSvm destinationSvm)
            throws FileOperationException;

    /**
     * Moves files on demand: Source and Destination svm must be peers, the destination may not yet exist. Source files
     * will be removed.
     *
     * @param lunsAndTargetDirs A map of Files (source) and directories (target), the source will be removed
     * @param destinationSvm the remote SVM
     * @return a handle to observe the progress of the copy operation
     */
    DataTransferProcess moveLunsOnDemand(List<Pair<CModeLun, String>> lunsAndTargetDirs, DataSvm destinationSvm)
            throws FileOperationException;

    /**
     * Moves files on demand: Source and Destination svm must be peers, the destination may not yet exist. Source files
     * will be removed.
     *
     * @param lunsAndTargetFiles A map of LUNs (source) and new LUNs (target), the source will be removed
     * @param destinationSvm the remote SVM
     * @param expectedParentDir a directory in destination volume containing file copy, used as a check point that
     *                         destination SVM fits to the dialed IP address (ONTAP allows access on destination SVM
     *                         queried by any active cluster IP address). A null-check is performed on this argument
     * @return a handle to observe the progress of the move operation
     */
    DataTransferProcess moveLunsOnDemand(List<Pair<CModeLun, String>> lunsAndTargetFiles, CModeLun expectedParentDir,
                                         DataSvm destinationSvm)
            throws FileOperationException;

    /**
     * Narrows HasParentController to AdminSvm. NodeSvm declares the same narrowing.
     */
    AdminSvm getParentController();

    /**
     * Information whether this SVM directly represents an ONTAP virtual server (false = it represents a LIF)
     *
     * @deprecated will be eliminated once all LIFs are drilled out of SVMs
     * @return true if this SVM represents an ONTAP SVM, false if it represents a LIF
     */
    @Deprecated
    boolean isDirectSvm();

    /**
     * Assigns the iSCSI node name of this SVM.
     */
    void assignIscsiNodeName(String iscsiNodeName);

    /**
     * Only to be called on an administrative SVM
     *
     * @return the state of the SVM
     */
    State getState();

    /**
     * Only to be called on an administrative SVM. Start will wait for the SVM to transition from "stopped" to
     * "running".
     */
    void start();

    /**
     * Only to be called on an administrative SVM. Stop will wait for the SVM to go from "running" to "stopped"
     */
    void stop();

    /**
     * Renames this virtual server. Only to be called on an administrative SVM.
     * <p>
     *
     * @param newName New SVM name
     */
    void rename(String newName);

    /**
     * Permanently destroy the SVM
     *
     * Only to be called on an administrative SVM. This is the "pre-onlining" functionality, aka drilldown
     */
    void destroy();

    /**
     * Permanently and non-recoverably destroy all SVM content
     */
    void obliterate();

    /**
     * Paired with disableISCSI().
     */
    void enableISCSI();

    /**
     * Reverses enableISCSI().
     */
    void disableISCSI();

    /**
     * Enables FCP on all FCP-capable LIFs in this SVM / in the NodeSvm
     */
    void enableFCP();

    /**
     * Paired with disableNFS(). getNfsDetails() reads the resulting protocol state.
     */
    void enableNFS();

    /**
     * Reverses enableNFS().
     */
    void disableNFS();

    /**
     * Comes from the protocols resource, shared with getIscsiNodeName().
     */
    @ControllerLoader(ControllerResource.protocols)
    NfsDetails getNfsDetails();

    /**
     * Checks whether the -secure volumes are mapped as clones.
     * This will be true when the Dataset is mapped, as clones from -secure are created.
     *
     * @return true if the -secure volumes are mapped as clones, false if not
     */
    boolean isRepository();

    /**
     * @return Whether this SVM is switched over. CloneVolumeWrapper.isSwitchedOver depends on this value. Do not
     *         touch cached value of this function.
     */
    boolean isSwitchedOver();

    /**
     * Sets the comment or metadata of a LUN.
     * Using this method will cause the comment to be removed from cache.
     *
     * @param path of the LUN
     * @param comment comment, set to empty string to remove the comment
     */
    void setLunComment(String path, String comment);
}
