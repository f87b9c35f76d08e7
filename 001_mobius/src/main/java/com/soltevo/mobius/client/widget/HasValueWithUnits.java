package com.soltevo.mobius.client.widget;

import com.google.gwt.event.shared.HandlerRegistration;
import com.soltevo.mobius.client.ByteConverter;
import com.soltevo.mobius.client.event.UnitChangedEvent;

/**
 * A size kept in bytes and shown in a unit that a UnitManager sets.
 */
public interface HasValueWithUnits {

    long getRawValue();

    void setRawValue(long bytes);

    /**
     * Shows the size in the given unit.
     */
    void setUnit(ByteConverter.Unit unit);

    void setEnabled(boolean enabled);

    /**
     * The handler is told when the user picks another unit on this widget.
     */
    HandlerRegistration addUnitChangedHandler(UnitChangedEvent.UnitChangedHandler handler);
}
