/*
 * Holds the attributes of one ONTAP volume as plain fields: identity, capacity, snapshot reserve
 * and autodelete, clone lineage, deduplication (SIS), FlexGroup style, SnapMirror role, QoS limits
 * and Unix ownership. Callers fill the fields through setters, and the class derives a few values
 * from them: free space in MB, thin provisioning, whether SIS is active, and shared size.
 * Collection fields start as empty containers, and their getters hand out the live containers, so
 * code that adds to them changes this volume directly. Eight accessors (junction path, vserver
 * root, snapshot list, export policy) lock on the instance; the rest do not. Equality and hashing
 * are left entirely to NtapObject.
 */
package com.soltevo.offtap.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents an ONTAP volume.
 */
public class NtapVolume extends NtapObject {

    /**
     * Fixed so that serialized volumes stay readable across builds while the field layout stays
     * compatible; changing fields may call for a new value.
     */
    private static final long serialVersionUID = -7794672315505692824L;

    private String uuid;
    private String type;
    /**
     * Kept apart from type, and exposed as getFlexVolType/setFlexVolType; neither value is derived
     * from the other.
     */
    private String flexvoltype;
    private String state;

    /**
     * The boolean and the spaceReserve string below are set independently; isThinProvisioned reads
     * only the string, so the two can disagree without any check.
     */
    private boolean spaceReserveEnabled;
    private String spaceReserve;

    private int snapshotPercentReserved;
    private int earlyWarningThreshold;
    /**
     * Starts at 0 until a caller sets a width.
     */
    private int stripeWidth = 0;
    
    private boolean isNodeRoot = false;
    private boolean isClusterVolume = false;

    /**
     * The capacity figures below are treated as bytes by the MB and GB conversions further down.
     */
    private long snapshotSpaceReserved;
    private int snapshotReservePercentUsed;
    private long snapshotReserveUsed;
    private long sizeUsed;
    private long sizeTotal;
    private long sizeAvailable;
    /**
     * Stored as reported, not computed from sizeUsed and sizeTotal, so it may not match their
     * ratio.
     */
    private int percentageUsed;
    private boolean isInconsistent;
    private String containingAggregate;
    private String aggregateUUID;

    /**
     * Both file counters start at 0 and are set only through their setters.
     */
    private long filesTotal = 0;
    private long filesUsed = 0;
    private boolean isSnapLock;

    // clone fields
    private String parentSnapshotName;
    private String parentVolumeName;
    private long totalSnapshotSpace;
    private int cloneChildCount;

    // SIS fields
    private boolean sisEnabled;
    /**
     * Defaults mean isSisActive() returns false until a status of exactly "active" is set.
     */
    private String sisType = "regular";
    private String sisStatus = "idle";
    private String sisState;
    private long sisSizeShared;
    private long sisSizeSaved;
    private int sisPercentSaved;
    private String lastSisBeginDate;
    private String lastSisEndDate;
    private String sisSchedule;
    /**
     * The sis state exactly as the controller reports it. sisEnabled may be cleared under the
     * inline-only policy while this stays true.
     */
    private boolean sisEnabledRaw;
    private String sisPolicy;
    private boolean backgroundDedupeEnabled;
    private boolean inlineDedupeEnabled;

    // FlexGroup fields: style is the style-extended value ("flexvol", "flexgroup",
    // "flexgroup_constituent"); it is read only from 9.1 on, so older volumes keep "flexvol".
    private String flexGroupStyle = "flexvol";
    private String flexGroupUuid;

    private boolean snapDirAccessEnabled;

    // 7-mode SnapVault primary snapshot schedules; starts empty, never null
    private List<NtapSnapVaultSchedule> snapVaultSchedules = new ArrayList<NtapSnapVaultSchedule>();

    private long autoSizeIncrement;

    private long autoSizeMax;
    private boolean autoSizeEnabled;

    private boolean snapMirrorSource = false;
    private boolean snapMirrorDest = false;

