package com.soltevo.offtap3.ontap;

import com.soltevo.offtap3.Size;
import com.soltevo.offtap3.VolumeLoader;
import com.soltevo.offtap3.VolumeResource;

import java.util.List;

/**
 * Volume type returned by Filer.getVolume().
 */
public interface FilerVolume extends OntapVolume {
    /**
     * Narrows the owning controller to Filer.
     */
    Filer getController();

    /**
     * The return type is Integer, so callers must handle null.
     */
    Integer getEarlyWarningThreshold();

    /**
     * Reports whether this volume uses SnapLock.
     */
    boolean isSnapLock();

    /**
     * Obtains usage of snapshot reserve, includes used space of snapshots
     * @return used snapshot reserve (0 if there's no snapshot reserve)
     */
    @Override
    @VolumeLoader(VolumeResource.snapshots)
    Size getSnapshotReserveUsed();

    /**
     * This can be used to obtain references to any SnapVault schedules in existence on this volume. There
     * is a prevailing "0, daily, weekly" pattern although not necessarily observed.
     * The schedules of a particular snapshot destination on a primary can be obtained through
     * {@link SnapVault#getSchedule()}.
     *
     * @return a non-null List of SnapVaultSchedules
     */
    @VolumeLoader(VolumeResource.snapvault_schedule)
    List<SnapVaultSchedule> getSnapVaultSchedules();

    /**
     * Creates a new SnapVault schedule with the provided name. If this returns normally the schedule is guaranteed
     * to exist, however the caller needs to associate the schedule to SnapVault commands.
     *
     * @param name name of the schedule to create
     * @return a handle to the newly created SnapVault schedule
     */
    SnapVaultSchedule createSnapVaultSchedule(String name);

    /**
     * Sets the security style used for qtrees.
     */
    void setQtreeSecurity(SecurityStyle security);

    /**
     * Moves this volume into the given vFiler.
     */
    void addToVFiler(VFiler vfiler);

    /**
     * Refreshes this volume with current data from system.
     *
     * @return refreshed instance of this object
     */
    FilerVolume refresh();
}
