/*
 * A signal with no payload: fire creates a new event, and the bus hands it through dispatch to
 * each onValidatableValueChanged handler registered under TYPE. WorkflowWizardPresenter handles it
 * by validating its current step again, and ignores it before any step is shown.
 */
package com.soltevo.mobius.client.event;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HasHandlers;

/**
 * Fired when a validated value may have changed, so the shown dialog validates its data again.
 */
public class ValidatableValueChangedEvent extends GwtEvent<ValidatableValueChangedEvent.ValidatableValueChangedHandler> {

    public interface ValidatableValueChangedHandler extends EventHandler {
        void onValidatableValueChanged(ValidatableValueChangedEvent event);
    }

    private static final GwtEvent.Type<ValidatableValueChangedHandler> TYPE = new GwtEvent.Type<ValidatableValueChangedHandler>();

    public static GwtEvent.Type<ValidatableValueChangedHandler> getType() {
        return TYPE;
    }

    public static void fire(HasHandlers source) {
        source.fireEvent(new ValidatableValueChangedEvent());
    }

    /**
     * Takes no arguments because handlers react only to the event's arrival.
     */
    public ValidatableValueChangedEvent() {
    }

    @Override
    public GwtEvent.Type<ValidatableValueChangedHandler> getAssociatedType() {
        return TYPE;
    }

    @Override
    protected void dispatch(ValidatableValueChangedHandler handler) {
        handler.onValidatableValueChanged(this);
    }
}
