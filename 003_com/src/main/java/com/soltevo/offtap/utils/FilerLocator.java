/*
 * Builds, once per JVM, a lookup from filer names and aliases to FilerInfo entries read from a
 * properties file, whose path comes from the system property filer_props or a default path. Each
 * distinct key prefix before the first dot becomes one FilerInfo. Its name and each alias are
 * registered as keys that point to the same object, and any clash aborts construction with a
 * RuntimeException. After that, getFiler is a plain map lookup.
 */
package com.soltevo.offtap.utils;

import java.io.FileInputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;

public class FilerLocator {
    private static final String DEFAULT_PROPS_FILENAME = "src/test/resources/FilerLocator.properties";

    private static final String PROPS_FILENAME_KEY = "filer_props";

    private Map<String, FilerInfo> nameToInfo = new HashMap<String, FilerInfo>();

    // Initialization on demand holder idiom: thread-safe without synchronized
    private static class FilerLocatorSingleton {
        /**
         * If construction throws, the first getInstance call fails with
         * ExceptionInInitializerError and later calls fail with NoClassDefFoundError.
         */
        public static final FilerLocator INSTANCE = new FilerLocator();
    }

    public static FilerLocator getInstance() {
        return FilerLocatorSingleton.INSTANCE;
    }

    // private constructor enforces singleton
    private FilerLocator() {
        Properties props = new Properties();
        String filename = System.getProperty(PROPS_FILENAME_KEY, DEFAULT_PROPS_FILENAME);
        try {
            FileInputStream in = new FileInputStream(filename);
            try {
                props.load(in);
            } finally {
                in.close();
            }
            HashSet<String> processedTags = new HashSet<String>();
            for (Object key : props.keySet()) {
                // For "f1.hostname" the tag is "f1"; a key with no dot makes substring throw, and
                // that is wrapped below.
                int delim = key.toString().indexOf('.');
                String currTag = key.toString().substring(0, delim);
                if (!processedTags.contains(currTag)) {
                    // get unique info guts
                    processedTags.add(currTag);

                    // NOTE: FilerInfo does all the magic in the constructor...
                    FilerInfo info = new FilerInfo(props, currTag);

                    // A missing name property gives a null name, so a second entry without a name
                    // is reported as a duplicate.
                    if (nameToInfo.containsKey(info.getName())) {
                        dump(); // for debugging, not really clean exit here
                        throw new RuntimeException("ERROR: near tag ["
                                + currTag
                                + "] Duplicate name detected: "
                                + info.getName()
                                + " in entry: " + info);
                    }
                    nameToInfo.put(info.getName(), info);
                    for (String alias : info.getAliases()) {
                        // An alias that equals any name or alias already registered, including
                        // this entry's own name, is rejected.
                        if (nameToInfo.containsKey(alias)) {
                            dump(); // for debugging, not really clean exit here
                            throw new RuntimeException("ERROR: near tag ["
                                    + currTag
                                    + "] Duplicate alias detected: "
                                    + alias
                                    + " in entry: " + info);
                        }
                        nameToInfo.put(alias, info);
                    }

                    // A missing contact list only prints a warning; the entry is still registered.
                    if (info.getContacts().isEmpty()) {
                        System.err.println("WARN: Missing support contacts: " + info);
                    }
                }
            }
        } catch (Exception e) {
            // Every failure, including a missing file or an unreadable file, is wrapped here.
            throw new RuntimeException("Unknown error", e); // this is bad, die hard
        }
    }

    public FilerInfo getFiler(String nameOrAlias) {
        // Returns null for an unknown name or alias.
        return nameToInfo.get(nameOrAlias);
    }

    public void dump() {
        HashSet<String> uniqueNames = new HashSet<String>();
        int count = 0;

        // An entry appears once for its name and once for each alias, so names are collected into
        // a set so each filer prints once.
        for (FilerInfo info : nameToInfo.values()) {
            uniqueNames.add(info.getName());
        }

        for (String key : uniqueNames) {
            System.out.println("FilerInfo[" + ++count + "]: "
                    + nameToInfo.get(key).toString());
        }
        System.out.println("*** " + uniqueNames.size() + " entries.");
    }

    public static void main(String[] args) {
        FilerLocator locator = FilerLocator.getInstance();
        System.out.println("*** BEGIN FilerInfo List ***");
        locator.dump();
        System.out.println("*** END FilerInfo List ***");
    }
}
