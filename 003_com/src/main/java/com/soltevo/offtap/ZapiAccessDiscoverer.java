/*
 * Works out which management API calls or command directories the user configured in a connection
 * may use on a storage controller. getZapiAccessInformation opens a server session and verifies
 * connectivity, which decides between two paths. Filers get a flat set of allowed ZAPI names from
 * the user's capability list. Vservers get command lists per access level, read either directly
 * from the vserver or, for proxy connections, through the role the user holds on the admin
 * vserver. Every helper shares the caller's NaServer, which getZapiAccessInformation alone closes.
 */
package com.soltevo.offtap;

import com.soltevo.offtap.data.NtapAccessPermissions;
import com.soltevo.offtap.data.NtapConnectionInfo;
import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapDataVServer;
import com.soltevo.offtap.data.NtapFiler;
import com.soltevo.offtap.data.NtapVServer;
import com.soltevo.offtap.data.NtapVersion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import netapp.manage.NaAPIFailedException;
import netapp.manage.NaAuthenticationException;
import netapp.manage.NaElement;
import netapp.manage.NaProtocolException;
import netapp.manage.NaServer;

import org.apache.log4j.Logger;

/**
 * Holds no per-call state beyond the two collaborators, so one instance can serve repeated
 * lookups; each lookup builds its own request elements.
 */
public class ZapiAccessDiscoverer {
    private static final Logger LOGGER = Logger.getLogger(ZapiAccessDiscoverer.class);

    private ControllerUtil controllerUtil;
    /**
     * Built from the same ControllerUtil as the discoverer, so connectivity checks and ZAPI calls
     * go through one shared helper.
     */
    private ControllerConnectivityChecker checker;

    ZapiAccessDiscoverer(ControllerUtil contUtil) {
        this.controllerUtil = contUtil;
        checker = new ControllerConnectivityChecker(contUtil);
    }

    /**
     * Builds an NtapAccessPermissions whose cMode flag, ZAPI set or command lists, direct-connect
     * flag and version depend on the controller type that verifyConnectivity reports.
     * NaAPIFailedException from the filer path is logged and rethrown; the other lookups are
     * passed through unchanged.
     */
    NtapAccessPermissions getZapiAccessInformation(NtapConnectionInfo connInfo) throws NaAPIFailedException, IOException, NaProtocolException, NaAuthenticationException {
        LOGGER.debug("Entering getZapiAccessInformation() connInfo = " + connInfo);
        // The session is obtained before the try block, so if getNaServer itself throws there is
        // nothing to close; any failure after this point still reaches the finally block.
        NaServer naServer = controllerUtil.getNaServer(connInfo);
        try {
            NtapController controller = checker.verifyConnectivity(connInfo);
            NtapAccessPermissions toReturn;
            // Any controller that is not an NtapFiler goes to the clustered branch and is cast to
            // NtapVServer.
            if (controller instanceof NtapFiler) {
                try {
                    Set<String> zapis = getAvailableZapis((NtapFiler) controller, naServer);
                    toReturn = new NtapAccessPermissions();
                    toReturn.setZapis(zapis);
                    toReturn.setcMode(false);
                } catch (NaAPIFailedException e) {
                    // Both errno branches only add a more specific log line; neither swallows the
                    // error.
                    if (e.getErrno() == 13003) {
                        // Does not have privileges required to access the API
                        LOGGER.error("getZapiAccessInformation: " + controller + " insufficient privileges (useradmin-user-list)." +
                                e.getMessage());
                    } else if (e.getErrno() == 13114 && e.getMessage().contains("contains an invalid character") &&
                            controller.getConnectUserName().contains("\\")) {
                        // Filer does not allow useradmin-user-list zapi to be called with domain credentials
                        LOGGER.error("getZapiAccessInformation: " + controller + "useradmin-user-list does not support domain credentials" +
                                e.getMessage());
                    }

                    // Rethrowing keeps the caller aware that no permissions were obtained, while
                    // the finally block still closes the session.
                    throw e;
                }
            } else {
                // C-mode
                toReturn = getAccessPermissions((NtapVServer) controller, naServer);
                if (toReturn != null) {
                    toReturn.setcMode(true);
                    // getAccessPermissions already sets directConnect to true for a straight
                    // vserver; for an NtapDataVServer this line overwrites that value with
                    // isDirectVServer, so the later value wins.
                    if (controller instanceof NtapDataVServer) {
                        toReturn.setDirectConnect(((NtapDataVServer) controller).isDirectVServer());
                    }
                }
            }

            if (toReturn != null) {
                // The version is attached on both paths, after the mode-specific fields have been
                // filled in.
                toReturn.setVersion(NtapVersion.create(controller));
            }

            LOGGER.debug("Exiting getZapiAccessInformation: " + toReturn);
            return toReturn;
        } finally {
            if (naServer != null) {
                naServer.close();
            }
        }
    }

