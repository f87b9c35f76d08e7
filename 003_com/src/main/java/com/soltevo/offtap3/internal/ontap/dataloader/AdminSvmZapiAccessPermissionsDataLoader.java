/*
 * For an admin SVM connection, finds the role of the connection's login user and then sorts that
 * role's command directories into ALL and READ_ONLY lists, keyed by access level. It makes two
 * ZAPI requests in a fixed order. security-login-get supplies the role, and then
 * security-login-role-get-iter, filtered by vserver name and that role, is read through
 * SimpleCdotIterativeLoader. Records with missing fields, a different role or an unrecognised
 * access level are skipped. The returned map holds both keys, even when a list is empty.
 */
package com.soltevo.offtap3.internal.ontap.dataloader;

import com.soltevo.offtap3.internal.ontap.controller.AdminSvmImpl;
import com.soltevo.offtap3.ontap.ApiFailedException;
import com.soltevo.offtap3.ontap.CModeControllerPermissions;
import com.soltevo.offtap3.ontap.NaElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
* A DataLoader that loads ZAPI permissions on cluster mode with a vserver-context connection {@link AdminSvmImpl}.
*/
@SuppressWarnings("BooleanMethodIsAlwaysInverted")
public class AdminSvmZapiAccessPermissionsDataLoader extends AbstractCModeControllerPermissionsDataLoader<AdminSvmImpl> {

    private static final Logger logger = Logger.getLogger(AdminSvmZapiAccessPermissionsDataLoader.class);

    @Override
    protected Map<CModeControllerPermissions.AccessLevel, List<String>> getAccessLevelCommandTreeMap(AdminSvmImpl controller)
            throws ApiFailedException {
        logger.debug("Entering getAccessLevelCommandTreeMap() controller = " + controller);

        // The role must be known first, because the iterative query filters on it.
        final String role = getVServerRole(controller);

        final NaElement input = new NaElement("security-login-role-get-iter");

        // The query restricts the iteration to this SVM and role instead of every role on the
        // system.
        final NaElement query = new NaElement("query");
        query.addNewChild("vserver", controller.getName());
        query.addNewChild("role-name", role);
        input.addChildElem(query);
        
        final SimpleCdotIterativeLoader iterativeLoader = new SimpleCdotIterativeLoader(controller, input);

        final Map<CModeControllerPermissions.AccessLevel, List<String>> retVal = new HashMap<>();
        final List<String> allAccessCommands = new ArrayList<>();
        final List<String> roAccessCommands = new ArrayList<>();

        final List<NaElement> securityInfo = iterativeLoader.loadChildren();

        for (final NaElement element : securityInfo) {

            final String ntapAccessLevel = element.getChildContent("access-level");
            final String commandDirectory = element.getChildContent("command-directory-name");
            final String vserver = element.getChildContent("vserver");
            final String roleName = element.getChildContent("role-name");
            // Records without access level, command directory or role name are skipped; vserver
            // may be null, since it is only logged.
            if (ntapAccessLevel == null || commandDirectory == null || roleName == null) continue;
            // Each returned record is checked against the looked-up role, so only exact role
            // matches contribute directories.
            if (!role.equals(roleName)) continue;
            boolean added = true;
            switch (ntapAccessLevel) {
                case "all":
                    allAccessCommands.add(commandDirectory);
                    break;
                case "readonly":
                    roAccessCommands.add(commandDirectory);
                    break;
                // Any access-level text other than "all" or "readonly" leaves the directory out of
                // both lists and is not logged.
                default:
                    added = false;
                    break;
            }
            if (added) {
                logger.debug("getAccessLevelCommandTreeMap: " + controller + " - Vserver("+vserver+"): added " + commandDirectory + " with access level " + ntapAccessLevel);
            }
        }
        // Both keys are always stored, so callers can read either level without a null check on
        // the map lookup.
        retVal.put(CModeControllerPermissions.AccessLevel.ALL, allAccessCommands);
        retVal.put(CModeControllerPermissions.AccessLevel.READ_ONLY, roAccessCommands);

        logger.debug("Exiting getAccessLevelCommandTreeMap: " + retVal);

        return retVal;
    }

    private String getVServerRole(AdminSvmImpl controller) throws ApiFailedException {
        // Find the vserver role via its username
        final NaElement xi = new NaElement("security-login-get");
        // The login record is selected by SVM name, the connection's user name, the "ontapi"
        // application and password authentication.
        xi.addNewChild("vserver", controller.getName());
        xi.addNewChild("user-name", controller.getConnection().getUserName());
        xi.addNewChild("application", "ontapi");
        xi.addNewChild("authentication-method", "password");
        // timeout of 21 minutes
        final NaElement xo = controller.invokeZapi(xi, 1260000L);
        final NaElement attributes = xo.getChildByName("attributes");
        // The role is read from attributes, then security-login-account-info, then role-name.
        final NaElement securityAccountInfo = attributes.getChildByName("security-login-account-info");
        final String role = securityAccountInfo.getChildContent("role-name");
        logger.debug("getVServerRole: role = " + role);
        return role;
    }
}
