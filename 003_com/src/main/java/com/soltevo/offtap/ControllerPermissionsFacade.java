package com.soltevo.offtap;

import com.soltevo.offtap.data.NtapAccessPermissions;
import com.soltevo.offtap.data.NtapRole;
import com.soltevo.offtap.utils.Utils;
import com.soltevo.offtap.utils.privileges.CModeRoleType;
import com.soltevo.offtap.utils.privileges.ClusterModeType;
import com.soltevo.offtap.utils.privileges.CommandGroupType;
import com.soltevo.offtap.utils.privileges.CommandType;
import com.soltevo.offtap.utils.privileges.ObjectFactory;
import com.soltevo.offtap.utils.privileges.ProductType;
import com.soltevo.offtap.utils.privileges.ReleaseType;
import com.soltevo.offtap.utils.privileges.RoleType;
import com.soltevo.offtap.utils.privileges.SevenModeRoleType;
import com.soltevo.offtap.utils.privileges.SevenModeType;
import com.soltevo.offtap.utils.privileges.VserverType;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Facade for providing access to role information.
 */
public class ControllerPermissionsFacade {
	
	/**
	 * The logger is registered under ControllerUtil, so this class's messages appear under that
	 * logger's name and settings.
	 */
	private static final Logger LOGGER = Logger.getLogger(ControllerUtil.class);
	
	public static final Class<?>[] ONTAP_PRIVS_CLASSES = {ProductType.class, ClusterModeType.class, CModeRoleType.class, 
		CommandGroupType.class, CommandType.class, ProductType.class, SevenModeType.class, VserverType.class, 
		ReleaseType.class, SevenModeRoleType.class, ObjectFactory.class};

	private NtapAccessPermissions actualPermissions;
	private Map<String, RoleType> roleTypes;
	
	// Commands in cluster-mode roles that are replaced by the mapped set of commands
	private static final Map<String, Set<String>> USER_CAPABILITIES_MAPPING = new HashMap<>();
	
	static {
		// Keys are compared with the whole command value, so only a command exactly "vserver" is
		// replaced, not "vserver create".
		USER_CAPABILITIES_MAPPING.put("vserver", Utils.toSet(new String[]{"vserver show"}));
        USER_CAPABILITIES_MAPPING.put("network interface", Utils.toSet(new String[]{"network interface show"}));
	}
	
	/**
	 * Constructs a new instance of the class
	 * 
	 * @param accessPermissions The access permissions to pull roles from
	 * @param productType that provide predefined role data
	 * @param productRelease the id of the product release to use
	 */
	public ControllerPermissionsFacade(NtapAccessPermissions accessPermissions, ProductType productType, String productRelease) {
		actualPermissions = accessPermissions;
		
		ReleaseType releaseType = null;
		// There is no break, so if several release ids match ignoring case, the last one wins.
		for(ReleaseType release : productType.getRelease()) {
			if(release.getId().equalsIgnoreCase(productRelease)) {
				releaseType = release;
			}
		}
		
		// Construction fails here rather than leaving roleTypes empty, so every later lookup works
		// against a known release.
		if(releaseType == null) {
			throw new RuntimeException("Unable to locate product release " + productRelease + " in the specified privileges.");
		}
		

		roleTypes = new HashMap<String, RoleType>();
		
		if(accessPermissions.iscMode()) {
			List<CModeRoleType> roleTypeList;
			// A direct connection uses the direct vserver role set. Otherwise the admin vserver
			// role set is used.
			if(accessPermissions.isDirectConnect()) {
				roleTypeList = releaseType.getClusterMode().getDirectVserver().getRole();
			}
			else {
				roleTypeList = releaseType.getClusterMode().getAdminVserver().getRole();
			}
			
			for(CModeRoleType roleType : roleTypeList) {
                // This rewrites the product's command groups in place before the role is stored.
                // Mapped commands such as "vserver show" are not keys, so running it again on the
                // same groups changes nothing.
                mapToCapabilities(roleType.getAllAccess());
                mapToCapabilities(roleType.getReadOnly());
				// Role ids are map keys, so a later role with the same id replaces an earlier one.
				roleTypes.put(roleType.getId(), roleType);
			}
		}
		else {
			List<SevenModeRoleType> roleTypeList = releaseType.getSevenMode().getRole();
			
			for(SevenModeRoleType roleType : roleTypeList) {
				roleTypes.put(roleType.getId(), roleType);
			}
		}
	}

