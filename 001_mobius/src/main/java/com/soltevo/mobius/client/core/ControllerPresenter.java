/*
 * Drives the page that lists provisioning controllers and, for a single selection, that
 * controller's VControllers. onBind wires the view's buttons, the selection model and four
 * event-bus events to this presenter, then dispatches the first controller load and a version
 * lookup. Button clicks open dialog presenters, and the add, edit, resource and delete flows end
 * in a server action whose callback edits controllerProvider's list in place and then calls
 * refreshDomainCache. The two ListDataProviders and the MultiSelectionModel are the shared state.
 * The tables are detached from their providers while a refresh is in flight and are reattached by
 * the load callback, and each selection change decides which buttons are enabled and what the
 * VController table shows.
 */
package com.soltevo.mobius.client.core;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.view.client.HasData;
import com.google.gwt.view.client.ListDataProvider;
import com.google.gwt.view.client.MultiSelectionModel;
import com.google.gwt.view.client.SelectionChangeEvent;
import com.google.inject.Inject;
import com.gwtplatform.dispatch.shared.DispatchAsync;
import com.gwtplatform.mvp.client.Presenter;
import com.gwtplatform.mvp.client.View;
import com.gwtplatform.mvp.client.annotations.ContentSlot;
import com.gwtplatform.mvp.client.annotations.NameToken;
import com.gwtplatform.mvp.client.annotations.ProxyStandard;
import com.gwtplatform.mvp.client.proxy.ProxyPlace;
import com.gwtplatform.mvp.client.proxy.RevealContentHandler;
import com.gwtplatform.mvp.client.proxy.RevealRootContentEvent;
import com.soltevo.mobius.client.dialog.DialogType;
import com.soltevo.mobius.client.dialog.OkMessageDialogPresenter;
import com.soltevo.mobius.client.dialog.YesNoDialogPresenter;
import com.soltevo.mobius.client.event.ConnectionInfoAddedEvent;
import com.soltevo.mobius.client.event.ConnectionInfoModifiedEvent;
import com.soltevo.mobius.client.event.ControllerResourcesModifiedEvent;
import com.soltevo.mobius.client.event.DisconnectSeverity;
import com.soltevo.mobius.client.event.ServerDisconnectedEvent;
import com.soltevo.mobius.client.i18n.MobiusConstants;
import com.soltevo.mobius.client.i18n.MobiusMessages;
import com.soltevo.mobius.client.utils.NativeJSUtil;
import com.soltevo.mobius.client.widget.HasEnabledClickHandlers;
import com.soltevo.mobius.shared.RHEVServerInfo;
import com.soltevo.mobius.shared.VersionInfoDto;
import com.soltevo.mobius.shared.action.AddControllerAction;
import com.soltevo.mobius.shared.action.AddControllerActionResult;
import com.soltevo.mobius.shared.action.DeleteControllerAction;
import com.soltevo.mobius.shared.action.DeleteControllerActionResult;
import com.soltevo.mobius.shared.action.EditControllerAction;
import com.soltevo.mobius.shared.action.EditControllerActionResult;
import com.soltevo.mobius.shared.action.ExportLogsAction;
import com.soltevo.mobius.shared.action.ExportLogsActionResult;
import com.soltevo.mobius.shared.action.GetVersionInfoAction;
import com.soltevo.mobius.shared.action.GetVersionInfoActionResult;
import com.soltevo.mobius.shared.action.LoadControllersAction;
import com.soltevo.mobius.shared.action.LoadControllersActionResult;
import com.soltevo.mobius.shared.action.UpdateResourcesAction;
import com.soltevo.mobius.shared.action.UpdateResourcesActionResult;
import com.soltevo.mobius.shared.data.ProvisioningController;
import com.soltevo.mobius.shared.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Acts as its own handler for button clicks, selection changes and four bus events, so onClick and
 * the on...Added, on...Modified and onServerDisconnected methods are entry points called from
 * outside, not from within this class.
 */
