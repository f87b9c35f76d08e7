/*
 * Read-only view of one volume's deduplication state, schedule and space savings; refresh returns
 * the Dedupe type itself so calls can be chained.
 */
package com.soltevo.offtap3.ontap;

import com.soltevo.offtap3.Refreshable;
import com.soltevo.offtap3.Size;

public interface Dedupe extends Refreshable {
    boolean isEnabled();
    boolean isActive();
    String getType();
    String getStatus();
    Size getSizeShared();
    String getState();
    Size getSizeSaved();
    int getPercentSaved();
    String getLastBeginDate();
    String getLastEndDate();
    String getSchedule();
    OntapVolume getVolume();
    Dedupe refresh();
    boolean isEnabledRaw();
}
