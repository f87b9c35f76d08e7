package com.soltevo.offtap3.ontap;

import com.soltevo.offtap3.Refreshable;
import com.soltevo.offtap3.Volume;

import java.util.List;
import java.util.Set;

/**
 * An export corresponds to an exported volume or qtree.
 * ONTAP supports export policies with security rules and export policy rules, and the information in these two
 * classes is merged into a single class here.
 */
public interface Export extends Refreshable {
    /**
     * @return the path (e.g. "/vol/foo/bar") which this export makes available
     */
    String getPath();

    /**
     * @return the export rules which make up this export, probably sorted from more specific to less specific matches.
     */
    List<ExportSecurityRule> getSecurityRules();

    /**
     * clientAccessType selects which host set is checked: read-only, read-write or root.
     */
    boolean allowsClient(String clientSpec, Permission clientAccessType);

    /**
     * Deletes the export <b>if it is empty</b>; otherwise does not do anything.
     */
    void delete();

    /**
     * @return the list of hosts to which the volume is exported with RW permissions
     */
    Set<String> getReadWriteHosts();

    /**
     * @return the list of hosts to which the volume is exported with RO permissions
     */
    Set<String> getReadOnlyHosts();

    /**
     * @return the list of hosts to which the volume is exported with full root permissions
     */
    Set<String> getRootAccessHosts();

    /**
     * This is separate from getReadWriteHosts(), which lists individual hosts.
     */
    boolean isReadWriteForAllHosts();

    Volume getVolume();

    /**
     * Access levels used for checks through allowsClient().
     */
    enum Permission {
        /**
         * Constant names use underscores; zapiValue() returns the hyphenated form, for example
         * read_only gives "read-only".
         */
        read_only("read-only"),
        read_write("read-write"),
        root("root");

        /**
         * This string is the form sent over ZAPI, not the enum name.
         */
        private final String zapiValue;

        Permission(String zapiValue) {
            this.zapiValue = zapiValue;
        }

        public String zapiValue() {
            return zapiValue;
        }
    }

    /**
     * Returns this export with current data.
     */
    Export refresh();
}
