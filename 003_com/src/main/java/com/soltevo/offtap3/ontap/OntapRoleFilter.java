package com.soltevo.offtap3.ontap;

import com.soltevo.offtap3.Viewable;
import com.soltevo.offtap3.ontap.utils.privileges.CModeRoleType;
import com.soltevo.offtap3.ontap.utils.privileges.ClusterModeType;
import com.soltevo.offtap3.ontap.utils.privileges.CommandGroupType;
import com.soltevo.offtap3.ontap.utils.privileges.CommandType;
import com.soltevo.offtap3.ontap.utils.privileges.ObjectFactory;
import com.soltevo.offtap3.ontap.utils.privileges.ProductType;
import com.soltevo.offtap3.ontap.utils.privileges.ReleaseType;
import com.soltevo.offtap3.ontap.utils.privileges.SevenModeRoleType;
import com.soltevo.offtap3.ontap.utils.privileges.SevenModeType;
import com.soltevo.offtap3.ontap.utils.privileges.VserverType;

import java.util.Map;

/**
 * This class is a Filer of the roles for a controller Given the full odds ONTAP APIs, a filter is introduced that
 * accepts a fully populated list of ONTAP Roles Before json serialization produces the Privileges List
 *
 */

public interface OntapRoleFilter extends Viewable {

    /**
     * Types of the privilege model, including its ObjectFactory. Interface fields are implicitly
     * public static final.
     */
    Class<?>[] ONTAP_PRIVS_CLASSES = new Class<?>[] {ProductType.class, ClusterModeType.class, CModeRoleType.class,
        CommandGroupType.class, CommandType.class, ProductType.class, SevenModeType.class, VserverType.class,
        ReleaseType.class, SevenModeRoleType.class, ObjectFactory.class};

    /**
     * Roles that assessRole() can choose from.
     */
    Map<String, OntapRole> getAvailableRoles();

    /**
     * Maps a privileges string to one OntapRole.
     */
    OntapRole assessRole(String privileges);
}
