/*
 * Manages NFS exports, export policies and rules, Unix users and groups, and volume or qtree
 * security through the netapp.manage API. It covers both 7-mode filers (NtapFiler) and
 * cluster-mode data vservers (NtapDataVServer). Each operation builds an NaElement request tree
 * and sends it through invokeZAPI. Writes that succeed then call blastCacheValues with a prefix so
 * that later reads fetch fresh values. The read methods page through results by sending back each
 * response's next-tag until none comes. populateExports first collects qtrees and builds one
 * NtapExport per path, then merges export rules into those exports in populateExportSecurity, and
 * finally stores a HashMap copy of the result on the controller.
 */
package com.soltevo.offtap;

import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapDataVServer;
import com.soltevo.offtap.data.NtapExport;
import com.soltevo.offtap.data.NtapExportPolicy;
import com.soltevo.offtap.data.NtapExportRule;
import com.soltevo.offtap.data.NtapExportSecurityRule;
import com.soltevo.offtap.data.NtapFiler;
import com.soltevo.offtap.data.NtapQtree;
import com.soltevo.offtap.data.NtapUnixGroup;
import com.soltevo.offtap.data.NtapUnixUser;
import com.soltevo.offtap.data.NtapVServer;
import com.soltevo.offtap.data.NtapVolume;
import com.soltevo.offtap.utils.NtapCallable;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import netapp.manage.NaAPIFailedException;
import netapp.manage.NaAuthenticationException;
import netapp.manage.NaElement;
import netapp.manage.NaProtocolException;
import netapp.manage.NaServer;

/**
 * Shares the controllerUtil and prefs collaborators with BaseControllerUtil. Uses controllerUtil
 * for the paging size, the volume mount step and some direct API calls, and prefs for the size of
 * the export thread pool.
 */
class ExportUtil extends BaseControllerUtil {

	/**
	 * Passes both collaborators to the base class, which owns them. The methods below read them
	 * through the inherited fields.
	 */
	ExportUtil(ControllerUtil controllerUtil, OfftapPreferences prefs) {
		super(controllerUtil, prefs);
	}

	/**
	 * Asks the controller whether host may use pathname with the given permission. Returns true
	 * only when is-permissible is exactly the string "true"; a missing or differently spelled
	 * value gives false. This call goes through controllerUtil.invokeZAPI, not the inherited
	 * helper.
	 */
	boolean checkExportPermissions(NtapController controller, NaServer naServer, String host, String pathname,
			String permission) throws NaAPIFailedException {
		NaElement xi;
		NaElement xo;
		xi = new NaElement("nfs-exportfs-check-permission");
		xi.addNewChild("host", host);
		xi.addNewChild("pathname", pathname);
		xi.addNewChild("permission", permission);
		xo = controllerUtil.invokeZAPI(controller, naServer, xi, 1260000L);
		return ("true".equals(xo.getChildContent("is-permissible")));
	}

	/**
	 * Removes the export rules of exactly one path. all-pathnames false limits the delete to the
	 * listed pathname, and persistent true asks for the change to be saved as well. The "export"
	 * cache entries are cleared only when the call did not throw.
	 */
	void deleteVolumeExport(NtapController controller, NaServer naServer, String exportPath)
			throws NaAPIFailedException {
		NaElement xi;
		xi = new NaElement("nfs-exportfs-delete-rules");
		NaElement pathNames = new NaElement("pathnames");
		NaElement pathNameInfo = new NaElement("pathname-info");
		pathNameInfo.addNewChild("name", exportPath);
		xi.addChildElem(pathNames);
		pathNames.addChildElem(pathNameInfo);
		xi.addNewChild("all-pathnames", "false");
		xi.addNewChild("persistent", "true");
		controllerUtil.invokeZAPI(controller, naServer, xi, 0L);
		controllerUtil.blastCacheValues("export");
	}

	/**
	 * Reads every Unix group of the vserver, one page per request, into a map keyed by group name.
	 * No max-records is sent here, so the server picks the page size. A group with no group-id
	 * gets 0.
	 */
	Map<String, NtapUnixGroup> getUnixGroups(NtapDataVServer dataVServer, NaServer naServer)
			throws NaAPIFailedException {
		logger.debug("getUnixGroups: start");
		NaElement xi;
		NaElement xo;
		NaElement attributesList;
		Map<String, NtapUnixGroup> groups = new HashMap<>();
		String nextTag = null;
		do {
			xi = new NaElement("name-mapping-unix-group-get-iter");
			// The first request carries no tag. Each later request sends the next-tag from the
			// previous response, so the server continues where the last page ended.
			if (nextTag != null) {
				xi.addNewChild("tag", nextTag);
			}
			xo = invokeZAPI(dataVServer, naServer, xi, 600000L);
			attributesList = xo.getChildByName("attributes-list");
			// A response without attributes-list has no records. The loop stops here even if a
			// next-tag was returned.
			if (attributesList == null) {
				break;
			}
			List<NaElement> groupsAttributes = getChildren(xo.getChildByName("attributes-list").getChildren());
			for (NaElement groupAttributes : groupsAttributes) {
				String groupName = groupAttributes.getChildContent("group-name");
				int groupId = groupAttributes.getChildIntValue("group-id", 0);
				NtapUnixGroup group = new NtapUnixGroup(groupId, groupName);
				// Member names are added only when the record has a users element. Otherwise the
				// group keeps whatever user list NtapUnixGroup starts with.
				if (groupAttributes.getChildByName("users") != null) {
					for (NaElement userInfo : getChildren(groupAttributes.getChildByName("users").getChildren())) {
						group.getUsers().add(userInfo.getChildContent("user-name"));
					}
				}
				// Keyed by name, so a later record with the same group name replaces the earlier
				// one.
				groups.put(groupName, group);
			}
			nextTag = xo.getChildContent("next-tag");
		} while (nextTag != null);
		logger.debug("getUnixGroups: end");
		return groups;
	}

	/**
	 * Reads every Unix user of the vserver page by page into a map keyed by user name, with the
	 * same paging and stop rules as getUnixGroups. A missing user-id or group-id becomes 0, and a
	 * repeated name keeps the last record.
	 */
	Map<String, NtapUnixUser> getUnixUsers(NtapDataVServer dataVServer, NaServer naServer)
			throws NaAPIFailedException {
		logger.debug("getUnixUsers: start");
		NaElement xi;
		NaElement xo;
		NaElement attributesList;
		Map<String, NtapUnixUser> users = new HashMap<>();
		String nextTag = null;
		do {
			xi = new NaElement("name-mapping-unix-user-get-iter");
			if (nextTag != null) {
				xi.addNewChild("tag", nextTag);
			}
			xo = invokeZAPI(dataVServer, naServer, xi, 600000L);
			attributesList = xo.getChildByName("attributes-list");
			if (attributesList == null) {
				break;
			}
			List<NaElement> usersAttributes = getChildren(xo.getChildByName("attributes-list").getChildren());
			for (NaElement userAttributes : usersAttributes) {
				String name = userAttributes.getChildContent("user-name");
				int userId = userAttributes.getChildIntValue("user-id", 0);
				int groupId = userAttributes.getChildIntValue("group-id", 0);
				NtapUnixUser user = new NtapUnixUser(name, userId, groupId);
				users.put(name, user);
			}
			nextTag = xo.getChildContent("next-tag");
		} while (nextTag != null);
		logger.debug("getUnixUsers: end");
		return users;
	}

