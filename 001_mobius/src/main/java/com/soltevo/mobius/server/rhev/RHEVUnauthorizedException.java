package com.soltevo.mobius.server.rhev;

import com.soltevo.mobius.server.i18n.MessageKey;
import com.soltevo.mobius.server.i18n.Messages;

/**
 * A general exception that is thrown by RHEVConnectionManager when it is unable
 * to make a connection to RHEV because the user was unauthorized to use that
 * RHEV server
 */
public class RHEVUnauthorizedException extends RHEVConnectionException {

    private static final long serialVersionUID = -2185006741097030378L;

    /**
     * @param cause
     */
    public RHEVUnauthorizedException(Exception cause) {
        super(Messages.getString(MessageKey.rhevUnauthorized), cause);
    }

    /**
     * @param message
     */
    public RHEVUnauthorizedException(String message) {
        super(message);
    }

    public RHEVUnauthorizedException() {
        super(Messages.getString(MessageKey.rhevUnauthorized));
    }

}
