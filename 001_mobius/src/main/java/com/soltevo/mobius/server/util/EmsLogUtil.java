/*
 * Sends an INFO-level message for the given controller through ControllerManager.emsLogger, tagged
 * with the application name and VmCloner.version. Any exception is discarded, so callers never
 * fail because of it.
 */
package com.soltevo.mobius.server.util;

import com.soltevo.mobius.server.cloning.VmCloner;
import com.soltevo.offtap.ControllerManager;
import com.soltevo.offtap.EmsLogLevel;

public class EmsLogUtil
{
    public static void logToEms(ControllerManager cm, String controllerId, String message)
    {
        try
        {
            cm.emsLogger(controllerId, message, EmsLogLevel.INFO, "Virtual Storage Console for Red Hat Enterprise Virtualization", VmCloner.version);
        }
        catch (Exception e)
        {
        }
    }
}