public class ControllerPresenter extends
        Presenter<ControllerPresenter.MyView, ControllerPresenter.MyProxy>
        implements
        ControllerResourcesModifiedEvent.ControllerResourcesModifiedHandler,
        ConnectionInfoAddedEvent.ConnectionInfoAddedHandler,
        ConnectionInfoModifiedEvent.ConnectionInfoModifiedHandler,
        SelectionChangeEvent.Handler,
        ClickHandler,
        ServerDisconnectedEvent.ServerDisconnectedHandler
{

    //
    // CONSTANTS
    //

    public interface MyView extends View {

        /**
         * onClick finds the pressed button by comparing the event source with these getters, so
         * each getter must return the same object that fires that button's click events.
         */
        HasEnabledClickHandlers getAddButton();

        HasEnabledClickHandlers getEditButton();

        HasEnabledClickHandlers getResourcesButton();

        HasEnabledClickHandlers getDeleteButton();

        HasEnabledClickHandlers getPreferencesButton();

        HasEnabledClickHandlers getExportLogsButton();

        HasEnabledClickHandlers getAboutButton();

        HasEnabledClickHandlers getRefreshButton();

        /**
         * Main table. onBind gives it the shared MultiSelectionModel, and it shows
         * controllerProvider's list only while it is attached to that provider.
         */
        HasData<ProvisioningController> getControllerTable();

        /**
         * Shows vControllerProvider's list. onBind sets no selection model on it, so picking rows
         * here does not reach onSelectionChange.
         */
        HasData<ProvisioningController> getVControllerTable();

        /**
         * Called with CLUSTER, FILER or HIDDEN by showVControllers and onSelectionChange.
         */
        void setVControllerTableMode(VControllerTableMode vControllerTableMode);

        enum VControllerTableMode {
            CLUSTER,
            FILER,
            HIDDEN
        }

        /**
         * Called by onRefresh right after both tables are detached from their providers and before
         * the reload is dispatched.
         */
        void setTableLoading();

        /**
         * Resets the view and sets the focus
         */
        void resetAndFocus();

    }

    /**
     * GWTP standard proxy registered under the history token controller, so navigating to that
     * token reveals this presenter.
     */
    @ProxyStandard
    @NameToken("controller")
    public interface MyProxy extends ProxyPlace<ControllerPresenter> {
    }

    /**
     * GWTP content slot key for child presenters revealed inside this page; nothing in this class
     * puts content into it.
     */
    @ContentSlot
    public static final GwtEvent.Type<RevealContentHandler<?>> TYPE_SetContextPane =
            new GwtEvent.Type<RevealContentHandler<?>>();

    //
    // FIELDS
    //

    private final AddControllerPresenter addControllerPresenter;

    private final EditControllerPresenter editControllerPresenter;

    private final ManageResourcesPresenter manageResourcesPresenter;

    /**
     * Shared yes/no dialog for deletes; onDelete reconfigures it and replaces its button handlers
     * each time it opens.
     */
    private final YesNoDialogPresenter deleteControllerPresenter;

    /**
     * Handler now attached to the delete dialog's Yes button. It is kept so onDelete can remove it
     * before attaching a fresh one; otherwise each reopen would add another handler, and one Yes
     * click would dispatch the delete several times.
     */
    private HandlerRegistration deleteYesRegistration;

    private HandlerRegistration deleteNoRegistration;

    /**
     * Single message dialog reused for load, add and edit failures and for disconnects; each
     * caller sets title, size, type and message before showing it.
     */
    private final OkMessageDialogPresenter messagePresenter;

    private final UserPreferencesPresenter userPreferencesPresenter;

    /**
     * About dialog, given placeholder text in onBind and filled with version details by
     * getVersionInfoCallback.
     */
    private final OkMessageDialogPresenter aboutPresenter;

    /**
     * Selection on the controller table. Its selected set drives the button states, the edit and
     * resource dialogs and the delete action.
     */
    private final MultiSelectionModel<ProvisioningController> selectionModel;

    private final MobiusConstants constants;

    private final MobiusMessages messages;

    private final DispatchAsync dispatcher;

    private final RHEVServerInfo serverInfo;

    private final NativeJSUtil nativeJSUtil;

    /**
     * Backs the controller table. updateTable replaces its list wholesale on each load, while the
     * add, edit, resource and delete callbacks change it entry by entry.
     */
    private final ListDataProvider<ProvisioningController> controllerProvider;

    /**
     * Backs the VController table, which showVControllers refills for the single selected
     * controller.
     */
    private final ListDataProvider<ProvisioningController> vControllerProvider;

    /**
     * Short class name used both as the logger name and as a prefix in some log messages.
     */
    private static String className = Utils.getSimpleName(ControllerPresenter.class.getName());

    private static Logger logger = Logger.getLogger(className);

    //
    // CONSTRUCTORS
    //

    @Inject
    public ControllerPresenter(
            EventBus eventBus,
            MyView view,
            MyProxy proxy,
            AddControllerPresenter addControllerPresenter,
            EditControllerPresenter editControllerPresenter,
            ManageResourcesPresenter manageResourcesPresenter,
            YesNoDialogPresenter deleteControllerPresenter,
            OkMessageDialogPresenter messagePresenter,
            UserPreferencesPresenter userPreferencesPresenter,
            OkMessageDialogPresenter aboutPresenter,
            SupportDialogPresenter helpPresenter,
            MultiSelectionModel<ProvisioningController> selectionModel,
            MobiusConstants constants,
            MobiusMessages messages,
            DispatchAsync dispatcher,
            RHEVServerInfo serverInfo,
            NativeJSUtil nativeJSUtil,
            ListDataProvider<ProvisioningController> controllerProvider,
            ListDataProvider<ProvisioningController> vControllerProvider)
    {
        // Field initializers, including the two callback fields below, run once this super call
        // returns and before the assignments that follow, so their getEventBus() calls happen
        // after the base presenter has been built.
        super(eventBus, view, proxy);

        this.controllerProvider = controllerProvider;
        this.vControllerProvider = vControllerProvider;

        this.addControllerPresenter = addControllerPresenter;
        this.editControllerPresenter = editControllerPresenter;
        this.manageResourcesPresenter = manageResourcesPresenter;
        this.deleteControllerPresenter = deleteControllerPresenter;
        this.messagePresenter = messagePresenter;
        this.userPreferencesPresenter = userPreferencesPresenter;
        this.aboutPresenter = aboutPresenter;
        this.selectionModel = selectionModel;
        this.constants = constants;
        this.messages = messages;
        this.dispatcher = dispatcher;
        this.serverInfo = serverInfo;
        this.nativeJSUtil = nativeJSUtil;
    }

    //
    // Lifecycle methods
    //

    protected void revealInParent() {
        // Reveals this presenter as the root content of the page rather than inside a parent slot.
        RevealRootContentEvent.fire(this, this);
    }

    @Override
    protected void onBind() {
        super.onBind();

        // Bind controller table selection model
        getView().getControllerTable().setSelectionModel(selectionModel);

        // All eight buttons share this presenter as their click handler, and onClick tells them
        // apart by event source; registerHandler ties each registration to this presenter so it is
        // removed on unbind.
        registerHandler(getView().getAddButton().addClickHandler(this));
        registerHandler(getView().getEditButton().addClickHandler(this));
        registerHandler(getView().getResourcesButton().addClickHandler(this));
        registerHandler(getView().getDeleteButton().addClickHandler(this));
        registerHandler(getView().getPreferencesButton().addClickHandler(this));
        registerHandler(getView().getExportLogsButton().addClickHandler(this));
        registerHandler(getView().getAboutButton().addClickHandler(this));
        registerHandler(getView().getRefreshButton().addClickHandler(this));

        // addConnectionInfoAddedHandler
        addRegisteredHandler(ConnectionInfoAddedEvent.getType(), this);

        // addConnectionInfoModifiedHandler
        addRegisteredHandler(ConnectionInfoModifiedEvent.getType(), this);

        // addControllerResourcesModifiedHandler
        addRegisteredHandler(ControllerResourcesModifiedEvent.getType(), this);

        // addServerDisconnectedHandler
        addRegisteredHandler(ServerDisconnectedEvent.getType(), this);

        // Disabled the buttons
        aboutPresenter.getView().setMessage(messages.retrievingVersion());
        // From here on, every change to the controller table's selection runs onSelectionChange.
        registerHandler(selectionModel.addSelectionChangeHandler(this));
        // Nothing is selected and nothing is loaded yet, so these start disabled.
        // onSelectionChange re-enables edit, resources and delete, and only a successful load
        // enables refresh.
        getView().getEditButton().setCustomEnabled(false);
        getView().getDeleteButton().setCustomEnabled(false);
        getView().getResourcesButton().setCustomEnabled(false);
        getView().getRefreshButton().setCustomEnabled(false);

        // Call server action to load all the provisioning controllers
        LoadControllersAction lcAction = new LoadControllersAction(serverInfo);
        // The tables stay detached from their providers until this callback attaches them, so
        // onRefresh's guard turns away clicks until the first load ends.
        dispatcher.execute(lcAction, loadControllersCallback);

        // Get version & JVM info from server
        GetVersionInfoAction gvAction = new GetVersionInfoAction(serverInfo);
        // Runs alongside the load; its result only fills the About dialog.
        dispatcher.execute(gvAction, getVersionInfoCallback);
    }

    /**
     * Callback for GetVersionInfoAction
     */
    AsyncCallback<GetVersionInfoActionResult> getVersionInfoCallback =
            new ErrorCallback<GetVersionInfoActionResult>(getEventBus()) {

                @Override
                public void doOnFailure(Throwable caught)
                {
                    // On failure the About dialog keeps the retrieving-version placeholder set in
                    // onBind, and the About button is disabled.
                    logger.log(Level.WARNING, className + " Failed to get version info. "
                            + "Setting About dialog fields to 'unavailable'.", caught);

                    // Disable usage of the About button
                    getView().getAboutButton().setCustomEnabled(false);
                }

                @Override
                public void onSuccess(GetVersionInfoActionResult result)
                {
                    // Only the dialog's content is set here; the dialog is shown when the About
                    // button is clicked.
                    VersionInfoDto vInfo = result.getVersionInfo();
                    aboutPresenter.getView().setTitle(messages.aboutDialogTitle());
                    aboutPresenter.getView().setHeight("300px");
                    aboutPresenter.getView().setWidth("500px");
                    aboutPresenter.getView().setDialogType(DialogType.INFO);
                    aboutPresenter.getView().setMessage(
                            messages.versionInfo(vInfo.getVscVersion(),
                                    vInfo.getVscBuildDate(),
                                    vInfo.getVscBuildNumber(),
                                    vInfo.getRhevInstance(),
                                    vInfo.getRhevVersion(),
                                    vInfo.getJavaVersion()));
                }
            };

    /**
     * Callback for LoadControllersAction
     */
    AsyncCallback<LoadControllersActionResult> loadControllersCallback =
            new ErrorCallback<LoadControllersActionResult>(getEventBus()) {

                // Failure still attaches both providers, so the tables show whatever the providers
                // held before, and onRefresh's guard passes again on the next click.
                @Override
                public void doOnFailure(Throwable caught) {

                    // Add provider to table
                    controllerProvider.addDataDisplay(getView()
                            .getControllerTable());
                    vControllerProvider.addDataDisplay(getView()
                            .getVControllerTable());

                    // Set up the popup at the top of the page to show the
                    // error(s)
                    messagePresenter.getView().setTitle(
                            constants.errorsWhileLoadingControllersTitle());
                    messagePresenter.getView().setHeight("200px");
                    messagePresenter.getView().setWidth("400px");
                    messagePresenter.getView().setDialogType(DialogType.ERROR);
                    messagePresenter.getView().setMessage(caught.getMessage());
                    // The popup shows the exception's own message as its text.
                    addToPopupSlot(messagePresenter);

                    logger.log(Level.SEVERE, className + " LoadControllersAction.execute no dialog?", caught);
                }

                @Override
                public void onSuccess(LoadControllersActionResult result) {

                    // Add provider to table
                    controllerProvider.addDataDisplay(getView()
                            .getControllerTable());
                    // Attaching comes first so the list replacement below appears in both tables;
                    // on a refresh this undoes onRefresh's removeDataDisplay calls.
                    vControllerProvider.addDataDisplay(getView()
                            .getVControllerTable());

                    // Clear existing selections
                    for (ProvisioningController p : selectionModel.getSelectedSet()) {
                        // Deselecting every old entry lets onSelectionChange disable edit,
                        // resources and delete and hide the VController table, since the reloaded
                        // objects replace the ones that were selected.
                        selectionModel.setSelected(p, false);
                    }

                    // Update table with the controller list
                    updateTable(controllerProvider, result.getControllerList());
                    // Refresh becomes usable only after a load succeeds; if the first load fails,
                    // it stays disabled.
                    getView().getRefreshButton().setCustomEnabled(true);

                    // Called with the server URL after every change to the controller list in this
                    // class.
                    nativeJSUtil.refreshDomainCache(serverInfo.getUrl());
                }
            };

    //
    // ControllerResourcesModifiedEvent.ControllerResourcesModifiedHandler
    //

    @Override
    public void onControllerResourcesModified(
            ControllerResourcesModifiedEvent event)
    {
        // Sends the new usable interfaces, volumes and aggregates and the lock flag for one
        // controller, all taken straight from the event.
        UpdateResourcesAction urAction =
                new UpdateResourcesAction(event.getControllerId(),
                        event.getUsableInterfaces(),
                        event.getUsableVolumes(),
                        event.getUsableAggregates(),
                        event.isLocked(),
                        serverInfo);

        // Final copy so the anonymous callback can read the event.
        final ControllerResourcesModifiedEvent fEvent = event;
        dispatcher.execute(urAction,
                new WarningCallback<UpdateResourcesActionResult>(getEventBus()) {

                    @Override
                    public void doOnFailure(Throwable caught) {

                        logger.log(Level.SEVERE, ControllerPresenter.class.getName() + " UpdateResourcesAction.execute", caught);

                        // The resources dialog is closed on failure as well as on success; this
                        // failure path only logs and shows no message popup.
                        manageResourcesPresenter.getView().stopProgress();
                        manageResourcesPresenter.getView().hide();
                    }

                    @Override
                    public void onSuccess(UpdateResourcesActionResult result) {

                        // Update the hidden data object
                        for (ProvisioningController controller : controllerProvider.getList()) {
                            // Patches the matching cached controller in place instead of
                            // reloading, so the next onManageResources passes the updated object.
                            // Only the first controller with that id is changed.
                            if (controller.getId().equals(fEvent.getControllerId())) {
                                controller.getUsables().setUsableInterfaceNames(fEvent.getUsableInterfaces());
                                controller.getUsables().setUsableVolumeNames(fEvent.getUsableVolumes());
                                controller.getUsables().setUsableAggregateNames(fEvent.getUsableAggregates());
                                controller.getUsables().setLocked(fEvent.isLocked());
                                break;
                            }
                        }

                        nativeJSUtil.refreshDomainCache(serverInfo.getUrl());

                        manageResourcesPresenter.getView().stopProgress();
                        manageResourcesPresenter.getView().hide();
                    }
                });
    }

    //
    // ConnectionInfoAddedEvent.ConnectionInfoAddedHandler Methods
    //

    @Override
    public void onConnectionInfoAdded(ConnectionInfoAddedEvent event) {

        // Builds the add request from the connection info carried by the event.
        AddControllerAction acAction =
                new AddControllerAction(event.getConnectionInfo(), serverInfo);

        logger.fine("Adding new connection info: " + event.getConnectionInfo());

        dispatcher.execute(acAction,
                new WarningCallback<AddControllerActionResult>(getEventBus()) {

                    @Override
                    public void doOnFailure(final Throwable caught)
                    {
                        caught.printStackTrace();
                        logger.log(Level.SEVERE, ControllerPresenter.class.getName() + " AddControllerAction.execute", caught);

                        // Stop progress
                        addControllerPresenter.getView().stopProgress();

                        // Set up the popup at the top of the page to show the
                        // error(s)
                        messagePresenter.getView().setTitle(
                                constants.errorsWhileAddingControllerTitle());
                        messagePresenter.getView().setHeight("200px");
                        messagePresenter.getView().setWidth("400px");
                        messagePresenter.getView().setDialogType(DialogType.ERROR);
                        messagePresenter.getView().setMessage(caught.getMessage());
                        // hide is not called on this path, so the add dialog stays open with its
                        // input while the error popup is shown.
                        addToPopupSlot(messagePresenter);
                    }

                    @Override
                    public void onSuccess(AddControllerActionResult result)
                    {
                        // Remove any old List item with the same id before
                        // adding
                        Iterator<ProvisioningController> listIter =
                                controllerProvider.getList().iterator();
                        while (listIter.hasNext()) {
                            // Removes every entry with the returned id, not just the first, so the
                            // controller appears only once after the add below.
                            if (result.getController().getId()
                                    .equals(listIter.next().getId())) {
                                listIter.remove();
                            }
                        }

                        // Appended at the end without sorting; name order returns only with the
                        // next load through updateTable. Example: adding beta to the list alpha,
                        // gamma gives alpha, gamma, beta.
                        controllerProvider.getList().add(result.getController());

                        nativeJSUtil.refreshDomainCache(serverInfo.getUrl());

                        // Stop progress
                        addControllerPresenter.getView().stopProgress();

                        // Close the add controller pop-up
                        addControllerPresenter.getView().hide();
                    }
                });
    }

    //
    // ConnectionInfoModifiedEvent.ConnectionInfoModifiedHandler Methods
    //

    @Override
    public void onConnectionInfoModified(ConnectionInfoModifiedEvent event) {

        // Carries the new connection info and the id of the controller being edited.
        EditControllerAction ecAction =
                new EditControllerAction(event.getNewConnectionInfo(),
                        event.getControllerId(), serverInfo);

        dispatcher.execute(ecAction,
                new WarningCallback<EditControllerActionResult>(getEventBus()) {

                    @Override
                    public void doOnFailure(final Throwable caught) {
                        logger.log(Level.SEVERE, ControllerPresenter.class.getName() + " EditControllerAction.execute", caught);

                        // Stop progress
                        editControllerPresenter.getView().stopProgress();

                        // Set up the popup at the top of the page to show the
                        // error(s)
                        messagePresenter.getView().setTitle(
                                constants.errorWhileModifyingController());
                        messagePresenter.getView().setHeight("200px");
                        messagePresenter.getView().setWidth("400px");
                        messagePresenter.getView().setDialogType(DialogType.ERROR);
                        messagePresenter.getView().setMessage(caught.getMessage());
                        // As with adds, the edit dialog is not hidden on failure, only its
                        // progress is stopped.
                        addToPopupSlot(messagePresenter);
                    }

                    @Override
                    public void onSuccess(EditControllerActionResult result) {
                        // Remove any old List item with the same id before
                        // adding
                        Iterator<ProvisioningController> listIter =
                                controllerProvider.getList().iterator();

                        while (listIter.hasNext()) {
                            ProvisioningController c = listIter.next();
                            // Old copies are deselected before removal so the selection model
                            // keeps no object that has left the list.
                            if (result.getController().getId().equals(c.getId())) {
                                // De-select any old controllers before
                                // adding the new
                                selectionModel.setSelected(c, false);
                                listIter.remove();
                            }
                        }

                        nativeJSUtil.refreshDomainCache(serverInfo.getUrl());

                        // The returned object takes the old one's place at the end of the list and
                        // is not re-sorted here.
                        controllerProvider.getList().add(result.getController());

                        // Display the VControllers for the newly added
                        // controller
                        showVControllers(result.getController());

                        // Set the modified controller as selected
                        selectionModel.setSelected(result.getController(), true);

                        // Stop progress
                        editControllerPresenter.getView().stopProgress();

                        // Close the edit controller pop-up
                        editControllerPresenter.getView().hide();
                    }
                });
    }

    // /CONNECTION INFO RELATED METHODS

    //
    // SelectionChangeEvent.Handler Methods
    //

    @SuppressWarnings("unused")
    public void onSelectionChange(SelectionChangeEvent event) {
        // Get the selected set from the selection model
        Set<ProvisioningController> selectedItems = selectionModel.getSelectedSet();

        // Three cases, by selection size: none, exactly one, or several. Example: with two
        // controllers selected, edit and resources are disabled, delete stays enabled and the
        // VController table is hidden, since delete is the only action here that works on a set.
        if (selectedItems.isEmpty()) {

            // Disable the EDIT, RESOURCES and DELETE buttons and hide
            // the VControllers table
            getView().getEditButton().setCustomEnabled(false);
            getView().getResourcesButton().setCustomEnabled(false);
            getView().getDeleteButton().setCustomEnabled(false);
            getView().setVControllerTableMode(MyView.VControllerTableMode.HIDDEN);

        } else if (selectedItems.size() == 1) {

            // Enable the EDIT and DELETE buttons, and RESOURCES
            // for controllers not in cluster mode
            getView().getEditButton().setCustomEnabled(true);
            // The set holds one element, so the iterator's first item is the selection.
            ProvisioningController controller = selectedItems.iterator().next();

            // Cluster-mode controllers leave the resources button disabled; other controllers
            // enable it.
            if (!controller.isClusterMode()) {
                getView().getResourcesButton().setCustomEnabled(true);
            } else {
                getView().getResourcesButton().setCustomEnabled(false);
            }

            getView().getDeleteButton().setCustomEnabled(true);

            // Display VControllers table
            showVControllers(controller);

        } else {

            // Disable EDIT and Manage Resources buttons
            getView().getEditButton().setCustomEnabled(false);
            getView().getResourcesButton().setCustomEnabled(false);

            // Enable DELETE button
            getView().getDeleteButton().setCustomEnabled(true);

            // Hide VControllers table
            getView().setVControllerTableMode(MyView.VControllerTableMode.HIDDEN);
        }
    }

    // /SELECT SelectionChangeEvent.Handler

    /**
     * Shows the VControllers of the given controller in the VControllers table.
     *
     * @param controller the selected controller
     */
    private void showVControllers(ProvisioningController controller) {
        // The table shows the VControllers or just the controller if
        // no VControllers were found.
        if (!controller.getVControllers().isEmpty()) {
            // Both branches copy the map's values into a new list, so updateTable's in-place sort
            // does not touch the controller's own map.
            List<ProvisioningController> vControllers;

            if (controller.isClusterMode()) {
                // Cluster mode lists only the VControllers, without the controller itself.
                getView().setVControllerTableMode(MyView.VControllerTableMode.CLUSTER);
                vControllers = new ArrayList<ProvisioningController>(controller.getVControllers().values());
            } else {
                getView().setVControllerTableMode(MyView.VControllerTableMode.FILER);
                // Filer mode lists the controller itself alongside its VControllers.
                vControllers = new ArrayList<ProvisioningController>(controller.getVControllers().values());
                // Add the controller as the first item in the list
                vControllers.add(0, controller);
            }

            // Display the vControllers
            updateTable(vControllerProvider, vControllers);
        } else if (!controller.isClusterMode()) {
            // If the controller does not have any VControllers and
            // is not in clusterMode, then display this controller
            getView().setVControllerTableMode(MyView.VControllerTableMode.FILER);
            // With no VControllers, a controller that is not in cluster mode is shown alone as a
            // one-item list.
            updateTable(vControllerProvider, Utils.toList(controller));
        } else {
            // The controller does not have any VControllers and
            // is in clusterMode, so don't display any VControllers
            getView().setVControllerTableMode(MyView.VControllerTableMode.HIDDEN);
        }
    }

    //
    // ClickHandler Methods
    //

    public void onClick(ClickEvent event) {
        // Compares the event source with each button in turn and takes the first match; a source
        // that matches none is ignored.
        Object source = event.getSource();

        if (source.equals(getView().getAddButton())) {
            onAdd(event);
        } else if (source.equals(getView().getEditButton())) {
            onEdit(event);
        } else if (source.equals(getView().getDeleteButton())) {
            onDelete(event);
        } else if (source.equals(getView().getResourcesButton())) {
            onManageResources(event);
        } else if (source.equals(getView().getPreferencesButton())) {
            onUserPreferences(event);
        } else if (source.equals(getView().getExportLogsButton())) {
            onExportLogs(event);
        } else if (source.equals(getView().getAboutButton())) {
            onAbout(event);
        } else if (source.equals(getView().getRefreshButton())) {
            onRefresh(event);
        }
    }

    // DELETE CONNECTION INFO RELATED METHODS

    private void onDelete(ClickEvent event) {
        // Set popup fields

        deleteControllerPresenter.getView().setTitle(
                constants.deleteConfirmationTitle());
        // Title, size, type and message are set every time the dialog opens.
        deleteControllerPresenter.getView().setHeight("150px");
        deleteControllerPresenter.getView().setWidth("400px");
        deleteControllerPresenter.getView().setDialogType(DialogType.WARNING);
        deleteControllerPresenter.getView().setMessage(messages.deleteConfirmation());

        // Add handler to yes button
        if (deleteYesRegistration != null) {
            // Removing the previous Yes handler first keeps exactly one delete handler on the
            // button across reopens.
            deleteYesRegistration.removeHandler();
        }
        deleteYesRegistration = deleteControllerPresenter.getView().getYesButton()
        .addClickHandler(new ClickHandler()
            {
            public void onClick(ClickEvent event)
            {
                // Reads the selected set when Yes is clicked, not when the dialog opened, and
                // sends every selected controller in one action.
                DeleteControllerAction dcAction =
                        new DeleteControllerAction(selectionModel.getSelectedSet(), serverInfo);

                dispatcher.execute(dcAction, new WarningCallback<DeleteControllerActionResult>(getEventBus()) {

                    @Override
                    public void doOnFailure(Throwable caught) {
                        logger.log(Level.SEVERE, ControllerPresenter.class.getName() + " DeleteControllerAction.execute", caught);
                    }

                    @Override
                    public void onSuccess(DeleteControllerActionResult result)
                    {
                        // Only ids listed in getSuccesses are removed from the table. A null list
                        // leaves both the table and the domain cache untouched, and failure only
                        // logs.
                        if (result.getSuccesses() != null) {
                            Iterator<ProvisioningController> listIter =
                                    controllerProvider.getList().iterator();
                            while (listIter.hasNext()) {
                                if (result.getSuccesses().contains(listIter
                                        .next().getId())) {
                                    listIter.remove();
                                }
                            }

                            nativeJSUtil.refreshDomainCache(serverInfo.getUrl());
                        }
                    }
                });

                // Runs right after dispatch, before the server answers, so the selection is
                // cleared and the dialog closed whatever the delete's outcome.
                selectionModel.clear();
                deleteControllerPresenter.getView().hide();
            }
        });
        if (deleteNoRegistration != null) {
            // The No handler is replaced the same way, so one No click runs one hide.
            deleteNoRegistration.removeHandler();
        }
        deleteNoRegistration = deleteControllerPresenter.getView().getNoButton()
        .addClickHandler(new ClickHandler() {

            public void onClick(ClickEvent event) {
                deleteControllerPresenter.getView().hide();
            }
        });

        // Display dialog
        addToPopupSlot(deleteControllerPresenter);
    }

    // /DELETE CONNECTION INFO RELATED METHODS

    // /ADD EDIT CONNECTION INFO RELATED METHODS

    private void onAdd(ClickEvent event) {
        // The add form is reset on every open so nothing from an earlier attempt remains; the true
        // flag asks GWTP to center the popup.
        addControllerPresenter.getView().reset();
        addToPopupSlot(addControllerPresenter, true);
    }

    private void onEdit(ClickEvent event) {
        // Reset form
        editControllerPresenter.getView().reset();

        Set<ProvisioningController> selectedItems = selectionModel.getSelectedSet();

        // Edit is enabled only for a single selection. The null and empty check means a click with
        // nothing selected opens no dialog.
        if (selectedItems != null && !selectedItems.isEmpty()) {
            // There should always be a single item since
            // the edit button is enabled
            ProvisioningController selection = selectedItems.iterator().next();

            // Inject connection info object
            editControllerPresenter.setController(selection);
            // Set dialog
            addToPopupSlot(editControllerPresenter, true);
        }
    }

    private void onManageResources(ClickEvent event) {
        // Reset form
        manageResourcesPresenter.getView().reset();

        Set<ProvisioningController> selectedItems = selectionModel.getSelectedSet();

        // Same pattern as onEdit. The selected controller object itself is handed to the resources
        // dialog, and onControllerResourcesModified later patches the cached object with the same
        // id.
        if (selectedItems != null && !selectedItems.isEmpty()) {
            // There should always be a single item since
            // the resources button is enabled
            ProvisioningController selection = selectedItems.iterator().next();

            // Inject controller object
            manageResourcesPresenter.setController(selection);
            // Set dialog
            addToPopupSlot(manageResourcesPresenter, true);
        }
    }

    private void onUserPreferences(ClickEvent event) {
        // Reset form
        userPreferencesPresenter.getView().reset();
        // Preferences form is reset before each display, like the other form dialogs.
        addToPopupSlot(userPreferencesPresenter, true);
    }

    private void onExportLogs(ClickEvent event) {
        // Call action to export logs
        ExportLogsAction elAction = new ExportLogsAction(serverInfo);

        dispatcher.execute(elAction,
                new ErrorCallback<ExportLogsActionResult>(getEventBus()) {

                    @Override
                    public void onSuccess(ExportLogsActionResult result) {
                        // The result's key is passed to downloadLogs as the download location.
                        String url = result.getKey();
                        nativeJSUtil.downloadLogs(url);
                    }

                    @Override
                    public void doOnFailure(final Throwable caught) {
                        logger.log(Level.SEVERE, className + " onExportLogs()", caught);
                    }
                });
    }

    private void onAbout(ClickEvent event) {
        // Shows whatever the About dialog holds: the placeholder until the version callback fills
        // it.
        addToPopupSlot(aboutPresenter, true);
    }

    private void onRefresh(ClickEvent event) {
        // A load is already pending while the tables are detached
        if (!controllerProvider.getDataDisplays().contains(getView().getControllerTable())) {
            return;
        }
        // Clear the table's data
        controllerProvider.removeDataDisplay(getView().getControllerTable());
        // Detaching both tables makes the loading state visible and marks the pending load the
        // guard above checks; loadControllersCallback reattaches them on success and on failure.
        vControllerProvider.removeDataDisplay(getView().getVControllerTable());
        getView().setTableLoading();

        // Retrieve data from the server
        LoadControllersAction lcAction = new LoadControllersAction(serverInfo, true);
        // The extra true argument separates a refresh from the first load in onBind; both use the
        // same callback.
        dispatcher.execute(lcAction, loadControllersCallback);
    }

    // /ADD EDIT CONNECTION INFO RELATED METHODS

    @Override
    public void onServerDisconnected(ServerDisconnectedEvent event)
    {
        // Set up the popup at the top of the page to show the
        // error(s)
        messagePresenter.getView().setTitle(
                messages.serverDisconnectedTitle());
        // Title and size are set for every disconnect before the severity is checked.
        messagePresenter.getView().setHeight("200px");
        messagePresenter.getView().setWidth("400px");

        DisconnectSeverity severity = event.getSeverity();

        // Only ERROR and WARNING set a dialog type and message. For any other severity the popup
        // still opens with the new title and size, but neither setDialogType nor setMessage is
        // called here.
        if (severity == DisconnectSeverity.ERROR)
        {
            messagePresenter.getView().setDialogType(DialogType.ERROR);
            messagePresenter.getView().setMessage(
                    messages.serverDisconnectedError());
        } else if (severity == DisconnectSeverity.WARNING)
        {
            messagePresenter.getView().setDialogType(DialogType.WARNING);
            messagePresenter.getView().setMessage(
                    messages.serverDisconnectedWarning());
        }

        addToPopupSlot(messagePresenter);
    }

    //
    // Getters & Setters
    //

    @Override
    protected void onReset() {
        super.onReset();

        // Runs on every reset of this presenter, resetting the view and putting focus back.
        getView().resetAndFocus();
    }

    /**
     * These protected accessors expose the dispatcher, selection model, delete dialog and both
     * providers to subclasses and to the package.
     */
    protected DispatchAsync getDispatcher() {
        return dispatcher;
    }

    protected MultiSelectionModel<ProvisioningController> getSelectionModel() {
        return selectionModel;
    }

    protected YesNoDialogPresenter getDeleteControllerPresenter() {
        return deleteControllerPresenter;
    }

    protected ListDataProvider<ProvisioningController> getControllerProvider() {
        return controllerProvider;
    }

    protected ListDataProvider<ProvisioningController> getVControllerProvider() {
        return vControllerProvider;
    }

    private void updateTable(ListDataProvider<ProvisioningController> provider, List<ProvisioningController> data) {
        // Sorts the caller's list in place, by lowercased name, before copying it into the
        // provider; an empty list skips the sort and just clears the table. Example: Beta, alpha,
        // Gamma becomes alpha, Beta, Gamma.
        if (!data.isEmpty()) {
            Collections.sort(data, new Comparator<ProvisioningController>() {
                @Override
                public int compare(ProvisioningController o1, ProvisioningController o2) {
                    return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
                }
            });
        }

        // Clearing and then adding all keeps the provider's own list object, which the add, edit,
        // resource and delete callbacks iterate and change directly.
        provider.getList().clear();
        provider.getList().addAll(data);
    }
}