    /**
     * Replaces the commands of <code>commandGroup</code> that are listed in the capabilities mapping
     * with their mapped commands, keeping the ONTAP level constraints.
     * 
     * @param commandGroup CommandGroupType to be mapped
     */
	private void mapToCapabilities(CommandGroupType commandGroup) {
		if(commandGroup == null || commandGroup.getCommand() == null) {
			return;
		}
		
		Map<CommandType, Set<String>> toAdd = null;
		
		// Matches are removed through the iterator, and their replacements are added only after
		// the loop, so the list is never changed behind the iterator.
		for(Iterator<CommandType> iter = commandGroup.getCommand().iterator(); iter.hasNext(); ) {
			CommandType command = iter.next();
			
			Set<String> replacement = USER_CAPABILITIES_MAPPING.get(command.getValue());
			
			if(replacement != null) {
				if(toAdd == null) {
					toAdd = new HashMap<CommandType, Set<String>>();
				}
				toAdd.put(command, replacement);
					iter.remove();
			}
		}

		if(toAdd != null) {
			for(Map.Entry<CommandType, Set<String>> entry : toAdd.entrySet()) {
				for(String newCommand : entry.getValue()) {
					CommandType newCommandType = new CommandType();
					newCommandType.setValue(newCommand);
					// Each new command copies all five ONTAP level bounds. For example, "vserver"
					// limited to some level yields "vserver show" with the same limit.
					newCommandType.setOntapLevelEquals(entry.getKey().getOntapLevelEquals());
					newCommandType.setOntapLevelGreaterEquals(entry.getKey().getOntapLevelGreaterEquals());
					newCommandType.setOntapLevelGreater(entry.getKey().getOntapLevelGreater());
					newCommandType.setOntapLevelLess(entry.getKey().getOntapLevelLess());
					newCommandType.setOntapLevelLessEquals(entry.getKey().getOntapLevelLessEquals());
					commandGroup.getCommand().add(newCommandType);
				}
			}
		}
	}

	/**
	 * Retrieves the user's actual permissions
	 * 
	 * @return the users actual permissions
	 */
	public synchronized NtapAccessPermissions getActualPermissions() {
		return actualPermissions;
	}
	
	/**
	 * Determines a set of all available roles
	 * 
	 * @param username user name to collect access info
	 * @return the user's available roles
	 */
	public Map<String, NtapRole> getAvailableRoles(String username) {
		// A role whose assessment returns null still gets an entry here, with a null value.
		Map<String, NtapRole> ntapRoles = new HashMap<>();
		
		for(RoleType roleType : roleTypes.values()) {
			ntapRoles.put(roleType.getId(), assessRole(roleType.getId(), username));
		}
		
		return ntapRoles;
	}
	
	/**
	 * Assesses a user's access to a particular role
	 * 
	 * @param role the role to process
	 * @param username user to process roles for
	 * @return accessible roles
	 */
	public NtapRole assessRole(String role, String username) {
		// A null role or missing permissions yields null, not an empty role.
		if(role == null || actualPermissions == null) {
			return null;
		}
		
		RoleType roleType = roleTypes.get(role);
		NtapRole ntapRole = new NtapRole();
		ntapRole.setName(role);
		
		if(roleType != null) {
			ntapRole.setDescription(roleType.getDescription());
			ntapRole.setLabel(roleType.getLabel());
		}
		
		// Full-access wildcards satisfy every role, even an unknown one. The role comes back with
		// no missing commands and no access type set.
		if(actualPermissions.containsFullAccessWildcards()) {
			return ntapRole;
		}
		else if(roleType == null) {
			StringBuilder roleTypeNames = new StringBuilder();
			for(String currentRoleType : roleTypes.keySet()) {
				roleTypeNames.append(currentRoleType).append(",");
			}
			
			LOGGER.error("Unable to find role " + role + " in list of known roles. Known roles are: " + roleTypeNames);
			return null;
		}
		else if(roleType instanceof CModeRoleType) {
			assessClusterModeRole(ntapRole, (CModeRoleType) roleType, username);
		}
		else {
			assessSevenModeRole(ntapRole, (SevenModeRoleType) roleType, username);
		}
		
		return ntapRole;
	}
	
