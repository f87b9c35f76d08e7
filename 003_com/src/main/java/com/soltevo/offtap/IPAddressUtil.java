package com.soltevo.offtap;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Static helpers that turn IP address text into numeric parts and build IPv6 netmasks and network
 * strings.
 */
public class IPAddressUtil {
    
    private static Logger logger = Logger.getLogger(IPAddressUtil.class);
    
    public static final String IPv4_REGEX =
            "\\b(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\b";
    public static final Pattern IPv4_PATTERN = Pattern.compile(IPv4_REGEX);

    /**
     ** Create an IPv4 style IP address from a String.  Not meant
     ** for IPv6 support!!!
     **
     ** 'ip' is an IP address in "a.b.c.d" form, where each part of the
     ** address is an integer in range [0-255].
     **
     ** If 'ip' is not a valid IPv4 address, the method returns null.
     */
    public static byte[] textToNumericFormatV4(String ip) {
        logger.trace("textToNumericFormatV4(" + ip + "): enter");
        byte[] addr = null;
        
        // matches() requires the whole string to fit the pattern, so the \b anchors add nothing
        // here. 'ip' must not be null, since Pattern.matcher throws on null.
        Matcher m = IPv4_PATTERN.matcher(ip);
        if (!m.matches()) {
            logger.warn("textToNumericFormatV4(" + ip + "): not an IP address, " + "returning null");
        } else {
            // The pattern has already matched, so the split always yields exactly four numeric
            // tokens.
            String[] tokens = ip.split("\\.");
            addr = new byte[4];
            try {
                for (int i = 0; i < 4; i++) {
                    // The value is within 0..255 here, so 200 is stored as byte -56 and 255 as -1.
                    int temp = Integer.parseInt(tokens[i]);
                    
                    /* parts above 127 wrap to negative byte values */
                    addr[i] = (byte) temp;
                }
            } catch (NumberFormatException e) {
                logger.error("textToNumericFormatV4(" + ip + "): " + e.getMessage() + ", returning null");
            }
        }
        
        logger.trace("textToNumericFormatV4(" + ip + "): exit");
        return addr;
    }
    
    /**
     * Parses an IPv6 address into eight 16-bit groups, e.g. "fe80::1" gives
     * [0xfe80,0,0,0,0,0,0,1]. Returns null for text without ':', for ":::", for dotted IPv4 tails,
     * for empty or non-hex groups and for too many groups.
     */
    public static int[] textToNumericFormatV6(String ipString) {
        final int IPV6_PART_COUNT = 8;
        
        if (!ipString.contains(":")) {
            /* not IPv6 address */
            return null;
        } else if (ipString.contains(":::")) {
            /* invalid address */
            return null;
        } else if (ipString.contains(".")) {
            /* embedded IPv4 notation is not supported */
            return null;
        }
        
        int[] ipArray = new int[IPV6_PART_COUNT];
        int parts;
        int frontParts = 0;
        int backParts = 0;
        // With limit 2, only the first "::" splits. A second "::" stays in the back half, and its
        // empty group is rejected below, e.g. "1::2::3".
        String[] addressHalves = ipString.split("::", 2);
        
        // parts before the "::"
        if (!addressHalves[0].equals("")) {
            // With a positive limit, trailing empty strings are kept, so a single trailing ':' is
            // rejected as an empty group. More than eight groups leave ':' inside the eighth
            // element, which then fails hex parsing.
            String[] parts1 = addressHalves[0].split(":", 8);
            try {
                for (int i = 0; i < parts1.length; i++) {
                    if (parts1[i].equals("")) {
                        return null;
                    }
                    ipArray[i] = Integer.parseInt(parts1[i], 16);
                }
                frontParts = parts1.length;
            } catch (NumberFormatException ex) {
                return null;
            }
        } else {
            /* address starts with "::" */
            frontParts = 1;
        }
        
        if (addressHalves.length > 1) {
            // parts after the "::", filled in from the end
            if (!addressHalves[1].equals("")) {
                String[] parts2 = addressHalves[1].split(":", 8);
                try {
                    for (int i = 0; i < parts2.length; i++) {
                        // The back half is filled from the end: for "::a:b", b lands in slot 7 and
                        // a in slot 6.
                        int partsIndex = parts2.length - i - 1;
                        if (parts2[partsIndex].equals("")) {
                            return null;
                        }
                        int bytesIndex = IPV6_PART_COUNT - i - 1;
                        ipArray[bytesIndex] = Integer.parseInt(parts2[partsIndex], 16);
                    }
                    backParts = parts2.length;
                } catch (NumberFormatException ex) {
                    return null;
                }
            } else {
                /* address ends with "::" */
                backParts = 1;
            }
        }
        
        // If we computed too many parts?
        parts = frontParts + backParts;
        // Rejects addresses whose groups and "::" cannot fit in eight slots.
        if (parts > IPV6_PART_COUNT) {
            return null;
        }
        
        // had no :: so all parts must be filled
        if (addressHalves.length == 1 && (parts != 8)) {
            return null;
        }
        return ipArray;
    }
    
