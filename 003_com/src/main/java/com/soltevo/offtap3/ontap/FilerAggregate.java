package com.soltevo.offtap3.ontap;

/**
 * Aggregate variant for Filer.
 */
public interface FilerAggregate extends Aggregate {
    /**
     * isTraditional() is specific to this variant.
     */
    boolean isTraditional();

    /**
     * Refreshes the containing aggregate list ({@link com.soltevo.offtap3.HasAggregates#getAggregates()}
     * @return this instance with new data
     */
    FilerAggregate refresh();
}