	/**
	 * Creates one Unix user, sending both ids as decimal strings. On success it logs the response
	 * status. On failure it marks the vserver with setErrorEncountered(true) and rethrows a
	 * wrapped exception that names the user.
	 */
	void createUnixUser(NtapDataVServer dataVServer, NaServer naServer, String userName, int userId, int groupId)
			throws NaAPIFailedException {
		logger.debug("createUnixUser: " + userName);
		NaElement xi;
		NaElement xo;
		xi = new NaElement("name-mapping-unix-user-create");
		xi.addNewChild("user-name", userName);
		xi.addNewChild("user-id", String.valueOf(userId));
		xi.addNewChild("group-id", String.valueOf(groupId));
		try {
			xo = invokeZAPI(dataVServer, naServer, xi, 0L);
			logger.info("Created " + userName + ":" + xo.getAttr("status") + ".");
		} catch (NaAPIFailedException e) {
			dataVServer.setErrorEncountered(true);
			logger.error("createUnixUser: " + dataVServer + " Unable to create unix user.");
			throw makeNaAPIFailedException("Failed to create unix user " + userName, e);
		}
	}

	/**
	 * Creates one Unix group with the given numeric id. A failure marks the vserver as having met
	 * an error and is rethrown with the group name in the message.
	 */
	void createUnixGroup(NtapDataVServer dataVServer, NaServer naServer, String groupName, int groupId)
			throws NaAPIFailedException {
		logger.debug("createUnixGroup: " + groupName);
		NaElement xi;
		NaElement xo;
		xi = new NaElement("name-mapping-unix-group-create");
		xi.addNewChild("group-name", groupName);
		xi.addNewChild("group-id", String.valueOf(groupId));
		try {
			xo = invokeZAPI(dataVServer, naServer, xi, 0L);
			logger.info("Created " + groupName + ":" + xo.getAttr("status") + ".");
		} catch (NaAPIFailedException e) {
			dataVServer.setErrorEncountered(true);
			logger.error("createUnixGroup: " + dataVServer + " Unable to create unix group.");
			throw makeNaAPIFailedException("Failed to create unix group " + groupName, e);
		}
	}

	/**
	 * Lists the vserver's export policies page by page. max-records is sent only when
	 * controllerUtil.iteratorSize is positive; otherwise the server default applies. A missing
	 * policy-id becomes -1. The stored vserver name is the value MCCManager's
	 * getVserverNameMightBeFailedOver returns for this vserver's id and the record's vserver
	 * field, not the raw field.
	 */
	List<NtapExportPolicy> getExportPolicies(NtapVServer dataVServer, NaServer naServer) throws NaAPIFailedException {
		logger.debug("getExportPolicies (c-mode): start " + dataVServer);
		NaElement xi;
		NaElement xo;
		NaElement attributesList;
		List<NtapExportPolicy> exportPolicies = new ArrayList<>();
		String nextTag = null;
		do {
			xi = new NaElement("export-policy-get-iter");
			if (controllerUtil.iteratorSize > 0) {
				xi.addNewChild("max-records", "" + controllerUtil.iteratorSize);
			}
			if (nextTag != null) {
				xi.addNewChild("tag", nextTag);
			}
			xo = invokeZAPI(dataVServer, naServer, xi, 600000L);
			attributesList = xo.getChildByName("attributes-list");
			if (attributesList == null) {
				break;
			}
			List<NaElement> exportsAttributes = getChildren(xo.getChildByName("attributes-list").getChildren());
			for (NaElement exportAttributes : exportsAttributes) {
				String policyName = exportAttributes.getChildContent("policy-name");
				long policyId = exportAttributes.getChildLongValue("policy-id", -1);
				String vserver = MCCManager.getInstance(controllerUtil.controllerManager).getVserverNameMightBeFailedOver(dataVServer.getId(), exportAttributes.getChildContent("vserver"));
				NtapExportPolicy exportPolicy = new NtapExportPolicy(policyName, policyId, vserver);
				exportPolicies.add(exportPolicy);
			}
			nextTag = xo.getChildContent("next-tag");
		} while (nextTag != null);
		logger.debug("getExportPolicies (c-mode): done " + dataVServer);
		return exportPolicies;
	}

	/**
	 * Adds an existing Unix user to an existing group by name. As with the create methods, a
	 * failure marks the vserver and is rethrown with both names in the message.
	 */
	void addUserToGroup(NtapDataVServer dataVServer, NaServer naServer, String groupName, String userName)
			throws NaAPIFailedException {
		logger.debug("addUserToGroup: " + groupName);
		NaElement xi;
		NaElement xo;
		xi = new NaElement("name-mapping-unix-group-add-user");
		xi.addNewChild("group-name", groupName);
		xi.addNewChild("user-name", userName);
		try {
			xo = invokeZAPI(dataVServer, naServer, xi, 0L);
			logger.info("Added " + userName + " to " + groupName + ":" + xo.getAttr("status") + ".");
		} catch (NaAPIFailedException e) {
			dataVServer.setErrorEncountered(true);
			logger.error("addUserToGroup: " + dataVServer + " Unable to add unix user to group.");
			throw makeNaAPIFailedException("Failed to add unix user " + userName + " to " + groupName, e);
		}
	}

	/**
	 * Reads every export rule of the vserver page by page. max-records is used only when
	 * iteratorSize > 0. Defaults are anonymous-user-id -1 and rule-index 0. The two boolean flags
	 * are true only when the text is exactly "true".
	 */
	List<NtapExportRule> getExportRules(NtapDataVServer dataVServer, NaServer naServer) throws NaAPIFailedException {
		logger.debug("getExportRules (c-mode): start " + dataVServer);
		NaElement xi;
		NaElement xo;
		NaElement attributesList;
		List<NtapExportRule> exportRules = new ArrayList<>();
		String nextTag = null;
		do {
			xi = new NaElement("export-rule-get-iter");
			if (controllerUtil.iteratorSize > 0) {
				xi.addNewChild("max-records", "" + controllerUtil.iteratorSize);
			}
			if (nextTag != null) {
				xi.addNewChild("tag", nextTag);
			}
			xo = invokeZAPI(dataVServer, naServer, xi, 600000L);
			attributesList = xo.getChildByName("attributes-list");
			if (attributesList == null) {
				break;
			}
			List<NaElement> exportsAttributes = getChildren(xo.getChildByName("attributes-list").getChildren());
			for (NaElement exportAttributes : exportsAttributes) {
				int anonymousUserId = exportAttributes.getChildIntValue("anonymous-user-id", -1);
				String clientMatch = exportAttributes.getChildContent("client-match");
				String changeOwnershipMode = exportAttributes.getChildContent("export-chown-mode");
				String ntfsUnixSecurityOperations = exportAttributes.getChildContent("export-ntfs-unix-security-ops");
				boolean isAllowDeviceCreationEnabled = "true".equals(exportAttributes.getChildContent("is-allow-dev-is-enabled"));
				boolean isAllowSetUuidEnabled = "true".equals(exportAttributes.getChildContent("is-allow-set-uid-enabled"));
				String policyName = exportAttributes.getChildContent("policy-name");
				int ruleIndex = exportAttributes.getChildIntValue("rule-index", 0);
				List<String> accessProtocols = new ArrayList<>();
				// Each of the four list fields is filled from the children of the element of that
				// name. When the getChildContent check returns null, the list stays empty rather
				// than null.
				if (exportAttributes.getChildContent("protocol") != null) {
					for (NaElement accessProtocol : getChildren(exportAttributes.getChildByName("protocol").getChildren())) {
						accessProtocols.add(accessProtocol.getContent());
					}
				}
				List<String> readOnlySecurityFlavors = new ArrayList<>();
				if (exportAttributes.getChildContent("ro-rule") != null) {
					for (NaElement securityFlavor : getChildren(exportAttributes.getChildByName("ro-rule").getChildren())) {
						readOnlySecurityFlavors.add(securityFlavor.getContent());
					}
				}
				List<String> readWriteSecurityFlavors = new ArrayList<>();
				if (exportAttributes.getChildContent("rw-rule") != null) {
					for (NaElement securityFlavor : getChildren(exportAttributes.getChildByName("rw-rule").getChildren())) {
						readWriteSecurityFlavors.add(securityFlavor.getContent());
					}
				}
				List<String> superUserSecurityFlavors = new ArrayList<>();
				if (exportAttributes.getChildContent("super-user-security") != null) {
					for (NaElement securityFlavor : getChildren(exportAttributes.getChildByName("super-user-security").getChildren())) {
						superUserSecurityFlavors.add(securityFlavor.getContent());
					}
				}
				// The argument order must match the NtapExportRule constructor. Note that device
				// creation comes before set-uid here, the reverse of the order in which they were
				// read.
				NtapExportRule exportRule = new NtapExportRule(anonymousUserId, clientMatch, changeOwnershipMode, ntfsUnixSecurityOperations, isAllowDeviceCreationEnabled, isAllowSetUuidEnabled, policyName, ruleIndex, accessProtocols, readOnlySecurityFlavors, readWriteSecurityFlavors, superUserSecurityFlavors);
				exportRules.add(exportRule);
			}
			nextTag = xo.getChildContent("next-tag");
		} while (nextTag != null);
		logger.debug("getExportRules (c-mode): done " + dataVServer);
		return exportRules;
	}

