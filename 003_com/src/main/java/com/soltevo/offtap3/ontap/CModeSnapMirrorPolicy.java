/*
 * Describes a named SnapMirror policy by its comment, restart mode, transfer priority, type and
 * tries, held as strings, and can destroy it. The nested enums supply typed choices, with toString
 * giving the text form of each choice.
 */
package com.soltevo.offtap3.ontap;

import com.soltevo.offtap3.HasName;
import com.soltevo.offtap3.Viewable;
import com.soltevo.offtap3.internal.ontap.controller.DataSvmImpl;

/*
    SnapMirror Policy: The following settings are supported -
        name
        comment
        restart  // always, never, [default]
        transfer_priority  // low, [normal]
        type      // [vault], async-mirror, mirror-vault, sync
        tries
 */
public interface CModeSnapMirrorPolicy extends HasName, Viewable {

    public enum TransferPriority {
        low, normal
    }

    /**
     * The constant is default_value because default is a reserved Java word; toString maps it back
     * to "default".
     */
    public enum Restart {
        always, never, default_value;

        @Override
        public String toString() {
            if (name().equals("default_value")) {
                return "default";
            }
            return name();
        }
    }

    /**
     * Hyphens are not allowed in Java identifiers, so toString restores them: async_mirror gives
     * "async-mirror", mirror_vault gives "mirror-vault", and vault and sync return their own
     * names.
     */
    public enum Type {
        vault, async_mirror, mirror_vault, sync;

        @Override
        public String toString() {
            if (name().equals("async_mirror")) {
                return "async-mirror";
            } else if (name().equals("mirror_vault")) {
                return "mirror-vault";
            } else {
                return name();
            }
        }
    }

    String getComment();

    String getRestart();

    String getTransferPriority();

    String getType();

    String getTries();

    void destroy();

    /**
     * Typed to the concrete DataSvmImpl, not the DataSvm interface, and paired with setController
     * below.
     */
    DataSvmImpl getController();

    void setController(DataSvmImpl controller);
}
