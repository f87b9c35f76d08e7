package com.soltevo.offtap3.ontap;

import netapp.manage.NaException;

/**
 * This is a root class for exceptions produced when a ZAPI fails on the filer.
 */
@SuppressWarnings("serial")
public class ApiFailedException extends NaException {
    private int _errno;
    private String _reason;

    public ApiFailedException(int errno, String reason, Throwable cause) {
        // The message appends the errno to the reason, e.g. reason "volume offline" with errno 13
        // gives "volume offline (errno=13)".
        super(reason + " (errno=" + errno + ")", cause);
        _errno = errno;
        _reason = reason;
    }

    public ApiFailedException(int errno, String reason) {
        super(reason + " (errno=" + errno + ")");
        _errno = errno;
        _reason = reason;
    }

    public int getErrno() {
        return _errno;
    }

    /**
     * The reason alone, without the errno suffix added to the message.
     */
    public String getReason() {
        return _reason;
    }
}
