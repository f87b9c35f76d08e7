package com.soltevo.offtap3;

import java.util.Set;

/**
 * Represents a fiber channel or iScsi adapter resource
 */
public interface BlockAdapter extends Refreshable {

    /**
     * Gets the initiators using the adapter.
     *
     * @return A set of initiators using the adapter.
     */
    public Set<String> getInitiators();

    /**
     * Gets the current 'state' of the adapter
     *
     * @return The adapter state (online, offline, etc.)
     */
    public String getState();

    /**
     * Refreshes and returns an updated block adapter Entity.
     *
     * @return The updated Entity of type BlockAdapter
     */
    public BlockAdapter refresh();

}
