package com.soltevo.offtap.ndmpcopy.xdr.rpc;

import com.soltevo.offtap.ndmpcopy.xdr.xdr.XDRCons;
import com.soltevo.offtap.ndmpcopy.xdr.xdr.XDROutputStream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * XDR output stream with RPC Record Marking.
 * Class extends the XDROutputStream with RPC
 * record marking methods.
 */
public class XDRRMOutputStream extends XDROutputStream {
    /**
     * Scratch space for the 4-byte fragment header, reused for every marker.
     */
    private byte[] markbuffer;


    public XDRRMOutputStream(OutputStream outs) {
        super(outs);
        markbuffer = new byte[4];
    }

    public XDRRMOutputStream(OutputStream outs, int bufsize) {
        super(outs, bufsize);
        markbuffer = new byte[4];
    }

    /**
     * Writes a 4 byte big endian fragment header to the stream.
     * If last is non-zero the first bit in the fragment header
     * is set to 1, the remaining bits hold fraglen.
     *
     * @throws IOException
     */
    private void writeMarker(int last, int fraglen)
            throws IOException {

        // Sets the top bit for the last fragment. fraglen must stay below 2^31, e.g. last fragment
        // of 16 bytes gives 0x80000010.
        if (last != 0)
            fraglen = fraglen | 0x80000000;
        markbuffer[0] = (byte) ((fraglen >> 24) & 0xff);
        markbuffer[1] = (byte) ((fraglen >> 16) & 0xff);
        markbuffer[2] = (byte) ((fraglen >> 8) & 0xff);
        markbuffer[3] = (byte) ((fraglen >> 0) & 0xff);
        // The header goes straight to the underlying stream, so it takes no space in outbuffer.
        out.write(markbuffer, 0, XDRCons.XDR_LONG_BYTES);
    }

    /**
     * Starts a new record, ending the pending one first if the
     * buffer holds data.
     *
     * @throws IOException
     */
    public void markStartRec()
            throws IOException {
        // Does nothing on an empty buffer, so starting twice never emits an empty record.
        if (index != 0) {
            markEndRec();
        }
    }

    /**
     * Writes the buffered data as the last fragment of the
     * current record.
     *
     * @throws IOException
     */
    public void markEndRec()
            throws IOException {
        // With an empty buffer this writes a zero length last fragment, which still closes a
        // record whose data already went out through flushBuf.
        writeMarker(1, index);
        out.write(outbuffer, 0, index);
        // Reset the buffer to write at beginning of record
        // ready for next use.
        index = 0;
    }

    protected void flushBuf()
            throws IOException {
        // Called by the base class when the buffer fills. Each full buffer becomes a non-last
        // fragment, so one record can span many fragments of at most outbuffer.length bytes.
        writeMarker(0, index);  // Write the buffer as a non-last fragment
        out.write(outbuffer, 0, index);
        index = 0;
    }

}
