package com.soltevo.mobius.server.util;

/**
 * The engine did not create a cloned virtual machine.
 */
public class VMCloneException extends VSCException
{
    private static final long serialVersionUID = 6403795377045786122L;

    public VMCloneException(String message)
    {
        super(message);
    }
}
