package com.soltevo.mobius.client.event;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.event.shared.HasHandlers;

/*
 * This event is sent when we detect loss of connection to the server.
 */
public class ServerDisconnectedEvent extends GwtEvent<ServerDisconnectedEvent.ServerDisconnectedHandler> {
    /**
     * Event handler interface.
     */
    public interface ServerDisconnectedHandler extends EventHandler {
        /**
          * Called when {@link ServerDisconnectedEvent} passes through an event bus.
          */
        void onServerDisconnected(ServerDisconnectedEvent event);
    }

    /**
      * Handler registration interface.
      */
    public interface HasServerDisconnectedHandlers extends HasHandlers {
        /**
          * Adds a {@link ServerDisconnectedHandler}.
          */
        HandlerRegistration addServerDisconnectedHandler(ServerDisconnectedHandler handler);
    }

    /**
     * Convenience method to fire the event on a given source.
     *
     * @param source The source on which the event will be fired.
     */
    public static void fire(HasHandlers source, DisconnectSeverity severity, Throwable caught) {
        // Creates a new event on every call and fires it on source, so source must not be null.
        source.fireEvent(new ServerDisconnectedEvent(severity, caught));
    }

    /**
      * The gwt event type.
      */
    private static final GwtEvent.Type<ServerDisconnectedHandler> TYPE = new GwtEvent.Type<ServerDisconnectedHandler>();

    /**
     * Gets the type used to register this event.
     *
     * @return The type used to register this event.
     */
    public static GwtEvent.Type<ServerDisconnectedHandler> getType() {
        // One Type is shared by all instances; handlers registered under it receive every
        // ServerDisconnectedEvent.
        return TYPE;
    }

    DisconnectSeverity severity;
    Throwable caught;

    /**
      * Creates a new {@link ServerDisconnectedEvent} instance.
      */
    public ServerDisconnectedEvent(DisconnectSeverity severity, Throwable caught) {
        this.severity = severity;
        this.caught = caught;
    }

    /**
     * No-argument constructor leaves severity and caught null; equals, hashCode and toString all
     * accept that.
     */
    protected ServerDisconnectedEvent() {
    }

    @Override
    public GwtEvent.Type<ServerDisconnectedHandler> getAssociatedType() {
        return TYPE;
    }

    public DisconnectSeverity getSeverity() {
        return severity;
    }
    
    public Throwable getCaught() {
        return caught;
    }

    @Override
    protected void dispatch(ServerDisconnectedHandler handler) {
        handler.onServerDisconnected(this);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ServerDisconnectedEvent other = (ServerDisconnectedEvent) obj;
        // Two null severities count as equal; a null and a non-null never do.
        if (severity == null) {
            if (other.severity != null) {
                return false;
            }
        } else if (!severity.equals(other.severity)) {
            return false;
        }
        // Throwable does not override equals, so unless the exception class does, events match
        // only when they hold the very same exception instance.
        if (caught == null) {
            if (other.caught != null) {
                return false;
            }
        } else if (!caught.equals(other.caught)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 37;
        int result = 23;
        // A null field hashes as 1. With both fields null: 37 * 23 + 1 = 852, then 37 * 852 + 1 =
        // 31525.
        result = prime * result + ((severity == null) ? 1 : severity.hashCode());
        result = prime * result + ((caught == null) ? 1 : caught.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "ServerDisconnectedEvent[" + severity + "," + caught + "]";
    }
}
