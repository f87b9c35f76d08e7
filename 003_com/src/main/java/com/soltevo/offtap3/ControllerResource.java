/*
 * Lists the resources that can be loaded from a controller, each tagged with the storage-system
 * platforms it applies to. The constructor each constant uses fixes that platform set, and
 * supports checks a caller's set of platforms against it, so a resource matches only when it
 * covers every platform asked about.
 */
package com.soltevo.offtap3;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

public enum ControllerResource implements Resource {

    /**
     * Constants declared without arguments, from system_info through space_usage, use the
     * no-argument constructor and so apply to every platform.
     */
    system_info,
    licenses,
    protocols,
    aggregates,
    system_model,
    permissions, volume_maximums,
    lun_maximums,
    
    version,
    space_usage,
    perf_stats(StorageSystem.mars),

    interfaces(StorageSystem.adminsvm, StorageSystem.datasvm, StorageSystem.pfiler, StorageSystem.vfiler),
    cifs_shares(StorageSystem.DATA_SERVING),
    volumes(StorageSystem.DATA_SERVING),
    luns(StorageSystem.DATA_SERVING),
    iscsi(StorageSystem.DATA_SERVING),
    igroups(StorageSystem.DATA_SERVING),
    snapmirror(StorageSystem.DATA_SERVING),
    root_volume(StorageSystem.DATA_SERVING),
    vstorage_status(StorageSystem.DATA_SERVING),
    port_sets(StorageSystem.datasvm, StorageSystem.pfiler),
    svms(StorageSystem.adminsvm),

    cluster_status(StorageSystem.adminsvm),
    cluster_state_reason(StorageSystem.adminsvm),
    cluster_peers(StorageSystem.adminsvm),
    svm_peers(StorageSystem.datasvm),

    qos(StorageSystem.datasvm),
    lun_bindings(StorageSystem.datasvm),
    export_policies(StorageSystem.datasvm),
    unix_users_groups(StorageSystem.datasvm),

    network_ports(StorageSystem.adminsvm, StorageSystem.nodesvm),
    vfiler_status(StorageSystem.vfiler),
    vfilers(StorageSystem.pfiler, StorageSystem.vfiler),
    global_status(StorageSystem.pfiler),
    primary_snapvaults(StorageSystem.pfiler, StorageSystem.vfiler),
    secondary_snapvaults(StorageSystem.pfiler, StorageSystem.vfiler),
    cf_info(StorageSystem.pfiler, StorageSystem.vfiler, StorageSystem.nodesvm),
    
    flash_cache(StorageSystem.nodesvm),
    node_details(StorageSystem.nodesvm),

    snmp(StorageSystem.pfiler, StorageSystem.adminsvm),
    asup(StorageSystem.pfiler, StorageSystem.nodesvm),
    fcp(StorageSystem.pfiler, StorageSystem.vfiler, StorageSystem.adminsvm, StorageSystem.nodesvm);

    private final EnumSet<StorageSystem> supportedPlatforms;

    ControllerResource() {
        this.supportedPlatforms = EnumSet.allOf(StorageSystem.class);
    }

    /**
     * Copies the listed platforms into a new EnumSet owned by this constant.
     */
    ControllerResource(final StorageSystem... supports) {
        this.supportedPlatforms = EnumSet.copyOf(Arrays.asList(supports));
    }

    /**
     * Stores the given set itself without copying, so later changes to that set change what this
     * constant supports.
     */
    ControllerResource(final EnumSet<StorageSystem> supported) {
        this.supportedPlatforms = supported;
    }

    @Override
    public boolean supports(final Set<StorageSystem> type) {
        // True only when every platform in the argument is supported: for perf_stats, {mars} gives
        // true, {mars, pfiler} gives false, and an empty set always gives true.
        return this.supportedPlatforms.containsAll(type);
    }
}
