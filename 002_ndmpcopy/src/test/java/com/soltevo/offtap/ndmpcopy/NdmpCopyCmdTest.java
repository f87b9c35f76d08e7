/*
 * Feeds argument arrays through NdmpCopyCmdSyntax and then NdmpCopyCmdSemantics, and checks either
 * the exact error message or the dump environment and filer credentials the two stages build.
 * Messages are compared verbatim, spelling and spacing included, so rewording any of them breaks
 * these tests.
 */
package com.soltevo.offtap.ndmpcopy;

import com.soltevo.offtap.ndmpcopy.ndmpcopycmd.NdmpCopyCmdArgs;
import com.soltevo.offtap.ndmpcopy.ndmpcopycmd.NdmpCopyCmdException;
import com.soltevo.offtap.ndmpcopy.ndmpcopycmd.NdmpCopyCmdParser;
import com.soltevo.offtap.ndmpcopy.ndmpcopycmd.NdmpCopyCmdSemantics;
import com.soltevo.offtap.ndmpcopy.ndmpcopycmd.NdmpCopyCmdSyntax;
import org.junit.Test;

import static org.junit.Assert.*;

/** The command line as NdmpCopyAdmin.main checks it: syntax, then semantics. */
public class NdmpCopyCmdTest {
    /**
     * Syntax returns null when there is nothing to run, as with -h, and semantics is then skipped.
     */
    private static NdmpCopyCmdArgs parse(String... args) throws NdmpCopyCmdException {
        NdmpCopyCmdArgs cmdArgs = NdmpCopyCmdSyntax.checkSyntax(new NdmpCopyCmdParser(args));
        return null == cmdArgs ? null : NdmpCopyCmdSemantics.checkSemantics(cmdArgs);
    }

    /**
     * Fails when the arguments pass both stages; otherwise the exception text must equal message
     * exactly.
     */
    private static void assertRejected(String message, String... args) {
        try {
            parse(args);
            fail("accepted: " + String.join(" ", args));
        } catch (NdmpCopyCmdException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void syntaxErrorsAreReported() throws NdmpCopyCmdException {
        assertRejected("Invalid option -x", "-x", "f:/a", "g:/b");
        assertRejected("Invalid syntax. Level number expected", "-l");
        assertRejected("Invalid level number one", "-l", "one", "f:/a", "g:/b");
        assertRejected("Unknown destination authentication type plain", "-dt", "plain", "f:/a", "g:/b");
        assertRejected("Invalid syntax. Filer username expected after -sa", "-sa", ":pw", "f:/a", "g:/b");
        assertRejected("Invalid syntax. Env value eexpected after N", "-e", "N=", "f:/a", "g:/b");
        assertRejected("-i option can be used only in the diag mode", "-i", "f:/a", "g:/b");
        assertRejected("Invalid syntax. Destination filer name/path expected", "f:/a");
        assertRejected("Invalid syntax. Unexpected argument :h:/c", "f:/a", "g:/b", "h:/c");
        assertNull(parse("-h"));
    }

    @Test
    public void semanticErrorsAreReported() {
        // Level 3 passes syntax but is refused by semantics; a trailing slash does not make a path
        // different, a copy with no -sa has no user name, and a path without a filer prefix is
        // refused.
        assertRejected("Invalid  level 3", "-l", "3", "-sa", "u:p", "f:/a", "g:/b");
        assertRejected("Same source and destination path", "-sa", "u:p", "f:/vol/a/", "f:/vol/a");
        assertRejected("Invalid username specified", "f:/a", "f:/b");
        assertRejected("You have to supply both a source and destination filer hostname", "-sa", "u:p", "/vol/src", "g:/b");
    }

    @Test
    public void semanticsBuildTheDumpEnvironmentAndShareCredentialsOnOneFiler() throws NdmpCopyCmdException {
        // LEVEL=0 from -e gives way to -l 2, the trailing comma in the env list is accepted, and
        // EXTRACT, FILESYSTEM and EXCLUDE_PATH are filled from defaults and the source path; the
        // password keeps everything after the first colon, and with both paths on filer f the -da
        // credentials also fill index 0 with md5 as the auth type.
        NdmpCopyCmdArgs a = parse("-da", "u:p:w", "-l", "2", "-e", "LEVEL=0,SPEED=9,", "f:/vol/a", "f:/vol/b");
        assertEquals("2", a.envVar.getProperty("LEVEL"));
        assertEquals("9", a.envVar.getProperty("SPEED"));
        assertEquals("N", a.envVar.getProperty("EXTRACT"));
        assertEquals("/vol/a", a.envVar.getProperty("FILESYSTEM"));
        assertEquals("/etc", a.envVar.getProperty("EXCLUDE_PATH"));
        assertEquals("u", a.filerInfo[0].usrName);
        assertEquals("p:w", a.filerInfo[0].usrPasswd);
        assertEquals("md5", a.filerInfo[0].authType);

        // With -f the EXCLUDE_PATH is dropped even when one is passed through -e, and on two
        // different filers the -sa credentials go to index 0 only, leaving index 1 without a user
        // name.
        NdmpCopyCmdArgs forced = parse("-f", "-e", "EXCLUDE_PATH=/x", "-sa", "u:p", "f:/a", "g:/b");
        assertNull(forced.envVar.getProperty("EXCLUDE_PATH"));
        assertNull(forced.filerInfo[1].usrName);
    }
}
