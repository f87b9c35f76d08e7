/*
 * Describes a C-Mode SnapMirror relation by its type, health, policy, schedule, source cluster,
 * SVM and volume, destination and snapshots. It can restore a volume, build a policy for a named
 * volume, and attach a policy or schedule. isHealthy and getPolicy carry SnapMirrorLoader tags for
 * the status and policy resources.
 */
package com.soltevo.offtap3.ontap;

import com.soltevo.offtap3.SnapMirrorLoader;
import com.soltevo.offtap3.SnapMirrorResource;

public interface CModeSnapMirrorRelation extends SnapMirrorRelation {
    public enum Type {
        data_protection, load_sharing, vault, restore, transition_data_protection, extended_data_protection
    }

    Type getType();

    @SnapMirrorLoader(SnapMirrorResource.status)
    boolean isHealthy();

    String getPolicyName();

    /**
     * Overload of the single-argument restore below that also takes a specific snapshot.
     */
    void restore(CModeVolume sourceVol, CModeSnapshot snapshot);

    String getMaxTransferRate();

    String getRelationshipId();

    /**
     * Restore the given volume from this relation.
     * @param sourceVolume the volume to be restored.
     */
    void restore(CModeVolume sourceVolume);

    CModeVolume getDestinationVolume();

    DataSvm getDestinationSvm();

    /**
     * The source side comes back as plain names, while getDestinationVolume and getDestinationSvm
     * return live objects.
     */
    String getSourceVolume();

    String getSourceSvm();

    String getScheduleName();

    String getSourceCluster();

    String getTransferSnapshot();

    String getNewestSnapshot();

    int getNewestSnapshotTimestamp();

    @SnapMirrorLoader(SnapMirrorResource.policy)
    CModeSnapMirrorPolicy getPolicy();

    CModeSnapMirrorPolicyBuilder createSnapMirrorPolicyBuilder(String volName);

    CModeSnapMirrorRelation refresh();

    void setPolicy(CModeSnapMirrorPolicy policy);

    /**
     * Unlike setPolicy, this variant and setScheduleAndCheckFields report a boolean result.
     */
    boolean setPolicyAndCheckFields(CModeSnapMirrorPolicy policy);

    boolean setScheduleAndCheckFields(SnapMirrorSchedule schedule);
}
