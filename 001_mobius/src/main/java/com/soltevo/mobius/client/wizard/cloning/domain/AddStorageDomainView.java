/*
 * Builds the add-storage-domain dialog from a UiBinder template and hands its widgets to the
 * presenter through the MyView getters. The constructor creates the two provided widgets, binds
 * the template, links input widgets to model property names for validation, and adds a single
 * editable name column to the names table. Several getters return the same widget under different
 * interfaces: the count list box, the names checkbox and the names table each answer for value,
 * visibility or enabled state.
 */
package com.soltevo.mobius.client.wizard.cloning.domain;

import com.google.gwt.cell.client.FieldUpdater;
import com.google.gwt.cell.client.TextInputCell;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.text.client.IntegerRenderer;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.cellview.client.CellTable;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.HasConstrainedValue;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.HasVisibility;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.ValueListBox;
import com.google.gwt.view.client.HasData;
import com.google.inject.Inject;
import com.soltevo.mobius.client.CommonMobiusResources;
import com.soltevo.mobius.client.dialog.OkCancelDialogView;
import com.soltevo.mobius.client.dialog.SimpleDialogPanel;
import com.soltevo.mobius.client.i18n.MobiusConstants;
import com.soltevo.mobius.client.i18n.MobiusMessages;
import com.soltevo.mobius.client.utils.NamedAggregateWrapper;
import com.soltevo.mobius.client.validation.ViewValidator;
import com.soltevo.mobius.client.widget.HasValueWithUnits;
import com.soltevo.mobius.client.widget.LongBoxWithUnits;
import com.soltevo.mobius.client.widget.SingleSelectListBox;

public class AddStorageDomainView extends OkCancelDialogView implements AddStorageDomainPresenter.MyView {
    public interface Binder extends UiBinder<SimpleDialogPanel, AddStorageDomainView> {
    }

    @UiField
    LongBoxWithUnits sizeField;

    @UiField
    TextBox nameField;

    /**
     * Created in the constructor rather than by UiBinder, because provided fields must be set
     * before createAndBindUi runs.
     */
    @UiField(provided = true)
    SingleSelectListBox<NamedAggregateWrapper> aggregateList;

    @UiField
    CheckBox thinProvisionField;

    @UiField
    CheckBox autoGrowField;

    @UiField
    LongBoxWithUnits growIncrementField;

    @UiField
    LongBoxWithUnits maxStorageDomainSizeField;

    @UiField
    Label storageDomainCountLabel;

    /**
     * Also a provided field; it is built with IntegerRenderer so each acceptable count is shown as
     * its number.
     */
    @UiField(provided = true)
    ValueListBox<Integer> storageDomainCountField;

    @UiField
    Label shouldSetStorageDomainNamesLabel;

    @UiField
    CheckBox shouldSetStorageDomainNamesField;

    @UiField
    CellTable<String> storageDomainNamesTable;

    @Inject
    public AddStorageDomainView(EventBus eventBus,
            CommonMobiusResources resources,
            Binder uiBinder,
            MobiusConstants constants,
            MobiusMessages messages,
            ViewValidator viewValidator) {
        super(eventBus, resources, constants, messages, viewValidator);

        this.constants = constants;
        // Both provided widgets must exist before createAndBindUi, which puts these instances into
        // the template instead of creating its own.
        this.aggregateList = new SingleSelectListBox<NamedAggregateWrapper>();
        this.storageDomainCountField = new ValueListBox<Integer>(IntegerRenderer.instance());

        SimpleDialogPanel panel = uiBinder.createAndBindUi(this);
        initWidget(panel);

        setTitle(constants.asdTitle());

        // Each name matches a property the presenter sets in gatherData, such as domainSize for
        // setDomainSize. The size fields register their inner LongBox rather than the unit
        // wrapper, and the names table has no entry here.
        addValidatedValueHolder(sizeField.getLongBox(), "domainSize");
        addValidatedValueHolder(nameField, "domainName");
        addValidatedValueHolder(aggregateList, "aggregate");
        addValidatedValueHolder(thinProvisionField, "thinProvision");
        addValidatedValueHolder(autoGrowField, "autoGrow");
        addValidatedValueHolder(growIncrementField.getLongBox(), "growIncrement");
        addValidatedValueHolder(maxStorageDomainSizeField.getLongBox(), "maxGrowSize");
        addValidatedValueHolder(storageDomainCountField, "storageDomainCount");
        addValidatedValueHolder(shouldSetStorageDomainNamesField, "setStorageDomainNames");

        // add columns to storage domain names table
        storageDomainNamesTable.addColumn(new Column<String, String>(new TextInputCell()) {
            // The row object is the name string itself, shown in an editable TextInputCell; edits
            // reach the presenter only through the field updater installed by setNameUpdater.
            @Override
            public String getValue(String name) {
                return name;
            }
        }, constants.asdDomainNameColumnHeader());
    }

    /**
     * Relies on column 0 being the name column added in the constructor, hence the unchecked cast;
     * the updater runs for each edited cell.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void setNameUpdater(FieldUpdater<String, String> updater) {
        ((Column<String, String>) storageDomainNamesTable.getColumn(0)).setFieldUpdater(updater);
    }

    @Override
    public HasValueWithUnits getSize() {
        return sizeField;
    }

    @Override
    public HasValue<String> getStorageDomainName() {
        return nameField;
    }

    /**
     * Returns the concrete SingleSelectListBox, narrowing the interface's return type.
     */
    @Override
    public SingleSelectListBox<NamedAggregateWrapper> getAggregates() {
        return aggregateList;
    }

    @Override
    public HasValue<Boolean> getThinProvision() {
        return thinProvisionField;
    }

    @Override
    public HasValue<Boolean> getAutoGrow() {
        return autoGrowField;
    }

    @Override
    public HasValueWithUnits getGrowIncrement() {
        return growIncrementField;
    }

    @Override
    public HasValueWithUnits getMaxSize() {
        return maxStorageDomainSizeField;
    }

    @Override
    public HasConstrainedValue<Integer> getStorageDomainCount() {
        return storageDomainCountField;
    }

    /**
     * Same widget as getStorageDomainCount, exposed for showing or hiding.
     */
    @Override
    public HasVisibility getStorageDomainCountVisibility() {
        return storageDomainCountField;
    }

    @Override
    public HasVisibility getStorageDomainCountLabelVisibility() {
        return storageDomainCountLabel;
    }

    @Override
    public HasValue<Boolean> getSetStorageDomainNames() {
        return shouldSetStorageDomainNamesField;
    }

    /**
     * The names checkbox is returned by three getters: one for its value, one for its enabled
     * state and one for its visibility.
     */
    @Override
    public HasEnabled getSetStorageDomainNamesEnabled() {
        return shouldSetStorageDomainNamesField;
    }

    @Override
    public HasVisibility getSetStorageDomainNamesVisibility() {
        return shouldSetStorageDomainNamesField;
    }

    @Override
    public HasVisibility getSetStorageDomainNamesLabelVisibility() {
        return shouldSetStorageDomainNamesLabel;
    }

    @Override
    public HasData<String> getNamesTable() {
        return storageDomainNamesTable;
    }

    /**
     * Same table as getNamesTable, exposed only for showing or hiding.
     */
    @Override
    public HasVisibility getNamesTableVisibility() {
        return storageDomainNamesTable;
    }
}