    // Obtain an InetAddress instance from a host, be it an IPv4 address or
    // name, or an IPv6 address.  The goal is to *not* do a DNS lookup
    // when the host is already an IPv4 address.
    static public InetAddress getInetAddress(String host) throws UnknownHostException {
        // A dotted IPv4 string is wrapped by getByAddress with 'host' kept as its name. Anything
        // else is resolved by getByName, and UnknownHostException reaches the caller.
        InetAddress inetAddr = null;
        byte[] address = textToNumericFormatV4(host);
        
        if (address == null) {
            inetAddr = InetAddress.getByName(host);
            logger.trace("getInetAddress(" + host + "): DNS lookup");
        } else {
            inetAddr = InetAddress.getByAddress(host, address);
            logger.trace("getInetAddress(" + host + "): *no* DNS lookup, IP address used");
        }
        
        return inetAddr;
    }
    
    /**
     * Like getInetAddress, but it returns the textual address. It returns null and logs a warning
     * instead of throwing when the host cannot be resolved.
     */
    static public String getIPAddress(String host) {
        InetAddress inetAddr = null;
        String ip = null;
        byte[] address = textToNumericFormatV4(host);
        
        try {
            if (address == null) {
                inetAddr = InetAddress.getByName(host);
                ip = inetAddr.getHostAddress();
                logger.trace("getIPAddress(" + host + "): DNS lookup resulted in " + ip);
            } else {
                inetAddr = InetAddress.getByAddress(host, address);
                ip = inetAddr.getHostAddress();
                logger.trace("getIPAddress(" + host + "): *no* DNS lookup, ip is " + ip);
            }
        } catch (UnknownHostException e) {
            logger.warn("getIPAddress: failed to find ip address for " + host + ". " + e.getMessage());
        }
        
        return ip;
    }
    
