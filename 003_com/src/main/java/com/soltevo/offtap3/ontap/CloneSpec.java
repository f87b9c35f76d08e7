package com.soltevo.offtap3.ontap;

import com.soltevo.offtap3.File;

/**
 * Setup to create a clone. This is lowest common denominator. Use subclass specific to
 * controller if necessary.
 */
public interface CloneSpec {
    /**
     * The only value common to all clone specs; subtypes such as CModeCloneSpec add the rest.
     */
    File getDestination();

    interface Builder {
        CloneSpec build();
    }
}
