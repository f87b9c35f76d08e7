/*
 * Lets the user pick where clones go: a storage domain loaded from the server into a table, or a
 * new one described in a dialog. onBind connects the table to the ListDataProvider and
 * SingleSelectionModel and registers for row selection, the add button and
 * StorageDomainAddedEvent. onReveal loads the domains through the dispatcher, tracked as an
 * AsyncTask, then reselects the model's current destination. updateModel copies a selected row
 * into the model and shows the new domain's name. Adding a domain clears the row selection so the
 * new domain is what stays chosen. Each change fires ValidatableValueChangedEvent so the step is
 * checked again.
 */
package com.soltevo.mobius.client.wizard.cloning;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.inject.client.AsyncProvider;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.view.client.HasData;
import com.google.gwt.view.client.ListDataProvider;
import com.google.gwt.view.client.SelectionChangeEvent;
import com.google.gwt.view.client.SingleSelectionModel;
import com.google.inject.Inject;
import com.gwtplatform.dispatch.shared.DispatchAsync;
import com.gwtplatform.mvp.client.View;
import com.soltevo.mobius.client.core.ErrorCallback;
import com.soltevo.mobius.client.event.AsyncTaskCompletedEvent;
import com.soltevo.mobius.client.event.StorageDomainAddedEvent;
import com.soltevo.mobius.client.event.ValidatableValueChangedEvent;
import com.soltevo.mobius.client.i18n.MobiusConstants;
import com.soltevo.mobius.client.i18n.MobiusMessages;
import com.soltevo.mobius.client.utils.AsyncTask;
import com.soltevo.mobius.client.validation.Validatable;
import com.soltevo.mobius.client.widget.HasEnabledClickHandlers;
import com.soltevo.mobius.client.wizard.UpdateControllerStepEntryPresenter;
import com.soltevo.mobius.client.wizard.cloning.domain.AddStorageDomainPresenter;
import com.soltevo.mobius.shared.CloningModel;
import com.soltevo.mobius.shared.RHEVServerInfo;
import com.soltevo.mobius.shared.action.LoadStorageDomainsAction;
import com.soltevo.mobius.shared.action.LoadStorageDomainsActionResult;
import com.soltevo.mobius.shared.data.StorageDomainDto;

/**
 * Cloning step choosing where the clones go: an existing storage domain of the data center on
 * the chosen controller, or a new one described in the add storage domain dialog.
 */
