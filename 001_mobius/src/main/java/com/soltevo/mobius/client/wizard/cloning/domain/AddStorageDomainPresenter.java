/*
 * Runs the dialog that collects settings for a new storage domain during cloning and, once they
 * validate, publishes them as a StorageDomainAddedEvent. onBind wires the widgets once. Each
 * onReveal fills them from domainModel, creating one from cloningModel on first use, and offers
 * storage-domain counts that divide the clone count evenly. Value-change events go through
 * onValueChange to handlers that toggle the auto-grow fields and keep the names list, which the
 * table shares through storageDomainNamesProvider, sized to the chosen count. On OK, gatherData
 * builds a fresh model from the widgets and cloningModel, which is validated before the event
 * fires.
 */
package com.soltevo.mobius.client.wizard.cloning.domain;

import com.google.gwt.cell.client.FieldUpdater;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.ui.HasConstrainedValue;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.HasVisibility;
import com.google.gwt.view.client.HasData;
import com.google.gwt.view.client.ListDataProvider;
import com.google.inject.Inject;
import com.soltevo.mobius.client.ByteConverter;
import com.soltevo.mobius.client.core.UnitManager;
import com.soltevo.mobius.client.dialog.OkCancelDialogPresenter;
import com.soltevo.mobius.client.event.StorageDomainAddedEvent;
import com.soltevo.mobius.client.i18n.MobiusConstants;
import com.soltevo.mobius.client.utils.NamedAggregateWrapper;
import com.soltevo.mobius.client.widget.HasSingleSelectList;
import com.soltevo.mobius.client.widget.HasValueWithUnits;
import com.soltevo.mobius.shared.CloningModel;
import com.soltevo.mobius.shared.DomainProvisioningModel;
import com.soltevo.mobius.shared.data.ProvisioningController;
import com.soltevo.offtap.data.NtapAggregate;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.groups.Default;