    /**
     * Sends vserver-get-iter filtered to admin-type vservers and asks only for vserver-name. It
     * reads the name from the first record of attributes-list, so it expects at least one admin
     * vserver in the reply.
     */
    private String getVServerName(NtapVServer vserver, NaServer naServer) throws NaAPIFailedException {
        NaElement input = new NaElement("vserver-get-iter");
        NaElement query = new NaElement("query");
        NaElement vserverInfo = new NaElement("vserver-info");
        vserverInfo.addNewChild("vserver-type", "admin");
        query.addChildElem(vserverInfo);
        input.addChildElem(query);
        // desired-attributes trims each returned vserver-info to the single field needed here,
        // which keeps the reply small.
        NaElement desiredAttributes = new NaElement("desired-attributes");
        NaElement desiredVServerInfo = new NaElement("vserver-info");
        desiredVServerInfo.addChildElem(new NaElement("vserver-name"));
        desiredAttributes.addChildElem(desiredVServerInfo);
        input.addChildElem(desiredAttributes);
        NaElement output = controllerUtil.invokeZAPI(vserver, naServer, input);
        NaElement attributesList = output.getChildByName("attributes-list");
        // When several admin vservers are returned, only the first is used.
        NaElement vserverInfoOutput = (NaElement) attributesList.getChildren().get(0);
        String vserverName = vserverInfoOutput.getChildContent("vserver-name");
        LOGGER.debug("getVServerName() returning " + vserverName);
        return vserverName;
    }

    /**
     * Returns the set of capability names granted to the filer's connect user; the HashSet drops
     * any duplicates.
     */
    Set<String> getAvailableZapis(NtapFiler filer, NaServer naServer) throws NaAPIFailedException {
        Set<String> availableZapis = new HashSet<String>();

        // The comparison is exact and case-sensitive. For "root" no ZAPI is called, and the
        // wildcard "*" stands for every API.
        if ("root".equals(filer.getConnectUserName())) {
            availableZapis.add("*");
        } else {
            NaElement xi = new NaElement("useradmin-user-list");
            xi.addNewChild("user-name", filer.getConnectUserName());
            xi.addNewChild("verbose", "true");

            NaElement xo = controllerUtil.invokeZAPI(filer, naServer, xi);

            // Only the first useradmin-user-info under useradmin-users is read, since
            // getChildByName returns a single child.
            NaElement userInfo = xo.getChildByName("useradmin-users").getChildByName("useradmin-user-info");

            // Each capability's "name" content becomes one entry; a capability without a name
            // would add null to the set.
            List<NaElement> capabilities = ControllerUtil.getChildren(userInfo.getChildByName("allowed-capabilities").getChildren());
            for (NaElement capability : capabilities) {
                availableZapis.add(capability.getChildContent("name"));
            }
        }
        LOGGER.debug("getAvailableZapis() returning " + availableZapis);
        return availableZapis;
    }

    /**
     * Chooses between a direct lookup and a role-based lookup, then copies the resulting lists
     * into a new NtapAccessPermissions. Elapsed time is logged at debug level.
     */
    NtapAccessPermissions getAccessPermissions(NtapVServer vserver, NaServer naServer) throws NaAPIFailedException {
        long startTime = System.currentTimeMillis();
        NtapAccessPermissions retVal = new NtapAccessPermissions();

        final Map<NtapAccessPermissions.AccessLevel, List<String>> accessLevelsToCommandTrees;

        if (controllerUtil.vserverUtil.isStraightVServer(vserver, naServer)) {
            retVal.setDirectConnect(true);
            // Direct vserver connection: look up capabilities with system-user-capability-get-iter
            accessLevelsToCommandTrees = getAccessLevelCommandTreeMap(vserver, naServer);
        } else {
            // A proxy connection reaches the cluster through the admin vserver. The admin
            // vserver's name is fetched first, then the connect user's role there, and the role's
            // command directories are queried on that vserver, in that order.
            String targetVServer = getVServerName(vserver, naServer);
            // As a proxy user has to connect to cluster mgmt vserver, lookup access perms for targetVServer's role
            String role = getVServerRole(vserver, naServer, vserver.getConnectUserName(), targetVServer);
            accessLevelsToCommandTrees = getAccessLevelCommandTreeMap(vserver, naServer, role, targetVServer);
        }

        // The direct lookup only fills the ALL key, so on that path roCommands is never set. The
        // role path always fills both keys, even when the lists are empty.
        if (accessLevelsToCommandTrees.containsKey(NtapAccessPermissions.AccessLevel.READ_ONLY)) {
            retVal.setRoCommands(accessLevelsToCommandTrees.get(NtapAccessPermissions.AccessLevel.READ_ONLY));
        }

        if (accessLevelsToCommandTrees.containsKey(NtapAccessPermissions.AccessLevel.ALL)) {
            retVal.setRwCommands(accessLevelsToCommandTrees.get(NtapAccessPermissions.AccessLevel.ALL));
        }

        long duration = System.currentTimeMillis() - startTime;
        LOGGER.debug("Loading permissions - took " + duration);

        return retVal;
    }

