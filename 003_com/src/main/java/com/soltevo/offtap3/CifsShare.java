package com.soltevo.offtap3;

/**
 * Represents a CIFS Share.
 */
public interface CifsShare extends Refreshable {

    /**
     * Gets the associated CIFS Share MountPoint.
     * 
     * @return The CIFS share mountpoint.
     */
    public String getMountPoint();

    /**
     * Deletes the CIFS Share.
     */
    public void delete();

    /**
     * Refreshes and returns an updated CIFS Share Entity.
     * 
     * @return The updated Entity of type CifsShare.
     */
    public CifsShare refresh();

}