    /**
     * HashSets, so duplicate detection relies on NtapSnapMirrorInfo's own equals and hashCode.
     */
    private Set<NtapSnapMirrorInfo> snapMirrorInfos = new HashSet<NtapSnapMirrorInfo>();
    /**
     * Holds relations where this volume is the destination, kept apart from snapMirrorInfos.
     */
    private Set<NtapSnapMirrorInfo> snapMirrorDestinationInfos = new HashSet<NtapSnapMirrorInfo>();

    private boolean snapMirrorInProgress = false;
    private boolean snapMirrorBroken = false;

    private boolean isConvertUcodeEnabled;
    private boolean isCreateUcodeEnabled;
    private boolean isAtimeUpdateEnabled;
    private int fractionalReserve;

    // The volume's qtrees
    private Map<String, NtapQtree> qtrees = new HashMap<String, NtapQtree>();

    // DFM Controller ID and Dataset IDs used by this volume
    private String dfmControllerId;
    /**
     * Replaced wholesale by setDatasetIds, which keeps the caller's list reference, including
     * null.
     */
    private List<String> datasetIds = new ArrayList<String>();
    
    // junction path
    private String junctionPath;

    // vserver root volume
    private boolean vserverRoot;
    
    //snapshots
    private List<NtapSnapshot> snapshots = new ArrayList<NtapSnapshot>();
    
    //export policy
    private String exportPolicyName;
    
    //vm align sector and suffix
    private int vmAlignSector = 0;
    /**
     * Sector 0 and a null suffix are the starting values until both are set.
     */
    private String vmAlignSuffix = null;
   
    // snapshot auto delete fields
    private boolean isSnapshotAutoDeleteEnabled = false;
    /**
     * The autodelete trigger, status and commitment all start null, so readers must allow for null
     * before a value arrives.
     */
    private String snapshotAutoDeleteTrigger = null;
    private String snapshotAutoDeleteStatus = null;
    private String snapshotAutoDeleteCommitment = null;

    // storage efficiency
    private boolean compressionEnabled;
    
    // storage QOS
    private String qosPolicyGroup = null;
    /**
     * Starts as a zero throughput with Unit.NONE rather than null, so getQosMaxThroughput is
     * non-null unless a caller passes null to the setter.
     */
    private NtapQosThroughput qosMaxThroughput = new NtapQosThroughput(0.0, NtapQosThroughput.Unit.NONE);

    // permissions
    private int unixUserId = -1;
    private int unixGroupId = -1;
    private String unixPermissions;

    /**
     * Same value as getSizeAvailable(); kept as a separate accessor name.
     */
    public long getFreeSpace() {
        return this.sizeAvailable;
    }

    /**
     * Integer division truncates at each step: 1,572,864 bytes gives 1,536 KB, then 1 MB, dropping
     * the half.
     */
    public long getFreeSpaceInMBs() {
        return this.sizeAvailable / 1024 / 1024;
    }

    public String getUuid() {
        return uuid;
    }

    public String getType() {
        return type;
    }

