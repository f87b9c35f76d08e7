/*
 * Zips the server's log directory into a timestamped file under /tmp and returns a URL that points
 * to it. execute first opens a RHEV connection from the action's server info. A connection failure
 * aborts the call before any file is written. One millisecond timestamp both names the zip and
 * forms the key query parameter, so the key always equals the numeric part of the file name. The
 * URL reuses the scheme, host and port of the current request and drops its path.
 */
package com.soltevo.mobius.server;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.gwtplatform.dispatch.server.ExecutionContext;
import com.gwtplatform.dispatch.server.actionhandler.ActionHandler;
import com.soltevo.mobius.server.persistence.LogZipUtil;
import com.soltevo.mobius.server.rhev.RHEVConnectionException;
import com.soltevo.mobius.server.rhev.RHEVConnectionManager;
import com.soltevo.mobius.shared.VSCActionException;
import com.soltevo.mobius.shared.action.ExportLogsAction;
import com.soltevo.mobius.shared.action.ExportLogsActionResult;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ExportLogsActionHandler implements ActionHandler<ExportLogsAction, ExportLogsActionResult> {
    private static final String className = ExportLogsActionHandler.class.getName();
    private static final Logger logger = Logger.getLogger(ExportLogsActionHandler.class.getName());

    /**
     * The whole directory is zipped; the file's own name lives only in execute.
     */
    private static final String LOG_DIR = "/var/log/vsc";
    /**
     * A Provider is resolved inside execute, so it yields the request being handled at that moment
     * rather than one fixed when the handler was built.
     */
    private final Provider<HttpServletRequest> requestProvider;
    private final RHEVConnectionManager connectionManager;

    @Inject
    public ExportLogsActionHandler(Provider<HttpServletRequest> requestProvider, RHEVConnectionManager connectionManager) {
        this.requestProvider = requestProvider;
        this.connectionManager = connectionManager;
    }

    @Override
    public ExportLogsActionResult execute(ExportLogsAction action, ExecutionContext context) throws VSCActionException {
        logger.entering(className, "execute", action);

        try {
            connectionManager.createConnection(action.getServerInfo());
        } catch (RHEVConnectionException e) {
            throw new VSCActionException(e);
        }

        // For example, a currentTime of 1700000000000 writes /tmp/vsc_logs_1700000000000.zip and
        // produces ?key=1700000000000.
        long currentTime = System.currentTimeMillis();

        try {
            LogZipUtil.zipDirectory(LOG_DIR, "/tmp/vsc_logs_" + currentTime + ".zip");

            String url = requestProvider.get().getRequestURL().toString();
            int index = url.indexOf("://") + 3;
            int urlIndex = url.indexOf("/", index);
            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append(url.substring(0, urlIndex));
            urlBuilder.append("/logs");
            urlBuilder.append("?key=");
            urlBuilder.append(currentTime);

            logger.finer("Zipped Log URL: " + urlBuilder.toString());
            ExportLogsActionResult result = new ExportLogsActionResult(urlBuilder.toString());
            return result;
        } catch (IOException e) {
            logger.throwing(className, "execute", e);
            e.printStackTrace();
            throw new VSCActionException(e);
        }
    }

    @Override
    public void undo(ExportLogsAction action, ExportLogsActionResult result, ExecutionContext context) throws VSCActionException {}

    public Class<ExportLogsAction> getActionType() {
        return ExportLogsAction.class;
    }

}
