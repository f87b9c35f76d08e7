package com.soltevo.offtap3.ontap;

import com.soltevo.offtap3.Refreshable;

import java.util.List;

/**
 * This is a abstract representation of a C-Mode Cluster Peer Relationship.
 */
public interface ClusterPeer extends Refreshable {
    @Override
    String getName();

    String getUuid();

    List<String> getAddresses();

    boolean isAvailable();

    /**
     * Returns ClusterPeer so callers need no cast after refreshing.
     */
    ClusterPeer refresh();
}
