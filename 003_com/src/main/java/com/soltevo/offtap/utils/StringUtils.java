package com.soltevo.offtap.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * String helper methods
 *
 */
public class StringUtils {
    /**
     * Matches any single character that is not an ASCII letter, digit, underscore or hyphen, so
     * underscore and hyphen are kept.
     */
    private static final String NON_ALPHANUMERIC = "[^A-Za-z0-9_\\-]";

    /**
     * @param base String to check another String is in.
     * @param lookingFor String to look for.
     * @return boolean true if the base String contains the "lookingFor" String.
     */
    public static boolean contains(String base, String lookingFor) {
        // A null on either side gives false rather than an exception.
        if (base != null && lookingFor != null)
            return base.contains(lookingFor);

        return false;
    }

    /**
     * @param input String
     * @param replacement uses to back fill the slots where non-alpha-numbers
     * are
     * @return String with removed Non AlphaNumeric
     */
    public static String replaceNonAlphanumerics(String input, String replacement) {
        // Each disallowed character is replaced on its own, so "a b!" with "_" gives "a_b_". Input
        // must not be null. The replacement is a regex replacement string, so "$" and "\" in it
        // are special.
        return input.replaceAll(NON_ALPHANUMERIC, replacement);
    }

    /**
     * @param incoming String
     * @return boolean if not empty String.
     */
    public static boolean isReal(String incoming) {
        // Null, empty and whitespace-only strings all count as not real.
        if (incoming == null || incoming.length() == 0 || incoming.trim().length() == 0)
            return false;

        return true;
    }

    /**
     * @return String getLineSeparator
     */
    public static String getNewLine() {
        // This is the platform line separator, not a fixed "\n".
        return System.getProperty("line.separator");
    }

    /**
     * @param incoming String
     * @return boolean if String is numeric
     */
    public static boolean isNumeric(String incoming) {
        boolean retVal = true;

        // Blank input is rejected before parsing.
        if (incoming == null || incoming.length() == 0 || incoming.trim().length() == 0)
            retVal = false;
        else {
            try {
                // The whole string must parse as a long. " 12", "1.5" and values outside the long
                // range all give false, while "-7" and "+7" give true.
                Long.parseLong(incoming);
            } catch (NumberFormatException e) {
                retVal = false;
            }
        }

        return retVal;
    }

    /**
     * @param incoming String
     * @return boolean is an emptyString
     */
    public static boolean isEmpty(String incoming) {
        // Whitespace-only strings count as empty here.
        return !isReal(incoming);
    }

    /**
     * @param incoming String
     */
    public static void failOnAnyEmpty(String... incoming) {
        // Passing no arguments never throws.
        for (String curr : incoming) {
            if (!isReal(curr)) {
                // The message lists every argument, not just the blank one, with null shown as
                // "null".
                StringBuffer message = new StringBuffer();

                message.append("Insufficient arguments of: ");

                for (String item : incoming) {
                    message.append(item);
                    message.append(", ");
                }

                // This drops the trailing ", " after the last item.
                if (incoming.length > 0)
                    message.setLength(message.length() - 2);

                throw new IllegalArgumentException(message.toString());
            }
        }
    }

    /**
     * @param theString String
     * @param toFind char to search
     * @return int
     */
    public static int count(String theString, char toFind) {
        int retVal = 0;

        // A blank string returns 0 even when toFind is a space, so "   " with ' ' gives 0.
        if (isEmpty(theString))
            return 0;

        for (char c : theString.toCharArray())
            if (c == toFind)
                retVal++;

        return retVal;
    }

    /**
     * @param incoming String to build padding over
     * @param pad the string padding to use
     * @param length the length to pad the string out to
     */
    public static String frontPad(String incoming, String pad, int length) {
        // A blank incoming or pad, or a length of zero or less, returns incoming unchanged.
        if (isReal(incoming) && isReal(pad) && length > 0) {
            // The whole pad is prepended each time, so the result can exceed length: "7", "ab", 4
            // gives "abab7".
            while (incoming.length() < length)
                incoming = pad + incoming;
        }

        return incoming;
    }

    /**
     * @param fullString
     * @param delimiter
     * @return String
     */
    public static String getPartAfterLast(String fullString, String delimiter) {
        // "a/b/c" with "/" gives "c". A trailing delimiter gives "". A null argument or an absent
        // delimiter returns fullString as is.
        if (fullString != null && delimiter != null) {
            int lastIndexOf = fullString.lastIndexOf(delimiter);
            if (lastIndexOf != -1) {
                return fullString.substring(lastIndexOf + delimiter.length());
            }
        }
        return fullString;
    }

    /**
     * @param theValue
     * @param size
     * @return Modified list
     */
    public static List<String> splitIntoChunks(String theValue, int size) {
        List<String> retVal;

        // Null or a value shorter than size goes to Utils.toList instead of being chunked.
        if (theValue == null || theValue.length() < size)
            retVal = Utils.toList(theValue);
        else {
            StringBuffer retVal0 = new StringBuffer();
            List<String> strings = new ArrayList<>();

            for (int i = 0; i < theValue.length(); i++) {
                retVal0.append(theValue.charAt(i));

                // "abcdefg" with size 3 gives "abc", "def", "g". A size of 1 or less puts each
                // character in its own chunk.
                if (retVal0.length() >= size) {
                    strings.add(retVal0.toString());
                    retVal0.setLength(0);
                }
            }

            if (retVal0.length() > 0)
                strings.add(retVal0.toString());

            retVal = strings;
        }

        return retVal;
    }

    /**
     *
     * @param length
     * @return The string
     */
    public static String getStringOfLength(int length) {
        String retVal = "";

        for (int i = 0; i < length; i++) {
            // Digits cycle 0 to 9, so 12 gives "012345678901". Zero or a negative length gives "".
            retVal += (i % 10);
        }

        return retVal;
    }

    /**
     * @param incoming String
     * @param delimiter String
     * @return list of String from splitting the incoming String by the delimiter.
     */
    public static List<String> splitIntoList(String incoming, String delimiter) {
        List<String> retVal = new ArrayList<>();

        // A null argument gives an empty list.
        if (incoming != null && delimiter != null) {
            // The delimiter is a regex, and trailing empty strings are dropped: "a,b,," gives [a,
            // b], but "a,,b" keeps the empty middle entry.
            String[] asArray = incoming.split(delimiter);

            for (String curr : asArray) {
                retVal.add(curr);
            }
        }

        return retVal;
    }

}