    public String getFlexVolType() {
        return flexvoltype;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public long getFilesTotal() {
        return this.filesTotal;
    }

    public long getFilesUsed() {
        return this.filesUsed;
    }

    public boolean isSpaceReserveEnabled() {
        return spaceReserveEnabled;
    }

    public String getSpaceReserve() {
        return spaceReserve;
    }

    /**
     * Boxes the int field, so the result is never null; an unset threshold reads as 0.
     */
    public Integer getEarlyWarningThreshold() {
        return this.earlyWarningThreshold;
    }

    public void setEarlyWarningThreshold(int warningThreshold) {
        this.earlyWarningThreshold = warningThreshold;
    }
    
    public int getStripeWidth() {
        return stripeWidth;
    }

    public void setStripeWidth(int stripeWidth) {
        this.stripeWidth = stripeWidth;
    }
    
    public boolean isNodeRoot() {
        return isNodeRoot;
    }
    
    public void setNodeRoot(boolean nodeRoot) {
        isNodeRoot = nodeRoot;
    }
    
    public boolean isClusterVolume() {
        return isClusterVolume;
    }
    
    public void setClusterVolume(boolean clusterVolume) {
        isClusterVolume = clusterVolume;
    }

    /**
     * Returns true if none of the volume's space is reserved
     * 
     * @return true if none of the volume's space is reserved
     */
    public boolean isThinProvisioned() {
        // Calling equals on the literal makes a null spaceReserve return false instead of
        // throwing; the match is case-sensitive, so "None" also gives false.
        return "none".equals(spaceReserve);
    }

    public int getSnapshotPercentReserved() {
        return snapshotPercentReserved;
    }

    public long getSnapshotSpaceReserved() {
        return snapshotSpaceReserved;
    }

    public int getSnapshotReservePercentUsed() {
        return snapshotReservePercentUsed;
    }

    public void setSnapshotReservePercentUsed(int snapshotReservePercentUsed) {
        this.snapshotReservePercentUsed = snapshotReservePercentUsed;
    }

    public boolean isSnapshotAutoDeleteEnabled() {
        return this.isSnapshotAutoDeleteEnabled;
    }

    public String getSnapshotAutoDeleteTrigger() {
        return this.snapshotAutoDeleteTrigger;
    }

    public String getSnapshotAutoDeleteCommitment() {
        return this.snapshotAutoDeleteCommitment;
    }

    public String getSnapshotAutoDeleteStatus() {
        return this.snapshotAutoDeleteStatus;
    }

    public void setSnapshotAutoDeleteStatus(String snapshotAutoDeleteStatus) {
        this.snapshotAutoDeleteStatus = snapshotAutoDeleteStatus;
    }

    public long getSizeUsed() {
        return sizeUsed;
    }

    public long getSizeTotal() {
        return sizeTotal;
    }

    public boolean isSnapLock() {
        return isSnapLock;
    }

    public boolean isInconsistent() {
        return isInconsistent;
    }

    public String getContainingAggregate() {
        return containingAggregate;
    }

    public String getAggregateUUID() {
        return aggregateUUID;
    }

    public int getPercentageUsed() {
        return percentageUsed;
    }

    public long getSizeAvailable() {
        return sizeAvailable;
    }

    /**
     * Gives the same truncated MB figure as getFreeSpaceInMBs. A negative sizeAvailable truncates
     * toward zero: -1,048,577 bytes gives -1.
     */
    public long getAvailableMB() {
        long free = 0;
        try {
            free = getSizeAvailable() / 1024 / 1024;
        } catch (Exception e) {
            free = 0;
        }
        return free;
    }

    public String getQosPolicyGroup() {
        return qosPolicyGroup;
    }

    public NtapQosThroughput getQosMaxThroughput() {
        return qosMaxThroughput;
    }

    public String getParentSnapshotName() {
        return parentSnapshotName;
    }

    public String getParentVolumeName() {
        return parentVolumeName;
    }

    public long getTotalSnapshotSpace() {
        return totalSnapshotSpace;
    }

    public int getCloneChildCount() {
        return cloneChildCount;
    }

    public boolean isSisEnabled() {
        return sisEnabled;
    }

    public boolean isSisActive() {
        // Null-safe like isThinProvisioned; only the exact, case-sensitive text "active" counts.
        return "active".equals(sisStatus);
    }

    public String getSisType() {
        return sisType;
    }

    public String getSisStatus() {
        return sisStatus;
    }

    public long getSisSizeShared() {
        return sisSizeShared;
    }
    
    public String getSisState() {
        return sisState;
    }
    
    public void setSisState(String sisState) {
        this.sisState = sisState;
    }

    public long getSisSizeSaved() {
        return sisSizeSaved;
    }

    /**
     * Floating-point division keeps the fraction: 1,610,612,736 bytes gives 1.5.
     */
    public double getSisSizeSavedInGB() {
        return (sisSizeSaved / 1024.0 / 1024.0 / 1024.0);
    }

    public int getSisPercentSaved() {
        return sisPercentSaved;
    }

    public String getLastSisBeginDate() {
        return lastSisBeginDate;
    }

    public String getLastSisEndDate() {
        return lastSisEndDate;
    }

    public String getSisSchedule() {
        return sisSchedule;
    }

    public void setSisSchedule(String sisSchedule) {
        this.sisSchedule = sisSchedule;
    }

    /**
     * Each term is truncated to MB before adding, so the result can fall short of getSharedSize()
     * in MB. Example: 1,572,864 saved and 1,572,864 used give 1 + 1 = 2, while the byte sum
     * 3,145,728 converts to 3.
     */
    public long getSharedSizeMB() {
        long shared = getSisSizeSaved() / 1024 / 1024;
        long used = getSizeUsed() / 1024 / 1024;
        return shared + used;

    }

    /**
     * Byte-level sum of SIS saved bytes and used bytes, with no rounding; compare with
     * getSharedSizeMB.
     */
    public long getSharedSize() {
        long shared = getSisSizeSaved();
        long used = getSizeUsed();
        return shared + used;

    }

    public long getAutoSizeIncrement() {
        return autoSizeIncrement;
    }

    public long getAutoSizeMax() {
        return autoSizeMax;
    }

    public boolean isAutoSizeEnabled() {
        return autoSizeEnabled;
    }

    /**
     * Sets all four SnapMirror flags in one call. Nothing checks that they are consistent: source
     * and destination both true is stored as given. The single-flag setters below change one flag
     * at a time.
     */
    public void setSnapMirrorStatus(boolean snapMirrorSource, boolean snapMirrorDest, boolean snapMirrorInProgress,
            boolean snapMirrorBroken) {

        this.snapMirrorSource = snapMirrorSource;
        this.snapMirrorDest = snapMirrorDest;
        this.snapMirrorInProgress = snapMirrorInProgress;
        this.snapMirrorBroken = snapMirrorBroken;
    }

    public boolean isSnapMirrorSource() {
        return snapMirrorSource;
    }

    public boolean isSnapMirrorDest() {
        return snapMirrorDest;
    }

    public boolean isSnapMirrorInProgress() {
        return snapMirrorInProgress;
    }

    public boolean isSnapMirrorBroken() {
        return snapMirrorBroken;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setFlexVolType(String flexvoltype) {
        this.flexvoltype = flexvoltype;
    }

    public void setSizeUsed(long sizeUsed) {
        this.sizeUsed = sizeUsed;
    }

    public void setSizeTotal(long sizeTotal) {
        this.sizeTotal = sizeTotal;
    }

    public void setSizeAvailable(long sizeAvailable) {
        this.sizeAvailable = sizeAvailable;
    }

    public void setContainingAggregate(String containingAggregate) {
        this.containingAggregate = containingAggregate;
    }

    public void setAggregateUUID(String aggregateUUID) {
        this.aggregateUUID = aggregateUUID;
    }

    public void setSpaceReserveEnabled(boolean spaceReserveEnabled) {
        this.spaceReserveEnabled = spaceReserveEnabled;
    }

    public void setSpaceReserve(String spaceReserve) {
        this.spaceReserve = spaceReserve;
    }

    public void setSnapshotPercentReserved(int snapshotPercentReserved) {
        this.snapshotPercentReserved = snapshotPercentReserved;
    }

    public void setSnapshotAutoDeleteEnabled(boolean isSnapshotAutoDeleteEnabled) {
        this.isSnapshotAutoDeleteEnabled = isSnapshotAutoDeleteEnabled;
    }

    public void setSnapshotAutoDeleteCommitment(String snapshotAutoDeleteCommitment) {
        this.snapshotAutoDeleteCommitment = snapshotAutoDeleteCommitment;
    }

    public void setSnapshotSpaceReserved(long snapshotSpaceReserved) {
        this.snapshotSpaceReserved = snapshotSpaceReserved;
    }
    
    public long getSnapshotReserveUsed() {
        return snapshotReserveUsed;
    }

    public void setSnapshotReserveUsed(long snapshotReserveUsed) {
        this.snapshotReserveUsed = snapshotReserveUsed;
    }

    public void setPercentageUsed(int percentageUsed) {
        this.percentageUsed = percentageUsed;
    }

    public void setInconsistent(boolean isInconsistent) {
        this.isInconsistent = isInconsistent;
    }

    public void setSnapLock(boolean isSnapLock) {
        this.isSnapLock = isSnapLock;
    }

    public void setParentSnapshotName(String parentSnapshotName) {
        this.parentSnapshotName = parentSnapshotName;
    }

    public void setParentVolumeName(String parentVolumeName) {
        this.parentVolumeName = parentVolumeName;
    }

    public void setTotalSnapshotSpace(long totalSnapshotSpace) {
        this.totalSnapshotSpace = totalSnapshotSpace;
    }

    public void setCloneChildCount(int cloneChildCount) {
        this.cloneChildCount = cloneChildCount;
    }

    public void setQosPolicyGroup(String qosPolicyGroup) {
        this.qosPolicyGroup = qosPolicyGroup;
    }

    public void setQosMaxThroughput(NtapQosThroughput qosMaxThroughput) {
        this.qosMaxThroughput = qosMaxThroughput;
    }

    public void setSisEnabled(boolean sisEnabled) {
        this.sisEnabled = sisEnabled;
    }

    public void setSisType(String sisType) {
        this.sisType = sisType;
    }

    public void setSisStatus(String sisStatus) {
        this.sisStatus = sisStatus;
    }

    public void setSisSizeShared(long sisSizeShared) {
        this.sisSizeShared = sisSizeShared;
    }

    public void setSisSizeSaved(long sisSizeSaved) {
        this.sisSizeSaved = sisSizeSaved;
    }

    public void setSisPercentSaved(int sisPercentSaved) {
        this.sisPercentSaved = sisPercentSaved;
    }

    public void setLastSisBeginDate(String lastSisBeginDate) {
        this.lastSisBeginDate = lastSisBeginDate;
    }

    public void setLastSisEndDate(String lastSisEndDate) {
        this.lastSisEndDate = lastSisEndDate;
    }

    public void setFilesTotal(long filesTotal) {
        this.filesTotal = filesTotal;
    }

    public void setFilesUsed(long filesUsed) {
        this.filesUsed = filesUsed;
    }

    public void setAutoSizeIncrement(long autoSizeIncrement) {
        this.autoSizeIncrement = autoSizeIncrement;
    }

    public void setAutoSizeMax(long autoSizeMax) {
        this.autoSizeMax = autoSizeMax;
    }

    public void setAutoSizeEnabled(boolean autoSizeEnabled) {
        this.autoSizeEnabled = autoSizeEnabled;
    }

    public void setSnapMirrorSource(boolean snapMirrorSource) {
        this.snapMirrorSource = snapMirrorSource;
    }

    public void setSnapMirrorDest(boolean snapMirrorDest) {
        this.snapMirrorDest = snapMirrorDest;
    }

    public void setSnapMirrorInProgress(boolean snapMirrorInProgress) {
        this.snapMirrorInProgress = snapMirrorInProgress;
    }

    public void setSnapMirrorBroken(boolean snapMirrorBroken) {
        this.snapMirrorBroken = snapMirrorBroken;
    }

    public void setConvertUcodeEnabled(boolean isConvertUcodeEnabled) {
        this.isConvertUcodeEnabled = isConvertUcodeEnabled;
    }

    public boolean isConvertUcodeEnabled() {
        return this.isConvertUcodeEnabled;
    }

    public void setCreateUcodeEnabled(boolean isCreateUcodeEnabled) {
        this.isCreateUcodeEnabled = isCreateUcodeEnabled;
    }

    public boolean isCompressionEnabled() {
        return compressionEnabled;
    }

    public void setCompressionEnabled(boolean compressionEnabled) {
        this.compressionEnabled = compressionEnabled;
    }

    public boolean isCreateUcodeEnabled() {
        return this.isCreateUcodeEnabled;
    }

    public void setAtimeUpdateEnabled(boolean isAtimeUpdateEnabled) {
        this.isAtimeUpdateEnabled = isAtimeUpdateEnabled;
    }

    public boolean isAtimeUpdateEnabled() {
        return this.isAtimeUpdateEnabled;
    }

    public void setFractionalReserve(int fractionalReserve) {
        this.fractionalReserve = fractionalReserve;
    }

    public int getFractionalReserve() {
        return this.fractionalReserve;
    }

    /**
     * Returns the live map itself, so changes made by callers show up in this volume.
     */
    public Map<String, NtapQtree> getQtrees() {
        return qtrees;
    }

    public void setDfmControllerId(String dfmControllerId) {
        this.dfmControllerId = dfmControllerId;
    }

    public String getDfmControllerId() {
        return dfmControllerId;
    }

    /**
     * Stores the given list reference, not a copy, so later changes by the caller show up here.
     */
    public void setDatasetIds(List<String> datasetIds) {
        this.datasetIds = datasetIds;
    }

    public List<String> getDatasetIds() {
        return datasetIds;
    }

    /**
     * Adds nothing of its own: which fields decide equality is left to NtapObject, so sizes, state
     * and the other fields here count only if NtapObject compares them.
     */
    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    /**
     * Delegates to NtapObject for the same reason as equals, which keeps the two consistent for
     * HashSet and HashMap use.
     */
    @Override
    public int hashCode() {
        return super.hashCode();
    }

    /**
     * The synchronized accessors lock on this instance, so they exclude each other but give no
     * ordering against the unsynchronized fields.
     */
    public synchronized String getJunctionPath() {
        return junctionPath;
    }

    public synchronized void setJunctionPath(String junctionPath) {
        this.junctionPath = junctionPath;
    }

    public synchronized boolean isVserverRoot() {
        return vserverRoot;
    }

    public synchronized void setVserverRoot(boolean vserverRoot) {
        this.vserverRoot = vserverRoot;
    }
    
    /**
     * Fetches the list through getSnapshots(), which locks only while the reference is read. The
     * loop itself runs unlocked, so another thread changing the same list during the search is not
     * guarded. Returns the first snapshot whose name matches exactly and case-sensitively, or
     * null. A null name argument never matches, since equals(null) is false.
     */
    public NtapSnapshot getSnapshotByName(String name) {
        
        // Snapshots with a null name are skipped by the check below rather than throwing.
        for (NtapSnapshot curr : getSnapshots()) {
            if (curr.getName() != null && curr.getName().equals(name)) {
                return curr;
            }
        }
        
        return null;
    }

    /**
     * Returns the live list, not a copy; setSnapshots replaces the reference, and a list held by
     * an earlier caller is then detached from this volume.
     */
    public synchronized List<NtapSnapshot> getSnapshots() {
        return snapshots;
    }

    public synchronized void setSnapshots(List<NtapSnapshot> snapshots) {
        this.snapshots = snapshots;
    }

    public void setSnapshotAutoDeleteTrigger(String snapshotAutoDeleteTrigger) {
        this.snapshotAutoDeleteTrigger = snapshotAutoDeleteTrigger;
    }
    
    public synchronized void setExportPolicyName(String exportPolicyName) {
        this.exportPolicyName = exportPolicyName;
    }
    
    public synchronized String getExportPolicyName() {
        return this.exportPolicyName;
    }

    /**
     * Returns the live set; setSnapMirrorInfos swaps the reference for the caller's set as given.
     */
    public Set<NtapSnapMirrorInfo> getSnapMirrorInfos() {
        return snapMirrorInfos;
    }

    public void setSnapMirrorInfos(Set<NtapSnapMirrorInfo> snapMirrorInfos) {
        this.snapMirrorInfos = snapMirrorInfos;
    }

    public Set<NtapSnapMirrorInfo> getSnapMirrorDestinationInfos() {
        return snapMirrorDestinationInfos;
    }

    /**
     * Despite the parameter name, this replaces the destination set, not snapMirrorInfos.
     */
    public void setSnapMirrorDestinationInfos(Set<NtapSnapMirrorInfo> snapMirrorInfos) {
        this.snapMirrorDestinationInfos = snapMirrorInfos;
    }
    
    /**
     * Starts at 0 and pairs with getVmAlignSuffix, which starts null.
     */
    public int getVmAlignSector() {
        return vmAlignSector;
    }
    
    public void setVmAlignSector(int vmAlignSector) {
        this.vmAlignSector = vmAlignSector;
    }
    
    public String getVmAlignSuffix() {
        return vmAlignSuffix;
    }
    
    public void setVmAlignSuffix(String vmAlignSuffix) {
        this.vmAlignSuffix = vmAlignSuffix;
    }

    /**
     * -1 until set, per the field default; see unixGroupId for the same rule.
     */
    public int getUnixUserId() {
        return unixUserId;
    }

    public void setUnixUserId(int unixUserId) {
        this.unixUserId = unixUserId;
    }

    public int getUnixGroupId() {
        return unixGroupId;
    }

    public void setUnixGroupId(int unixGroupId) {
        this.unixGroupId = unixGroupId;
    }

    public String getUnixPermissions() {
        return unixPermissions;
    }

    public void setUnixPermissions(String unixPermissions) {
        this.unixPermissions = unixPermissions;
    }

    /**
     * Reads the raw flag from the field comment above, which may stay true while isSisEnabled() is
     * false.
     */
    public boolean isSisEnabledRaw() {
        return sisEnabledRaw;
    }

    public void setSisEnabledRaw(boolean sisEnabledRaw) {
        this.sisEnabledRaw = sisEnabledRaw;
    }

    public String getSisPolicy() {
        return sisPolicy;
    }

    /**
     * Stored as given; nothing here derives sisEnabled or the dedupe flags from the policy, so
     * callers must set those separately.
     */
    public void setSisPolicy(String sisPolicy) {
        this.sisPolicy = sisPolicy;
    }

    public void setBackgroundDedupeEnabled(boolean backgroundDedupeEnabled) {
        this.backgroundDedupeEnabled = backgroundDedupeEnabled;
    }

    public boolean isInlineDedupeEnabled() {
        return inlineDedupeEnabled;
    }

    public void setInlineDedupeEnabled(boolean inlineDedupeEnabled) {
        this.inlineDedupeEnabled = inlineDedupeEnabled;
    }

    /**
     * Returns "flexvol" unless a caller has set a style, per the field default.
     */
    public String getFlexGroupStyle() {
        return flexGroupStyle;
    }

    public void setFlexGroupStyle(String flexGroupStyle) {
        this.flexGroupStyle = flexGroupStyle;
    }

    public void setFlexGroupUuid(String flexGroupUuid) {
        this.flexGroupUuid = flexGroupUuid;
    }

    public void setSnapDirAccessEnabled(boolean snapDirAccessEnabled) {
        this.snapDirAccessEnabled = snapDirAccessEnabled;
    }

    /**
     * Returns the live list, which callers clear and refill.
     */
    public List<NtapSnapVaultSchedule> getSnapVaultSchedules() {
        return snapVaultSchedules;
    }

    /**
     * Prints only name, aggregate, sizes, state, type and uuid. A field that is null prints as the
     * text "null", e.g. "NtapVolume[name=vol1, containingAggregate=null, sizeAvailable=0, ...]".
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("NtapVolume[name=");
        // The name comes from NtapObject, since this class declares no name field of its own.
        builder.append(getName());
        builder.append(", containingAggregate=");
        builder.append(containingAggregate);
        builder.append(", sizeAvailable=");
        builder.append(sizeAvailable);
        builder.append(", sizeTotal=");
        builder.append(sizeTotal);
        builder.append(", sizeUsed=");
        builder.append(sizeUsed);
        builder.append(", state=");
        builder.append(state);
        builder.append(", type=");
        builder.append(type);
        builder.append(", uuid=");
        builder.append(uuid);
        builder.append("]");
        return builder.toString();
    }
}
