package com.soltevo.mobius.client.widget;

import com.google.gwt.event.dom.client.HasChangeHandlers;
import com.google.gwt.user.client.ui.HasValue;
import com.soltevo.mobius.client.event.UnitChangedEvent;

import java.util.Collection;

/**
 * A list of which the user picks one item. It listens to unit changes, since item names may
 * show sizes.
 */
public interface HasSingleSelectList<T> extends HasValue<T>, HasChangeHandlers,
        UnitChangedEvent.UnitChangedHandler {

    void setSelectableList(Collection<? extends T> items);
}