	/**
	 * Creates one export rule. ro, rw, protocol and super-user each carry exactly one value,
	 * wrapped in its container element. anonymousUserId is sent as given and ruleIndex as a
	 * decimal string. The "export" cache is cleared only after a successful call; a failure marks
	 * the vserver and is rethrown.
	 */
	void createExportPolicyRule(NtapDataVServer dataVServer, NaServer naServer, String policyName, String clientMatch,
			String roRule, String rwRule, boolean allowSetUid, boolean allowDeviceCreation, String protocol,
			String anonymousUserId, String superUserSecurity, int ruleIndex) throws NaAPIFailedException {
		logger.debug("createExportPolicyRule: " + policyName);
		NaElement xi;
		NaElement xo;
		NaElement roRuleElement;
		NaElement rwRuleElement;
		NaElement protocolElement;
		NaElement superUserSecurityElement;

		xi = new NaElement("export-rule-create");
		xi.addNewChild("policy-name", policyName);
		xi.addNewChild("client-match", clientMatch);
		// ro-rule
		roRuleElement = new NaElement("ro-rule");
		roRuleElement.addNewChild("security-flavor", roRule);
		xi.addChildElem(roRuleElement);
		// rw-rule
		rwRuleElement = new NaElement("rw-rule");
		rwRuleElement.addNewChild("security-flavor", rwRule);
		xi.addChildElem(rwRuleElement);
		xi.addNewChild("is-allow-set-uid-enabled", String.valueOf(allowSetUid));
		xi.addNewChild("is-allow-dev-is-enabled", String.valueOf(allowDeviceCreation));
		// protocol
		protocolElement = new NaElement("protocol");
		protocolElement.addNewChild("access-protocol", protocol);
		xi.addChildElem(protocolElement);
		xi.addNewChild("anonymous-user-id", anonymousUserId);
		// super-user-security
		superUserSecurityElement = new NaElement("super-user-security");
		superUserSecurityElement.addNewChild("security-flavor", superUserSecurity);
		xi.addChildElem(superUserSecurityElement);
		xi.addNewChild("rule-index", String.valueOf(ruleIndex));

		try {
			xo = invokeZAPI(dataVServer, naServer, xi, 0L);
			blastCacheValues("export");
			logger.info("Modified " + policyName + ":" + xo.getAttr("status") + ".");
		} catch (NaAPIFailedException e) {
			dataVServer.setErrorEncountered(true);
			logger.error("createExportPolicyRule: " + dataVServer + " Unable to modify export policy.");
			throw makeNaAPIFailedException("Failed to modify export policy " + policyName, e);
		}
	}

	/**
	 * Deletes the rule at ruleIndex in the named policy. Only a successful call clears the
	 * "export" cache; a failure sets the vserver's error flag and is rethrown with
	 * "policy-ruleIndex" in the message.
	 */
	void destroyExportPolicyRule(NtapDataVServer dataVServer, NaServer naServer, String policyName, int ruleIndex)
			throws NaAPIFailedException {
		logger.debug("destroyExportPolicyRule: policyName=" + policyName + ", ruleIndex=" + ruleIndex);
		NaElement xi;
		NaElement xo;
		xi = new NaElement("export-rule-destroy");
		xi.addNewChild("policy-name", policyName);
		xi.addNewChild("rule-index", String.valueOf(ruleIndex));
		try {
			xo = invokeZAPI(dataVServer, naServer, xi, 0L);
			blastCacheValues("export");
			logger.info("Destroyed " + policyName + "-" + ruleIndex + ":" + xo.getAttr("status") + ".");
		} catch (NaAPIFailedException e) {
			dataVServer.setErrorEncountered(true);
			logger.error("destroyExportPolicyRule: " + dataVServer + " Unable to destroy export policy.");
			throw makeNaAPIFailedException("Failed to destroy export policy rule " + policyName + "-" + ruleIndex, e);
		}
	}