public class AddStorageDomainPresenter extends
        OkCancelDialogPresenter<AddStorageDomainPresenter.MyView, DomainProvisioningModel> implements ClickHandler,
        ValueChangeHandler {
    private MobiusConstants constants;
    /**
     * Must be set through setCloningModel before the first onReveal, which reads its clone count
     * and controllers; gatherData also copies its data center, host and controllers.
     */
    private CloningModel cloningModel;
    /**
     * Kept across reveals: onReveal creates one only while it is null, and gatherData builds a
     * separate model without writing back here, so a reopened dialog shows this model's values
     * rather than the last inputs.
     */
    private DomainProvisioningModel domainModel;
    /**
     * Backing list for the names table; its rows are what gatherData sends as the storage domain
     * names.
     */
    private ListDataProvider<String> storageDomainNamesProvider;
    /**
     * Tracks the display unit, starting in GB, for the three size fields and the aggregate list.
     */
    private UnitManager unitManager;

    @Inject
    public AddStorageDomainPresenter(EventBus eventBus,
            MyView view,
            MobiusConstants constants,
            ListDataProvider<String> storageDomainNamesProvider) {
        super(eventBus, view);
        this.unitManager = new UnitManager(ByteConverter.Unit.GB, getEventBus());
        this.constants = constants;
        this.storageDomainNamesProvider = storageDomainNamesProvider;
    }

    @Override
    public MyView getView() {
        return (MyView) super.getView();
    }

    @Override
    public void onBind() {
        super.onBind();

        // Binding the table as a display of the provider makes changes made through getList()
        // appear as table rows.
        storageDomainNamesProvider.addDataDisplay(getView().getNamesTable());
        // A name edited in the table replaces its row, which gatherData reads.
        getView().setNameUpdater(new FieldUpdater<String, String>() {
            @Override
            public void update(int index, String name, String value) {
                storageDomainNamesProvider.getList().set(index, value);
            }
        });

        unitManager.addHasUnits(getView().getSize());
        unitManager.addHasUnits(getView().getGrowIncrement());
        unitManager.addHasUnits(getView().getMaxSize());
        unitManager.addUnitChangedHandler(getView().getAggregates());
        // Called after all the registrations above, so the current unit is applied to each size
        // field and to the aggregate list just added.
        unitManager.setUnit(unitManager.getUnit());

        // All four value widgets share onValueChange, which tells them apart by event source; OK
        // and Cancel likewise share onClick.
        registerHandler(getView().getStorageDomainCount().addValueChangeHandler(this));
        registerHandler(getView().getSetStorageDomainNames().addValueChangeHandler(this));
        registerHandler(getView().getStorageDomainName().addValueChangeHandler(this));
        registerHandler(getView().getAutoGrow().addValueChangeHandler(this));
        registerHandler(getView().getOkButton().addClickHandler(this));
        registerHandler(getView().getCancelButton().addClickHandler(this));
    }

    @Override
    public void onReveal() {
        super.onReveal();

        // Only the first reveal without a model supplied through setDomainProvisioningModel
        // creates one; it copies only the controller and vController from cloningModel, and every
        // other field keeps the model's defaults.
        if (domainModel == null) {
            this.domainModel = new DomainProvisioningModel();
            domainModel.setController(cloningModel.getController());
            domainModel.setVController(cloningModel.getVController());
        }

        int vmCount = cloningModel.getNumberOfClones();

        // GWT's setValue(value) fires no ValueChangeEvent, so filling the widgets here does not
        // trigger onValueChange; dependent state is set by explicit calls such as onAutoGrowChange
        // below.
        getView().getSize().setRawValue(domainModel.getDomainSize());
        getView().getStorageDomainName().setValue(domainModel.getDomainName());

        // pull in aggregates
        ProvisioningController controller = domainModel.getActiveController();
        // With no controller or no aggregates, the aggregate list is emptied and has no
        // selection.
        if (controller != null && !controller.getAggregates().isEmpty()) {

            NtapAggregate aggregate = domainModel.getAggregate();
            // If the model stores no aggregate, the first entry that the controller's aggregate
            // map yields is preselected.
            if (aggregate == null) {
                aggregate = controller.getAggregates().values()
                        .iterator().next();
            }

            // The list is built with unitManager so its entries follow the current unit; the
            // selection is a new wrapper around the chosen aggregate, not one of the list's own
            // entries.
            List<NamedAggregateWrapper> aggregateList = NamedAggregateWrapper
                    .wrapAggregates(controller
                            .getAggregates().values(), unitManager, constants);
            getView().getAggregates().setSelectableList(aggregateList);
            getView().getAggregates().setValue(
                    new NamedAggregateWrapper(aggregate));
        } else {
            getView().getAggregates().setSelectableList(new ArrayList<NamedAggregateWrapper>());
            getView().getAggregates().setValue(null);
        }
        getView().getThinProvision().setValue(domainModel.isThinProvision());
        getView().getAutoGrow().setValue(domainModel.isAutoGrow());
        // Needed because setting autoGrow above fires no event; it enables the increment and
        // max-size fields only when auto-grow is on.
        onAutoGrowChange(domainModel.isAutoGrow());
        getView().getGrowIncrement().setRawValue(domainModel.getGrowIncrement());
        getView().getMaxSize().setRawValue(domainModel.getMaxGrowSize());

        // A zero or negative clone count hides the count and names controls and sets no acceptable
        // counts.
        if (vmCount <= 0) {
            hideStorageDomainNames();
        } else {
            // set up possible storage domains list
            List<Integer> countList = new ArrayList<Integer>();

            // Collects every divisor of vmCount so the clones split evenly over the domains: 6
            // clones give 1, 2, 3 and 6, and 7 clones give 1 and 7.
            for (int i = 1; i <= vmCount; i++) {
                if (vmCount % i == 0) {
                    countList.add(i);
                }
            }

            getView().getStorageDomainCount().setAcceptableValues(countList);
            getView().getStorageDomainCount().setValue(domainModel.getStorageDomainCount());
            // There is only one divisor when vmCount is 1, so the controls stay hidden in that
            // case.
            if (countList.size() <= 1) { // only one option, don't complicate
                // by allowing user to specify multiple
                // domains
                hideStorageDomainNames();
            } else {
                showStorageDomainNames();
            }
        }
    }

    /**
     * Shows the count and names controls and restores the checkbox from domainModel. When the
     * checkbox is ticked, onDomainNameChange then regenerates every name from the base name. The
     * checkbox value must be set before that call, because the call reads it.
     */
    private void showStorageDomainNames() {
        getView().getStorageDomainCountVisibility().setVisible(true);
        getView().getStorageDomainCountLabelVisibility().setVisible(true);
        getView().getSetStorageDomainNamesVisibility().setVisible(true);
        getView().getSetStorageDomainNamesLabelVisibility().setVisible(true);

        // A single domain needs no per-domain names, so the checkbox is disabled in that case.
        if (getView().getStorageDomainCount().getValue() == 1) {
            getView().getSetStorageDomainNamesEnabled().setEnabled(false);
        } else {
            getView().getSetStorageDomainNamesEnabled().setEnabled(true);
        }
        boolean setStorageDomainNames = domainModel.shouldSetStorageDomainNames();

        getView().getSetStorageDomainNames().setValue(setStorageDomainNames);
        getView().getNamesTableVisibility().setVisible(setStorageDomainNames);
        onDomainNameChange();
    }

    /**
     * Hides and disables the controls but leaves the checkbox value and the names list untouched;
     * gatherData still reads both.
     */
    private void hideStorageDomainNames() {
        getView().getStorageDomainCountVisibility().setVisible(false);
        getView().getStorageDomainCountLabelVisibility().setVisible(false);
        getView().getSetStorageDomainNamesVisibility().setVisible(false);
        getView().getSetStorageDomainNamesLabelVisibility().setVisible(false);
        getView().getNamesTableVisibility().setVisible(false);
        getView().getSetStorageDomainNamesEnabled().setEnabled(false);
    }

    @Override
    public void onClick(ClickEvent event) {
        // OK validates the gathered model against the Default group. Only a model with no
        // violations is published, and then the dialog closes; otherwise the view shows the
        // violations and the dialog stays open.
        if (event.getSource().equals(getView().getOkButton())) {
            DomainProvisioningModel model = gatherData();

            Set<ConstraintViolation<DomainProvisioningModel>> violations = getValidator().validate(model, Default.class);

            if (violations.isEmpty()) {
                StorageDomainAddedEvent.fire(getEventBus(), model);
                getView().hide();
            } else {
                getView().handleViolations(violations);
            }
        } else if (event.getSource().equals(getView().getCancelButton())) {
            // Cancel closes the dialog without publishing anything, and domainModel is left as it
            // was.
            getView().hide();
        }
    }

    @Override
    public void onValueChange(ValueChangeEvent event) {
        if (event.getSource().equals(getView().getStorageDomainCount())) {
            onDomainCountChanged((Integer) event.getValue());
        } else if (event.getSource().equals(getView().getSetStorageDomainNames())) {
            onSetNamesChange((Boolean) event.getValue());
        } else if (event.getSource().equals(getView().getAutoGrow())) {
            onAutoGrowChange((Boolean) event.getValue());
        } else if (event.getSource().equals(getView().getStorageDomainName())) {
            onDomainNameChange();
        }
    }

    /**
     * For one domain, clears and disables the checkbox, empties the list and hides the table. The
     * explicit clear and hide are needed because setValue(false) fires no event, so
     * onSetNamesChange does not run.
     */
    private void onDomainCountChanged(int count) {
        if (count == 1) {
            getView().getSetStorageDomainNames().setValue(false);
            getView().getSetStorageDomainNamesEnabled().setEnabled(false);
            storageDomainNamesProvider.getList().clear();
            getView().getNamesTableVisibility().setVisible(false);
        } else {
            getView().getSetStorageDomainNamesEnabled().setEnabled(true);

            // For more than one domain with names on, rows are added or trimmed to the new count
            // and the existing names are kept.
            if (getView().getSetStorageDomainNames().getValue()) { // update
                // names
                updateDomainNamesTable(false);
            }
        }
    }

    /**
     * Turning names off only hides the table; its rows stay in the list and are still sent by
     * gatherData.
     */
    private void onSetNamesChange(boolean setNames) {
        getView().getNamesTableVisibility().setVisible(setNames);

        if (setNames) { // add default names for missing rows, keep existing ones
            updateDomainNamesTable(false);
        }
    }

    private void onAutoGrowChange(boolean autoGrow) {
        getView().getGrowIncrement().setEnabled(autoGrow);
        getView().getMaxSize().setEnabled(autoGrow);
    }

    /**
     * A new base name rewrites every row, replacing names edited in the table, but only while the
     * names checkbox is ticked.
     */
    private void onDomainNameChange() {
        if (getView().getSetStorageDomainNames().getValue()) {
            updateDomainNamesTable(true);
        }
    }

    /**
     * Resizes the names list to the selected count. When the list is shorter or equal, rows from 0
     * (startFrom0) or from the current end get the base name plus a 1-based index: with name sd,
     * count 3 and rows [a], false gives [a, sd2, sd3] and true gives [sd1, sd2, sd3]. A longer
     * list is trimmed from the end with no renaming, so rows [a, b, c, d] with count 2 leave [a,
     * b].
     */
    private void updateDomainNamesTable(boolean startFrom0) {
        int value = getView().getStorageDomainCount().getValue();
        int currentRows = storageDomainNamesProvider.getList().size();
        if (currentRows <= value) {
            String name = getView().getStorageDomainName().getValue();

            // add new rows, with default values
            List<String> rows = storageDomainNamesProvider.getList();
            for (int i = startFrom0 ? 0 : currentRows; i < value; i++) {
                if (i < rows.size()) {
                    rows.set(i, name + (i + 1));
                } else {
                    rows.add(name + (i + 1));
                }
            }
        } else {
            // remove rows
            List<String> rows = storageDomainNamesProvider.getList();
            for (int i = value; i < currentRows; i++) {
                // Each pass removes the last row, so the first value rows survive; the loop runs
                // currentRows minus value times.
                rows.remove(rows.size() - 1);
            }
        }
    }

    public void setCloningModel(CloningModel model) {
        this.cloningModel = model;
    }

    public void setDomainProvisioningModel(DomainProvisioningModel model) {
        this.domainModel = model;
    }

    @Override
    protected DomainProvisioningModel gatherData() {
        Long size = getView().getSize().getRawValue();
        String name = getView().getStorageDomainName().getValue();
        NtapAggregate aggregate = null;

        if (getView().getAggregates().getValue() != null) {
            aggregate = getView().getAggregates().getValue()
                    .getAggregate();
        }

        boolean thinProvision = getView().getThinProvision().getValue();
        boolean autoGrow = getView().getAutoGrow().getValue();
        Long growIncrement = getView().getGrowIncrement().getRawValue();
        Long maxSize = getView().getMaxSize().getRawValue();
        int storageDomainCount = getView().getStorageDomainCount().getValue();
        boolean shouldSetStorageDomainNames = getView().getSetStorageDomainNames().getValue();
        // This is the provider's list, including names edited in the table through the updater set
        // in onBind.
        List<String> storageDomainNames = storageDomainNamesProvider.getList();

        DomainProvisioningModel model = new DomainProvisioningModel();
        model.setAggregate(aggregate);
        model.setDomainSize(size);
        model.setDomainName(name);
        model.setThinProvision(thinProvision);
        model.setAutoGrow(autoGrow);
        model.setMaxGrowSize(maxSize);
        model.setGrowIncrement(growIncrement);
        model.setStorageDomainCount(storageDomainCount);
        model.shouldSetStorageDomainNames(shouldSetStorageDomainNames);
        model.setStorageDomainNames(storageDomainNames);
        model.setDataCenter(cloningModel.getDataCenter());
        model.setHost(cloningModel.getHost());
        model.setVController(cloningModel.getVController());
        model.setController(cloningModel.getController());

        return model;
    }

    /**
     * Exposes the provider that backs the names table.
     */
    protected ListDataProvider<String> getDomainNamesProvider() {
        return storageDomainNamesProvider;
    }

    /**
     * Widget contract the presenter drives. It asks separately for each capability (value,
     * visibility, enabled state), so one widget may stand behind several getters.
     */
    public interface MyView extends OkCancelDialogPresenter.MyView {
        HasValueWithUnits getSize();

        HasValue<String> getStorageDomainName();

        HasSingleSelectList<NamedAggregateWrapper> getAggregates();

        HasValue<Boolean> getThinProvision();

        HasValue<Boolean> getAutoGrow();

        HasValueWithUnits getGrowIncrement();

        HasValueWithUnits getMaxSize();

        HasConstrainedValue<Integer> getStorageDomainCount();

        HasVisibility getStorageDomainCountVisibility();

        HasVisibility getStorageDomainCountLabelVisibility();

        HasValue<Boolean> getSetStorageDomainNames();

        HasEnabled getSetStorageDomainNamesEnabled();

        HasData<String> getNamesTable();

        void setNameUpdater(FieldUpdater<String, String> updater);

        HasVisibility getNamesTableVisibility();

        HasVisibility getSetStorageDomainNamesVisibility();

        HasVisibility getSetStorageDomainNamesLabelVisibility();
    }
}
