/*
 * Keeps a size in bytes and shows it as text in the current unit. setRawValue stores the bytes and
 * rewrites the text, and setUnit stores the unit, then calls setRawValue with the kept bytes so
 * the text follows. UnitChangedEvent handlers can be added, but nothing in this class fires one.
 */
package com.soltevo.mobius.client.widget;

import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Label;
import com.soltevo.mobius.client.ByteConverter;
import com.soltevo.mobius.client.event.UnitChangedEvent;

/**
 * Read-only size shown as "value unit".
 */
public class LabelWithUnits extends Label implements HasValueWithUnits {

    private long rawValue;
    /**
     * Starts in GB, the same starting unit as LongBoxWithUnits.
     */
    private ByteConverter.Unit unit = ByteConverter.Unit.GB;

    @Override
    public long getRawValue() {
        return rawValue;
    }

    @Override
    public void setRawValue(long bytes) {
        rawValue = bytes;
        setText(ByteConverter.format(rawValue, unit) + " " + unit);
    }

    @Override
    public void setUnit(ByteConverter.Unit unit) {
        this.unit = unit;
        setRawValue(rawValue);
    }

    /**
     * A label takes no input, so there is nothing to enable.
     */
    @Override
    public void setEnabled(boolean enabled) {
    }

    @Override
    public HandlerRegistration addUnitChangedHandler(UnitChangedEvent.UnitChangedHandler handler) {
        return addHandler(handler, UnitChangedEvent.getType());
    }
}
