package com.soltevo.offtap.ndmpcopy.xdr.rpc;

import java.io.IOException;

/**
 * RPC Record Marking specific Exception.
 */
public class XDRRMException extends IOException {
    /**
     * Signals a record marking error, such as reading past the end of a record.
     */
    public XDRRMException(String s) {
        super(s);
    }
}
