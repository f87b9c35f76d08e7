package com.soltevo.offtap.ndmpcopy.util;

/**
 * Signals that an NDMP operation timed out.
 */

public class NdmpTimeOutException  extends
                                       Exception
{
    /**
     * Extends Exception directly, so catching NdmpFatalException does not catch timeouts.
     */
    public NdmpTimeOutException (String e) {
        super(e);
    }
}
