/*
 * Lists read-only and read-write command names and maps an API name to an AccessLevel.
 */
package com.soltevo.offtap3.ontap;

import java.util.Collection;

public interface CModeControllerPermissions extends OntapControllerPermissions {
    public static enum AccessLevel {
        ALL, READ_ONLY, NONE
    };

    Collection<String> getROCommands();
    Collection<String> getRWCommands();
    AccessLevel determineAccessLevel(String apiName);
}
