/*
 * Runs FilerLocator.main with its inventory path taken from the filer_props system property and
 * checks what it prints to System.out. It then loads broken inventories through the private
 * constructor to read the refusal messages. Both tests set filer_props globally, and refusal
 * replaces it for each inventory, so the property left behind depends on which test ran last.
 */
package com.soltevo.offtap.utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

public class FilerLocatorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void mainPrintsEachFilerOnceWithAliasesAndContacts() throws Exception {
        System.setProperty("filer_props", new File(getClass().getResource("/FilerLocator.properties").toURI()).getPath());
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Output is captured with auto-flush, and System.out is restored in the finally block even
        // if main throws.
        System.setOut(new PrintStream(buf, true));
        try {
            FilerLocator.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        List<String> filers = new ArrayList<String>();
        // \R splits on any kind of line break, and only lines starting with FilerInfo[ are
        // counted.
        for (String line : buf.toString().split("\\R")) {
            if (line.startsWith("FilerInfo[")) filers.add(line);
        }
        assertEquals(2, filers.size());
        // The two entries can come in either order, so the one named filer1 is picked by its
        // content.
        String f1 = filers.get(0).contains("name=filer1,") ? filers.get(0) : filers.get(1);
        assertTrue(f1, f1.contains("aliases=[filer1-mgmt, lab-a]") && f1.contains("contacts=[storage-team@example.com]"));
        assertTrue(buf.toString().contains("*** 2 entries."));
        assertFalse(buf.toString().contains("secret"));
        // After main has run, getInstance resolves the alias lab-a to filer1.
        assertEquals("filer1", FilerLocator.getInstance().getFiler("lab-a").getName());
    }

    @Test
    public void duplicateNameOrAliasIsRefused() throws Exception {
        assertTrue(refusal("a.name=x\nb.name=x\n").contains("Duplicate name detected: x"));
        assertTrue(refusal("a.name=x\na.aliases=z\nb.name=y\nb.aliases=z\n").contains("Duplicate alias detected: z"));
    }

    // Loads the inventory as getInstance does, with a fresh locator, and returns why it was refused.
    private String refusal(String inventory) throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), inventory.getBytes("ISO-8859-1"));
        System.setProperty("filer_props", file.getPath());
        Constructor<FilerLocator> constructor = FilerLocator.class.getDeclaredConstructor();
        // The constructor is private, so it is opened through reflection to build a fresh locator
        // for each inventory.
        constructor.setAccessible(true);
        try {
            constructor.newInstance();
        } catch (InvocationTargetException e) {
            // The message is two causes deep: InvocationTargetException wraps the constructor's
            // exception, and that exception's own cause holds the message.
            return e.getCause().getCause().getMessage();
        }
        // Reached only when the constructor accepted the inventory, which fails the calling
        // assertion.
        throw new AssertionError("accepted " + inventory);
    }
}
