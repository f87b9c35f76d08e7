/*
 * Stores a size in bytes in rawValue and shows it in longBox as whole units of the current unit.
 * unitList offers every ByteConverter.Unit in declaration order, so an entry's index equals its
 * unit's ordinal. Picking another unit does not convert the box; it fires UnitChangedEvent, and
 * setUnit does the switch by reading the bytes, changing the unit and writing them back.
 * getRawValue compares the box with rawValue to tell an untouched value from an edited one.
 */
package com.soltevo.mobius.client.widget;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.LongBox;
import com.soltevo.mobius.client.ByteConverter;
import com.soltevo.mobius.client.CommonMobiusResources;
import com.soltevo.mobius.client.event.UnitChangedEvent;

/**
 * Size entry: a whole number in the unit picked from the list beside it. A size that was set and
 * not edited is given back unrounded.
 */
public class LongBoxWithUnits extends Composite implements HasValueWithUnits {

    private final LongBox longBox = new LongBox();
    private final ListBox unitList = new ListBox();
    private ByteConverter.Unit unit = ByteConverter.Unit.GB;
    private long rawValue;

    public LongBoxWithUnits() {
        CommonMobiusResources resources = GWT.create(CommonMobiusResources.class);
        FlowPanel panel = new FlowPanel();
        panel.add(longBox);
        panel.add(unitList);
        unitList.addStyleName(resources.validationCss().unitListBox());
        for (ByteConverter.Unit u : ByteConverter.Unit.values()) {
            unitList.addItem(u.toString(), u.name());
        }
        // The index equals the ordinal because the loop above added the units in values() order.
        unitList.setSelectedIndex(unit.ordinal());
        unitList.addChangeHandler(new ChangeHandler() {
            @Override
            public void onChange(ChangeEvent event) {
                // Keep the size the box holds; the unit manager then shows every size in the
                // picked unit.
                rawValue = getRawValue();
                UnitChangedEvent.fire(LongBoxWithUnits.this,
                        ByteConverter.Unit.valueOf(unitList.getValue(unitList.getSelectedIndex())));
            }
        });
        initWidget(panel);
    }

    public LongBox getLongBox() {
        return longBox;
    }

    @Override
    public long getRawValue() {
        Long value = longBox.getValue();
        if (value == null) {
            return 0;
        }
        // The box still shows what setRawValue put there, so the stored bytes come back unrounded.
        // For example, 1610612736 bytes in GB shows 1 and returns 1610612736, not 1073741824.
        if (value.longValue() == rawValue / bytesPerUnit(unit)) {
            return rawValue;
        }
        // An edited value is whole units times the unit size, so 2 in GB gives 2147483648.
        return value.longValue() * bytesPerUnit(unit);
    }

    @Override
    public void setRawValue(long bytes) {
        rawValue = bytes;
        // Integer division drops the remainder only in the box; rawValue keeps it.
        longBox.setValue(bytes / bytesPerUnit(unit));
    }

    @Override
    public void setUnit(ByteConverter.Unit unit) {
        // Read under the old unit before switching; otherwise the box's number would be taken as
        // the new unit.
        long bytes = getRawValue();
        this.unit = unit;
        unitList.setSelectedIndex(unit.ordinal());
        setRawValue(bytes);
    }

    @Override
    public void setEnabled(boolean enabled) {
        longBox.setEnabled(enabled);
        unitList.setEnabled(enabled);
    }

    @Override
    public HandlerRegistration addUnitChangedHandler(UnitChangedEvent.UnitChangedHandler handler) {
        return addHandler(handler, UnitChangedEvent.getType());
    }

    /**
     * Binary units: 1 KB is 1024 bytes, each next unit 1024 times the one before.
     */
    private static long bytesPerUnit(ByteConverter.Unit unit) {
        String[] names = {"B", "KB", "MB", "GB", "TB", "PB"};
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(unit.name())) {
                // Index i gives 1024 to the power i, so MB at i = 2 is 1L << 20 = 1048576.
                return 1L << (10 * i);
            }
        }
        // A unit name outside the list counts as bytes.
        return 1;
    }
}
