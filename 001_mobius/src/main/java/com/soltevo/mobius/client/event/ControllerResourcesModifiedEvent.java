/*
 * Carries a controller id, three sets of names the user allows for that controller (interfaces,
 * volumes and aggregates) and a lock flag to the handlers registered under this event's type. fire
 * builds the event and passes it to the source, and dispatch calls onControllerResourcesModified.
 * The class checks nothing and gives the values no meaning; it only carries them.
 */
package com.soltevo.mobius.client.event;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HasHandlers;

import java.util.Set;

/**
 * Fired when the user changes the resources of a controller that may be used.
 */
public class ControllerResourcesModifiedEvent extends GwtEvent<ControllerResourcesModifiedEvent.ControllerResourcesModifiedHandler> {

    public interface ControllerResourcesModifiedHandler extends EventHandler {
        void onControllerResourcesModified(ControllerResourcesModifiedEvent event);
    }

    /**
     * One shared Type, so registering with getType() and firing any instance always meet.
     */
    private static final GwtEvent.Type<ControllerResourcesModifiedHandler> TYPE = new GwtEvent.Type<ControllerResourcesModifiedHandler>();

    public static GwtEvent.Type<ControllerResourcesModifiedHandler> getType() {
        return TYPE;
    }

    /**
     * Arguments pass to the constructor in the same order. All three sets are Set<String>, so
     * swapping two of them still compiles and goes unnoticed.
     */
    public static void fire(HasHandlers source, String controllerId, Set<String> usableInterfaces, Set<String> usableVolumes, Set<String> usableAggregates, boolean locked) {
        source.fireEvent(new ControllerResourcesModifiedEvent(controllerId, usableInterfaces, usableVolumes, usableAggregates, locked));
    }

    private final String controllerId;
    private final Set<String> usableInterfaces;
    private final Set<String> usableVolumes;
    private final Set<String> usableAggregates;
    private final boolean locked;

    /**
     * The sets are stored as given, not copied, so a caller that changes a set after firing also
     * changes what the getters return.
     */
    public ControllerResourcesModifiedEvent(String controllerId, Set<String> usableInterfaces, Set<String> usableVolumes, Set<String> usableAggregates, boolean locked) {
        this.controllerId = controllerId;
        this.usableInterfaces = usableInterfaces;
        this.usableVolumes = usableVolumes;
        this.usableAggregates = usableAggregates;
        this.locked = locked;
    }

    public String getControllerId() {
        return controllerId;
    }

    public Set<String> getUsableInterfaces() {
        return usableInterfaces;
    }

    public Set<String> getUsableVolumes() {
        return usableVolumes;
    }

    public Set<String> getUsableAggregates() {
        return usableAggregates;
    }

    /**
     * Taken straight from the caller, with no meaning added here.
     */
    public boolean isLocked() {
        return locked;
    }

    @Override
    public GwtEvent.Type<ControllerResourcesModifiedHandler> getAssociatedType() {
        return TYPE;
    }

    @Override
    protected void dispatch(ControllerResourcesModifiedHandler handler) {
        handler.onControllerResourcesModified(this);
    }
}
