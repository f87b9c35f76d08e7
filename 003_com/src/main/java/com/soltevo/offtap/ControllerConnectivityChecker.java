package com.soltevo.offtap;

import com.soltevo.offtap.data.NtapConnectionInfo;
import com.soltevo.offtap.data.NtapController;

import java.io.IOException;

import netapp.manage.NaAPIFailedException;
import netapp.manage.NaAuthenticationException;
import netapp.manage.NaProtocolException;
import netapp.manage.NaServer;

import org.apache.log4j.Logger;

public class ControllerConnectivityChecker {
    
    private static final Logger logger = Logger.getLogger(ControllerConnectivityChecker.class);
    private ControllerUtil controllerUtil;
    
    public ControllerConnectivityChecker(ControllerUtil util) {
        controllerUtil = util;
    }
    
    /**
     * Verifies connectivity to the server described by the given connection info
     * without adding it to the managed list.
     * @return the controller for server type 1, otherwise null
     * @throws NaAuthenticationException
     * @throws NaAPIFailedException
     * @throws NaProtocolException
     * @throws IOException
     */
    public NtapController verifyConnectivity(NtapConnectionInfo info)
            throws NaAuthenticationException, NaAPIFailedException,
            NaProtocolException, IOException {
        logger.debug("verifyControllerConnectivity: " + info);
        NtapController returnMe = null;
        
        NaServer naServer = null;
        try {
        if (1 == info.getServerType()) {
            naServer = controllerUtil.getNaServer(info, true);
            returnMe = controllerUtil.getController(info, naServer);
        } else if (4 == info.getServerType()) {
            naServer = controllerUtil.setDfmNaServer(info);
            controllerUtil.verifyDFM(naServer);
        }
        } finally {
        if (naServer != null) {
            naServer.close();
        }
        }
        return returnMe;
    }
    
}
