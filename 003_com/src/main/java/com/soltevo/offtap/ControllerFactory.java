/*
 * Creates filer and vserver data objects for the rest of the program. Each method calls the
 * matching constructor, then hands the new object to Utils.concurrentifyAllCollections only when
 * preferences are present and ask for concurrent-safe controllers. The preferences are read on
 * every call, so a later change to them affects objects created afterwards. With null preferences,
 * objects come back as the constructor made them.
 */
package com.soltevo.offtap;

import com.soltevo.offtap.data.NtapAdminVServer;
import com.soltevo.offtap.data.NtapConnectionInfo;
import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapDataVServer;
import com.soltevo.offtap.data.NtapFiler;
import com.soltevo.offtap.data.NtapNodeVServer;
import com.soltevo.offtap.data.NtapVServer;
import com.soltevo.offtap.utils.Utils;

public class ControllerFactory {

    /**
     * May be null; every factory method checks it before reading the flag.
     */
    private OfftapPreferences prefs;

    public ControllerFactory(OfftapPreferences prefs) {
        this.prefs = prefs;
    }

    public NtapFiler newNtapFiler() {
        NtapFiler retVal = new NtapFiler();

        // The null check runs first, so a factory built with null preferences skips the conversion
        // instead of failing.
        if (prefs != null && prefs.getWantsConcurrentSafeControllers()) {
            Utils.concurrentifyAllCollections(retVal);
        }

        return retVal;
    }

    public NtapDataVServer newNtapDataVServer() {
        NtapDataVServer retVal = new NtapDataVServer();

        if (prefs != null && prefs.getWantsConcurrentSafeControllers()) {
            Utils.concurrentifyAllCollections(retVal);
        }

        return retVal;
    }

    public NtapAdminVServer newNtapAdminVServer() {
        NtapAdminVServer retVal = new NtapAdminVServer();

        if (prefs != null && prefs.getWantsConcurrentSafeControllers()) {
            Utils.concurrentifyAllCollections(retVal);
        }

        return retVal;
    }

    /**
     * The argument goes straight to the matching NtapAdminVServer constructor; the conversion step
     * after it is the same as in the no-argument form.
     */
    public NtapAdminVServer newNtapAdminVServer(NtapController vserver) {
        NtapAdminVServer retVal = new NtapAdminVServer(vserver);

        if (prefs != null && prefs.getWantsConcurrentSafeControllers()) {
            Utils.concurrentifyAllCollections(retVal);
        }

        return retVal;
    }

    public NtapAdminVServer newNtapAdminVServer(NtapConnectionInfo vserver) {
        NtapAdminVServer retVal = new NtapAdminVServer(vserver);

        if (prefs != null && prefs.getWantsConcurrentSafeControllers()) {
            Utils.concurrentifyAllCollections(retVal);
        }

        return retVal;
    }

    public NtapNodeVServer newNtapNodeVServer() {
        NtapNodeVServer retVal = new NtapNodeVServer();

        if (prefs != null && prefs.getWantsConcurrentSafeControllers()) {
            Utils.concurrentifyAllCollections(retVal);
        }

        return retVal;
    }

    public NtapNodeVServer newNtapNodeVServer(NtapVServer vserver) {
        NtapNodeVServer retVal = new NtapNodeVServer(vserver);

        if (prefs != null && prefs.getWantsConcurrentSafeControllers()) {
            Utils.concurrentifyAllCollections(retVal);
        }

        return retVal;
    }

}
