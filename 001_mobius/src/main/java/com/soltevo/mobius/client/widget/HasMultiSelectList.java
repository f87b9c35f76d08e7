package com.soltevo.mobius.client.widget;

import com.google.gwt.user.client.ui.HasValue;

import java.util.List;

/**
 * A list of which the user picks several items: the value is the picked items, the selectable
 * list the others offered.
 */
public interface HasMultiSelectList<T> extends HasValue<List<T>> {

    void setSelectableList(List<T> items);
}
