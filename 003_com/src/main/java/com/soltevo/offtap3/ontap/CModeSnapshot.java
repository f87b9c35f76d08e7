package com.soltevo.offtap3.ontap;

import java.util.List;

/**
 * A abstract representation of a C-mode snapshot.
 */
public interface CModeSnapshot extends Snapshot {
    /**
     * The wildcard accepts a list of any OntapVolume subtype, e.g. List<CModeVolume>.
     */
    void multiDelete(List<? extends OntapVolume> volumes);

    CModeSnapshot refresh();
}
