package com.soltevo.offtap.ndmpcopy.util;

/**
 * Signals an unrecoverable NDMP error.
 */

public class NdmpFatalException  extends
                                     Exception
{
    /**
     * Constructed only with a message string, which Exception carries as its detail message.
     */
    public NdmpFatalException (String e) {
        super(e);
    }
}
