package com.soltevo.offtap.ndmpcopy;

import com.soltevo.offtap.ndmpcopy.messages.connect.NdmpInvalidAuthException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import stubs.ndmp.NdmpServerStandIn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.Assert.*;

/** The ndmpcopy jobs, run as a user runs them, against the NDMP stand-in on 127.0.0.1:10000. */
public class NdmpCopyJobsTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static Path root;
    private static NdmpServerStandIn filer;

    @BeforeClass
    public static void startFiler() throws IOException {
        root = tmp.getRoot().toPath();
        filer = new NdmpServerStandIn(root, "root", "secret", "127.0.0.1", 10000).start();
    }

    @AfterClass
    public static void stopFiler() throws IOException {
        filer.close();
    }

    /** Runs the tool's main and returns what it printed. */
    private static String ndmpcopy(String... args) {
        // System.out is swapped for a buffer while main runs and restored in finally even if main
        // throws; the buffer is then echoed to the real console so the output still shows in the
        // test log.
        PrintStream console = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            NdmpCopyAdmin.main(args);
        } finally {
            System.setOut(console);
        }
        console.print(buf);
        return buf.toString();
    }

    /** Makes a tree of files with random content, last changed an hour ago. */
    private static Path tree(String name, String... files) throws IOException {
        Path dir = root.resolve(name);
        // Seeding with the name's hash gives each tree the same sizes and bytes on every run; each
        // file holds 0 to 69999 random bytes.
        Random random = new Random(name.hashCode());
        for (String f : files) {
            Path p = dir.resolve(f);
            Files.createDirectories(p.getParent());
            byte[] content = new byte[random.nextInt(70000)];
            random.nextBytes(content);
            Files.write(p, content);
            // Dating files an hour back makes a file rewritten during a test clearly newer than
            // the rest, which the incremental copy relies on.
            Files.setLastModifiedTime(p, FileTime.fromMillis(System.currentTimeMillis() - 3600000));
        }
        return dir;
    }

    private static List<String> files(Path dir) throws IOException {
        try (Stream<Path> walk = Files.walk(dir)) {
            // Returns the sorted relative paths of regular files, leaving out restore_symboltable
            // so that file never counts as a difference between source and copy.
            return walk.filter(Files::isRegularFile).map(p -> dir.relativize(p).toString())
                    .filter(f -> !f.equals("restore_symboltable")).sorted()
                    .collect(Collectors.toList());
        }
    }

    private static void assertSucceeded(String out) {
        assertTrue(out, out.contains("Ndmpcopy: Transfer successful"));
    }

    @Test
    public void fullCopyMatchesTheSourceByteForByte() throws IOException {
        Path src = tree("full", "a.txt", "b.bin", "sub/c.dat", "sub/deeper/d.log");
        assertSucceeded(ndmpcopy("-sa", "root:secret", "127.0.0.1:/full", "127.0.0.1:/full-copy"));
        Path dst = root.resolve("full-copy");
        assertEquals(files(src), files(dst));
        for (String f : files(src)) {
            // Files.mismatch returns -1 only when both files have the same length and content.
            assertEquals(f, -1, Files.mismatch(src.resolve(f), dst.resolve(f)));
        }
    }

    @Test
    public void incrementalCopySendsOnlyWhatChangedSinceTheFullCopy() throws IOException {
        Path src = tree("inc", "kept.txt", "changed.txt");
        assertSucceeded(ndmpcopy("-sa", "root:secret", "127.0.0.1:/inc", "127.0.0.1:/inc-copy"));
        Path dst = root.resolve("inc-copy");
        // kept.txt is removed from the copy and changed.txt rewritten; the level 1 copy must bring
        // over the new content and must not restore kept.txt, which did not change since the full
        // copy.
        Files.delete(dst.resolve("kept.txt"));
        Files.write(src.resolve("changed.txt"), "new".getBytes());

        assertSucceeded(ndmpcopy("-l", "1", "-sa", "root:secret", "127.0.0.1:/inc", "127.0.0.1:/inc-copy"));
        assertEquals("new", new String(Files.readAllBytes(dst.resolve("changed.txt"))));
        assertFalse(Files.exists(dst.resolve("kept.txt")));
    }

    @Test
    public void forcedCopyTakesTheSystemFilesThatAPlainCopyLeavesOut() throws IOException {
        tree("vol", "etc/rc", "data.txt");
        assertSucceeded(ndmpcopy("-sa", "root:secret", "127.0.0.1:/vol", "127.0.0.1:/plain"));
        assertSucceeded(ndmpcopy("-f", "-sa", "root:secret", "127.0.0.1:/vol", "127.0.0.1:/forced"));
        // The plain copy leaves out etc/rc while the -f copy has it, matching the default
        // EXCLUDE_PATH of /etc that -f drops.
        assertEquals("[data.txt]", files(root.resolve("plain")).toString());
        assertEquals("[data.txt, etc/rc]", files(root.resolve("forced")).toString());
    }

    @Test
    public void extraEnvironmentReachesTheDump() throws IOException {
        tree("env", "keep.txt", "scratch.tmp");
        // EXCLUDE=*.tmp is passed through to the dump, so scratch.tmp is left out of the copy.
        assertSucceeded(ndmpcopy("-e", "EXCLUDE=*.tmp", "-sa", "root:secret", "127.0.0.1:/env", "127.0.0.1:/env-copy"));
        assertEquals("[keep.txt]", files(root.resolve("env-copy")).toString());
    }

    @Test
    public void textAuthenticationCopies() throws IOException {
        tree("text", "a.txt");
        assertSucceeded(ndmpcopy("-st", "text", "-dt", "text", "-sa", "root:secret", "127.0.0.1:/text",
                "127.0.0.1:/text-copy"));
        assertEquals("[a.txt]", files(root.resolve("text-copy")).toString());
    }

    @Test
    public void wrongPasswordIsRefused() throws IOException {
        tree("pw", "a.txt");
        String out = ndmpcopy("-sa", "root:wrong", "127.0.0.1:/pw", "127.0.0.1:/pw-copy");
        // The wrong password is reported against the source, and no destination folder is made.
        assertTrue(out, out.contains("Ndmpcopy: Authentication failed for source"));
        assertFalse(Files.exists(root.resolve("pw-copy")));
    }

    @Test
    public void missingSourceFailsTheTransfer() {
        String out = ndmpcopy("-sa", "root:secret", "127.0.0.1:/nosuch", "127.0.0.1:/nosuch-copy");
        // A source with no folder behind it fails the dump, and the tool prints both the dump's
        // failure notice and the overall transfer failure.
        assertTrue(out, out.contains("Notify: dump failed"));
        assertTrue(out, out.contains("Ndmpcopy: Transfer failed"));
    }

    @Test
    public void libraryCallCopiesAFile() throws Exception {
        Path src = tree("lib", "vm/disk.img");
        // Copying one file into /lib2/tempDir places it there as disk.img, without the vm folder
        // above it.
        NDMPCopy.copy("127.0.0.1", "/lib/vm/disk.img", "root", "secret",
                "127.0.0.1", "/lib2/tempDir", "root", "secret");
        assertEquals(-1, Files.mismatch(src.resolve("vm/disk.img"), root.resolve("lib2/tempDir/disk.img")));
    }

    @Test(expected = NdmpInvalidAuthException.class)
    public void libraryCallRaisesInvalidAuthOnAWrongPassword() throws Exception {
        // Where main prints an authentication failure, the library call throws
        // NdmpInvalidAuthException instead.
        NDMPCopy.copy("127.0.0.1", "/lib", "root", "wrong", "127.0.0.1", "/lib3", "root", "wrong");
    }
}
