/*
 * Gathers version facts for display and returns them in one VersionInfoDto. The application's
 * version, build date and build number come from VersionUtil. The RHEV product name and full
 * version come from the Api that the inherited getRhevApi returns for the request's server info.
 * The java.version property of the server's JVM is added as well. Only a RHEV connection failure
 * is translated into VSCActionException; runtime errors from the API calls propagate unchanged.
 */
package com.soltevo.mobius.server;

import com.google.inject.Inject;
import com.gwtplatform.dispatch.server.ExecutionContext;
import com.gwtplatform.dispatch.server.actionhandler.ActionHandler;
import com.soltevo.mobius.server.rhev.RHEVConnectionException;
import com.soltevo.mobius.server.util.VersionUtil;
import com.soltevo.mobius.shared.VSCActionException;
import com.soltevo.mobius.shared.VersionInfoDto;
import com.soltevo.mobius.shared.action.GetVersionInfoAction;
import com.soltevo.mobius.shared.action.GetVersionInfoActionResult;

import java.util.logging.Logger;

import org.ovirt.engine.sdk.Api;

/**
 * Handler for GetVersionInfo actions.
 */
public class GetVersionInfoActionHandler extends BaseRHEVActionHandler implements
        ActionHandler<GetVersionInfoAction, GetVersionInfoActionResult> {
    private static final String className = GetVersionInfoActionHandler.class.getSimpleName();
    private static final Logger logger = Logger.getLogger(GetVersionInfoActionHandler.class
            .getName());

    @Inject
    public GetVersionInfoActionHandler() {}

    @Override
    public GetVersionInfoActionResult execute(GetVersionInfoAction action, ExecutionContext context)
            throws VSCActionException {
        logger.entering(className, "execute", action);

        // The catch always throws, so execution reaches the result line only after vInfo has been
        // assigned.
        VersionInfoDto vInfo = null;

        try {
            Api rhevApi = getRhevApi(action.getServerInfo());
            // Get the RHEV information.
            String rhevInstance = rhevApi.getProductInfo().getName();
            String rhevVersion = rhevApi.getProductInfo().getFullVersion();
            // This reports the JVM running the server, not the client's browser.
            String javaVersion = System.getProperty("java.version");

            vInfo = new VersionInfoDto(VersionUtil.getVersion(), VersionUtil.getBuildDate(),
                    VersionUtil.getBuildNumber(), rhevInstance, rhevVersion, javaVersion);
        } catch (RHEVConnectionException e) {
            throw new VSCActionException(e);
        }

        GetVersionInfoActionResult result = new GetVersionInfoActionResult(vInfo);

        logger.exiting(className, "execute", result);
        return result;
    }

    /**
     * No state is changed, so there is nothing to reverse.
     */
    @Override
    public void undo(GetVersionInfoAction action, GetVersionInfoActionResult result,
            ExecutionContext context) throws VSCActionException {
        // Nothing to undo
    }

    public Class<GetVersionInfoAction> getActionType() {
        return GetVersionInfoAction.class;
    }

}
