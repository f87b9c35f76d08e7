/*
 * Describes a storage aggregate through its identity, state, Size-based space figures with an int
 * percentage, its volumes, disk types and count, and striping and hybrid flags, plus a rename
 * action.
 */
package com.soltevo.offtap3.ontap;

import com.soltevo.offtap3.Refreshable;
import com.soltevo.offtap3.Size;

import java.util.List;
import java.util.Set;

public interface Aggregate extends Refreshable {
    String getUuid();

    String getState();

    Size getSizeUsed();

    Size getSizeTotal();

    Size getSizeAvailable();

    int getPercentageUsed();

    List<String> getVolumeNames();

    Set<String> getDiskTypes();

    Set<String> getBusinessDiskTypes();

    String getBlockType();

    String getStripingType();

    boolean isStriped();

    long getDiskCount();

    boolean isHybrid();

    void rename(String newName);

    /**
     * Covariant return that CModeAggregate narrows again to its own type.
     */
    Aggregate refresh();
}
