package com.soltevo.offtap3.ontap;

import com.soltevo.offtap3.Viewable;

import java.util.List;

public interface ConsistencyGroup extends Viewable {
    String getSnapshotName();

    int getId();

    /**
     * Typed as OntapVolume, so it can hold any subtype.
     */
    List<OntapVolume> getVolumes();

    /**
     * Start a consistency group with a generated snapshot name.
     */
    void start();

    /**
     * Start a consistency group with the given snapshot name.
     * @param snapshotName The snapshot name, such as "mybackup".
     */
    void start(String snapshotName);

    void commit();

    /**
     * Unmounts volumes and removes the gates.
     */
    void delete();

    /**
     * Ask the filer to wait for active I/O operations and then disallow modifications to WAFL.
     */
    void waflSync();

    void orchestrate();

    /**
     * The orchestrate overloads match start: one takes a snapshot name, the other none.
     */
    void orchestrate(String snapshotName);

}
