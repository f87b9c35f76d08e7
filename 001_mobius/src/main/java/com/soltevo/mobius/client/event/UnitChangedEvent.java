/*
 * Tells handlers which ByteConverter.Unit was picked. fire wraps the unit in a new event, the bus
 * matches it by the shared TYPE, and dispatch hands it to onUnitChanged, where getNewUnit reads
 * it. LongBoxWithUnits fires it when its unit list changes, and SingleSelectListBox handles it to
 * rename its entries.
 */
package com.soltevo.mobius.client.event;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HasHandlers;
import com.soltevo.mobius.client.ByteConverter;

/**
 * Fired when the size unit shown by the widgets of a UnitManager changes.
 */
public class UnitChangedEvent extends GwtEvent<UnitChangedEvent.UnitChangedHandler> {

    public interface UnitChangedHandler extends EventHandler {
        void onUnitChanged(UnitChangedEvent event);
    }

    private static final GwtEvent.Type<UnitChangedHandler> TYPE = new GwtEvent.Type<UnitChangedHandler>();

    public static GwtEvent.Type<UnitChangedHandler> getType() {
        return TYPE;
    }

    public static void fire(HasHandlers source, ByteConverter.Unit newUnit) {
        source.fireEvent(new UnitChangedEvent(newUnit));
    }

    /**
     * Only the unit travels with the event, not any size in bytes.
     */
    private final ByteConverter.Unit newUnit;

    public UnitChangedEvent(ByteConverter.Unit newUnit) {
        this.newUnit = newUnit;
    }

    public ByteConverter.Unit getNewUnit() {
        return newUnit;
    }

    @Override
    public GwtEvent.Type<UnitChangedHandler> getAssociatedType() {
        return TYPE;
    }

    @Override
    protected void dispatch(UnitChangedHandler handler) {
        handler.onUnitChanged(this);
    }
}
