package com.soltevo.offtap3;

import com.soltevo.offtap3.ontap.IGroupOperationException;

import java.util.Set;

/**
 * Represents a IGroup resource
 */
public interface IGroup extends Refreshable {

    /**
     * Gets the protocol.
     * @return The desired protocol
     */
    public String getProtocol();

    /**
     * Gets the os type.
     * @return The os type
     */
    public String getOsType();

    /**
     * Gets the UUID.
     * @return The UUID
     */
    public String getUuid();

    /**
     * Gets the initiator ids.
     * @return The initiator ids
     */
    public Set<String> getInitiatorIds();

    /**
     * Adds initiators.
     * @param initiators The initiators
     * @throws IGroupOperationException An exception thrown on IGroup operations
     */
    public void addInitiators(Set<String> initiators) throws IGroupOperationException;

    /**
     * Adds initiator.
     * @param initiator The initiator
     * @throws IGroupOperationException An exception thrown on IGroup operations
     */
    public void addInitiator(String initiator) throws IGroupOperationException;

    /**
     * Removes initiators.
     * @param initiators The id's
     * @param force Force
     * @throws IGroupOperationException An exception thrown on IGroup operations
     */
    public void removeInitiators(Set<String> initiators, boolean force) throws IGroupOperationException;

    /**
     * Sets the initiators.
     * @param initiators The id's
     * @return The results of setting the initiators
     * @throws IGroupOperationException An exception thrown on IGroup operations
     */
    public boolean setInitiators(Set<String> initiators) throws IGroupOperationException;

    /**
     * Renames the igroup.
     * @param newName The new name
     * @throws IGroupOperationException An exception thrown on IGroup operations
     */
    public void rename(String newName) throws IGroupOperationException;

    /**
     * Destroys the igroup.
     * @param force Forces the operation
     * @throws IGroupOperationException An exception thrown on IGroup operations
     */
    public void destroy(boolean force) throws IGroupOperationException;

    /**
     * Destroys the igroup without force.
     * @throws IGroupOperationException An exception thrown on IGroup operations
     */
    public void destroy() throws IGroupOperationException;

    /**
     * Refreshes and returns an updated iGroup Entity.
     * @return The updated Entity of type IGroup
     */
    public IGroup refresh();

}
