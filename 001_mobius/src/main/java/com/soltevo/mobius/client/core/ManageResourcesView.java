/*
 * Shows a dialog with a lock check box and two multiple-select list boxes, one for a controller's
 * interfaces and one for its aggregates, and hands them to the presenter as value holders. Each
 * list box is wrapped in a MultiSelectList. The wrapper keeps the selectable names and the
 * selected names, redraws the box from both, and reports the box's current highlighting as its
 * value. reset clears the lock and empties both lists before the dialog is reused.
 */
package com.soltevo.mobius.client.core;

import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.ListBox;
import com.google.inject.Inject;
import com.soltevo.mobius.client.CommonMobiusResources;
import com.soltevo.mobius.client.dialog.OkCancelDialogView;
import com.soltevo.mobius.client.dialog.SimpleDialogPanel;
import com.soltevo.mobius.client.i18n.MobiusConstants;
import com.soltevo.mobius.client.i18n.MobiusMessages;
import com.soltevo.mobius.client.validation.ViewValidator;
import com.soltevo.mobius.client.widget.HasMultiSelectList;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog listing a controller's interfaces and aggregates; the selected ones are those that may
 * be used.
 */
public class ManageResourcesView extends OkCancelDialogView implements ManageResourcesPresenter.MyView {

    public interface Binder extends UiBinder<SimpleDialogPanel, ManageResourcesView> {
    }

    /**
     * Filled by UiBinder, which is why the UiField widgets are not private.
     */
    @UiField
    CheckBox lockCheckBox;

    @UiField
    ListBox interfacesListBox;

    @UiField
    ListBox aggregatesListBox;

    private final MultiSelectList interfaces;

    private final MultiSelectList aggregates;

    @Inject
    public ManageResourcesView(EventBus eventBus, CommonMobiusResources resources, Binder uiBinder,
            MobiusConstants constants, MobiusMessages messages, ViewValidator viewValidator) {
        super(eventBus, resources, constants, messages, viewValidator);
        initWidget(uiBinder.createAndBindUi(this));
        setTitle(constants.manageResources());
        // The wrappers must be built after createAndBindUi, because the list box fields are still
        // null before it.
        interfaces = new MultiSelectList(interfacesListBox);
        aggregates = new MultiSelectList(aggregatesListBox);
    }

    @Override
    public void reset() {
        lockCheckBox.setValue(false);
        interfaces.setSelectableList(new ArrayList<String>());
        interfaces.setValue(new ArrayList<String>());
        aggregates.setSelectableList(new ArrayList<String>());
        aggregates.setValue(new ArrayList<String>());
    }

    @Override
    public HasValue<Boolean> getLockCheckBox() {
        return lockCheckBox;
    }

    @Override
    public HasMultiSelectList<String> getInterfacesListBox() {
        return interfaces;
    }

    @Override
    public HasMultiSelectList<String> getAggregatesListBox() {
        return aggregates;
    }

    /**
     * A multiple-select list box showing the selectable names, then the selected ones.
     */
    private static class MultiSelectList implements HasMultiSelectList<String> {
        /**
         * The box is both the display and the event source; handlers added to the wrapper are held
         * by the box.
         */
        private final ListBox listBox;
        /**
         * Both lists are always replaced by copies of the caller's lists, so later changes by the
         * caller do not alter what is shown.
         */
        private List<String> selectable = new ArrayList<String>();
        private List<String> selected = new ArrayList<String>();

        MultiSelectList(ListBox listBox) {
            this.listBox = listBox;
            listBox.setMultipleSelect(true);
            listBox.addChangeHandler(new ChangeHandler() {
                @Override
                public void onChange(ChangeEvent event) {
                    // A user change in the box is passed on as a value change carrying the box's
                    // current selection.
                    ValueChangeEvent.fire(MultiSelectList.this, getValue());
                }
            });
        }

        @Override
        public void setSelectableList(List<String> items) {
            selectable = new ArrayList<String>(items);
            render();
        }

        @Override
        public List<String> getValue() {
            List<String> value = new ArrayList<String>();
            for (int i = 0; i < listBox.getItemCount(); i++) {
                if (listBox.isItemSelected(i)) {
                    value.add(listBox.getValue(i));
                }
            }
            return value;
        }

        @Override
        public void setValue(List<String> value) {
            // Setting the value this way fires no event.
            setValue(value, false);
        }

        @Override
        public void setValue(List<String> value, boolean fireEvents) {
            selected = new ArrayList<String>(value);
            render();
            if (fireEvents) {
                ValueChangeEvent.fire(this, getValue());
            }
        }

        @Override
        public HandlerRegistration addValueChangeHandler(ValueChangeHandler<List<String>> handler) {
            // Handlers are registered on the list box, and events fired on the wrapper are
            // forwarded there too, so both meet in one place.
            return listBox.addHandler(handler, ValueChangeEvent.getType());
        }

        @Override
        public void fireEvent(GwtEvent<?> event) {
            listBox.fireEvent(event);
        }

        private void render() {
            // Unselected selectable names come first, in their order, then every selected name,
            // highlighted. For example, selectable [a, b, c] with selected [b] gives rows a, c, b,
            // with b highlighted. A selected name missing from the selectable list is still shown,
            // and a name repeated in selected appears twice.
            listBox.clear();
            for (String name : selectable) {
                if (!selected.contains(name)) {
                    listBox.addItem(name);
                }
            }
            for (String name : selected) {
                listBox.addItem(name);
                // The row just added is the last one, so its index is the item count minus one.
                listBox.setItemSelected(listBox.getItemCount() - 1, true);
            }
        }
    }
}
