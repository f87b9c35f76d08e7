package com.soltevo.offtap3.ontap;

import com.soltevo.offtap3.Headroom;

/**
 * This is a abstract representation of an SVM aggregate.
 */
public interface CModeAggregate extends Aggregate {
    /**
     * Returns a string representation of the home node name for this aggregate.
     * @return string node name
     */
    String getHomeNodeName();

    /**
     * Returns a string representation of the current node name for this aggregate.
     * Note that this may differ from the home node reported by {@link #getHomeNodeName()};
     * in, for example, cluster failover situations.
     * @return string node name
     */
    String getCurrentNodeName();

    Headroom getHeadroom();

    /**
     * Covariant override of Aggregate.refresh, so callers keep the C-mode type without a cast.
     */
    @Override
    CModeAggregate refresh();

    boolean isRoot();

    void setState(String state);

    /**
     * Return <tt>true</tt> if relies on disks not owned by this controller's high-availability partner
     */
    boolean isForeign();

    int getFlexvolCount();
}