    /**
     * Pages through system-user-capability-get-iter and collects every non-null command-path,
     * reusing one request element for all pages. If a call fails, the error is logged and the loop
     * stops. The commands gathered so far are still returned under ALL.
     */
    Map<NtapAccessPermissions.AccessLevel, List<String>> getAccessLevelCommandTreeMap(NtapVServer controller, NaServer naServer) {
        // Lookup direct vserver connect permissions
        LOGGER.debug("Entering getAccessLevelCommandTreeMap() controller = " + controller);
        NaElement input = new NaElement("system-user-capability-get-iter");
        Map<NtapAccessPermissions.AccessLevel, List<String>> retVal = new HashMap<NtapAccessPermissions.AccessLevel, List<String>>();
        List<String> commands = new ArrayList<String>();

        boolean moreToProcess;
        do {
            NaElement output = null;
            try {
                // max-records is added only on the first pass, because the same input element is
                // resent for each page. With iteratorSize 0, for example, each request asks for
                // 100 records.
                if (input.getChildByName("max-records") == null) {
                    if (controllerUtil.iteratorSize > 0) {
                        input.addNewChild("max-records", "" + controllerUtil.iteratorSize);
                    } else {
                        input.addNewChild("max-records", "100");
                    }
                }
                output = controllerUtil.invokeZAPI(controller, naServer, input);
            } catch (NaAPIFailedException e) {
                LOGGER.error("Error: Unable to retrieve user capabilities.", e);
            }
            if (output != null) {
                // A missing num-records counts as 0. The break skips the next-tag handling but
                // still reaches the put below, so an empty result yields ALL mapped to an empty
                // list.
                if (output.getChildIntValue("num-records", 0) == 0) {
                    LOGGER.debug("getAccessLevelCommandTreeMap: No Logins found on " + controller);
                    break;
                }

                List<NaElement> capbilityInfo = ControllerUtil.getChildren(output.getChildByName("attributes-list").getChildren());
                for (NaElement element : capbilityInfo) {
                    NaElement operationList = element.getChildByName("operation-list");
                    // While opertion-list node exists in the Ontap documentation, in practice it may be null - therefore check here
                    if (operationList != null) {
                        List<NaElement> operationInfos = ControllerUtil.getChildren(operationList.getChildren());
                        for (NaElement operationInfo : operationInfos) {
                            String commandPath = operationInfo.getChildContent("command-path");
                            if (commandPath != null) {
                                commands.add(commandPath);
                            }
                        }
                    }
                }
                // Paging continues only while the reply carries next-tag. On the first
                // continuation the tag child is created; on later pages its content is replaced,
                // so the request never holds two tags.
                if (output.getChildContent("next-tag") == null) {
                    moreToProcess = false;
                } else {
                    moreToProcess = true;
                    if (input.getChildByName("tag") != null) {
                        input.getChildByName("tag").setContent(output.getChildContent("next-tag"));
                    } else {
                        input.addNewChild("tag", output.getChildContent("next-tag"));
                    }
                }
            } else {
                // A null reply means the call threw and was logged; ending the loop here prevents
                // resending a request that just failed.
                moreToProcess = false;
            }
        } while (moreToProcess);
        // TODO Should we be returning commands here even if they are read only?
        retVal.put(NtapAccessPermissions.AccessLevel.ALL, commands);
        LOGGER.debug("Exiting getAccessLevelCommandTreeMap: " + retVal);

        return retVal;
    }

