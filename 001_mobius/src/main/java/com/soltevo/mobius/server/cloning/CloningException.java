package com.soltevo.mobius.server.cloning;

import com.soltevo.mobius.server.util.VSCException;

/**
 * The source of a clone is not in a state that allows cloning.
 */
public class CloningException extends VSCException {
    private static final long serialVersionUID = -1717905931127480516L;

    public CloningException(String message) {
        super(message);
    }
}
