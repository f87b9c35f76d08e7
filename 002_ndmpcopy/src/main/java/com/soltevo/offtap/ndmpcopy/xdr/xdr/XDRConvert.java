package com.soltevo.offtap.ndmpcopy.xdr.xdr;

import java.io.IOException;

/**
 * External Data Representation (XDR) Translation Utility.
 * Converts byte array back and forth to supported XDR data
 * types.
 */
public class XDRConvert {

    /**
     * Determine number of XDR encoded bytes with alignment.
     *
     * @param num_bytes number of bytes for XDR format determination.
     * @return number of bytes in XDR format.
     */
    public static final int toNumXDRBytes(int num_bytes) {
        // Rounds up to a multiple of four: 5 gives 8, 8 gives 8, 0 gives 0.
        int align_bytes = 0;

        int overhang = num_bytes % XDRCons.XDR_ALIGN;
        if (overhang > 0) {
            align_bytes = XDRCons.XDR_ALIGN - overhang;
        }

        return (num_bytes + align_bytes);
    }

    /**
     * Converts the total avail space to number of bytes there can be
     * within a given area, rounded down to the 4 byte alignment.
     *
     * @param num_bytes Available space for XDR bytes.
     * @return number of xdr bytes that can be put in given space.
     */
    public static final int toAvailXDRBytes(int num_bytes) {
        // Rounds down to a multiple of four, e.g. 11 gives 8.
        return (num_bytes - toNonAlignedBytes(num_bytes));
    }

    /**
     * Return the number of non-alignment bytes.
     *
     * @param num_bytes total number of bytes.
     * @return number of XDR non-alignment bytes.
     */
    public static final int toNonAlignedBytes(int num_bytes) {
        // Java's % keeps the sign, so a negative input gives a negative or zero result.
        return (num_bytes % XDRCons.XDR_ALIGN);
    }

    /**
     * <code>toAlignBytes</code> finds the number of padding
     * bytes necessary to be read from the stream.
     *
     * @param num_bytes number of bytes from origin.
     * @return remaining bytes within the area.
     */
    public static final int toAlignBytes(int num_bytes) {
        // Padding needed after num_bytes of data: 5 gives 3, 8 gives 0.
        int align_bytes = 0;

        int overhang = num_bytes % XDRCons.XDR_ALIGN;
        if (overhang != 0) {
            align_bytes = (XDRCons.XDR_ALIGN - overhang);
        }
        return align_bytes;
    }

    /**
     * Converts byte array to XDR Byte format.
     *
     * @param val    byte sequence to encode.
     * @param buffer buffer to place new XDR bytes.
     * @return new offset index of buffer.
     * @throws IOException if there are not enough bytes for conversion.
     */
    public static final int fromBytes(byte[] val, int in_idx,
                                      int amt_data, byte[] buffer, int out_idx)
            throws IOException {

        // The space check includes padding. E.g. amt_data 5 at out_idx 0 needs 8 bytes; bytes 5 to
        // 7 are zeroed and 8 is returned.
        int total_len = XDRConvert.toNumXDRBytes(amt_data);
        if ((out_idx + total_len) > buffer.length)
            throw new IOException("Buffer space not large enough for data.");
        System.arraycopy(val, in_idx, buffer, out_idx, amt_data);
        for (int i = (out_idx + amt_data); i < (out_idx + total_len); i++) {
            buffer[i] = 0;
        }
        return (out_idx + total_len);
    }

    /**
     * Converts byte array to XDR Byte format.
     *
     * @param val    byte sequence to encode.
     * @param buffer buffer to place new XDR bytes.
     * @return new offset index of buffer.
     * @throws IOException if there are not enough bytes for conversion.
     */
    public static final int fromBytes(byte[] val, byte[] buffer, int offset)
            throws IOException {
        return (XDRConvert.fromBytes(val, 0, val.length, buffer, offset));
    }

    /**
     * Converts byte array to as much XDR as is available
     * in the given buffer space.
     *
     * @param val    Byte array to convert.
     * @param buffer buffer to place XDR bytes.
     * @param offset offset index of XDR buffer.
     * @return number of bytes added to buffer.
     */
    public static final int fromBytesPart(byte[] val, byte[] buffer, int offset)
            throws IOException {
        return (XDRConvert.fromBytesPart(val, 0, val.length,
                buffer, offset));
    }

