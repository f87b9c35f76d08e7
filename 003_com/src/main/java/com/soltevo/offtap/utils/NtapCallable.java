/*
 * Base Callable whose final call first applies a thread-info object, built at construction, to the
 * running thread, then runs the overridable callLocal.
 */
package com.soltevo.offtap.utils;

import java.util.concurrent.Callable;

public class NtapCallable<X> implements Callable<X> {
    private NtapThreadSpecificInfo threadInfo = new NtapThreadSpecificInfo();

    public final X call() throws Exception {
        threadInfo.applyToCurrentThread();
        return callLocal();
    }

    public X callLocal() throws Exception {
        // Subclasses must override this, or every call fails with this exception.
        throw new RuntimeException("Needs to be overridden");
    }

}
