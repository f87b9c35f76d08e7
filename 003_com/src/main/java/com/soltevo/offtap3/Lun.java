package com.soltevo.offtap3;

import java.util.Set;

/**
 * Represents a Lun resource
 */
public interface Lun extends Refreshable {

    /**
     * Gets the lun serial number.
     * @return The lun serial number
     */
    public String getSerial();

    /**
     * Gets the lun uuid.
     * @return The lun uuid
     */
    public String getUuid();

    /**
     * Gets the lun type.
     * @return The lun type
     */
    public String getType();

    /**
     * Gets the lun's total size.
     * @return The lun's total size
     */
    public Size getTotalSize();

    /**
     * Gets the lun's associated igroups.
     * @return The lun's associated igroups
     */
    public Set<? extends IGroup> getIgroups();

    /**
     * Gets the lun's absolute path.
     * @return The lun's path
     */
    public String getPath();

    /**
     * Gets a value indicating whether the lun is online or offline.
     * @return The online value
     */
    public boolean isOnline();

    /**
     * Takes the lun offline.
     */
    public void offline();

    /**
     * Brings the lun online.
     */
    public void online();

    /**
     * Deletes the lun.
     */
    public void destroy();

    /**
     * Resizes the lun to a new size.
     * @param newSize the new size of the lun
     * @return the resulting size of the lun
     */
    Size resize(Size newSize);

    /**
     * Gets a value indicating whether the lun is read only.
     * @return a value indicating if this lun is read only
     */
    public boolean isReadOnly();

    /**
     * Refreshes and returns an updated lun Entity.
     * @return The updated Entity of type Lun
     */
    public Lun refresh();

}