    /**
     * When the padded item does not fit, only whole four-byte units that fit are written, so
     * padding follows only the final piece. E.g. data_amt 10 with 6 bytes free writes and returns
     * 4; with under 4 bytes free it returns 0 and the caller must flush.
     */
    public static final int fromBytesPart(byte[] val, int in_idx,
                                          int data_amt, byte[] buffer, int out_idx)
            throws IOException {
        int idx;

        int max_avail_bytes = buffer.length - out_idx;
        int max_bytes_xdr = XDRConvert.toNumXDRBytes(data_amt);

        if (max_avail_bytes < max_bytes_xdr)
            data_amt = XDRConvert.toAvailXDRBytes(max_avail_bytes);

        idx = XDRConvert.fromBytes(val, in_idx, data_amt,
                buffer, out_idx);

        // The count includes padding, so it can exceed data_amt on the final piece, e.g. 5 bytes
        // returns 8.
        return (idx - out_idx);
    }

    /**
     * Converts a hyper value to eight big endian XDR bytes.
     *
     * @param val    hyper value to encode.
     * @param buffer byte array to place XDR Data, aligned.
     * @param offset offset index of data.
     * @return new offset index.
     * @throws IOException if buffer space is not large enough.
     */
    public static final int fromHyper(long val, byte[] buffer, int offset)
            throws IOException {

        // Big-endian: the most significant byte goes first.
        if (offset + 8 > buffer.length)
            throw new IOException("Buffer space not large enough for hyper.");

        buffer[offset++] = (byte) ((val >> 56) & 0xff);
        buffer[offset++] = (byte) ((val >> 48) & 0xff);
        buffer[offset++] = (byte) ((val >> 40) & 0xff);
        buffer[offset++] = (byte) ((val >> 32) & 0xff);
        buffer[offset++] = (byte) ((val >> 24) & 0xff);
        buffer[offset++] = (byte) ((val >> 16) & 0xff);
        buffer[offset++] = (byte) ((val >> 8) & 0xff);
        buffer[offset++] = (byte) ((val >> 0) & 0xff);

        return offset;
    }

    /**
     * Converts signed int to XDR Byte format.
     *
     * @param val    input long XDR encoded.
     * @param buffer buffer to append long XDR bytes.
     * @param offset offset index of buffer.
     * @return new offset index of buffer.
     * @throws IOException if buffer space is not large enough.
     */
    public static final int fromLong(int val, byte[] buffer, int offset)
            throws IOException {

        if (offset + XDRCons.XDR_LONG_BYTES > buffer.length)
            throw new IOException("Buffer space not large enough for long.");

        // Big-endian, e.g. 0x01020304 becomes 01 02 03 04 and -1 becomes ff ff ff ff.
        buffer[offset++] = (byte) ((val >> 24) & 0xff);
        buffer[offset++] = (byte) ((val >> 16) & 0xff);
        buffer[offset++] = (byte) ((val >> 8) & 0xff);
        buffer[offset++] = (byte) ((val >> 0) & 0xff);

        return offset;
    }

    /**
     * Converts signed short to XDR Byte format.
     *
     * @param val    input short XDR encoded.
     * @param buffer buffer to append XDR short bytes.
     * @param offset offset index of buffer.
     * @return new offset index of buffer.
     * @throws IOException if buffer space is not large enough.
     */
    public static final int fromShort(short val, byte[] buffer, int offset)
            throws IOException {

        if (offset + XDRCons.XDR_SHORT_BYTES > buffer.length)
            throw new IOException("Buffer space not large enough for short.");

        // The two leading bytes are always zero, not a sign extension, e.g. -2 becomes 00 00 ff
        // fe. toShort ignores them, so the value still round-trips.
        buffer[offset++] = (byte) 0;
        buffer[offset++] = (byte) 0;
        buffer[offset++] = (byte) ((val >> 8) & 0xff);
        buffer[offset++] = (byte) ((val >> 0) & 0xff);

        return offset;
    }

    /**
     * Converts byte to XDR Byte format.
     *
     * @param val    input byte XDR encoded.
     * @param buffer buffer to append XDR bytes.
     * @param offset offset index of buffer.
     * @return new offset index of buffer.
     * @throws IOException if buffer space is not large enough.
     */
    public static final int fromByte(byte val, byte[] buffer, int offset)
            throws IOException {

        if (offset + XDRCons.XDR_BYTE_BYTES > buffer.length)
            throw new IOException("Buffer space not large enough for byte.");

        // Three zero bytes, then the value. toByte reads only the fourth byte.
        buffer[offset++] = (byte) 0;
        buffer[offset++] = (byte) 0;
        buffer[offset++] = (byte) 0;
        buffer[offset++] = val;

        return offset;
    }

    /**
     * Converts input string to XDR encoded string.
     *
     * @param s      java.lang.String.
     * @param buffer XDR encoded buffer to place string.
     * @return new offset index of buffer.
     * @throws IOException if unable to insert new encoded bytes.
     * @see java.lang.String
     */
    public static final int fromString(String s, byte[] buffer, int offset)
            throws IOException {
        // Encodes with the platform default charset; the reader must decode with the same one.
        return (fromBytes(s.getBytes(), buffer, offset));
    }

