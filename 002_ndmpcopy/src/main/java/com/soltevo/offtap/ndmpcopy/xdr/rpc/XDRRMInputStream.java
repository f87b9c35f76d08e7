package com.soltevo.offtap.ndmpcopy.xdr.rpc;

import com.soltevo.offtap.ndmpcopy.xdr.xdr.XDRCons;
import com.soltevo.offtap.ndmpcopy.xdr.xdr.XDRConvert;
import com.soltevo.offtap.ndmpcopy.xdr.xdr.XDRInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * XDR input stream with RPC Record Marking.
 * Class extends <code>XDRInputStream</code> with RPC record
 * marking.  Records on the stream are split into fragments,
 * each preceded by a fragment header holding the fragment
 * length and a last-fragment flag.  The record marking
 * state saves the boundaries.
 */
public class XDRRMInputStream extends XDRInputStream {
    /**
     * Bytes of the current fragment still on the stream. Zero means the next data read must first
     * consume a fragment header.
     */
    private int frag_unread = 0;    // Fragment Data Unread Amount.
    /**
     * Starts true, so every read fails with "No more bytes in record" until resetStream opens the
     * first record.
     */
    private boolean last_frag = true;   // Last Fragment.
    private static final int READ_CHUNK = 4096;   // Bytes read per step.


    public XDRRMInputStream(InputStream dataSrc) {
        super(dataSrc);

    }

    public XDRRMInputStream(InputStream dataSrc, int bufsize) {
        super(dataSrc, bufsize);
    }

    /**
     * Reads a fragment header and in turn determines how much data is
     * left to read in the current RPC fragment and whether it is
     * the last fragment.
     *
     * @throws IOException if error occurred reading from stream.
     */
    private void readFragHdr() throws IOException {
        // Uses the base getLong so the header itself is not counted as fragment data; this class's
        // getLong reads through readFragData.
        int fraghdr = super.getLong();

        // Top bit is the last-fragment flag and the low 31 bits are the length, e.g. header
        // 0x80000010 is the last fragment and holds 16 bytes.
        frag_unread = fraghdr & 0x7fffffff;
        if ((fraghdr & 0x80000000) != 0)
            last_frag = true;
        else
            last_frag = false;
    }

    /**
     * In reference to fragment data (not bytes) read specified bytes
     * and return byte buffer.
     *
     * @param num_bytes number of bytes to return in byte buffer.
     * @return byte buffer read.
     * @throws IOException  on error.
     * @throws XDRRMException on error, more data to be read than there are bytes
     *                      within the record.
     */
    private byte[] readFragData(int num_bytes)
            throws IOException, XDRRMException {
        byte[] data;
        int bytes_to_fetch = num_bytes;

        // Zero and negative counts are refused; getBytes screens out zero before calling here.
        if (num_bytes == 0)
            throw new XDRRMException("Cannot fetch 0 bytes from record.\n");
        if (num_bytes < 0)
            throw new XDRRMException("Cannot fetch " + num_bytes
                    + " bytes from record.");
        // The buffer grows as the data arrives.
        data = new byte[Math.min(num_bytes, READ_CHUNK)];

        // Each pass reads at most READ_CHUNK bytes and never crosses a fragment boundary. A new
        // header is read only when the current fragment is used up, so a value may span fragments.
        for (; ; ) {
            int tmp_num_bytes;

            if (bytes_to_fetch == 0)
                return data;

            if (frag_unread == 0) {
                // The end of the last fragment is the end of the record; more bytes can only come
                // after resetStream.
                if (last_frag == true)
                    throw new XDRRMException("No more bytes in record");
                readFragHdr();
            }
            // Read no more than what is left in the current fragment.
            if (frag_unread < bytes_to_fetch)
                tmp_num_bytes = frag_unread;
            else
                tmp_num_bytes = bytes_to_fetch;
            if (tmp_num_bytes > READ_CHUNK)
                tmp_num_bytes = READ_CHUNK;
            if (bytes_to_fetch != 0) {
                int offset = num_bytes - bytes_to_fetch;
                if (offset + tmp_num_bytes > data.length) {
                    // Doubling is capped at num_bytes, so the returned array is exactly num_bytes
                    // long and memory tracks bytes actually received. For num_bytes 10000: 4096,
                    // then 8192, then 10000.
                    long grown = Math.max((long) data.length * 2,
                            (long) offset + tmp_num_bytes);
                    data = Arrays.copyOf(data, (int) Math.min(grown, num_bytes));
                }
                super.readData(data, offset, tmp_num_bytes);
                bytes_to_fetch -= tmp_num_bytes;
                frag_unread -= tmp_num_bytes;
            }
            // Having read the last fragment to its end with bytes still wanted means the record is
            // too short.
            if (last_frag && frag_unread == 0) {
                if (bytes_to_fetch != 0)
                    throw new XDRRMException("No more bytes in record");
                return data;
            }

        }
    }

