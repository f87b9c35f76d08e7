package com.soltevo.mobius.server.rhev;

/**
 * A general exception that is thrown by RHEVConnectionManager when it is unable
 * to make a connection to RHEV
 */
public class RHEVConnectionException extends Exception {

    private static final long serialVersionUID = 4236378682211763780L;

    /**
     * @param cause
     */
    public RHEVConnectionException(Exception cause) {
        super(cause);
    }

    /**
     * @param message
     */
    public RHEVConnectionException(String message) {
        super(message);
    }

    /**
     * @param message
     * @param cause
     */
    public RHEVConnectionException(String message, Exception cause) {
        super(message, cause);
    }

    public RHEVConnectionException() {
        super();
    }
}