    /**
     * Builds eight 16-bit groups with the first prefixLength bits set. For example, 20 gives
     * ffff:f000:0:0:0:0:0:0 and 128 gives all ffff. A prefix above 128 matches no branch and
     * leaves all zeros.
     */
    public static int[] buildIpV6Netmask(int prefixLength){
        int[] mask = new int[8];

        if (prefixLength <= 16){
            // The & 0xffff drops bits shifted above 16, e.g. 0xFFFF << 12 keeps only 0xf000.
            mask[0] = (0xFFFF << (16 - prefixLength)) & 0xffff;
            mask[1] = 0;
            mask[2] = 0;
            mask[3] = 0;
            mask[4] = 0;
            mask[5] = 0;
            mask[6] = 0;
            mask[7] = 0;

        }else if (prefixLength > 16 && prefixLength <= 32){
            mask[0] = 0xffff;
            mask[1] = (0xFFFF << (32 - prefixLength)) & 0xffff;
            mask[2] = 0;
            mask[3] = 0;
            mask[4] = 0;
            mask[5] = 0;
            mask[6] = 0;
            mask[7] = 0;
        }else if (prefixLength > 32 && prefixLength <= 48 ) {
            mask[0] = 0xffff;
            mask[1] = 0xffff;
            mask[2] = (0xFFFF << (48 - prefixLength)) & 0xffff;
            mask[3] = 0;
            mask[4] = 0;
            mask[5] = 0;
            mask[6] = 0;
            mask[7] = 0;

        }else if (prefixLength > 48 && prefixLength <= 64) {
            mask[0] = 0xffff;
            mask[1] = 0xffff;
            mask[2] = 0xffff;
            mask[3] = (0xFFFF << (64 - prefixLength)) & 0xffff;
            mask[4] = 0;
            mask[5] = 0;
            mask[6] = 0;
            mask[7] = 0;

        }else if (prefixLength > 64 && prefixLength <= 80) {
            mask[0] = 0xffff;
            mask[1] = 0xffff;
            mask[2] = 0xffff;
            mask[3] = 0xffff;
            mask[4] = (0xFFFF << (80 - prefixLength)) & 0xffff;
            mask[5] = 0;
            mask[6] = 0;
            mask[7] = 0;

        }else if (prefixLength > 80 && prefixLength <= 96) {
            mask[0] = 0xffff;
            mask[1] = 0xffff;
            mask[2] = 0xffff;
            mask[3] = 0xffff;
            mask[4] = 0xffff;
            mask[5] = (0xFFFF << (96 - prefixLength)) & 0xffff;
            mask[6] = 0;
            mask[7] = 0;

        }else if (prefixLength > 96 && prefixLength <= 112) {
            mask[0] = 0xffff;
            mask[1] = 0xffff;
            mask[2] = 0xffff;
            mask[3] = 0xffff;
            mask[4] = 0xffff;
            mask[5] = 0xffff;
            mask[6] = (0xFFFF << (112 - prefixLength)) & 0xffff;
            mask[7] = 0;

        }else if (prefixLength > 112 && prefixLength <= 128) {
            mask[0] = 0xffff;
            mask[1] = 0xffff;
            mask[2] = 0xffff;
            mask[3] = 0xffff;
            mask[4] = 0xffff;
            mask[5] = 0xffff;
            mask[6] = 0xffff;
            mask[7] = (0xFFFF << (128 - prefixLength)) & 0xffff;
        }

        return mask;

    }

    /**
     * Get the network of an address: an IPv4 address with a dotted netmask, e.g. "10.1.2.3" and
     * "255.255.0.0" give "10.1.0.0"; an IPv6 address with a prefix length or a netmask, e.g.
     * "fe80::1" and "64" give "fe80:0:0:0:0:0:0:0". Null when either cannot be read.
     */
    public static String getNetwork(String ip, String netmask) {
        if (ip == null || netmask == null) {
            return null;
        }
        int[] ipV6 = textToNumericFormatV6(ip);
        if (ipV6 != null) {
            int[] maskV6 = netmask.contains(":") ? textToNumericFormatV6(netmask)
                    : netmask.matches("\\d{1,3}") ? buildIpV6Netmask(Integer.parseInt(netmask)) : null;
            return maskV6 == null ? null : getIpV6Network(ipV6, maskV6);
        }
        byte[] ipV4 = textToNumericFormatV4(ip);
        byte[] maskV4 = textToNumericFormatV4(netmask);
        if (ipV4 == null || maskV4 == null) {
            return null;
        }
        return String.format("%d.%d.%d.%d", ipV4[0] & maskV4[0] & 0xff, ipV4[1] & maskV4[1] & 0xff,
                ipV4[2] & maskV4[2] & 0xff, ipV4[3] & maskV4[3] & 0xff);
    }

    /**
     * Get the network in a IPv6 subnet
     *
     * @param ip  an IPv6 address
     * @param netmask  subnet of the ip address
     * @return the IPv6 network
     *
     **/
    public static String getIpV6Network(int[] ip, int[] netmask){
        // both arrays must hold the eight parts of an IPv6 address
        if (ip.length != 8 || netmask.length != 8) {
            return null;
        }
        // Each group of the result is the address group ANDed with the mask group.
        int[] netArray = new int[8];
        for (int i = 0; i < 8; i++){
            netArray[i] = (ip[i] & netmask[i]);
        }
        // Groups are printed in lower-case hex without leading zeros and without "::" shortening,
        // e.g. "2001:db8:0:0:0:0:0:0".
        String network = String.format("%s:%s:%s:%s:%s:%s:%s:%s",
                Integer.toHexString(netArray[0]), Integer.toHexString(netArray[1]), Integer.toHexString(netArray[2]),
                Integer.toHexString(netArray[3]),Integer.toHexString(netArray[4]), Integer.toHexString(netArray[5]),
                Integer.toHexString(netArray[6]),Integer.toHexString(netArray[7])
        );
        return network;
    }
}
