package com.soltevo.mobius.server.tasks;

import com.soltevo.mobius.server.util.VSCException;

/**
 * A rollback step could not undo its part of a task.
 */
public class RollbackFailedException extends VSCException
{
    private static final long serialVersionUID = 3962203413766735466L;

    public RollbackFailedException(String message)
    {
        super(message);
    }

    public RollbackFailedException(Throwable cause)
    {
        super(cause);
    }

    public RollbackFailedException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
