/*
 * Base callback for dispatch actions that passes WARNING to DisconnectionAwareCallback as the
 * disconnect severity.
 */
package com.soltevo.mobius.client.core;

import com.google.gwt.event.shared.EventBus;
import com.google.inject.Inject;
import com.gwtplatform.dispatch.shared.Result;
import com.soltevo.mobius.client.event.DisconnectSeverity;

public abstract class WarningCallback<T extends Result> extends DisconnectionAwareCallback<T> {

    @Inject
    public WarningCallback(EventBus eventBus) {
        super(eventBus, DisconnectSeverity.WARNING);
    }

}
