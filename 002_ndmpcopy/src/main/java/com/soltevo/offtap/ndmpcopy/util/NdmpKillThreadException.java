package com.soltevo.offtap.ndmpcopy.util;

/**
 * Fatal error that asks a thread to terminate.
 */

public class NdmpKillThreadException  extends
                                          NdmpFatalException
{

    /**
     * Extends NdmpFatalException, so any catch of that type also catches this.
     */
    public NdmpKillThreadException (String e) {
	super(e);
    }
	
}
