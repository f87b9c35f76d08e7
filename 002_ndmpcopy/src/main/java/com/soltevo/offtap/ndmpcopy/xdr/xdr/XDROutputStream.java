package com.soltevo.offtap.ndmpcopy.xdr.xdr;

import java.io.IOException;
import java.io.OutputStream;

/**
 * XDR output stream.
 * Generic XDR stream that buffers then flushes to generic
 * <code>OutputStream</code>.
 */
public class XDROutputStream {
    protected OutputStream out;
    protected byte[] outbuffer;
    /**
     * Next write position and count of buffered bytes. Subclasses frame fragments on it.
     */
    protected int index = 0;
    protected int BufSize = 256;

    public XDROutputStream(OutputStream outs) {
        out = outs;
        outbuffer = new byte[BufSize];
    }

    public XDROutputStream(OutputStream outs, int bufsize) {
        out = outs;
        BufSize = bufsize;

        outbuffer = new byte[BufSize];
    }

    public void close()
            throws IOException {
        if (index > 0)
            flushBuf();
        out.close();
    }

    /**
     * Returns number of bytes in the buffer.
     */
    public int length() {
        return index;
    }

    /**
     * Returns bytes left in buffer.
     */
    public int spaceLeft() {
        return (outbuffer.length - index);
    }

    /**
     * Method skips n number of bytes.
     */
    public void skip(int n)
            throws IOException {
        // Skipped bytes keep whatever the buffer already held. E.g. buffer 256, index 250, n 10:
        // the full buffer is flushed and index ends at 4.
        while (index + n > outbuffer.length) {
            n -= (outbuffer.length - index);
            index = outbuffer.length;
            flushBuf();
        }
        index += n;
    }

    /**
     * Extracts Byte Buffer.
     */
    public byte[] getBuf() {
        // Returns the live array, not a copy; only the first length() bytes are current.
        return outbuffer;
    }

    /**
     * Cursor set to start of output stream.
     */
    public void reset() {
        // Discards buffered bytes without writing them.
        index = 0;
    }

    public void putBool(boolean val)
            throws IOException {
        if (val)
            putLong(1);
        else
            putLong(0);
    }

    /**
     * putBytes adds byte encapsulation header and padding to
     * existent data buffer.
     */
    public void putBytes(byte[] val)
            throws IOException {
        // A null array is written as length zero with no data.
        if (val == null)
            this.putBytes(val, 0);
        else
            this.putBytes(val, val.length);
    }

    public void putBytes(byte[] val, int len)
            throws IOException {
        // Length prefix first, then the data padded to four bytes.
        putLong(len);
        putFixedLenBytes(val, len);
    }

    /**
     * Function for fixed length byte data. Multiple calls may
     * be required to write all len bytes
     */
    public void putFixedLenBytes(byte[] val, int len)
            throws IOException {
        int nwritten = 0;
        int retval;

        // Each pass writes what fits and flushes when the item is not done. nwritten counts
        // padding, so it may end above len.
        while (nwritten < len) {
            retval = XDRConvert.fromBytesPart(val, nwritten, len - nwritten,
                    outbuffer, index);
            index += retval;
            nwritten += retval;
            if (nwritten < len)
                flushBuf(); // array isn't big enough
        }
    }


    public void putHyper(long val)
            throws IOException {
        // A hyper takes eight bytes in the buffer.
        if (((index) + 8) > outbuffer.length)
            flushBuf();
        index = XDRConvert.fromHyper(val, outbuffer, index);
    }

    public void putLong(int val)
            throws IOException {
        // Flushes first so the four bytes never split across two flushes; the same holds for
        // short, byte and hyper.
        if (((index) + XDRCons.XDR_LONG_BYTES) > outbuffer.length)
            flushBuf();
        index = XDRConvert.fromLong(val, outbuffer, index);
    }

    public void putShort(short val)
            throws IOException {
        if (((index) + XDRCons.XDR_SHORT_BYTES) > outbuffer.length)
            flushBuf();
        index = XDRConvert.fromShort(val, outbuffer, index);
    }

    public void putByte(byte val)
            throws IOException {
        if (((index) + XDRCons.XDR_BYTE_BYTES) > outbuffer.length)
            flushBuf();
        index = XDRConvert.fromByte(val, outbuffer, index);
    }

    public void putString(String s)
            throws IOException {

        // Encodes with the platform default charset.
        putBytes(s.getBytes());
    }

    /**
     * aligns the XDR Stream, need to check array overrun.
     */
    public void align()
            throws IOException {

        // Cases fall through on purpose: remainder 1 writes three zero bytes, 2 writes two and 3
        // writes one. Nothing is flushed, so the padding must fit in the space left.
        switch (index % XDRCons.XDR_ALIGN) {
            case 1:
                outbuffer[index++] = (byte) 0;
            case 2:
                outbuffer[index++] = (byte) 0;
            case 3:
                outbuffer[index++] = (byte) 0;
            case 0:
                break;
        }
    }

    protected void flushBuf()
            throws IOException {

        // Writes raw bytes; XDRRMOutputStream overrides this to put a fragment header in front.
        out.write(outbuffer, 0, index);
        index = 0;
    }
}