public class StorageDomainSelectionStepPresenter
        extends UpdateControllerStepEntryPresenter<StorageDomainSelectionStepPresenter.MyView, CloningModel>
        implements StorageDomainAddedEvent.StorageDomainAddedHandler {

    public interface MyView extends Validatable, View {
        HasData<StorageDomainDto> getStorageDomainTable();

        /**
         * Clicks open the add storage domain dialog through onAdd.
         */
        HasEnabledClickHandlers getAddButton();

        /**
         * Names the new storage domain the clones will go to, or is empty.
         */
        HasText getNewStorageDomain();
    }

    /**
     * Rows of the table; every successful load replaces its whole list.
     */
    private final ListDataProvider<StorageDomainDto> storageDomains = new ListDataProvider<StorageDomainDto>();
    /**
     * Holds at most one chosen row; cleared when a new domain is added so the two choices never
     * compete.
     */
    private final SingleSelectionModel<StorageDomainDto> selectionModel = new SingleSelectionModel<StorageDomainDto>();
    /**
     * Delivers the dialog presenter through a callback, and onAdd handles both success and
     * failure.
     */
    private final AsyncProvider<AddStorageDomainPresenter> addStorageDomainProvider;
    private final RHEVServerInfo serverInfo;

    @Inject
    public StorageDomainSelectionStepPresenter(EventBus eventBus, MyView view, MobiusMessages messages,
            MobiusConstants constants, DispatchAsync dispatcher, RHEVServerInfo serverInfo,
            AsyncProvider<AddStorageDomainPresenter> addStorageDomainProvider) {
        super(eventBus, view, messages, dispatcher, serverInfo);
        // Kept here as well as in the base class because each load action needs it.
        this.serverInfo = serverInfo;
        this.addStorageDomainProvider = addStorageDomainProvider;
        setStepTitle(constants.cwStorageDomainSelection());
        setHelpTitle(constants.cwStorageDomainSelectionHelpTitle());
        setHelpMessage(constants.cwStorageDomainSelectionHelpMessage());
    }

    @Override
    public void onBind() {
        super.onBind();
        // Row choice in the table goes through selectionModel, and storageDomains pushes rows to
        // the same table.
        getView().getStorageDomainTable().setSelectionModel(selectionModel);
        storageDomains.addDataDisplay(getView().getStorageDomainTable());
        // addRegisteredHandler removes the bus handler again when the presenter is unbound.
        addRegisteredHandler(StorageDomainAddedEvent.getType(), this);
        // A chosen row is checked at once, as a typed value is.
        registerHandler(selectionModel.addSelectionChangeHandler(new SelectionChangeEvent.Handler() {
            @Override
            public void onSelectionChange(SelectionChangeEvent event) {
                ValidatableValueChangedEvent.fire(getEventBus());
            }
        }));
        // registerHandler ties the click handler to this presenter's binding, so it is removed on
        // unbind.
        registerHandler(getView().getAddButton().addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                onAdd();
            }
        }));
    }

    /**
     * Loads the storage domains of the chosen data center on the chosen controller.
     */
    @Override
    public void onReveal() {
        // Without both a data center and a controller nothing is loaded, and the table keeps the
        // rows it already had.
        if (model.getDataCenter() != null && model.getActiveController() != null) {
            final AsyncTask loadDomainsTask = new AsyncTask();
            loadDomainsTask.setDescription(messages.loadStorageDomainInformation());
            addAsyncTask(loadDomainsTask);
            // The task is tracked and pending before dispatch, so it is already known when either
            // callback marks it finished.
            loadDomainsTask.setStatus(AsyncTask.Status.PENDING);
            dispatcher.execute(new LoadStorageDomainsAction(serverInfo, model.getDataCenter(),
                    model.getActiveControllerId(), false),
                    new ErrorCallback<LoadStorageDomainsActionResult>(getEventBus()) {
                        @Override
                        public void doOnFailure(Throwable caught) {
                            // The task carries the failure text, and the completion event fires in
                            // both outcomes.
                            loadDomainsTask.setStatus(AsyncTask.Status.FAILED);
                            loadDomainsTask.setMessage(caught.getMessage());
                            AsyncTaskCompletedEvent.fire(getEventBus(), loadDomainsTask);
                        }

                        @Override
                        public void onSuccess(LoadStorageDomainsActionResult result) {
                            loadDomainsTask.setStatus(AsyncTask.Status.SUCCEEDED);
                            AsyncTaskCompletedEvent.fire(getEventBus(), loadDomainsTask);
                            // Clearing before adding replaces the rows, so revealing the step
                            // again does not duplicate them.
                            storageDomains.getList().clear();
                            storageDomains.getList().addAll(result.getStorageDomains());
                            if (model.getDestinationStorageDomain() != null) {
                                // No key provider is given, so the earlier destination is matched
                                // by StorageDomainDto equality against the freshly loaded rows.
                                selectionModel.setSelected(model.getDestinationStorageDomain(), true);
                            }
                            // Validation runs again now that the rows and selection are settled.
                            ValidatableValueChangedEvent.fire(getEventBus());
                        }
                    });
        }
        // The load is asynchronous, so its callback runs after this base reveal, not before it.
        super.onReveal();
    }

    /**
     * A selected domain replaces a new one; without a selection a new domain stays chosen.
     */
    @Override
    public void updateModel() {
        StorageDomainDto selected = selectionModel.getSelectedObject();
        if (selected != null) {
            model.setDestinationStorageDomain(selected);
        }
        // The label the view validates under STORAGE_DOMAIN_KEY; it is emptied when no new domain
        // exists.
        getView().getNewStorageDomain().setText(
                model.getNewStorageDomain() == null ? "" : model.getStorageDomainDisplayName());
    }

    private void onAdd() {
        // The dialog presenter is created on demand each time the button is clicked.
        addStorageDomainProvider.get(new AsyncCallback<AddStorageDomainPresenter>() {
            @Override
            public void onFailure(Throwable caught) {
                // On failure the shared message popup shows the error text instead of the dialog.
                messagePresenter.getView().setMessage(caught.getMessage());
                addToPopupSlot(messagePresenter);
            }

            @Override
            public void onSuccess(AddStorageDomainPresenter presenter) {
                presenter.setCloningModel(model);
                // Passes the model's current new domain, which is null before the first add, so
                // the dialog can start from an earlier entry.
                presenter.setDomainProvisioningModel(model.getNewStorageDomain());
                addToPopupSlot(presenter);
            }
        });
    }

    @Override
    public void onStorageDomainAdded(StorageDomainAddedEvent event) {
        // With no row selected, updateModel leaves the destination unchanged and only refreshes
        // the label from the new domain set next.
        selectionModel.clear();
        model.setNewStorageDomain(event.getModel(), event.getModel().getDomainName());
        updateModel();
        // Fired explicitly so the new domain's label is validated at once.
        ValidatableValueChangedEvent.fire(getEventBus());
    }
}
