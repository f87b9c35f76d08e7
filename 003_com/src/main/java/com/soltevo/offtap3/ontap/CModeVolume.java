/*
 * Describes a C-Mode volume: most getters carry a VolumeLoader tag naming the VolumeResource group
 * behind them, such as state, space, snapshot_autodelete, auto_size or clone, and several override
 * OntapVolume getters only to add that tag. Alongside the getters sit actions for mounting,
 * SnapMirror creation and initialization, LS mirror updates, and setters for export policy, QoS
 * group, UNIX permissions, snapshot directory access and NVFAIL state, each pairing with a tagged
 * getter. refresh rereads the volume and returns it narrowed to CModeVolume.
 */
package com.soltevo.offtap3.ontap;

import com.soltevo.offtap3.Size;
import com.soltevo.offtap3.UnixPermission;
import com.soltevo.offtap3.VolumeLoader;
import com.soltevo.offtap3.VolumeOperationException;
import com.soltevo.offtap3.VolumeResource;

/**
 * This is a abstract representation of a C-Mode volume.
 */
public interface CModeVolume extends OntapVolume {
    /**
     * Narrowed to DataSvm, the SVM that owns this volume.
     */
    DataSvm getController();

    @VolumeLoader(VolumeResource.snapshots)
    CModeSnapshot getSnapshotByName(String name);

    /**
     * Mount and unmount are the members here that declare the checked VolumeOperationException.
     */
    void mount(String mountPoint) throws VolumeOperationException;

    void unmount() throws VolumeOperationException;

    /**
     * Tagged with the state resource, like isInconsistent, isVserverRoot, isClusterVolume,
     * getType, isInNvfailedState and isMoving.
     */
    @Override
    @VolumeLoader(VolumeResource.state)
    String getState();

    @Override
    @VolumeLoader(VolumeResource.state)
    boolean isInconsistent();

    @VolumeLoader(VolumeResource.state)
    boolean isVserverRoot();

    @VolumeLoader(VolumeResource.state)
    boolean isClusterVolume();

    @Override
    @VolumeLoader(VolumeResource.state)
    String getType();

    @VolumeLoader(VolumeResource.striping)
    int getStripeWidth();

    /**
     * Unlike isVserverRoot and isClusterVolume, this root check carries no loader tag.
     */
    boolean isNodeRoot();

    /**
     * Readable counterpart of setInNvfailedState.
     */
    @VolumeLoader(VolumeResource.state)
    boolean isInNvfailedState();

    /**
     * Total and used file counts share the inode resource.
     */
    @VolumeLoader(VolumeResource.inode)
    long getFilesTotal();

    @VolumeLoader(VolumeResource.inode)
    long getFilesUsed();

    /**
     * The four autodelete getters share the snapshot_autodelete resource; getAutoDeleteCommitment
     * is the one that is not an override.
     */
    @VolumeLoader(VolumeResource.snapshot_autodelete)
    boolean isAutoDeleteEnabled();

    @Override
    @VolumeLoader(VolumeResource.snapshot_autodelete)
    String getAutoDeleteStatus();

    @Override
    @VolumeLoader(VolumeResource.snapshot_autodelete)
    String getAutoDeleteTrigger();

    @VolumeLoader(VolumeResource.snapshot_autodelete)
    String getAutoDeleteCommitment();

    /**
     * From here through getFractionalReserve, every space and reserve getter is tagged with the
     * space resource, replacing the untagged Aggregate-style declarations inherited from
     * OntapVolume.
     */
    @Override
    @VolumeLoader(VolumeResource.space)
    int getSnapshotPercentReserved();

    @Override
    @VolumeLoader(VolumeResource.space)
    Size getSnapshotSpaceReserved();

    @Override
    @VolumeLoader(VolumeResource.space)
    int getSnapshotReservePercentUsed();

    @Override
    @VolumeLoader(VolumeResource.space)
    Size getSnapshotReserveUsed();

    @Override
    @VolumeLoader(VolumeResource.space)
    Size getSizeUsed();

    @Override
    @VolumeLoader(VolumeResource.space)
    Size getSizeTotal();

    @Override
    @VolumeLoader(VolumeResource.space)
    int getPercentageUsed();

    @Override
    @VolumeLoader(VolumeResource.space)
    Size getSizeAvailable();

    @Override
    @VolumeLoader(VolumeResource.space)
    boolean isSpaceReserveEnabled();

    @Override
    @VolumeLoader(VolumeResource.space)
    String getSpaceReserve();

    @Override
    @VolumeLoader(VolumeResource.space)
    int getFractionalReserve();

