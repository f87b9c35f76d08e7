package com.soltevo.mobius.server.util;

import java.io.Serializable;

public class ExceptionUtil implements Serializable
{
    private static final long serialVersionUID = -8824906162700369416L;

    private static final String REGEX_CLASSNAME = "([a-zA-Z_$][a-zA-Z0-9_$]*[.])+[a-zA-Z_$][a-zA-Z0-9_$]*";

    /**
     * matches() must cover the whole string: a newline, then "code" with a number, "reason" with
     * one word, and "detail" with one word.
     */
    private static final String REGEX_SERVEREXCEPTION = "\ncode\\s*:\\s[0-9]+\nreason:\\s\\w+\ndetail:\\s\\w+";

    /**
     * Determines the real message to show to the user.  If it can determine the root of the message it will chop off the information before the root to make it easier on the user.
     * 
     * @param e The Throwable to parse for the minimum appropriate user message.
     * @return The parsed user message in String form.
     */
    public static String getExceptionMessage(Throwable e)
    {
        return getExceptionMessage(e.getMessage());
    }

    /**
     * Determines the real message to show to the user.  If it can determine the root of the message it will chop off the information before the root to make it easier on the user.
     * 
     * @param m The String to parse for the minimum appropriate user message.
     * @return The parsed user message.
     */
    public static String getExceptionMessage(String m)
    {
        // A null message, which getMessage() may return, becomes "".
        if (m == null)
        {
            return "";
        }
        if (m.matches(REGEX_SERVEREXCEPTION))
        {
            // 8 is the length of "detail: ", so only the detail word is returned.
            return m.substring(m.indexOf("detail: ") + 8);
        }
        // Removes a dotted class-name prefix, so "java.io.IOException: disk full" becomes "disk
        // full". "Error: x" has no dot and is kept whole.
        if ((m.contains(": ")) && (m.substring(0, m.indexOf(": ")).matches(REGEX_CLASSNAME)))
        {
            return m.substring(m.indexOf(": ") + 2);
        }
        return m;
    }
}
