package com.soltevo.offtap3;

/**
 * Represents a IscsiAdapter resource
 */
public interface IscsiAdapter extends BlockAdapter {

    /**
     * Refreshes and returns an updated iSCSI adapter Entity.
     * @return The updated Entity of type IscsiAdapter
     */
    public IscsiAdapter refresh();

}
