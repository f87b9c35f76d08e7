package com.soltevo.offtap3.ontap;

import com.soltevo.offtap3.File;
import com.soltevo.offtap3.HasLoader;
import com.soltevo.offtap3.HasSizeUsage;
import com.soltevo.offtap3.Lun;
import com.soltevo.offtap3.LunLoader;
import com.soltevo.offtap3.LunResource;

import java.util.Set;

/**
 * Interface for handling a Lun on ONTAP controller
 *
 */
public interface OntapLun extends Lun, HasLoader, HasSizeUsage {

    /**
     * Controller that owns this LUN.
     */
    OntapController getController();

    /**
     * Qtree containing the LUN.
     */
    String getQtree();

    /**
     * @return true if space is reserved for this LUN, false if not
     */
    boolean isSpaceReserve();

    /**
     * Name of the containing volume, as a string rather than an OntapVolume.
     */
    String getVolumeName();

    /**
     * Specifies whether the LUN has multi-state ALUA.
     *
     * @return true if the LUN is multi-state ALUA
     */
    @LunLoader(LunResource.map_list)
    boolean isMultiStateAlua();

    /**
     * Returns the {@link OntapIGroup}s this LUN is mapped to.
     *
     * @return the initiator groups of this LUN
     */
    @Override
    @LunLoader(LunResource.map_list)
    Set<OntapIGroup> getIgroups();

    /**
     * Checks if a LUN is mapped.
     *
     * @return true if the Lun is mapped, false if not.
     */
    @LunLoader(LunResource.map_list)
    boolean isMapped();

    /**
     * @return file to which the LUN belongs to.
     */
    File getFile();

    /**
     * Indicates whether this LUN is being shared or not.
     *
     * @return the share state of the LUN
     */
    String getShareState();

    /**
     * Shows the device identifier of the LUN.
     *
     * @return the LUN device Id.
     */
    int getDeviceId();

    /**
     * Comes from the geometry resource. Loading the map_list or lun_stats resources does not fill
     * it.
     */
    @LunLoader(LunResource.geometry)
    long getMaxResizeSize();

    /**
     * Checks how many Bytes are skipped at the start of a LUN, so the returned value holds the
     * start of the LUN from the Volume.
     *
     * @return the count of Bytes skipped during access to LUN
     */
    long getPrefixBytes();

    /**
     * ONTAP specific stats on a LUN
     *
     * @return the LUN stats
     */
    @LunLoader(LunResource.lun_stats)
    LunStats getLunStats();

    /**
     * Moves the LUN.
     * Needs to have a destination not yet exists.
     *
     * @param destinationFile destination file or folder
     */
    void move(File destinationFile);

    /**
     * Maps a LUN to an existing initiator group.
     *
     * @param initiatorGroup initiator group the LUN should be mapped to
     */
    void map(OntapIGroup initiatorGroup);

    /**
     * Maps a LUN to an existing initiator group.
     *
     * @param initiatorGroup initiator group the LUN should be mapped to
     * @param readOnly set the LUN read-only if true
     */
    void map(OntapIGroup initiatorGroup, boolean readOnly);

    /**
     * Unmaps a LUN from an existing initiator group. Nothing happens if the LUN is not mapped.
     *
     * @param initiatorGroup the initiator group from which the LUN should be unmapped
     */
    void unmap(OntapIGroup initiatorGroup);

    /**
     * Reads data from a LUN. The Lun data in the response is encoded in Base64 to be
     * transmitted properly.
     *
     * @param offset the offset in LUN blocks where to start
     * @param length the length in LUN blocks
     * @return the data received as a base64 encoded String
     */
    String readRaw(long offset, long length);

    /**
     * Writes data to a LUN. The Lun data to write must to be base64 encoded.
     *
     * @param offset the offset in LUN blocks where to start
     * @param data the Data in Base64 encoding
     */
    void writeRaw(long offset, String data);

    /**
     * Creates a clone of the LUN data object at the time of a Snapshot. This can be used to obtain a list
     * of LUNs that were present in a Snapshot.
     *
     * @param destinationLunName the name of the cloned LUN. Must be in the same Volume as the original LUN
     * @param sourceSnapshot the Snapshot to base the clone on
     * @param spaceReserve enables or disables the space reservation for the destination LUN
     */
    OntapLun createSnapshotClone(String destinationLunName, Snapshot sourceSnapshot, boolean spaceReserve);

    /**
     * Sets a LUN attribute
     *
     * @param attribute the name of the attribute
     * @param data the attribute's value
     */
    void setAttribute(String attribute, String data);

    /**
     * Sets a LUN attribute for ALUA
     *
     * @param attribute the name of the attribute
     * @param data Boolean data to set the attribute true / false
     */
    void setAttribute(String attribute, boolean data);

    /**
     * Gets a LUN attribute
     *
     * @param attribute the name of the attribute
     * @return the attribute's value
     */
    String getAttribute(String attribute);

    /**
     * Sets the comment or metadata of a LUN.
     * Using this method will cause the comment to be removed from cache.
     *
     * @param description comment, set to empty string to remove the comment
     */
    void setComment(String description);

    /**
     * Adds SpaceReservation to a LUN.
     *
     * @param enabled sets the SpaceReservation if true, if false it removes it.
     */
    void setSpaceReservation(boolean enabled);

    /**
     * Occupied size of this LUN.
     */
    long getOccupiedSize();

    /**
     * Refresh this LUN with current data from system.
     *
     * @return refreshed instance of this object
     */
    OntapLun refresh();
}
