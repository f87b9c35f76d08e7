/*
 * Carries new connection info together with the id of the controller it belongs to, from the firer
 * to the handlers registered under this event's type. fire builds the event and passes it to the
 * source, and dispatch calls onConnectionInfoModified. EditControllerPresenter fires it with the
 * id it got in setController.
 */
package com.soltevo.mobius.client.event;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HasHandlers;
import com.soltevo.mobius.shared.ConnectionInfoDto;

/**
 * Fired when the user changes the connection info of the controller with the given id.
 */
public class ConnectionInfoModifiedEvent extends GwtEvent<ConnectionInfoModifiedEvent.ConnectionInfoModifiedHandler> {

    public interface ConnectionInfoModifiedHandler extends EventHandler {
        void onConnectionInfoModified(ConnectionInfoModifiedEvent event);
    }

    /**
     * One shared Type, so registering with getType() and firing any instance always meet.
     */
    private static final GwtEvent.Type<ConnectionInfoModifiedHandler> TYPE = new GwtEvent.Type<ConnectionInfoModifiedHandler>();

    public static GwtEvent.Type<ConnectionInfoModifiedHandler> getType() {
        return TYPE;
    }

    public static void fire(HasHandlers source, ConnectionInfoDto newConnectionInfo, String controllerId) {
        source.fireEvent(new ConnectionInfoModifiedEvent(newConnectionInfo, controllerId));
    }

    private final ConnectionInfoDto newConnectionInfo;
    /**
     * Kept beside the DTO so handlers can tell which existing controller the new info belongs to.
     */
    private final String controllerId;

    /**
     * Both values are stored as given, with no copy; a null id is not rejected here.
     */
    public ConnectionInfoModifiedEvent(ConnectionInfoDto newConnectionInfo, String controllerId) {
        this.newConnectionInfo = newConnectionInfo;
        this.controllerId = controllerId;
    }

    public ConnectionInfoDto getNewConnectionInfo() {
        return newConnectionInfo;
    }

    public String getControllerId() {
        return controllerId;
    }

    @Override
    public GwtEvent.Type<ConnectionInfoModifiedHandler> getAssociatedType() {
        return TYPE;
    }

    @Override
    protected void dispatch(ConnectionInfoModifiedHandler handler) {
        handler.onConnectionInfoModified(this);
    }
}
