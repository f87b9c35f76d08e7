/*
 * Serves a dispatch request to destroy one storage domain: execute builds a StorageDomainUtil from
 * the action's server info, hands it the domain id, and returns an empty result. Failures become
 * VSCActionException. A ServerException passes on only its detail text. Connection, NetApp API,
 * I/O and VSC failures are wrapped whole. undo does nothing, so a destroyed domain is not brought
 * back, and getActionType binds this handler to DestroyStorageDomainAction.
 */
package com.soltevo.mobius.server;

import com.google.inject.Inject;
import com.gwtplatform.dispatch.server.ExecutionContext;
import com.gwtplatform.dispatch.server.actionhandler.ActionHandler;
import com.soltevo.mobius.server.domain.StorageDomainUtil;
import com.soltevo.mobius.server.rhev.RHEVConnectionException;
import com.soltevo.mobius.server.util.VSCException;
import com.soltevo.mobius.shared.VSCActionException;
import com.soltevo.mobius.shared.action.DestroyStorageDomainAction;
import com.soltevo.mobius.shared.action.DestroyStorageDomainActionResult;

import java.io.IOException;
import java.util.logging.Logger;

import netapp.manage.NaAPIFailedException;
import netapp.manage.NaAuthenticationException;
import netapp.manage.NaProtocolException;

import org.ovirt.engine.sdk.exceptions.ServerException;

/**
 * Handler for DestroyStorageDomain actions.
 */
public class DestroyStorageDomainActionHandler implements
        ActionHandler<DestroyStorageDomainAction, DestroyStorageDomainActionResult> {
    /**
     * Simple class name used as the source class in the entering, exiting and throwing log
     * records.
     */
    private static final String className = DestroyStorageDomainActionHandler.class.getSimpleName();
    private static final Logger logger = Logger.getLogger(DestroyStorageDomainActionHandler.class
            .getName());

    @Inject
    public DestroyStorageDomainActionHandler() {}

    @Override
    public DestroyStorageDomainActionResult execute(DestroyStorageDomainAction action,
            ExecutionContext context) throws VSCActionException {
        logger.entering(className, "execute");

        try {
            // A new helper is built on every call from the server info in the request, so the
            // handler keeps no connection state between calls.
            StorageDomainUtil sdUtil = new StorageDomainUtil(action.getServerInfo());
            sdUtil.destroyStorageDomain(action.getDomainId());
            logger.exiting(className, "execute");
            return new DestroyStorageDomainActionResult();
        } catch (ServerException e) {
            // The stack trace goes to standard error as well as to the logger, and only the
            // server's detail message is carried into the thrown exception.
            e.printStackTrace();
            logger.throwing(className, "execute", e);
            throw new VSCActionException(e.getDetail());
        } catch (RHEVConnectionException | NaAuthenticationException | NaAPIFailedException
                | NaProtocolException | IOException | VSCException e) {
            // Wrapped before logging, so the log records the exception that actually leaves the
            // method.
            VSCActionException actionExc = new VSCActionException(e);
            logger.throwing(className, "execute", actionExc);
            throw actionExc;
        }
    }

    /**
     * Empty: a destroy cannot be reversed through the dispatcher.
     */
    @Override
    public void undo(DestroyStorageDomainAction action, DestroyStorageDomainActionResult result,
            ExecutionContext context) throws VSCActionException {}

    public Class<DestroyStorageDomainAction> getActionType() {
        return DestroyStorageDomainAction.class;
    }
}