    /**
     * The sector and suffix share the vm_align resource.
     */
    @Override
    @VolumeLoader(VolumeResource.vm_align)
    int getVmAlignSector();

    @Override
    @VolumeLoader(VolumeResource.vm_align)
    String getVmAlignSuffix();

    /**
     * The increment, maximum and enabled flag share the auto_size resource.
     */
    @Override
    @VolumeLoader(VolumeResource.auto_size)
    Size getAutoSizeIncrement();

    @Override
    @VolumeLoader(VolumeResource.auto_size)
    Size getAutoSizeMax();

    @Override
    @VolumeLoader(VolumeResource.auto_size)
    boolean isAutoSizeEnabled();

    /**
     * Atime updates sit under the performance resource, while the two Unicode flags below sit
     * under language.
     */
    @Override
    @VolumeLoader(VolumeResource.performance)
    boolean isAtimeUpdateEnabled();

    @Override
    @VolumeLoader(VolumeResource.language)
    boolean isConvertUcodeEnabled();

    @Override
    @VolumeLoader(VolumeResource.language)
    boolean isCreateUcodeEnabled();

    /**
     * The child count and parent snapshot and volume names share the clone resource.
     */
    @Override
    @VolumeLoader(VolumeResource.clone)
    int getCloneChildCount();

    @Override
    @VolumeLoader(VolumeResource.clone)
    String getParentSnapshotName();

    @Override
    @VolumeLoader(VolumeResource.clone)
    String getParentVolumeName();

    /**
     * Untagged, unlike the state-tagged getType.
     */
    String getFlexVolType();

    /**
     * The name and the UUID below share the id resource; getContainingAggregate returns the
     * aggregate object.
     */
    @Override
    @VolumeLoader(VolumeResource.id)
    String getContainingAggregateName();

    @VolumeLoader(VolumeResource.id)
    String getAggregateUUID();

    CModeAggregate getContainingAggregate();

    @VolumeLoader(VolumeResource.state)
    boolean isMoving();

    /**
     * Creates a SnapMirror relation of the given type to the destination volume and initializes it.
     *
     * @param destDataSvmName Name of the destination SVM.
     * @param destVolName     The destination volume name.
     * @param relType         Type of the relation.
     */
    void createAndInitializeSnapMirror(String destDataSvmName, String destVolName, CModeSnapMirrorRelation.Type
            relType);

    /**
     * Overload of the call above that also applies a given policy and schedule to the new
     * relation.
     */
    void createAndInitializeSnapMirror(String destDataSvmName, String destVolName, CModeSnapMirrorRelation.Type
            relType, CModeSnapMirrorPolicy policy, SnapMirrorSchedule schedule);

    /**
     * Takes the destination as a volume object, where the create calls take SVM and volume names.
     */
    void initializeSnapMirror(CModeVolume destVol, CModeSnapMirrorRelation.Type relType);

    CModeFile getFile(String path);

    /**
     * The deduplication view is tagged with the sis resource.
     */
    @VolumeLoader(VolumeResource.sis)
    CModeDedupe getDedupe();

    CModeLun getLun(String lunPath);

    /**
     * Read side of setSnapDirAccess.
     */
    @VolumeLoader(VolumeResource.snapdir)
    boolean isSnapDirAccessEnabled();

    /**
     * Returns only the export policy name; setExportPolicy takes the policy object.
     */
    @VolumeLoader(VolumeResource.exports)
    String getExportPolicyName();

    void setExportPolicy(ExportPolicy policy);

    /**
     * Read side of assignQosPolicyGroup, tagged with the qos resource.
     */
    @VolumeLoader(VolumeResource.qos)
    QosPolicyGroup getQosPolicyGroup();

    /**
     * Updates LS mirrors for volume.
     *
     * @param secondsToWait time to wait trying to get lock for LS mirrors
     */
    void updateLSMirror(int secondsToWait);

    /**
     * Read side of setUnixPermission, tagged with the security resource.
     */
    @VolumeLoader(VolumeResource.security)
    UnixPermission getUnixPermission();

    boolean isOnAffpNode();

    /**
     * The uid and gid are boxed Integer values, so callers can pass null where the type allows it.
     */
    void setUnixPermission(Integer uid, Integer gid, String mask);

    void setSnapDirAccess(boolean enabled);

    void setInNvfailedState(boolean enabled);

    void assignQosPolicyGroup(QosPolicyGroup policyGroup);

    /**
     * Force a new read of the volume information from the fabric controller.
     *
     * @return this object, with new values
     */
    CModeVolume refresh();
}
