package com.soltevo.mobius.server.tasks;

import com.soltevo.mobius.server.util.ExceptionUtil;
import com.soltevo.mobius.server.util.VSCException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Transactional
{

    private static final Logger logger = Logger.getLogger(Transactional.class.getName());

    private static String className = Transactional.class.getSimpleName();

    public void rollback(final Task task, String message) throws Exception
    {
        rollback(task, message, null);
    }

    /**
     * Always ends by throwing: the given exception if there is one, otherwise a VSCException built
     * from the message. The rollback-failure note added to message only reaches the caller when e
     * is null.
     */
    public void rollback(final Task task, String message, Exception e) throws Exception
    {
        logger.entering(className, "rollback", new Object[] { task, message, e });
        if (e != null)
            e.printStackTrace();
        try
        {
            task.rollback();
        }
        catch (Exception e2)
        {
            // What to do here?  If rollback fails the damage is done.  The best bet here is to inform
            // the user that the rollback failed after logging it.
            logger.log(Level.SEVERE, "Rollback of task failed.", e2);
            message += "\n\nRollback of task \"" + task.getName() + "\" failed: " + ExceptionUtil.getExceptionMessage(e2);
        }

        Exception throwing = e;
        if (throwing == null)
        {
            throwing = new VSCException(message);
        }
        logger.throwing(className, "rollback", throwing);
        throw throwing;
    }
}
