/*
 * Holds a three-part version as one packed int, generation * 10^6 + major * 10^3 + minor, plus a
 * dotted string of the parsed numbers. Each path into the class ends in the int constructor.
 * create picks the controller constructor. A vserver supplies three part strings and a filer
 * supplies one dotted string. Every part string goes through stripSuffixes. Equality, hashing and
 * ordering all use the packed int, and the atLeast and is helpers compare against the six fixed
 * constants.
 */
package com.soltevo.offtap.data;

import java.io.Serializable;

public class NtapVersion implements Comparable<NtapVersion>, Serializable {

	private static final long serialVersionUID = 3545348702499387687L;

    /**
     * Packed values of the constants: 8.2.0 is 8002000, 8.3.0 is 8003000, 8.3.2 is 8003002, 8.4.0
     * is 8004000, 9.1.0 is 9001000 and 9.2.0 is 9002000.
     */
    public static final NtapVersion SN_0 = new NtapVersion(8, 2, 0);
    
    public static final NtapVersion FS_0 = new NtapVersion(8, 3, 0);
    
    public static final NtapVersion FS_2 = new NtapVersion(8, 3, 2);
    
    public static final NtapVersion LB_0 = new NtapVersion(8, 4, 0);
    
    public static final NtapVersion LB_1 = new NtapVersion(9, 1, 0);
    
    public static final NtapVersion HN_0 = new NtapVersion(9, 2, 0);
    
    /**
     * The factors leave three decimal digits each for major and minor, so the getters decode
     * correctly only while both are between 0 and 999.
     */
    private static final int GEN_FACTOR = 1000000; // Number * 10^6
    private static final int MAJOR_FACTOR = 1000;    // Number * 10^3

    private final int encoded;
    private final String dotDelimited;

    /**
     * Dispatches on the runtime type. A controller that is neither type gets an
     * IllegalArgumentException naming its class, and null reaches the same branch, where
     * ctrl.getClass() throws NullPointerException.
     */
    public static NtapVersion create(NtapController ctrl) {
        if(ctrl instanceof NtapVServer) {
            return new NtapVersion((NtapVServer) ctrl);
        } else if(ctrl instanceof NtapFiler) {
            return new NtapVersion((NtapFiler) ctrl);
        } else {
            throw new IllegalArgumentException(ctrl + " is not a recognized subclass! ( "
                    + ctrl.getClass() + ")");
        }
    }

    /**
     * Produces version 0.0.0.
     */
    protected NtapVersion() {
        this("0", "0", "0");
    }

    public NtapVersion(NtapVServer vserver) {
        this(vserver.getVersionGeneration(), vserver.getVersionMajor(),
                vserver.getVersionMinor());
    }

    public NtapVersion(NtapFiler filer) {
        // "8.3.2" splits into three parts. "8.3" gets minor "0" from the array constructor, and a
        // string without a dot makes index 1 throw ArrayIndexOutOfBoundsException.
        this(filer.getVersion().split("\\."));
    }

    public NtapVersion(String[] dotDelimited) {
        this(dotDelimited[0], dotDelimited[1], dotDelimited.length > 2 ? dotDelimited[2] : "0");
    }

    public NtapVersion(String genStr, String majorStr, String minorStr) {
        // Generation and major must parse or an exception is thrown, while an unparseable minor
        // becomes 0.
        this(stripSuffixes(genStr, false),
                stripSuffixes(majorStr, false), stripSuffixes(minorStr, true));
    }

    public NtapVersion(int gen, int major, int minor) {
        // 8, 3, 2 packs to 8 * 1000000 + 3 * 1000 + 2 = 8003002. The dotted string holds the
        // parsed ints, so "8.3.2P1" prints as "8.3.2".
        encoded = (gen * GEN_FACTOR) + (major * MAJOR_FACTOR) + minor;
        dotDelimited = gen + "." + major + "." + minor;
    }

    private static int stripSuffixes(String vStr, boolean allowJunk) {
    	//Match on any beginning numbers, and get rid of any suffixes
    	if(vStr.matches("^[0-9]+")) return Integer.parseInt(vStr);
        // Digits followed by an uppercase letter keep only the leading digits: "2P1" splits at "P"
        // into "2". Lowercase suffixes such as "2rc" and the empty string match neither pattern.
        if(vStr.matches("(^[0-9]+)([A-Z]+.*$)")) {
        	return Integer.parseInt(vStr.split("[A-Z]", 2)[0]);
        } else if(allowJunk) {
            return 0;
        }
        throw new IllegalArgumentException("Don't know how to parse: " + vStr);
    }

    @SuppressWarnings("unused")
	private static int parseGen(String genStr) {
        if(genStr.matches("^[7890]$")) {
            return Integer.parseInt(genStr);
        }
        throw new IllegalArgumentException("Invalid generation version: " + genStr);
    }

    @SuppressWarnings("unused")
	private static int parseMajor(String majorStr) {
        if(majorStr.matches("^[0-9]{1,3}$")) {
            return Integer.parseInt(majorStr);
        }
        throw new IllegalArgumentException("Invalid major version: " + majorStr);
    }

    @SuppressWarnings("unused")
	private static int parseMinor(String minorStr) {
        if(minorStr.matches("^[0-9]{1,3}$")) {
        	return Integer.parseInt(minorStr);
        } else if(minorStr.matches("^[0-9]{0,3}P[0-9].*")) {
            String minorStrFirst = minorStr.split("P")[0];
            return Integer.parseInt(minorStrFirst);
        }
        return 0;
    }

    public String getGeneration() {
        // 8003002 / 1000000 = 8.
        return String.valueOf(encoded / GEN_FACTOR);
    }

    public String getMajor() {
        // (8003002 / 1000) % 1000 = 8003 % 1000 = 3.
        return String.valueOf((encoded / MAJOR_FACTOR) % MAJOR_FACTOR);
    }

    public String getMinor() {
        // 8003002 % 1000 = 2.
        return String.valueOf(encoded % MAJOR_FACTOR);
    }

    @Override
    public boolean equals(Object obj) {
        // Compares only the packed int, so versions built from "8.3.2P1" and from 8, 3, 2 are
        // equal; a non-version or null gives false.
        if(obj instanceof NtapVersion) {
            return ((NtapVersion) (obj)).encoded == encoded;
        }
        return false;
    }


    public boolean atLeastSN() {
        return compareTo(SN_0) >= 0;
    }

    public boolean atLeastFS() {
        return compareTo(FS_0) >= 0;
    }

    public boolean atLeastFS2() {
        return compareTo(FS_2) >= 0;
    }
    
    public boolean isSNDotZero() {
        return compareTo(SN_0) == 0;
    }
    
    public boolean atLeastLB() {
        return compareTo(LB_0) >= 0;
    }
    
    public boolean atLeastLB_1() {
        return compareTo(LB_1) >= 0;
    }
    
    public boolean atLeastHN() {
        return compareTo(HN_0) >= 0;
    }
    
    public boolean isSNDotAnything() {
    	// True for 8.2.0 up to but not including 8.3.0, for example 8.2.5 (8002005).
    	return compareTo(SN_0) >= 0 && compareTo(FS_0) < 0;
    }

    @Override
    public int hashCode() {
        return encoded;
    }

    @Override
    public String toString() {
        return dotDelimited;
    }

    @Override
    public int compareTo(NtapVersion version) {
        // Only the sign of the result matters to callers: 8.3.2 against 8.3.0 gives 8003002 -
        // 8003000 = 2, so the first sorts after the second.
        return encoded - version.encoded;
    }
}
