/*
 * Reads and changes the SNMP trap host list of a controller over ZAPI. getSnmpHosts returns the
 * current trap host addresses, and the add and delete methods call it first so that they send a
 * change only when one is needed. After a successful change, blastCacheValues is called with the
 * "snmp-" prefix. Every failure reaches the caller as NaAPIFailedException.
 */
package com.soltevo.offtap;

import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.utils.StatsCollector;

import java.util.Collection;
import java.util.HashSet;

import netapp.manage.NaAPIFailedException;
import netapp.manage.NaElement;
import netapp.manage.NaServer;

class SnmpUtil extends BaseControllerUtil {

    SnmpUtil(ControllerUtil controllerUtil, OfftapPreferences prefs) {
        super(controllerUtil, prefs);
    }
    
    Collection<String> getSnmpHosts(NtapController vserver, NaServer naServer, boolean exceptionOnNotEnabled) throws NaAPIFailedException {
        NaElement request = new NaElement("snmp-status");
        // A HashSet, so an address listed twice is returned once.
        Collection<String> retVal = new HashSet<String>();

        try {
            
            logger.info("Getting snmp on " + vserver);
            NaElement response = invokeZAPI(vserver, naServer, request, 21 * 60 * 1000);
            String isEnabled = response.getChildContent("is-trap-enabled");
            // A missing or any value other than "true" counts as disabled; the exception thrown
            // here is caught below and rewrapped with the "Failed to get SNMP" message.
            if (!"true".equals(isEnabled)) {
                if (exceptionOnNotEnabled) {
                    throw new NaAPIFailedException(911,"SNMP traps not enabled");
                }
            }
            NaElement traphosts = response.getChildByName("traphosts");
            if (traphosts != null && traphosts.getChildren() != null) {
                for (Object child : traphosts.getChildren()) {
                    String ipContent = ((NaElement)child).getChildContent("ip-address");
                    retVal.add(ipContent);
                }
            }
        } catch (Exception ex) {
            logger.error("Failed to get snmp", ex);
            throw makeNaAPIFailedException("Failed to get SNMP, Error: " + ex.getMessage(), ex);
        }

        return retVal;
    }
    
    void addSnmpTrapListener(NtapController controller, NaServer naServer, String ip) throws NaAPIFailedException {
        try {
            final Collection<String> trapHosts = getSnmpHosts(controller, naServer, false);
            // Already registered: nothing is sent.
            if (trapHosts.contains(ip)) {
                // Skip
            } else if (trapHosts.size() >= 8) {
                String message = "Already had 8 traphosts on " + controller.getConnectIpAddress() + " not adding " + ip;
                StatsCollector.getInstance().addCounter("error-" + message);
                logger.error(message);
            } else {
                // Add it
                NaElement request = new NaElement("snmp-traphost-add");
                request.addNewChild("host", ip);
                invokeZAPI(controller, naServer, request, 0);
                blastCacheValues("snmp-");
                logger.debug(ip + " is now added as traphost.");
            }
        } catch(Exception ex) {
            throw makeNaAPIFailedException("Failed to add traphost of " +
                    ip + ".  Error: " + ex.getMessage(), ex);
        }
    }
    
    void deleteSnmpTrapListener(NtapController controller, NaServer naServer, String ip) throws NaAPIFailedException {
        try {
            // exceptionOnNotEnabled is false: deleting doesn't need traps to be enabled.
            final Collection<String> trapHosts = getSnmpHosts(controller, naServer, false);
            // Deleting an address that is not registered is a no-op, so repeated deletes are
            // harmless.
            if (!trapHosts.contains(ip)) {
                // Skip - Already deleted
            } else {
                NaElement request = new NaElement("snmp-traphost-delete");
                request.addNewChild("host", ip);
                invokeZAPI(controller, naServer, request, 0);
                blastCacheValues("snmp-");
                logger.debug(ip + " has now been deleted as traphost.");
            }
        } catch(Exception ex) {
            throw makeNaAPIFailedException("Failed to delete traphost of " +
                    ip + ".  Error: " + ex.getMessage(), ex);
        }
    }
}
