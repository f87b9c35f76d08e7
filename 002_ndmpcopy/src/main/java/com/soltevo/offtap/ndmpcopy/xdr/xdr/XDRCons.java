package com.soltevo.offtap.ndmpcopy.xdr.xdr;

/**
 * Class contains supportive constants for XDR classes.
 */
public class XDRCons {
    /**
     * Every XDR item occupies a multiple of four bytes.
     */
    public static final int XDR_ALIGN = 4;         // Alignment Constant
    /**
     * Bytes and shorts are each widened to a full four-byte unit.
     */
    public static final int XDR_BYTE_BYTES = 4;    // Byte Bytes
    public static final int XDR_SHORT_BYTES = 4;   // Short Bytes
    public static final int XDR_LONG_BYTES = 4;    // Long Bytes
    public static final int XDR_HYPER_BYTES = 4;   // Hyper Bytes
}
