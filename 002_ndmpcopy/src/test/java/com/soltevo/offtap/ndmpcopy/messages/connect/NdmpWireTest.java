/*
 * Checks the NDMP message layer with no network: a request is written through NdmpOutput into a
 * byte array and read back with NdmpMessageReader, and the md5 login step is driven by a prepared
 * filer reply so the digest it computes can be compared with one built by hand. read decodes one
 * message from the given bytes through readMessage, using the shared factory and log.
 */
package com.soltevo.offtap.ndmpcopy.messages.connect;

import com.soltevo.offtap.ndmpcopy.debuglog.NdmpDebugLog;
import com.soltevo.offtap.ndmpcopy.debuglog.NdmpLog4j;
import com.soltevo.offtap.ndmpcopy.messagereader.NdmpMessageQueue;
import com.soltevo.offtap.ndmpcopy.messagereader.NdmpMessageReader;
import com.soltevo.offtap.ndmpcopy.messages.NdmpMessage;
import com.soltevo.offtap.ndmpcopy.messages.NdmpMessageFactory;
import com.soltevo.offtap.ndmpcopy.ndmpcopy.NdmpCopyData;
import com.soltevo.offtap.ndmpcopy.ndmpcopy.NdmpCopyOperation;
import com.soltevo.offtap.ndmpcopy.ndmpcopy.NdmpFilerData;
import com.soltevo.offtap.ndmpcopy.ndmpcopycmd.NdmpCopyCmdArgs;
import com.soltevo.offtap.ndmpcopy.streams.NdmpInput;
import com.soltevo.offtap.ndmpcopy.streams.NdmpOutput;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

import static org.junit.Assert.*;

/** XDR messages in RPC records, as the tool writes and reads them, and the md5 auth digest. */
public class NdmpWireTest {
    private final NdmpDebugLog log = new NdmpLog4j(NdmpWireTest.class);
    private final NdmpMessageFactory factory = NdmpMessageFactory.createMsgFactory(log);

    private NdmpMessage read(byte[] wire) throws Exception {
        return new NdmpMessageReader(new NdmpInput(new ByteArrayInputStream(wire)), factory,
                new NdmpMessageQueue(1), log, 0).readMessage();
    }

    @Test
    public void requestSurvivesEncodeAndDecodeAcrossFragments() throws Exception {
        // A 300-character password makes the record long enough to span fragments; the high bit of
        // the first byte is the last-fragment flag of the RPC record mark and must be clear.
        String longPassword = new String(new char[300]).replace('\0', 'x');
        NdmpMessage sent = factory.createRequestMessage(2305, new Class[] {NdmpAuthData.class},
                new Object[] {new NdmpAuthData("text", "root", longPassword)});
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        sent.write(new NdmpOutput(wire));
        assertEquals("first fragment is not the last", 0, wire.toByteArray()[0] & 0x80);

        NdmpMessage got = read(wire.toByteArray());
        assertTrue(got.isMethod(2305));
        NdmpAuthData auth = ((NdmpMessageConnectClientAuthRequest) got.getMsgData()).authData;
        // The auth type given as the string text comes back as the number 1, and the id and the
        // whole password survive the fragment boundary.
        assertEquals(1, auth.authtype);
        assertEquals("root", auth.auth_id);
        assertEquals(longPassword, auth.auth_passwd);
    }

    @Test
    public void md5DigestIsOfPasswordChallengeAndPasswordIn128Bytes() throws Exception {
        byte[] challenge = new byte[64];
        // Challenge bytes 1, 8, 15 and so on all differ, so a digest over a shifted or reversed
        // challenge would not match.
        for (int i = 0; i < 64; i++) challenge[i] = (byte) (7 * i + 1);
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        NdmpOutput out = new NdmpOutput(wire);
        out.markStartRec();  // the filer's CONFIG_GET_AUTH_ATTR reply: header, error, md5, challenge
        for (int v : new int[] {1, 0, 1, 259, 1, 0, 0, 2}) out.putLong(v);
        out.putFixedLenBytes(challenge, 64);
        out.markEndRec();
        NdmpMessage reply = read(wire.toByteArray());

        // Only filer 0 is set up and its output is thrown away; in the queue, getNoSleep returns
        // nothing and get returns the prepared reply, so the operation receives that reply after
        // whatever request it sends.
        NdmpCopyData data = new NdmpCopyData(new NdmpCopyCmdArgs(), log, 4);
        data.filerData = new NdmpFilerData[] {
                new NdmpFilerData(null, new NdmpOutput(new ByteArrayOutputStream()), null, factory)};
        data.msgQueue = new NdmpMessageQueue(1) {
            public NdmpMessage getNoSleep(int filer) { return null; }
            public NdmpMessage get(int filer) { return reply; }
        };
        NdmpAuthData auth = new NdmpAuthData("md5", "root", "secret");
        new NdmpCopyOperation(data).doMd5authentication(0, auth);

        // The expected input is 128 bytes: the password at offset 0, the challenge at 128 - 6 - 64
        // = 58, the password again at 122, zeros in between; its MD5 must equal the digest the
        // operation stored in auth.
        byte[] expected = new byte[128];
        System.arraycopy("secret".getBytes(), 0, expected, 0, 6);
        System.arraycopy(challenge, 0, expected, 128 - 6 - 64, 64);
        System.arraycopy("secret".getBytes(), 0, expected, 128 - 6, 6);
        assertArrayEquals(MessageDigest.getInstance("MD5").digest(expected), auth.auth_digest);
    }
}