	/**
	 * Creates an empty export policy by name. It catches any Exception, not only API failures, and
	 * rethrows it wrapped. Unlike the rule methods, it does not set the vserver's error flag.
	 */
	void createExportPolicy(NtapDataVServer dataVServer, NaServer naServer, String exportPolicyName)
			throws NaAPIFailedException {
		logger.debug("createExportPolicy (c-mode): " + exportPolicyName);
		NaElement xi = new NaElement("export-policy-create");
		xi.addNewChild("policy-name", exportPolicyName);
		try {
			NaElement xo = invokeZAPI(dataVServer, naServer, xi, 0L);
			blastCacheValues("export");
			logger.info("Created export policy " + exportPolicyName + ":" + xo.getAttr("status") + ".");
		} catch (Exception ex) {
			logger.error("Failed to create export policy " + exportPolicyName, ex);
			throw makeNaAPIFailedException("Failed to create export policy " + exportPolicyName + ".  Error: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Deletes an export policy by name. The cache clearing and error wrapping are the same as in
	 * createExportPolicy.
	 */
	void destroyExportPolicy(NtapDataVServer dataVServer, NaServer naServer, String exportPolicyName)
			throws NaAPIFailedException {
		logger.debug("destroyExportPolicy (c-mode): " + exportPolicyName);
		NaElement xi = new NaElement("export-policy-destroy");
		xi.addNewChild("policy-name", exportPolicyName);
		try {
			NaElement xo = invokeZAPI(dataVServer, naServer, xi, 0L);
			blastCacheValues("export");
			logger.info("Destroyed export policy " + exportPolicyName + ":" + xo.getAttr("status") + ".");
		} catch (Exception ex) {
			logger.error("Failed to destroy export policy " + exportPolicyName, ex);
			throw makeNaAPIFailedException("Failed to destroy export policy " + exportPolicyName + ".  Error: " + ex.getMessage(), ex);
		}
	}

	/**
	 * 7-mode export. It first lists the rules for exportPath. If one matches the path exactly, it
	 * switches to nfs-exportfs-modify-rule-2 and keeps that rule's anon value; otherwise it
	 * appends a new rule. It then builds the host lists, sends the request and reloads the filer's
	 * exports. writeEnable matters only when readWriteAccess is true.
	 */
	void exportVolume(NtapFiler filer, NaServer naServer, String volumeName, String exportPath, boolean writeEnable,
			boolean readWriteAccess, boolean rootAccess, boolean exportPathIsActual, Set<String> hosts)
			throws NaAPIFailedException {
		logger.debug("Enter exportVolume (7-mode): " + volumeName +", write = " + String.valueOf(writeEnable));
		logger.debug(String.format("Export path (%s)", exportPath));
		NaElement xi;
		NaElement xo = null;
		NaElement listRules = new NaElement("nfs-exportfs-list-rules-2");
		listRules.addNewChild("pathname", exportPath);
		NaElement xiSecRules;
		NaElement xiSecRuleInfo;
		NaElement xiRules = null;
		NaElement xiRoot;
		// For volumeName "data" this gives "/vol/data", the path compared against exportPath
		// below.
		String actualPath = "/vol/" + volumeName;
		String anonValue = null;

		xi = new NaElement("nfs-exportfs-append-rules-2");
		xiRules = new NaElement("rules");
		try {
			xo = invokeZAPI(filer, naServer, listRules, 0L);
			blastCacheValues("nfs");
			// If the response has no status attribute, equals throws here. The catch below then
			// reports the error as a failure to list exports.
			if (xo.getAttr("status").equals("passed")) {
				if (xo.getChildByName("rules").getChildContent("exports-rule-info-2") != null) {
					for (NaElement rule : getChildren(xo.getChildByName("rules").getChildren())) {
						// The first rule whose pathname equals exportPath wins. Its first
						// security-rule-info supplies the anon value, and the request switches to
						// modify with a single "rule" container.
						if (rule.getChildContent("pathname").equals(exportPath)) {
							anonValue = rule.getChildByName("security-rules").getChildByName("security-rule-info")
									.getChildContent("anon");
							xi = new NaElement("nfs-exportfs-modify-rule-2");
							xiRules = new NaElement("rule");
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error("Failed to list exports " + volumeName + ".", e);
			throw makeNaAPIFailedException("Failed to list exports " + volumeName + ". error: " + e.getMessage(), e);
		}
		// Attached only now because the lookup above may have replaced both xi and xiRules.
		xi.addChildElem(xiRules);
		xi.addNewChild("persistent", "true");
		NaElement eri2 = new NaElement("exports-rule-info-2");
		xiRules.addChildElem(eri2);
		eri2.addNewChild("pathname", exportPath);
		// actual-pathname is sent only when the export path differs from /vol/<volume> and the
		// caller did not mark it as actual. Example: volume "data" with exportPath "/export/data"
		// sends "/vol/data"; exportPath "/vol/data" sends nothing extra.
		if (!exportPath.equals(actualPath) && !exportPathIsActual) {
			eri2.addNewChild("actual-pathname", actualPath);
		}
		xiSecRules = new NaElement("security-rules");
		eri2.addChildElem(xiSecRules);
		xiSecRuleInfo = new NaElement("security-rule-info");
		xiSecRules.addChildElem(xiSecRuleInfo);
		if (readWriteAccess) {
			NaElement xiPermissions;
			if (writeEnable) {
				xiPermissions = new NaElement("read-write");
			} else {
				xiPermissions = new NaElement("read-only");
			}
			xiSecRuleInfo.addChildElem(xiPermissions);
			// Every host goes into one list, either read-write or read-only depending on
			// writeEnable.
			for (String ip : hosts) {
				// IPv6 literals are bracketed, so "fe80::1" becomes "[fe80::1]". IPv4 addresses
				// and hostnames contain no colon and pass through unchanged. Reassigning ip
				// affects only this iteration.
				if (ip.contains(":"))
					ip = String.format("[%s]", ip);
				NaElement xiRwExpHostInfo = new NaElement("exports-hostname-info");
				xiPermissions.addChildElem(xiRwExpHostInfo);
				xiRwExpHostInfo.addNewChild("name", ip);
				logger.debug("adding rw access to " + volumeName + " for " + ip);
			}
		}
		// Root access uses the same hosts set as the read-only or read-write list, with the same
		// bracketing of IPv6 addresses.
		if (rootAccess) {
			xiRoot = new NaElement("root");
			xiSecRuleInfo.addChildElem(xiRoot);
			for (String ip : hosts) {
				if (ip.contains(":"))
					ip = String.format("[%s]", ip);
				NaElement xiRootExpHostInfo = new NaElement("exports-hostname-info");
				xiRoot.addChildElem(xiRootExpHostInfo);
				xiRootExpHostInfo.addNewChild("name", ip);
				logger.debug("adding root access to " + volumeName + " for " + ip);
			}
		}
		// Always sets nosuid and sec-flavor sys. anon is sent only when an existing rule supplied
		// it, so a modify keeps the previous anonymous user.
		xiSecRuleInfo.addNewChild("nosuid", "true");
		xiSecRuleInfo.addNewChild("sec-flavor", "sys");
		if (anonValue != null) {
			xiSecRuleInfo.addNewChild("anon", anonValue);
		}

		try {
			// The exports reload runs only if the append or modify succeeded. A failure in either
			// call is wrapped with the same "Failed to export" message.
			xo = invokeZAPI(filer, naServer, xi, 0L);
			logger.info("Export " + volumeName + ":" + xo.getAttr("status") + ".");
			xi = new NaElement("nfs-exportfs-load-exports");
			xo = invokeZAPI(filer, naServer, xi, 0L);
			logger.debug("Reload exports :" + xo.getAttr("status") + ".");
		} catch (Exception ex) {
			logger.error("Failed to export " + volumeName + ".", ex);
			throw makeNaAPIFailedException("Failed to export " + volumeName + ".  Error: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Cluster-mode export. It first makes sure the volume is mounted at exportPath, then appends
	 * one rule built from the host set. Unlike the 7-mode version, it does not look for an
	 * existing rule and sends no actual-pathname or persistent flag. It sets nosuid to false.
	 */
	void exportVolume(NtapDataVServer dataVServer, NaServer naServer, String volName, String exportPath, boolean writeEnable, boolean readWriteAccess, boolean rootAccess, Set<String> hosts)
			throws NaAPIFailedException {
		NtapVolume volumeObject = dataVServer.getVolumes().get(volName);
		// When the volume is not in the vserver's map, or exportPath is null, the mount step is
		// skipped and the export request is sent anyway.
		if (volumeObject != null && exportPath != null) {
			if (!exportPath.equals(volumeObject.getJunctionPath())) {
				// Before exporting next , volume must be junctioned
				controllerUtil.volumeUtil.mountVolume(dataVServer,naServer,volName,exportPath);
				// The cached junction path is updated only after mountVolume returns. If
				// mountVolume throws, the exception leaves this method before anything is
				// exported.
				volumeObject.setJunctionPath(exportPath);
			}
		}
		logger.debug("Enter exportVolume (c-mode): " + volName +", write = " + String.valueOf(writeEnable));
		logger.debug(String.format("Export path (%s)", exportPath));
		NaElement xi;
		NaElement xo;
		NaElement xiSecRules;
		NaElement xiSecRuleInfo;
		NaElement xiRules;
		NaElement xiRoot;
		xi = new NaElement("nfs-exportfs-append-rules-2");
		xiRules = new NaElement("rules");
		xi.addChildElem(xiRules);
		NaElement eri2 = new NaElement("exports-rule-info-2");
		xiRules.addChildElem(eri2);
		eri2.addNewChild("pathname",exportPath);
		xiSecRules = new NaElement("security-rules");
		eri2.addChildElem(xiSecRules);
		xiSecRuleInfo = new NaElement("security-rule-info");
		xiSecRules.addChildElem(xiSecRuleInfo);
		if (readWriteAccess) {
			NaElement xiPermissions;
			if (writeEnable) {
				xiPermissions = new NaElement("read-write");
			} else {
				xiPermissions = new NaElement("read-only");
			}
			xiSecRuleInfo.addChildElem(xiPermissions);
			// Hosts are written the same way as in the 7-mode overload: one permission list chosen
			// by writeEnable, with IPv6 literals in brackets.
			for (String ip : hosts) {
				if (ip.contains(":"))
					ip = String.format("[%s]", ip);
				NaElement xiRwExpHostInfo = new NaElement("exports-hostname-info");
				xiPermissions.addChildElem(xiRwExpHostInfo);
				xiRwExpHostInfo.addNewChild("name", ip);
				logger.debug("adding rw access to " + volName + " for " + ip);
			}
		}
		if (rootAccess) {
			xiRoot = new NaElement("root");
			xiSecRuleInfo.addChildElem(xiRoot);
			for (String ip : hosts) {
				if (ip.contains(":"))
					ip = String.format("[%s]", ip);
				NaElement xiRootExpHostInfo = new NaElement("exports-hostname-info");
				xiRoot.addChildElem(xiRootExpHostInfo);
				xiRootExpHostInfo.addNewChild("name", ip);
				logger.debug("adding root access to " + volName + " for " + ip);
			}
		}
		xiSecRuleInfo.addNewChild("nosuid","false");

		try {
			// Success clears the cache entries with prefix "nfs-"; any exception is wrapped with
			// the volume name.
			xo = invokeZAPI(dataVServer, naServer, xi, 0L);
			blastCacheValues("nfs-");
			logger.info("Export " + volName + ":" + xo.getAttr("status") + ".");
		} catch (Exception ex) {
			logger.error("Failed to export " + volName + ".", ex);
			throw makeNaAPIFailedException("Failed to export " + volName + ".  Error: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Moves a rule within a policy from oldIndex to newIndex. It builds its own NaServer with
	 * getNaServer, so connection and authentication errors propagate as declared. It clears no
	 * cache and does not wrap errors.
	 */
	void setExportPolicyRuleIndex(NtapDataVServer controller, String policyName, int oldIndex, int newIndex) throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {
		NaElement setIndex = new NaElement("export-rule-set-index");
		NaServer naServer = getNaServer(controller);
		setIndex.addNewChild("policy-name", policyName);
		setIndex.addNewChild("rule-index", Integer.toString(oldIndex));
		setIndex.addNewChild("new-rule-index", Integer.toString(newIndex));
		invokeZAPI(controller, naServer, setIndex, 0L);
	}

	/**
	 * Asks whether clientIP may use pathname with the given permission, sending the enum's
	 * zapiValue. Boolean.valueOf returns true for "true" in any letter case and false for null or
	 * any other text.
	 */
	boolean isPathExported(NtapController controller, NaServer naServer,
						   String clientIP, String pathname, NtapExport.ExportPermission permission) throws NaAPIFailedException {
		logger.debug("isPathExported: checking " + pathname + " from " + controller.getName() + " to " + clientIP + " for " + permission.name());
		NaElement root = new NaElement("nfs-exportfs-check-permission");
		root.addNewChild("host", clientIP);
		root.addNewChild("pathname", pathname);
		root.addNewChild("permission", permission.zapiValue());
		NaElement result = invokeZAPI(controller, naServer, root, 0L);
		return Boolean.valueOf(result.getChildContent("is-permissible"));
	}

	/**
	 * Maps one export rule element onto an NtapExport from the exports map, keyed by actual
	 * pathname (or pathname when no actual-pathname is present). A direct hit returns the existing
	 * map object, which is then changed in place. A hit on a parent path returns a new export that
	 * copies only the parent's volume name and security.
	 */
	NtapExport getExport(NaElement exportElement, Map<String, NtapExport> exports) {
		logger.trace("getExport: enter with " + exportElement);
		NtapExport returnMe = null;
		int tries = 0;
		// get the actual pathname
		String exportPath = exportElement.getChildContent("pathname");
		String actualPath = (exportElement.getChildByName("actual-pathname") != null)
				? exportElement.getChildContent("actual-pathname")
				: exportPath;
		// find the right qtree
		if (!exports.containsKey(actualPath)) {
			// Walks up the path one component at a time. Example: "/vol/v1/q1/dir" is not in the
			// map, so it becomes "/vol/v1/q1"; if that key exists, it is the match.
			String qtreePath = actualPath;
			searching: do {
				// Matches only the exact string "/vol", so the search stops once it is reduced to
				// the volume directory root.
				if (qtreePath.matches("^/vol$")) {
					break searching;
				} else {
					// match a "/word" at the end of the line. If found, replace with ""
					qtreePath = qtreePath.replaceAll("(/\\w*)$", "");
					if (exports.containsKey(qtreePath)) {
						returnMe = new NtapExport();
						returnMe.setVolumeName(exports.get(qtreePath).getVolumeName());
						returnMe.setSecurity(exports.get(qtreePath).getSecurity());
						break searching;
					}
				}
				// Caps the walk at 21 steps, so paths that never shrink to "/vol", like "/a/b" or
				// the "my-q" case, still end.
				if (++tries > 20) {
					break searching;
				}
			} while (true);
		} else {
			returnMe = exports.get(actualPath);
		}
		if (returnMe != null) {
			returnMe.setActualPathname(actualPath);
			returnMe.setExportPathname(exportPath);
			// 1. populate the security rules
			populateExportSecurityRules(exportElement, returnMe);

			// 2. populate the security rules info
			if (exportElement.getChildByName("security-rules") != null) {
				for (NaElement securityRuleInfo : getChildren(exportElement.getChildByName("security-rules").getChildren())) {
					populateExportRules(securityRuleInfo, returnMe);
				}
			} else {
				populateExportRules(exportElement, returnMe);
			}
			returnMe.setLastUpdate(new Date());
		} else {
			// Returns null, and populateExportSecurity then skips this rule.
			logger.error("getExport: Unable to find qtree for \n" + exportElement + "\n" + exports);
		}
		return returnMe;
	}

	/**
	 * A later call overwrites anon. The read-only, read-write and root host lists are merged
	 * through addOnlyNew, not replaced.
	 */
	private void populateExportRules(NaElement exportElement, NtapExport returnMe) {
		if (exportElement.getChildByName("anon") != null) {
			returnMe.setAnonymousUser(exportElement.getChildContent("anon"));
		}
		if (exportElement.getChildByName("read-only") != null) {
			addOnlyNew(returnMe.getReadOnlyHosts(),
					getHostnames(getChildren(exportElement.getChildByName("read-only").getChildren())));
		}
		if (exportElement.getChildByName("read-write") != null) {
			addOnlyNew(returnMe.getReadWriteHosts(),
					getHostnames(getChildren(exportElement.getChildByName("read-write").getChildren())));
		}
		if (exportElement.getChildByName("root") != null) {
			addOnlyNew(returnMe.getRootAccessHosts(),
					getHostnames(getChildren(exportElement.getChildByName("root").getChildren())));
		}
	}

	/**
	 * When the existing list is empty, every new host is added, including repeats within newHosts.
	 * Otherwise each one is checked first. Example: [] with [a,a] gives [a,a]; [b] with [a,a]
	 * gives [b,a].
	 */
	private void addOnlyNew(List<String> existingHosts, List<String> newHosts) {
		if (!existingHosts.isEmpty()) {
			for (String host : newHosts) {
				if (!existingHosts.contains(host))
					existingHosts.add(host);
			}
		} else {
			existingHosts.addAll(newHosts);
		}
	}

	/**
	 * Creates the security rule list if it is null. It then adds one NtapExportSecurityRule for
	 * each child of every security-rules element found directly under exportElement.
	 */
	private void populateExportSecurityRules(NaElement exportElement, NtapExport export) {
		List<NtapExportSecurityRule> secRuleList = export.getSecurityRules();
		if (secRuleList == null) {
			secRuleList = new ArrayList<NtapExportSecurityRule>();
			export.setSecurityRules(secRuleList);
		}
		List<NaElement> children = exportElement.getChildren();
		for (NaElement child : children) {
			if (child.getName().equals("security-rules")) {
				List<NaElement> securityRuleInfos = child.getChildren();
				for (NaElement secRule : securityRuleInfos) {
					NtapExportSecurityRule rule = new NtapExportSecurityRule();
					rule.setAnonymousUser(secRule.getChildContent("anon"));
					// parseBoolean treats a missing or non-"true" nosuid as false.
					rule.setNoSUID(Boolean.parseBoolean(secRule.getChildContent("nosuid")));
					populateExportSecurityRuleHosts(secRule, rule);
					// The flavor is read from the nested sec-flavor-info element under sec-flavor.
					rule.setSecurityFlavor(
							secRule.getChildByName("sec-flavor").getChildByName("sec-flavor-info").getChildContent("flavor"));
					secRuleList.add(rule);
				}
			}
		}
	}

	/**
	 * Unlike populateExportRules, this replaces each host list outright, and only for the groups
	 * present in the element.
	 */
	private void populateExportSecurityRuleHosts(NaElement securityRuleInfo, NtapExportSecurityRule secRule) {
		if (securityRuleInfo.getChildByName("read-only") != null) {
			secRule.setReadOnlyHosts(getHostnames(getChildren(securityRuleInfo.getChildByName("read-only").getChildren())));
		}
		if (securityRuleInfo.getChildByName("read-write") != null) {
			secRule.setReadWriteHosts(getHostnames(getChildren(securityRuleInfo.getChildByName("read-write").getChildren())));
		}
		if (securityRuleInfo.getChildByName("root") != null) {
			secRule.setRootAccessHosts(getHostnames(getChildren(securityRuleInfo.getChildByName("root").getChildren())));
		}
	}

	/**
	 * Sets the export policy of volumes through volume-modify-iter. The query selects volumes
	 * whose name equals volumeName, and the attributes block sets the policy. Any exception is
	 * wrapped. The "volume-" cache is cleared only after success.
	 */
	public void setVolumeExportPolicy(NtapDataVServer controller, NaServer naServer, String volumeName,
									  String policyName) throws NaAPIFailedException {
		NaElement modify = new NaElement("volume-modify-iter");
		NaElement query = new NaElement("query");
		NaElement queryAttributes = new NaElement("volume-attributes");
		NaElement queryVolumeId = new NaElement("volume-id-attributes");
		queryVolumeId.addNewChild("name", volumeName);
		queryAttributes.addChildElem(queryVolumeId);
		query.addChildElem(queryAttributes);
		modify.addChildElem(query);
		NaElement attributes = new NaElement("attributes");
		NaElement volumeAttributes = new NaElement("volume-attributes");
		NaElement exportAttributes = new NaElement("volume-export-attributes");
		exportAttributes.addNewChild("policy", policyName);
		volumeAttributes.addChildElem(exportAttributes);
		attributes.addChildElem(volumeAttributes);
		modify.addChildElem(attributes);
		try {
			invokeZAPI(controller, naServer, modify, 0L);
		} catch (Exception e) {
			logger.error("Failed to modify unix security.", e);
			throw makeNaAPIFailedException("Failed to modify export policy. error: " + e.getMessage(), e);
		}
		blastCacheValues("volume-");
	}

	/**
	 * Changes a volume's Unix permissions, owner and group. A null permissions value or a negative
	 * id is left out of the request. Example: userId -1 with groupId 100 sends only group-id 100.
	 * The "volume-" cache is cleared after success.
	 */
	public void setVolumeUnixSecurity(NtapDataVServer controller, NaServer naServer, String volumeName,
									  String unixPermissions, int userId, int groupId) throws NaAPIFailedException {
		NaElement modify = new NaElement("volume-modify-iter");
		NaElement query = new NaElement("query");
		NaElement queryAttributes = new NaElement("volume-attributes");
		NaElement queryVolumeId = new NaElement("volume-id-attributes");
		queryVolumeId.addNewChild("name", volumeName);
		queryAttributes.addChildElem(queryVolumeId);
		query.addChildElem(queryAttributes);
		modify.addChildElem(query);
		NaElement attributes = new NaElement("attributes");
		NaElement volumeAttributes = new NaElement("volume-attributes");
		NaElement secAttributes = new NaElement("volume-security-attributes");
		NaElement unixSecAttributes = new NaElement("volume-security-unix-attributes");
		if (unixPermissions != null) {
			unixSecAttributes.addNewChild("permissions", unixPermissions);
		}
		if (userId >= 0) {
			unixSecAttributes.addNewChild("user-id", String.valueOf(userId));
		}
		if (groupId >= 0) {
			unixSecAttributes.addNewChild("group-id", String.valueOf(groupId));
		}
		secAttributes.addChildElem(unixSecAttributes);
		volumeAttributes.addChildElem(secAttributes);
		attributes.addChildElem(volumeAttributes);
		modify.addChildElem(attributes);
		try {
			invokeZAPI(controller, naServer, modify, 0L);
		} catch (Exception e) {
			logger.error("Failed to modify unix security.", e);
			throw makeNaAPIFailedException("Failed to modify unix security. error: " + e.getMessage(), e);
		}
		blastCacheValues("volume-");
	}

	/**
	 * Turns NFS on for the vserver and clears the "nfs-" cache on success. The same message text
	 * is used for the success log and the failure message.
	 */
	void enableNFS(NtapDataVServer dataVServer, NaServer naServer) throws NaAPIFailedException {
		NaElement xi = new NaElement("nfs-enable");

		String message = "Enabled NFS on " + dataVServer;
		try {
			invokeZAPI(dataVServer, naServer, xi, 0L);
			blastCacheValues("nfs-");
			logger.info(message);
		} catch (Exception ex) {
			logger.error("Failed to " + message, ex);
			throw makeNaAPIFailedException(message + " Error: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Turns NFS off for the vserver. It clears the same "nfs-" cache on success and wraps any
	 * exception.
	 */
	void disableNFS(NtapDataVServer dataVServer, NaServer naServer) throws NaAPIFailedException {
		NaElement xi = new NaElement("nfs-disable");

		String message = "Disabling NFS on " + dataVServer;
		try {
			invokeZAPI(dataVServer, naServer, xi, 0L);
			blastCacheValues("nfs-");
			logger.info(message);
		} catch (Exception ex) {
			logger.error("Failed to " + message, ex);
			throw makeNaAPIFailedException(message + " Error: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Runs the CLI command "qtree security <fullPath> <type name>" with admin privilege. For a
	 * vfiler with a known physical filer, it sends the command to the physical filer with the
	 * prefix "vfiler run <name>".
	 */
	void setQtreeSecurity(NtapFiler filer, NaServer naServer, String fullPath, SecurityStyle type) throws NaAPIFailedException {
		logger.debug("setQtreeSecurity: " + fullPath + " " + type);
		NaElement xi = new NaElement("system-cli");
		xi.addNewChild("priv", "admin");

		NaElement xa = new NaElement("args");
		NaServer localNaServer = naServer;
		if (filer.isVfiler() && filer.getPhysicalFiler() != null) {
			try {
				// If building the physical filer's server fails, the error is only logged. The
				// command then goes to the given naServer, still with the vfiler prefix.
				localNaServer = getNaServer(filer.getPhysicalFiler());
			} catch (Exception ex) {
				logger.error("Failed to build naServer for the physical filer", ex);
			}
			xa.addNewChild("arg", "vfiler");
			xa.addNewChild("arg", "run");
			xa.addNewChild("arg", filer.getName());
		}
		xa.addNewChild("arg", "qtree");
		xa.addNewChild("arg", "security");
		xa.addNewChild("arg", fullPath);
		xa.addNewChild("arg", type.name());
		xi.addChildElem(xa);

		try {
			NaElement xo = invokeZAPI(filer, localNaServer, xi, 0L);
			blastCacheValues("qtree");
			// A missing cli-result-value reads as 0 and is therefore treated as a failure.
			int rc = xo.getChildIntValue("cli-result-value", 0);
			String output = xo.getChildContent("cli-output");
			// A cli-result-value other than 1 means the security change failed; the catch below
			// tells the caller.
			if (rc != 1) {
				throw new Exception(String.format("Qtree (volume) security set to %s on %s failed. rc = %s. output = %s",
							type, fullPath, rc, output));
			}
		} catch (Exception e) {
			logger.error("Qtree (volume) security set to " + type + " on " + fullPath + " failed.", e);
			throw makeNaAPIFailedException("Qtree (volume) security set to " + type + " on " + fullPath + " failed.", e);
		}
	}

	/**
	 * Returns the first component after "/vol/". Example: "/vol/v1/q1" gives "v1". A null path, a
	 * path not under "/vol/", or one with no slash after the volume name, such as "/vol/v1", gives
	 * null.
	 */
	String getVolumeName(String absoluteTargetName) {
		if (absoluteTargetName == null) {
			return null;
		}
		if (!absoluteTargetName.startsWith("/vol/")) {
			return null;
		}
		String withoutVol = absoluteTargetName.substring(5);
		int firstIndexOfSlash = withoutVol.indexOf("/");
		if (firstIndexOfSlash == -1) {
			return null;
		}
		return withoutVol.substring(0, firstIndexOfSlash);
	}

	/**
	 * Returns what follows "/vol/<volume>/". Example: "/vol/v1/q1/f" gives "q1/f" (7 + 1 = 8
	 * characters skipped), and "/vol/v1/" gives "". Returns null wherever getVolumeName does.
	 */
	String getPathInVolume(String absoluteTargetName) {
		String volumeName = getVolumeName(absoluteTargetName);
		if (volumeName == null) {
			return null;
		}
		return absoluteTargetName.substring(("/vol/" + volumeName).length() + 1);
	}

	/**
	 * Cluster-mode: rebuilds the vserver's exports from scratch. It pages through all qtrees,
	 * indexes them per volume, creates one export per junctioned volume keyed by junction path,
	 * and then merges in export rules. Volumes without a junction path get no export.
	 */
	void populateExports(NtapDataVServer dataVServer, NaServer naServer) throws NaAPIFailedException {
		logger.debug("c-mode populateExports: start " + dataVServer);
		// initialize the map
		Map<String, NtapExport> exports = new ConcurrentHashMap<>();
		NaElement xi = new NaElement("qtree-list-iter");
		NaElement query = new NaElement("query");
		NaElement qtreeInfoBlock = new NaElement("qtree-info");
		query.addChildElem(qtreeInfoBlock);
		xi.addChildElem(query);
		if (controllerUtil.iteratorSize > 0) {
			xi.addNewChild("max-records", "" + controllerUtil.iteratorSize);
		}
		List<NaElement> qtreeElements = new ArrayList<>();
		// The loop ends when a response is null or carries no next-tag.
		Boolean moreQtrees = true;
		do {
			NaElement xo = invokeZAPI(dataVServer, naServer, xi, 1260000L);
			if (xo != null) {
				if (xo.getChildByName("attributes-list") != null) {
					qtreeElements.addAll(getChildren(xo.getChildByName("attributes-list").getChildren()));
				}
				if (xo.getChildContent("next-tag") == null) {
					moreQtrees = false;
				} else {
					// The same request element is reused. The first extra page adds a tag child,
					// and later pages overwrite its content, so the request never holds two tags.
					if (xi.getChildByName("tag") != null) {
						xi.getChildByName("tag").setContent(xo.getChildContent("next-tag"));
					} else {
						xi.addNewChild("tag", xo.getChildContent("next-tag"));
					}
				}
			} else {
				moreQtrees = false;
			}
		} while (moreQtrees);
		Map<String, NaElement> qtreeVolumeElementMap = new HashMap<>();
		Map<String, List<NtapQtree>> qtreeListMap = new HashMap<>();
		for (NaElement qtreeElement : qtreeElements) {
			String volName = qtreeElement.getChildContent("volume");
			String name = qtreeElement.getChildContent("qtree");
			// A missing or non-numeric id throws NumberFormatException, which is not caught in
			// this method.
			int id = Integer.parseInt(qtreeElement.getChildContent("id"));
			// The volume root qtree element (empty name) is kept here, and it supplies that
			// volume's qtree id, name, security and status. The full qtree list comes from
			// qtreeListMap.
			if (name == null || name.isEmpty() || !qtreeVolumeElementMap.containsKey(volName)) {
				// The first qtree seen for a volume is kept until a root entry (null or empty
				// name) arrives and replaces it. Example: the order q1 then "" keeps the root, and
				// "" then q1 also keeps the root.
				qtreeVolumeElementMap.put(volName, qtreeElement);
			}
			if (!qtreeListMap.keySet().contains(volName)) {
				qtreeListMap.put(volName, new ArrayList<NtapQtree>());
			}
			// Every qtree, the root included, is added to its volume's list.
			qtreeListMap.get(volName).add(new NtapQtree(name, id));
		}
		for (NtapVolume vol : dataVServer.getVolumes().values()) {
			if (vol.getJunctionPath() != null) {
				// Volumes whose style is "flexgroup_constituent", ignoring case, get no export of
				// their own.
				if (vol.getFlexGroupStyle().equalsIgnoreCase("flexgroup_constituent")) {
					continue;
				}
				NtapExport export = new NtapExport();
				export.setExportPathname(vol.getJunctionPath());
				export.setVolumeName(vol.getName());
				export.setName(export.getExportPathname());
				NaElement qtreeElement = qtreeVolumeElementMap.get(vol.getName());
				// Without qtree data for the volume, the export has only the pathname, volume name
				// and name set.
				if (qtreeElement != null) {
					List<NtapQtree> qtreeList = qtreeListMap.get(vol.getName());
					export.setQtreeId(Integer.parseInt(qtreeElement.getChildContent("id")));
					export.setQtreeName(qtreeElement.getChildContent("qtree"));
					export.setSecurity(qtreeElement.getChildContent("security-style"));
					export.setStatus(qtreeElement.getChildContent("status"));
					export.setPathname(vol.getJunctionPath());
					export.setQtreeList(qtreeList);
				}
				// Keyed by junction path. A second volume with the same junction path would
				// replace the first.
				exports.put(vol.getJunctionPath(), export);
			}
		}
		// Now populate security
		ExecutorService pool = Executors.newFixedThreadPool(prefs.getMaxRunningExportTaskThreads());
		try {
			CompletionService<NtapExport> completionService = new ExecutorCompletionService<>(pool);
			populateExportSecurity(dataVServer, naServer, exports, pool, completionService);
		} finally {
			// The finally block shuts the pool down even if something inside throws.
			pool.shutdown();
		}
		// A HashMap copy of the concurrent map is what the vserver keeps.
		dataVServer.setExports(new HashMap<String, NtapExport>(exports));
	}

	/**
	 * 7-mode: turns each qtree into an NtapExport on the thread pool through getQtree and keys the
	 * results by actual pathname. It then merges in export rules, and stores the result on the
	 * filer.
	 */
	void populateExports(NtapFiler controller, NaServer naServer) throws NaAPIFailedException {
		logger.debug("getExports: start " + controller);
		NaElement xi = new NaElement("qtree-list");
		Map<String, NtapExport> exports = new ConcurrentHashMap<>();
		// can take a really long time so let's thread this off
		ExecutorService pool = Executors.newFixedThreadPool(prefs.getMaxRunningExportTaskThreads());
		try {
			CompletionService<NtapExport> completionService = new ExecutorCompletionService<>(pool);
			// find qtree information
			NaElement xo = invokeZAPI(controller, naServer, xi, 600000L);
			if (xo != null) {
				List<NaElement> qtreeElements = getChildren(xo.getChildByName("qtrees").getChildren());
				for (final NaElement qtreeInfo : qtreeElements) {
					completionService.submit(new NtapCallable<NtapExport>() {
						@Override
						public NtapExport callLocal() {
							try {
								// A qtree that fails to convert yields null, so one bad entry does
								// not stop the others.
								return getQtree(qtreeInfo);
							} catch (Exception e) {
								logger.error(
										"populateExports: " + controller + " Unable to getQtree using:\n" + qtreeInfo + "\n",
										e);
								return null;
							}
						}
					});
				}
				// n equals the number of submitted tasks, so take() is called exactly once per
				// task. An extra call would wait for a result that never comes.
				int n = qtreeElements.size();
				for (int t = 0; t < n; t++) {
					NtapExport qtree = null;
					try {
						Future<NtapExport> f = completionService.take();
						qtree = f.get();
					} catch (InterruptedException e) {
						logger.error("populateExports: " + controller + " Unable to getQtree data.", e);
					} catch (ExecutionException e) {
						logger.error("populateExports: " + controller + " Unable to getQtree data.", e);
					}
					if (qtree != null) {
						// Keyed by actual pathname ("/vol/v1" or "/vol/v1/q1"), which is the key
						// getExport looks up.
						exports.put(qtree.getActualPathname(), qtree);
					}
				}
			}
			// now get rule/physical information
			populateExportSecurity(controller, naServer, exports, pool, completionService);
		} finally {
			// shutdownNow also stops tasks still running if an exception left the loop early.
			pool.shutdownNow();
		}
		// assign the exports
		controller.setExports(new HashMap<String, NtapExport>(exports));
		logger.debug("populateExports: done " + controller);
	}

	/**
	 * 7-mode: fills the exports from the filer's export rules. A rule on a path below a known
	 * export becomes an export of its own, keyed by its actual pathname. If the rules cannot be
	 * fetched, the error is logged and the exports keep what they had.
	 */
	private void populateExportSecurity(final NtapFiler controller, NaServer naServer,
										Map<String, NtapExport> exports, ExecutorService pool, CompletionService<NtapExport> completionService) {
		try {
			// Lists every rule on the filer, with no pathname filter.
			NaElement xo = invokeZAPI(controller, naServer, new NaElement("nfs-exportfs-list-rules-2"), 0L);
			for (NaElement rule : getChildren(xo.getChildByName("rules") == null ? null : xo.getChildByName("rules").getChildren())) {
				// A direct hit is stored again under its own key. A match through a parent path
				// adds a new entry under the rule's actual pathname.
				NtapExport export = getExport(rule, exports);
				if (export != null) {
					exports.put(export.getActualPathname(), export);
				}
			}
		} catch (final NaAPIFailedException e) {
			logger.error("populateExports: " + controller + " Unable to load exports.", e);
		}
	}

	/**
	 * Cluster-mode: fetches all rules once, then for each junctioned volume applies every rule
	 * whose policy name equals the volume's export policy. The controller must be an
	 * NtapDataVServer because of the cast. An API failure is logged and the exports keep their
	 * qtree data.
	 */
	private void populateExportSecurity(final NtapController controller, NaServer naServer,
										Map<String, NtapExport> exports, ExecutorService pool, CompletionService<NtapExport> completionService) {
		try {
			List<NtapExportRule> exportRules = getExportRules((NtapDataVServer) controller, naServer);
			for (NtapVolume volume : controller.getVolumes().values()) {
				if (volume.getJunctionPath() != null) {
					// Relies on the entry that populateExports created for this junction path.
					NtapExport export = exports.get(volume.getJunctionPath());
					for (NtapExportRule rule : exportRules) {
						if (rule.getPolicyName().equals(volume.getExportPolicyName())) {
							export.setActualPathname(volume.getJunctionPath());
							// Each matching rule overwrites the anonymous user, so the last
							// matching rule wins.
							export.setAnonymousUser(Integer.toString(rule.getAnonymousUserId()));
							export.setLastUpdate(new Date());
							export.setPathname(volume.getJunctionPath());
							export.getExportRules().add(rule);
							if (!rule.getReadOnlySecurityFlavors().contains("never")) {
								if (export.getReadOnlyHosts() == null) {
									export.setReadOnlyHosts(new ArrayList<String>());
								}
								export.getReadOnlyHosts().add(rule.getClientMatch());
							}
							if (!rule.getReadWriteSecurityFlavors().contains("never")) {
								if (export.getReadWriteHosts() == null) {
									export.setReadWriteHosts(new ArrayList<String>());
								}
								export.getReadWriteHosts().add(rule.getClientMatch());
							}
							if (!rule.getSuperUserSecurityFlavors().contains("never")) {
								if (export.getRootAccessHosts() == null) {
									export.setRootAccessHosts(new ArrayList<String>());
								}
								export.getRootAccessHosts().add(rule.getClientMatch());
							}
						}
					}
				}
			}
		} catch (final NaAPIFailedException e) {
			logger.error("populateExports: " + controller + " Unable to load exports.", e);
		}
	}

	/**
	 * Builds an export for one 7-mode qtree. The path is /vol/<volume>, with /<qtree> added for a
	 * named qtree. Example: volume v1 with qtree "" gives path and name "/vol/v1" and no qtree id;
	 * qtree q1 gives "/vol/v1/q1", name "q1", and qtreeId from the id field. A missing id reads as
	 * 0 for setId.
	 */
	NtapExport getQtree(NaElement qtreeElement) {
		logger.trace("getQtree: enter with " + qtreeElement);
		// build the qtree
		NtapExport qtree = new NtapExport();
		qtree.setId(qtreeElement.getChildIntValue("id", 0));
		String qtreeName = qtreeElement.getChildContent("qtree");
		qtree.setName(qtreeName);
		qtree.setVolumeName(qtreeElement.getChildContent("volume"));
		String pathname = "/vol/" + qtreeElement.getChildContent("volume");
		if (!qtreeName.isEmpty()) {
			pathname += "/" + qtree.getName();
			qtree.setQtreeName(qtreeName);
			qtree.setQtreeId(Integer.parseInt(qtreeElement.getChildContent("id")));
		}
		qtree.setActualPathname(pathname);
		if (qtree.getName() == null || qtree.getName().equals("")) {
			qtree.setName(pathname);
		}
		qtree.setSecurity(qtreeElement.getChildContent("security-style"));
		qtree.setStatus(qtreeElement.getChildContent("status"));
		qtree.setLastUpdate(new Date());
		return qtree;
	}

	/**
	 * Turns host entries into names. all-hosts true becomes the literal "all-hosts", negated
	 * entries are dropped, and the rest give their name. Example: {all-hosts true}, {h1, negate
	 * true}, {h2} give ["all-hosts", "h2"].
	 */
	private List<String> getHostnames(List<NaElement> exportElements) {
		ArrayList<String> list = new ArrayList<>();
		for (NaElement element : exportElements) {
			if (Boolean.parseBoolean(element.getChildContent("all-hosts"))) {
				list.add("all-hosts");
			} else if (!Boolean.parseBoolean(element.getChildContent("negate"))) {
				list.add(element.getChildContent("name"));
			}
		}
		return list;
	}

	/**
	 * Resolves the name or address, then tries to reach it within 3000 ms. Any exception, such as
	 * an unknown host, also gives false.
	 */
	boolean isIpReachable(String ip) {
		try {
			if (InetAddress.getByName(ip).isReachable(3000)) {
				logger.debug(ip + " is reachable.");
				return true;
			} else {
				logger.error("Failed to reach " + ip);
			}
		} catch (Exception e) {
			logger.error("Failed to reach " + ip, e);
		}
		return false;
	}

	/**
	 * Maps each 7-mode admin group name to a capability name. Each capability overwrites the
	 * previous one, so only the last capability of a group remains; for example, capabilities a
	 * and b give b. Any exception is wrapped.
	 */
	Map<String, String> getUserGroups(NtapFiler filer, NaServer naServer) throws NaAPIFailedException {
		NaElement xi;
		NaElement xo;
		Map<String, String> groups = new HashMap<>();
		try {
			xi = new NaElement("useradmin-group-list");
			xi.addNewChild("verbose", "true");
			xo = invokeZAPI(filer, naServer, xi, 600000L);
			for (NaElement groupInfo : getChildren(xo.getChildByName("useradmin-groups").getChildren())) {
				String name = groupInfo.getChildContent("name");
				for (NaElement capability : getChildren(groupInfo.getChildByName("allowed-capabilities").getChildren())) {
					groups.put(name, capability.getChildContent("name"));

				}
			}
			return groups;
		} catch (Exception ex) {
			logger.error("Failed to get the group list.", ex);
			throw makeNaAPIFailedException("Failed to get the group list." + ex.getMessage(), ex);
		}
	}
}
