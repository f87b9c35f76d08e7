package com.soltevo.offtap.exception;

import netapp.manage.NaAPIFailedException;

/**
 * The controller refused a clone because FlexClone is not licensed (errno 14616).
 */
public class FlexCloneNotLicensedException extends NaAPIFailedException {

    private static final long serialVersionUID = 1L;

    public FlexCloneNotLicensedException(int errno, String reason) {
        super(errno, reason);
    }
}
