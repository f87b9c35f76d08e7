package com.soltevo.offtap.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Provide access-control level information.
 */
public class NtapAccessPermissions implements Serializable {
	
	/**
	 * Defined access levels
	 */
	public enum AccessLevel {
		ALL,
		READ_ONLY,
		NONE
	}
	
	private static final long serialVersionUID = 7593349314669953815L;
	
	private NtapVersion version;
	private List<String> roCommands = new ArrayList<String>();
    private List<String> rwCommands = new ArrayList<String>();    
    private boolean cMode;
    private boolean isDirect;
	
	/**
	 * Shared by all instances. It is checked before the read-only list, so these commands get ALL
	 * even if they are listed read-only.
	 */
	private static final Set<String> SPECIAL_CASE_COMMANDS = new HashSet<String>();
    private Collection<String> accessibleZapis = new HashSet<String>();
	
	// commands that are always granted full access
	static {
		SPECIAL_CASE_COMMANDS.add("lun initiatorListMap show");
		SPECIAL_CASE_COMMANDS.add("file modify");
	}
    
	public List<String> getRoCommands() {
		return roCommands;
	}
	
	public NtapVersion getVersion() {
		return version;
	}

	public void setVersion(NtapVersion version) {
		this.version = version;
	}

	public void setRoCommands(List<String> roCommands) {
		this.roCommands = roCommands;
	}
	
	public List<String> getRwCommands() {
		return rwCommands;
	}
	
	public void setRwCommands(List<String> rwCommands) {
		this.rwCommands = rwCommands;
	}
	
	public Collection<String> getZapis() {
		return accessibleZapis;
	}
	
    public synchronized void setZapis(Collection<String> trustMeListOfZapis) {
        this.accessibleZapis = trustMeListOfZapis;
    }
    
    /**
     * 
     * @return true, if it contains full-access wildcard explicitly.
     */
    public boolean containsFullAccessWildcards() {
    	// Full access means either a lone "*" or both "login-*" and "api-*" together.
    	return accessibleZapis.contains("*") ||
    			(accessibleZapis.contains("login-*") &&
    			accessibleZapis.contains("api-*"));
    }

	public synchronized boolean iscMode() {
		return cMode;
	}

	public synchronized void setcMode(boolean cMode) {
		this.cMode = cMode;
	}
	
	public synchronized boolean isDirectConnect() {
		return isDirect;  
	}
	
	public synchronized void setDirectConnect(boolean isDirect) {
		this.isDirect = isDirect;
	}

	
	/**
	 * Order of checks: special-case commands, then exact read-only match, then exact read-write
	 * match, then shorter prefixes, then DEFAULT entries. A command listed in both lists gets
	 * READ_ONLY. The pattern must be non-null and not blank once trimmed, because charAt runs on
	 * it before any length check.
	 */
	public AccessLevel determineAccessLevel(String commandPattern) {
		
		commandPattern = commandPattern.trim();
		if(SPECIAL_CASE_COMMANDS.contains(commandPattern)){
			return AccessLevel.ALL;
		}
				
		// look for an exact match
		if( roCommands.contains(commandPattern) ){
			return AccessLevel.READ_ONLY;
		}
		
		if(rwCommands.contains(commandPattern)) {
			return AccessLevel.ALL;
		}
		
		// if we get here we must be going for pattern matches
		
		// brute force strip off the right hand of the command and try again...
		do {
			char lastChar = commandPattern.charAt(commandPattern.length() - 1);
			commandPattern = commandPattern.substring(0, commandPattern.length() - 1);
			
			if(lastChar == ' ') {
				// this strip/recurse will leave the last letter
				// of a word intact for the next level... 
				return determineAccessLevel(commandPattern);
			}
			
		} while(commandPattern.length() != 0);
		
		
		// If we have both ro and rw defaults then default ro
		if(roCommands.contains("DEFAULT")) {
			return AccessLevel.READ_ONLY;
		} else if (rwCommands.contains("DEFAULT")) {
			return AccessLevel.ALL;
		}
		
		return AccessLevel.NONE;
		
	}
	
	/**
	 * Equality is determined only on the object state as represented by its
	 * constituent fields.
	 * 
	 * @param o A compatible object
	 * @return true, if all compared fields are equal.
	 */
	@Override
	public boolean equals(Object o){
		if (this == o) return true;
		if ((o == null) || (this.getClass() != o.getClass())) return false;
		
		NtapAccessPermissions that = (NtapAccessPermissions)o;
		
		return ( (this.cMode == that.cMode)		  && 
				 (this.isDirect == that.isDirect) && 
			
				 ( this.roCommands != null 		  ?  
						 this.roCommands.equals(that.roCommands) 	: that.roCommands == null ) 	&&
			
				 ( this.rwCommands != null 		  ? 
						 this.rwCommands.equals(that.rwCommands)	: that.rwCommands == null ) 	&&
					 
				 ( this.version    != null 		  ? 
						 this.version.equals(that.version) 			: that.version == null ) 		&&
				 
				 ( this.accessibleZapis != null   ?
					 this.accessibleZapis.equals(that.accessibleZapis): that.accessibleZapis == null )
				);
	}
	
	/**
	 *
	 * Provide a hash value for set operations.
	 * 
	 * @return A hash code based on the object state.
	 */
	@Override
	public int hashCode(){
		// Version is left out of the hash. Equal objects still hash equally, because equals
		// compares a superset of these fields.
		int result = 31;
		result += roCommands != null ? roCommands.hashCode() : 0;
		result += rwCommands != null ? rwCommands.hashCode() : 0;
		result += (cMode 	 ? 1 : 0);
		result += (isDirect  ? 3 : 0);
		result += accessibleZapis != null ? accessibleZapis.hashCode() : 0;
		
		return result;
	}

	/**
	 * Only the two command lists are printed.
	 */
	@Override
	public String toString() {
		return "NtapAccessPermissions: " +
				"rwCommands = " + rwCommands +
				"roCommands = " + roCommands;
	}
	
}
