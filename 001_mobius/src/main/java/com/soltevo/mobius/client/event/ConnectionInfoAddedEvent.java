/*
 * Carries the ConnectionInfoDto of a controller to add, from the code that fires it to the
 * handlers registered under this event's type. fire wraps the info in a new event and gives it to
 * the source, which calls dispatch for each handler and so reaches onConnectionInfoAdded.
 */
package com.soltevo.mobius.client.event;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HasHandlers;
import com.soltevo.mobius.shared.ConnectionInfoDto;

/**
 * Fired when the user asks to add a storage controller with the given connection info.
 */
public class ConnectionInfoAddedEvent extends GwtEvent<ConnectionInfoAddedEvent.ConnectionInfoAddedHandler> {

    public interface ConnectionInfoAddedHandler extends EventHandler {
        void onConnectionInfoAdded(ConnectionInfoAddedEvent event);
    }

    /**
     * One shared Type, so registering with getType() and firing any instance always meet.
     */
    private static final GwtEvent.Type<ConnectionInfoAddedHandler> TYPE = new GwtEvent.Type<ConnectionInfoAddedHandler>();

    public static GwtEvent.Type<ConnectionInfoAddedHandler> getType() {
        return TYPE;
    }

    public static void fire(HasHandlers source, ConnectionInfoDto connectionInfo) {
        source.fireEvent(new ConnectionInfoAddedEvent(connectionInfo));
    }

    /**
     * Stored as given; all handlers get the same object, so a change made by one handler is seen
     * by the handlers after it.
     */
    private final ConnectionInfoDto connectionInfo;

    public ConnectionInfoAddedEvent(ConnectionInfoDto connectionInfo) {
        this.connectionInfo = connectionInfo;
    }

    public ConnectionInfoDto getConnectionInfo() {
        return connectionInfo;
    }

    @Override
    public GwtEvent.Type<ConnectionInfoAddedHandler> getAssociatedType() {
        return TYPE;
    }

    @Override
    protected void dispatch(ConnectionInfoAddedHandler handler) {
        handler.onConnectionInfoAdded(this);
    }
}
