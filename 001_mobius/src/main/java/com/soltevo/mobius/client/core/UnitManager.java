package com.soltevo.mobius.client.core;

import com.google.gwt.event.shared.EventBus;
import com.google.gwt.event.shared.HandlerRegistration;
import com.soltevo.mobius.client.ByteConverter;
import com.soltevo.mobius.client.event.UnitChangedEvent;
import com.soltevo.mobius.client.widget.HasValueWithUnits;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the sizes of one dialog in one unit: a unit picked on any of its widgets is set on all of
 * them, and its handlers are told.
 */
public class UnitManager implements UnitChangedEvent.UnitChangedHandler {

    private final EventBus eventBus;
    private final List<HasValueWithUnits> hasUnits = new ArrayList<HasValueWithUnits>();
    private ByteConverter.Unit unit;

    public UnitManager(ByteConverter.Unit unit, EventBus eventBus) {
        this.unit = unit;
        this.eventBus = eventBus;
    }

    public void addHasUnits(HasValueWithUnits widget) {
        hasUnits.add(widget);
        widget.setUnit(unit);
        widget.addUnitChangedHandler(this);
    }

    /**
     * Handlers hear only this manager's changes.
     */
    public HandlerRegistration addUnitChangedHandler(UnitChangedEvent.UnitChangedHandler handler) {
        return eventBus.addHandlerToSource(UnitChangedEvent.getType(), this, handler);
    }

    public ByteConverter.Unit getUnit() {
        return unit;
    }

    /**
     * Shows every size in the unit and tells the handlers, also when the unit stays the same.
     */
    public void setUnit(ByteConverter.Unit unit) {
        this.unit = unit;
        for (HasValueWithUnits widget : hasUnits) {
            widget.setUnit(unit);
        }
        eventBus.fireEventFromSource(new UnitChangedEvent(unit), this);
    }

    @Override
    public void onUnitChanged(UnitChangedEvent event) {
        setUnit(event.getNewUnit());
    }
}
