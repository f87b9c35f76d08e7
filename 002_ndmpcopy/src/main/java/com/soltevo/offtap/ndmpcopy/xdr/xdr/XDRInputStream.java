package com.soltevo.offtap.ndmpcopy.xdr.xdr;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * XDR input stream.
 * Reads XDR encoded data fronted by a buffered stream.
 */
public class XDRInputStream {
    /**
     * Every read passes through this buffer, including the record headers and fragment data read
     * by XDRRMInputStream.
     */
    private BufferedInputStream input;
    /**
     * Also caps how many bytes getBytes reads per step.
     */
    private int BufSize = 4096;


    public XDRInputStream(InputStream stream) {
        input = new BufferedInputStream(stream, BufSize);
    }

    public XDRInputStream(InputStream stream, int bufsize) {
        BufSize = bufsize;
        input = new BufferedInputStream(stream, BufSize);
    }

    public void close()
            throws IOException {
        input.close();
    }

    /**
     * Reads exactly num_bytes bytes from the underlying stream
     * into buf starting at offset.
     *
     * @throws IOException if the stream ends before all bytes are read.
     */
    protected void readData(byte[] buf, int offset, int num_bytes)
            throws IOException {
        int bytes_read;

        // read may return fewer bytes than asked, so this loops until exactly num_bytes arrive. A
        // count of zero reads nothing.
        for (int bytes_left = num_bytes;
             bytes_left != 0;
             bytes_left -= bytes_read) {
            bytes_read = input.read(buf, offset, bytes_left);
            // End of stream before all bytes arrive is an error; bytes already copied stay in buf.
            if (bytes_read == -1)
                throw new IOException("Socket closed.");
            offset += bytes_read;
        }
    }

    /**
     * XDRInputStream returns a byte array from XDR encoded
     * data within the stream.  First byte_len bytes are read,
     * then toAlignBytes is used to determine the number of
     * padding bytes to be read and tossed from the stream.
     *
     * @param byte_len length of byte buffer input.
     * @return read buffer, null if 0 length.
     * @throws IOException on error.
     */
    public byte[] getBytes(int byte_len)
            throws IOException {
        byte[] buffer;


        // Zero gives null and reads no padding.
        if (byte_len == 0)
            return null;

        if (byte_len < 0)
            throw new IOException("Cannot read " + byte_len + " bytes.");

        // The buffer grows as the data arrives.
        buffer = new byte[Math.min(byte_len, BufSize)];

        int offset = 0;
        while (offset < byte_len) {
            int n = Math.min(byte_len - offset, BufSize);
            // The buffer doubles as data arrives, capped at byte_len. E.g. byte_len 10000 with
            // BufSize 4096 gives 4096, then 8192, then 10000.
            if (offset + n > buffer.length) {
                long grown = Math.max((long) buffer.length * 2, (long) offset + n);
                buffer = Arrays.copyOf(buffer, (int) Math.min(grown, byte_len));
            }
            readData(buffer, offset, n);
            offset += n;
        }

        // Padding is read and discarded, e.g. byte_len 6 tosses 2 bytes.
        int toss_bytes = XDRConvert.toAlignBytes(byte_len);
        if (toss_bytes != 0) {
            byte[] toss_buffer = new byte[toss_bytes];
            readData(toss_buffer, 0, toss_bytes);
        }
        return buffer;
    }


    /**
     * XDR converts 32-bit signed multiples of 4 bytes to
     * a java int.
     */
    public int getLong()
            throws IOException {
        byte buffer[] = new byte[XDRCons.XDR_LONG_BYTES];

        readData(buffer, 0, XDRCons.XDR_LONG_BYTES);
        return XDRConvert.toLong(buffer);
    }


    /**
     * XDR converts 8 big endian bytes to a java long.
     */
    public long getHyper()
            throws IOException {
        // A hyper is eight bytes on the wire.
        byte buffer[] = new byte[8];

        readData(buffer, 0, 8);
        return XDRConvert.toHyper(buffer);
    }


    /**
     * XDR converts 16-bit signed integer into a multiple of 4 bytes by
     * filling in the MSB with empty values.
     */
    public short getShort()
            throws IOException {
        byte buffer[] = new byte[XDRCons.XDR_SHORT_BYTES];

        readData(buffer, 0, XDRCons.XDR_SHORT_BYTES);
        return XDRConvert.toShort(buffer);
    }

    /**
     * XDR converts a byte to a multiple of 4 bytes by filling
     * in the 3 MSB with 0x00;
     */
    public byte getByte()
            throws IOException {
        byte buffer[] = new byte[XDRCons.XDR_BYTE_BYTES];

        readData(buffer, 0, XDRCons.XDR_BYTE_BYTES);
        return XDRConvert.toByte(buffer);
    }

}