    /**
     * Read and toss bytes within stream.
     *
     * @throws IOException on stream error.
     */
    private void tossBytes()
            throws IOException {

        // Scratch buffer is at most READ_CHUNK bytes however long the fragment is.
        byte[] toss_buf = new byte[Math.min(frag_unread, READ_CHUNK)];
        while (frag_unread > 0) {
            int n = Math.min(frag_unread, toss_buf.length);
            super.readData(toss_buf, 0, n);
            frag_unread -= n;
        }
        frag_unread = 0;
    }

    /**
     * Repositions the stream by tossing the remaining fragments
     * of the current record.
     *
     * @throws IOException on stream error.
     */
    public void resetStream()
            throws IOException {

        // Discards the rest of the current fragment, then every following fragment through the
        // last one, so the stream sits on the next record's header. Call before reading each
        // record, including the first.
        if (frag_unread != 0)
            tossBytes();
        while (last_frag == false) {
            readFragHdr();
            if (frag_unread != 0)
                tossBytes();
        }
        // With frag_unread at zero and last_frag false, the next read pulls a fresh fragment
        // header.
        last_frag = false;
    }

    /**
     * Method first reads four bytes for an integer and then
     * interprets the length of the byte array.  From there,
     * the encapsulated <code>getBytes(int)</code> method is
     * called in order to return a byte array from the XDR
     * input stream.
     *
     * @return byte buffer, null if 0 length.
     * @throws IOException
     * @see java.io.IOException
     */
    public byte[] getBytes()
            throws IOException {

        // The length prefix is read through the record framing, like the data after it.
        int byte_len = getLong();

        return getBytes(byte_len);
    }

    /**
     * Reads byte_len bytes from the record followed by the alignment
     * padding.  The bytes might be spread over more than one rpc
     * record fragment.
     *
     * @param byte_len length of byte buffer to read on stream.
     * @return returns freshly filled byte buffer, null if 0 length.
     * @throws XDRRMException if more data to be read than there are bytes
     *                        within the record.
     * @throws IOException
     */
    public byte[] getBytes(int byte_len)
            throws IOException {

        byte[] ret_buf;

        // A zero length gives null rather than an empty array and reads no padding. A negative
        // length makes readFragData throw.
        if (byte_len == 0)
            return null;

        ret_buf = readFragData(byte_len);

        // Padding lies inside the record and is counted against the fragment, e.g. byte_len 5
        // reads 3 more bytes and discards them.
        int toss_bytes = XDRConvert.toAlignBytes(byte_len);
        if (toss_bytes != 0)
            readFragData(toss_bytes);

        return ret_buf;
    }

    public int getLong()
            throws IOException {
        // Each primitive goes through readFragData, so its four bytes may straddle two fragments.
        byte[] tmp_bytes = readFragData(XDRCons.XDR_LONG_BYTES);

        return XDRConvert.toLong(tmp_bytes);
    }

    public long getHyper()
            throws IOException {
        // A hyper takes eight bytes on the wire.
        byte[] tmp_bytes = readFragData(8);

        return XDRConvert.toHyper(tmp_bytes);
    }

    public short getShort()
            throws IOException {
        byte[] tmp_bytes = readFragData(XDRCons.XDR_SHORT_BYTES);

        return XDRConvert.toShort(tmp_bytes);
    }

    public byte getByte()
            throws IOException {
        byte[] tmp_bytes = readFragData(XDRCons.XDR_BYTE_BYTES);

        return XDRConvert.toByte(tmp_bytes);
    }

    /**
     * Method returns a new java string from byte array data within
     * the XDR input stream.
     *
     * @return a String
     * @throws IOException
     */
    public String getString()
            throws IOException {
        byte[] byte_arr = getBytes();

        // A zero length string arrives as null from getBytes and becomes an empty string.
        if (byte_arr == null)
            return (new String(""));
        // Decodes with the platform default charset, which must match the charset of the writer's
        // String.getBytes.
        return (new String(byte_arr));
    }

    /**
     * accessor for frag_unread
     */
    public int getFragUnread() {
        return frag_unread;
    }


}
