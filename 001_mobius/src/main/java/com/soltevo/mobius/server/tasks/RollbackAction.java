package com.soltevo.mobius.server.tasks;

/**
 * One step that undoes part of a task when the task fails.
 */
public abstract class RollbackAction
{
    public abstract void rollback() throws RollbackFailedException;

    public abstract String getDescription();

    @Override
    public String toString()
    {
        return getDescription();
    }
}
