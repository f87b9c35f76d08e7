/*
 * Keeps items parallel to the ListBox's entries, so a selected index maps straight to an object.
 * setSelectableList and clear rebuild or empty both together, getValue reads items at the selected
 * index, and setValue finds the index through indexOf. When the user picks an entry, the box fires
 * a ValueChangeEvent carrying the object. On a unit change, the entry texts are rebuilt from
 * nameOf.
 */
package com.soltevo.mobius.client.widget;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.ListBox;
import com.soltevo.mobius.client.event.UnitChangedEvent;
import com.soltevo.mobius.shared.data.NamedResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Drop-down list of objects, shown by name. Named resources with an id are matched by id, other
 * objects by equals.
 */
public class SingleSelectListBox<T> extends ListBox implements HasSingleSelectList<T> {

    /**
     * Must match the entries in length and order. Entries added with addItem directly have nothing
     * here, so getValue returns null for them.
     */
    private final List<T> items = new ArrayList<T>();

    public SingleSelectListBox() {
        addChangeHandler(new ChangeHandler() {
            @Override
            public void onChange(ChangeEvent event) {
                ValueChangeEvent.fire(SingleSelectListBox.this, getValue());
            }
        });
    }

    /**
     * Replaces the items; the selected item stays selected if it is still among them.
     */
    @Override
    public void setSelectableList(Collection<? extends T> newItems) {
        // Read before the clear, while items still match the old entries.
        T selected = getValue();
        items.clear();
        items.addAll(newItems);
        super.clear();
        for (T item : items) {
            addItem(nameOf(item));
        }
        // indexOf falls back to the first entry, or to -1 on an empty list, when the old selection
        // is gone or was null.
        setSelectedIndex(indexOf(selected));
    }

    /**
     * Removes the entries and the items behind them, so a later unit change renames none.
     */
    @Override
    public void clear() {
        items.clear();
        super.clear();
    }

    @Override
    public T getValue() {
        int index = getSelectedIndex();
        // Null when nothing is selected or the selected entry has no item behind it.
        return index < 0 || index >= items.size() ? null : items.get(index);
    }

    @Override
    public void setValue(T value) {
        setValue(value, false);
    }

    @Override
    public void setValue(T value, boolean fireEvents) {
        setSelectedIndex(indexOf(value));
        if (fireEvents) {
            ValueChangeEvent.fire(this, getValue());
        }
    }

    @Override
    public HandlerRegistration addValueChangeHandler(ValueChangeHandler<T> handler) {
        return addHandler(handler, ValueChangeEvent.getType());
    }

    /**
     * Names are shown again once every listener has seen the new unit.
     */
    @Override
    public void onUnitChanged(UnitChangedEvent event) {
        // Renames by position, so items must still match the entries when the command runs.
        Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
            @Override
            public void execute() {
                for (int i = 0; i < items.size(); i++) {
                    setItemText(i, nameOf(items.get(i)));
                }
            }
        });
    }

    private int indexOf(T value) {
        if (value == null) {
            // A null value selects the first entry rather than none, so a non-empty list keeps a
            // selection.
            return items.isEmpty() ? -1 : 0;
        }
        for (int i = 0; i < items.size(); i++) {
            if (same(value, items.get(i))) {
                return i;
            }
        }
        return items.isEmpty() ? -1 : 0;
    }

    private boolean same(T value, T item) {
        // Matching by id lets a different object with the same id select the entry. A value
        // without an id falls back to equals.
        if (value instanceof NamedResource && item instanceof NamedResource
                && ((NamedResource) value).getId() != null) {
            return ((NamedResource) value).getId().equals(((NamedResource) item).getId());
        }
        return value.equals(item);
    }

    private String nameOf(T item) {
        // Any other object uses String.valueOf, which gives "null" for a null item.
        return item instanceof NamedResource ? ((NamedResource) item).getName() : String.valueOf(item);
    }
}