	/**
	 * Process the role and determine user privileges for Seven-Mode
	 * 
	 * @param role Role to process
	 * @param roleType The role type
	 * @param username The username to check
	 */
	private void assessSevenModeRole(NtapRole role, SevenModeRoleType roleType, String username) {
		
		if(roleType.getApi() != null) {
			
			for(CommandType zapiAccess : roleType.getApi()) {
				
				// API entries that don't apply to the controller's ONTAP version are neither
				// checked nor reported.
				if (zapiAccess.supportsOntapVersion(actualPermissions.getVersion().toString())) {
					
					// An API counts as granted by its exact name or by a wildcard on one of its
					// prefixes.
					if (!hasPrivilege(actualPermissions.getZapis(), zapiAccess.getValue())) {
						role.getMissingRWAccess().add(zapiAccess.getValue());
						LOGGER.debug("User " + username + " is missing access to the privilege: " + zapiAccess.getValue());
					}
				}
			}
		}
		
		role.setAccessType(NtapRole.AccessType.ZAPI);
	}
	
	/**
	 * Process the role and determine user privileges for Cluster-Mode
	 * 
	 * @param role Role to process
	 * @param roleType The role type
	 * @param username The username to check
	 */
	private void assessClusterModeRole(NtapRole role, CModeRoleType roleType, String username) {
		if(roleType.getReadOnly() != null) {
			for(CommandType readOnlyCommand : roleType.getReadOnly().getCommand()) {
                if (readOnlyCommand.supportsOntapVersion(actualPermissions.getVersion().toString())) {
                    // Read-only entries need only some access, so any level other than NONE
                    // passes.
                    if(NtapAccessPermissions.AccessLevel.NONE == actualPermissions.determineAccessLevel(readOnlyCommand.getValue())) {
                        // no access at all to this command
                        role.getMissingROAccess().add(readOnlyCommand.getValue());
                        LOGGER.debug("User " + username + " is missing read-only command: " + readOnlyCommand.getValue());
                    }
                }
            }
        }
		
		if(roleType.getAllAccess() != null) {
			for(CommandType allAccessCommand : roleType.getAllAccess().getCommand()) {
				if (allAccessCommand.supportsOntapVersion(actualPermissions.getVersion().toString())) {
					if(NtapAccessPermissions.AccessLevel.ALL != actualPermissions.determineAccessLevel(allAccessCommand.getValue())) {
						// anything less than full access counts as missing
						role.getMissingRWAccess().add(allAccessCommand.getValue());
						LOGGER.debug("User " + username + " is missing all access command: " + allAccessCommand.getValue());
					}
				}
			}
		}
		
		role.setAccessType(NtapRole.AccessType.COMMAND);
	}
	
	/**
	 * Returns whether the <code>permissions</code> grant the specified command, either directly
	 * or through a wildcard matching a prefix of it
	 * 
	 * @param permissions The permissions to process
	 * @param command the command to be available.
	 * @return the result
	 */
	private boolean hasPrivilege(Collection<String> permissions, String command) {
		// A null permission set or a null command grants nothing.
		if(permissions == null || command == null) {
			return false;
		}
		
		if(permissions.contains(command)) {
			return true;
		}
		
		// This tries every proper prefix, from the bare "*" up to all but the last character. For
		// "lun-list" it checks "*", "l*", and so on up to "lun-lis*". "lun-list*" is never looked
		// up.
		for(int i = 0; i < command.length(); i++) {
			String wildcard = command.substring(0, i) + "*";
			if(permissions.contains(wildcard)) {
				return true;
			}
		}
		
		return false;
	}
}
