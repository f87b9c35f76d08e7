/*
 * Delivers a list of data centers to the handlers registered under this event's type. fire wraps
 * the list in a new event and passes it to the source, and dispatch calls onDataCentersLoaded with
 * it.
 */
package com.soltevo.mobius.client.event;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HasHandlers;
import com.soltevo.mobius.shared.data.DataCenterDto;

import java.util.List;

/**
 * Fired when the data centers of the engine have been loaded.
 */
public class DataCentersLoadedEvent extends GwtEvent<DataCentersLoadedEvent.DataCentersLoadedHandler> {

    public interface DataCentersLoadedHandler extends EventHandler {
        void onDataCentersLoaded(DataCentersLoadedEvent event);
    }

    /**
     * One shared Type, so registering with getType() and firing any instance always meet.
     */
    private static final GwtEvent.Type<DataCentersLoadedHandler> TYPE = new GwtEvent.Type<DataCentersLoadedHandler>();

    public static GwtEvent.Type<DataCentersLoadedHandler> getType() {
        return TYPE;
    }

    public static void fire(HasHandlers source, List<DataCenterDto> dataCenters) {
        source.fireEvent(new DataCentersLoadedEvent(dataCenters));
    }

    /**
     * Stored as given, whether empty or null, with no copy.
     */
    private final List<DataCenterDto> dataCenters;

    public DataCentersLoadedEvent(List<DataCenterDto> dataCenters) {
        this.dataCenters = dataCenters;
    }

    /**
     * Returns the stored list itself, so a handler that changes it changes it for every later
     * handler as well.
     */
    public List<DataCenterDto> getDataCenters() {
        return dataCenters;
    }

    @Override
    public GwtEvent.Type<DataCentersLoadedHandler> getAssociatedType() {
        return TYPE;
    }

    @Override
    protected void dispatch(DataCentersLoadedHandler handler) {
        handler.onDataCentersLoaded(this);
    }
}