    /**
     * Pages through security-login-role-get-iter for the given vserver and role. Each command
     * directory is sorted into an all-access list or a read-only list by its access-level value.
     */
    Map<NtapAccessPermissions.AccessLevel, List<String>> getAccessLevelCommandTreeMap(NtapVServer controller, NaServer naServer,
                                                                                      String role, String targetVServer) {
        LOGGER.debug("Entering getAccessLevelCommandTreeMap() controller = " + controller + ", role = " + role
                + ", targetVServer = " + targetVServer);
        NaElement xi = new NaElement("security-login-role-get-iter");
        NaElement query = new NaElement("query");
        query.addNewChild("vserver", targetVServer);
        query.addNewChild("role-name", role);
        xi.addChildElem(query);
        Map<NtapAccessPermissions.AccessLevel, List<String>> retVal = new HashMap<NtapAccessPermissions.AccessLevel, List<String>>();
        List<String> allAccessCommands = new ArrayList<String>();
        List<String> roAccessCommands = new ArrayList<String>();

        boolean moreToProcess;
        do {
            NaElement xo = null;
            try {
                // As in the direct lookup, paging settings are added once and the same query
                // element is resent with an updated tag.
                if (xi.getChildByName("max-records") == null) {
                    if (controllerUtil.iteratorSize > 0) {
                        xi.addNewChild("max-records", "" + controllerUtil.iteratorSize);
                    } else {
                        xi.addNewChild("max-records", "100");
                    }
                }
                xo = controllerUtil.invokeZAPI(controller, naServer, xi);
            } catch (NaAPIFailedException e) {
                LOGGER.error("Error: Unable to retrieve command access for role " + role, e);
            }
            if (xo != null) {
                // num-records is parsed from text here, unlike the direct lookup, which uses
                // getChildIntValue with a default of 0.
                if (Integer.valueOf(xo.getChildContent("num-records")) == 0) {
                    LOGGER.debug("getAccessLevelCommandTreeMap: No Logins found on " + controller);
                    break;
                }
                List<NaElement> securityInfo = ControllerUtil.getChildren(xo.getChildByName("attributes-list").getChildren());
                for (NaElement element : securityInfo) {
                    String ntapAccessLevel = element.getChildContent("access-level");
                    String commandDirectory = element.getChildContent("command-directory-name");
                    String vserver = element.getChildContent("vserver");
                    String roleName = element.getChildContent("role-name");
                    // Records are kept only when they have an access level, directory and role
                    // name, and when the role name equals the requested role exactly. This
                    // rechecks the filter already placed in the query.
                    if (ntapAccessLevel != null && commandDirectory != null && roleName != null && role.equals(roleName)) {
                        boolean added = true;
                        if (ntapAccessLevel.equals("all")) {
                            allAccessCommands.add(commandDirectory);
                        } else if (ntapAccessLevel.equals("readonly")) {
                            roAccessCommands.add(commandDirectory);
                        } else {
                            // Access levels other than "all" and "readonly" are ignored and not
                            // logged.
                            added = false;
                        }
                        if (added) {
                            LOGGER.debug("getAccessLevelCommandTreeMap: " + controller +
                                    " - Vserver(" + vserver + "): added " + commandDirectory + " with access level " + ntapAccessLevel);
                        }
                    }
                }
                if (xo.getChildContent("next-tag") == null) {
                    moreToProcess = false;
                } else {
                    moreToProcess = true;
                    if (xi.getChildByName("tag") != null) {
                        xi.getChildByName("tag").setContent(xo.getChildContent("next-tag"));
                    } else {
                        xi.addNewChild("tag", xo.getChildContent("next-tag"));
                    }
                }
            } else {
                // Reached when the page request failed. Pages already read stay in the lists and
                // are returned.
                LOGGER.error("getAccessLevelCommandTreeMap: " + controller + " No access information found.");
                moreToProcess = false;
            }
        } while (moreToProcess);
        // Both keys are always present in the result, which lets getAccessPermissions set both
        // command lists on this path.
        retVal.put(NtapAccessPermissions.AccessLevel.ALL, allAccessCommands);
        retVal.put(NtapAccessPermissions.AccessLevel.READ_ONLY, roAccessCommands);
        LOGGER.debug("Exiting getAccessLevelCommandTreeMap: " + retVal);

        return retVal;
    }

    /****************************************************
     * Finds the target username's role for the target vserver
     *
     * @param controller Controller we are loging in to
     * @param naServer The NaServer object being used to invoke zapis
     * @param targetUsername The username who's role we want to find
     * @param targetVServer The vserver on the controller who's role we want to find
     * @return the role name of the target user
     * @throws NaAPIFailedException if the security-login-get call fails
     ***************************************************/
    String getVServerRole(NtapVServer controller, NaServer naServer, String targetUsername, String targetVServer)
            throws NaAPIFailedException {
        // The lookup is keyed by vserver, user, the "ontapi" application and password
        // authentication. A login set up for another application or authentication method is
        // therefore not the one whose role is returned.
        NaElement xi = new NaElement("security-login-get");
        xi.addNewChild("vserver", targetVServer);
        xi.addNewChild("user-name", targetUsername);
        xi.addNewChild("application", "ontapi");
        xi.addNewChild("authentication-method", "password");

        NaElement xo = controllerUtil.invokeZAPI(controller, naServer, xi);

        // The role is read from attributes/security-login-account-info/role-name in the reply.
        NaElement attributes = xo.getChildByName("attributes");
        NaElement securityAccountInfo = attributes.getChildByName("security-login-account-info");
        String role = securityAccountInfo.getChildContent("role-name");
        LOGGER.debug("getVServerRole: role = " + role);
        return role;
    }
}
