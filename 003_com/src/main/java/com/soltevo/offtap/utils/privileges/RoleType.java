/*
 * Common id, label and description view implemented by both CModeRoleType and SevenModeRoleType.
 */
package com.soltevo.offtap.utils.privileges;

public interface RoleType {

    public String getId();

    public String getLabel();

    public String getDescription();
}