    /**
     * Returns a copy of datalen bytes starting at offset of the
     * given buffer.
     *
     * @return extracted byte array.
     * @throws IOException if unable to get bytes.
     */
    public static final byte[] toBytes(byte[] buffer, int datalen, int offset)
            throws IOException {
        // The array is allocated before the bounds check, so a negative datalen fails here with
        // NegativeArraySizeException.
        byte[] retval = new byte[datalen];
        if ((datalen + offset) > buffer.length)
            throw new IOException("Cannot extract " + datalen +
                    " bytes from buffer.");
        // Transfer to return buffer.
        System.arraycopy(buffer, offset, retval, 0, datalen);

        return retval;
    }

    /**
     * Converts XDR Hyper encoded byte buffer to java hyper value
     * based on byte array.
     *
     * @param buffer byte array.
     * @param offset index of buffer.
     * @return java hyper value.
     * @throws IOException if XDR Hyper conversion not possible.
     */
    public static final long toHyper(byte buffer[], int offset)
            throws IOException {

        if ((offset + 8) > buffer.length)
            throw new IOException("Cannot extract a hyper from buffer.");

        long retval = 0;
        // The mask strips the sign extension of the cast, e.g. byte 0x80 widens to
        // 0xffffffffffffff80 and only its own eight bits are kept.
        retval |= ((long) buffer[offset + 0] << 56) & 0xff00000000000000L;
        retval |= ((long) buffer[offset + 1] << 48) & 0x00ff000000000000L;
        retval |= ((long) buffer[offset + 2] << 40) & 0x0000ff0000000000L;
        retval |= ((long) buffer[offset + 3] << 32) & 0x000000ff00000000L;
        retval |= ((long) buffer[offset + 4] << 24) & 0x00000000ff000000L;
        retval |= ((long) buffer[offset + 5] << 16) & 0x0000000000ff0000L;

        retval |= ((long) buffer[offset + 6] << 8) & 0x000000000000ff00L;
        retval |= ((long) buffer[offset + 7] << 0) & 0x00000000000000ffL;

        return retval;
    }

    public static final long toHyper(byte buffer[])
            throws IOException {

        return toHyper(buffer, 0);
    }

    /**
     * Converts XDR Byte encoded to integer value and returns
     * new value.
     *
     * @param buffer byte array buffer.
     * @return int value.
     * @throws IOException if XDR Long conversion not possible.
     */
    public static final int toLong(byte[] buffer, int offset)
            throws IOException {

        if ((offset + XDRCons.XDR_LONG_BYTES) > buffer.length)
            throw new IOException("Cannot extract a long from buffer.");

        int retval = 0;
        // Masks strip sign extension from each byte, e.g. bytes 00 00 01 00 give 256 and ff ff ff
        // ff gives -1.
        retval |= (buffer[offset + 0] << 24) & 0xff000000;
        retval |= (buffer[offset + 1] << 16) & 0x00ff0000;
        retval |= (buffer[offset + 2] << 8) & 0x0000ff00;
        retval |= (buffer[offset + 3] << 0) & 0x000000ff;

        return retval;
    }

    public static final int toLong(byte[] buffer)
            throws IOException {
        return toLong(buffer, 0);
    }

    /**
     * Converts XDR Short encoded byte sequence to short.
     *
     * @param buffer input byte array.
     * @return short value.
     * @throws IOException if XDR Short Conversion not possible.
     */
    public static final short toShort(byte buffer[], int offset)
            throws IOException {

        if ((offset + XDRCons.XDR_SHORT_BYTES) > buffer.length)
            throw new IOException("Cannot extract a short from buffer.");

        short retval = 0;
        // Only the last two wire bytes count; the compound assignment narrows to short, e.g. 00 00
        // ff fe gives -2.
        retval |= (buffer[offset + 2] << 8) & 0xff00;
        retval |= (buffer[offset + 3] << 0) & 0x00ff;

        return retval;
    }

    public static final short toShort(byte buffer[])
            throws IOException {
        return toShort(buffer, 0);
    }

    /**
     * Converts XDR Byte to byte
     *
     * @param buffer input byte array.
     * @return byte value.
     * @throws IOException if XDR Byte Conversion not possible.
     */
    public static final byte toByte(byte buffer[], int offset)
            throws IOException {

        if ((offset + XDRCons.XDR_BYTE_BYTES) > buffer.length)
            throw new IOException("Cannot extract a byte from the buffer.");

        // Only the fourth wire byte carries the value.
        return (buffer[offset + 3]);

    }

    public static final byte toByte(byte buffer[])
            throws IOException {
        return toByte(buffer, 0);
    }

}
