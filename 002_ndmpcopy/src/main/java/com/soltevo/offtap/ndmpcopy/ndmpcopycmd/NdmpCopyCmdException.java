/*
 * Checked exception whose message describes an invalid command-line argument or combination.
 */
package com.soltevo.offtap.ndmpcopy.ndmpcopycmd;

public class NdmpCopyCmdException
    extends Exception
{
    public NdmpCopyCmdException(String errorMsg)
    {
        super (errorMsg);
    }
}
