/*
 * Checked exception whose single message and single cause constructors pass the text through
 * ExceptionUtil.getExceptionMessage. That strips a leading class-name prefix or keeps only the
 * server detail. The message-plus-cause and four-argument constructors store the message
 * unchanged.
 */
package com.soltevo.mobius.server.util;

public class VSCException extends Exception
{
    private static final long serialVersionUID = -4628986264790521275L;

    public VSCException()
    {
        super();
    }

    public VSCException(String message)
    {
        super(ExceptionUtil.getExceptionMessage(message));
    }

    public VSCException(Throwable cause)
    {
        super(ExceptionUtil.getExceptionMessage(cause), cause);
    }

    public VSCException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public VSCException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace)
    {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
