package com.soltevo.offtap3;

/**
 * Represents a FcpAdapter resource
 */
public interface FcpAdapter extends BlockAdapter {

    /**
     * Gets the port associated with the Fcp Adapter.
     * 
     * @return The port of the Fcp Adapter.
     */
    public String getPort();

    /**
     * Refreshes and returns an updated Fcp adapter Entity.
     * 
     * @return The updated Entity of type FcpAdapter
     */
    public FcpAdapter refresh();

}
