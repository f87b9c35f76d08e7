/*
 * Carries a DomainProvisioningModel from the caller of fire to each handler registered under the
 * shared TYPE. The bus calls dispatch, which passes the event to onStorageDomainAdded, and
 * getModel there returns the model unchanged. The static fire builds the event itself, so a caller
 * needs only a HasHandlers source and the model.
 */
package com.soltevo.mobius.client.event;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HasHandlers;
import com.soltevo.mobius.shared.DomainProvisioningModel;

/**
 * Fired with the settings of a storage domain the user added.
 */
public class StorageDomainAddedEvent extends GwtEvent<StorageDomainAddedEvent.StorageDomainAddedHandler> {

    public interface StorageDomainAddedHandler extends EventHandler {
        void onStorageDomainAdded(StorageDomainAddedEvent event);
    }

    /**
     * One Type instance for the whole class: handlers registered through getType() and events
     * whose getAssociatedType returns it are matched by this identity.
     */
    private static final GwtEvent.Type<StorageDomainAddedHandler> TYPE = new GwtEvent.Type<StorageDomainAddedHandler>();

    public static GwtEvent.Type<StorageDomainAddedHandler> getType() {
        return TYPE;
    }

    public static void fire(HasHandlers source, DomainProvisioningModel model) {
        source.fireEvent(new StorageDomainAddedEvent(model));
    }

    private final DomainProvisioningModel model;

    public StorageDomainAddedEvent(DomainProvisioningModel model) {
        this.model = model;
    }

    public DomainProvisioningModel getModel() {
        return model;
    }

    @Override
    public GwtEvent.Type<StorageDomainAddedHandler> getAssociatedType() {
        return TYPE;
    }

    @Override
    protected void dispatch(StorageDomainAddedHandler handler) {
        handler.onStorageDomainAdded(this);
    }
}
