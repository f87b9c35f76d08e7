/*
 * A callback base that reports server disconnections with ERROR severity, leaving subclasses to
 * implement only doOnFailure and onSuccess.
 */
package com.soltevo.mobius.client.core;

import com.google.gwt.event.shared.EventBus;
import com.google.inject.Inject;
import com.gwtplatform.dispatch.shared.Result;
import com.soltevo.mobius.client.event.DisconnectSeverity;

public abstract class ErrorCallback<T extends Result> extends DisconnectionAwareCallback<T> {

	@Inject
	public ErrorCallback(EventBus eventBus) {
		super(eventBus, DisconnectSeverity.ERROR);
	}	
}
