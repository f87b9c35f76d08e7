/*
 * Sorts dispatch failures before subclasses see them, so every callback shares the same handling
 * of a lost connection. A subclass fixes at construction the severity that travels with the
 * ServerDisconnectedEvent, and implements only doOnFailure and onSuccess.
 */
package com.soltevo.mobius.client.core;

import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.StatusCodeException;
import com.gwtplatform.dispatch.shared.Result;
import com.soltevo.mobius.client.event.DisconnectSeverity;
import com.soltevo.mobius.client.event.ServerDisconnectedEvent;

import java.util.logging.Logger;

/**
 * Traps disconnections and reports them through a ServerDisconnectedEvent;
 * any other failure is passed on to doOnFailure.
 */
public abstract class DisconnectionAwareCallback<T extends Result> implements AsyncCallback<T> {

	protected EventBus eventBus;
	private DisconnectSeverity severity;

	private static final Logger logger = Logger.getLogger(DisconnectionAwareCallback.class.getName());

	public DisconnectionAwareCallback(EventBus eventBus, DisconnectSeverity severity) {
		this.eventBus = eventBus;
		this.severity = severity;
	}

	/**
	 * A StatusCodeException with code 0 means no HTTP status came back, as when the server cannot
	 * be reached. Any other code, or any other exception type, counts as an ordinary failure.
	 */
	boolean isDisconnected(Throwable t) {
		return (t instanceof StatusCodeException)
			&& ((StatusCodeException) t).getStatusCode() == 0;
	}

	/**
	 * This method is final so that no subclass can skip the disconnection check. On a disconnect,
	 * doOnFailure is not called at all.
	 */
	public final void onFailure(Throwable t) {
		if (isDisconnected(t)) {
			logger.severe("Server disconnected!");
			ServerDisconnectedEvent.fire(eventBus, severity, t);
		} else {
			doOnFailure(t);
		}
	}

	public abstract void doOnFailure(Throwable caught);
}
