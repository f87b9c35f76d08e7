package com.soltevo.offtap;

import com.soltevo.offtap.data.NtapController;

/**
 * 
 * Interface for utilities to get the {@link NtapController} being worked on
 * outside of a {@link java.util.concurrent.Callable}
 * 
 */
public interface ControllerObserver {
    public void updated(NtapController controller);
}
