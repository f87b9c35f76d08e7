/*
 * Base for wizard steps that need current storage controller data. Before each reveal, if the
 * model is flagged for refresh, it asks the server to refresh the relevant controller. When the
 * active controller is a vFiler, it refreshes that vFiler too. Each request is tracked as an
 * AsyncTask registered before the base reveal runs, so StepEntryPresenter shows progress while
 * requests are pending and reports failures afterward. Successful results replace the controller
 * or virtual controller in the model and clear the refresh flag.
 */
package com.soltevo.mobius.client.wizard;

import com.google.gwt.event.shared.EventBus;
import com.google.inject.Inject;
import com.gwtplatform.dispatch.shared.DispatchAsync;
import com.gwtplatform.mvp.client.View;
import com.soltevo.mobius.client.core.WarningCallback;
import com.soltevo.mobius.client.event.AsyncTaskCompletedEvent;
import com.soltevo.mobius.client.i18n.MobiusMessages;
import com.soltevo.mobius.client.utils.AsyncTask;
import com.soltevo.mobius.client.validation.Validatable;
import com.soltevo.mobius.shared.ControllerModel;
import com.soltevo.mobius.shared.RHEVServerInfo;
import com.soltevo.mobius.shared.action.RefreshControllerAction;
import com.soltevo.mobius.shared.action.RefreshControllerActionResult;
import com.soltevo.mobius.shared.data.ProvisioningController;
import com.soltevo.offtap.data.NtapVFiler;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Refreshes the storage controller and vFiler before each page is revealed
 */
public abstract class UpdateControllerStepEntryPresenter<V extends Validatable & View, M extends ControllerModel>
extends StepEntryPresenter<V, M> {

    /**
     * Fully qualified class name, used both as the logger name and as a prefix in severe log
     * messages.
     */
    private static final String className = UpdateControllerStepEntryPresenter.class.getName();
    private static final Logger logger = Logger.getLogger(className);

    /**
     * Protected so that subclasses can dispatch their own actions with it.
     */
    protected DispatchAsync dispatcher;
    private final RHEVServerInfo serverInfo;

    @Inject
    public UpdateControllerStepEntryPresenter(EventBus eventBus, V view, MobiusMessages messages,
                                              DispatchAsync dispatcher, RHEVServerInfo serverInfo) {
        super(eventBus, view, messages);

        this.dispatcher = dispatcher;
        this.serverInfo = serverInfo;
    }

    @Override
    public void onReveal() {
        // check if controller and/or VController need a refresh
        ProvisioningController controller =
                model.getActiveController() != null && model.getActiveController().getModel() instanceof NtapVFiler
                   ? model.getController() : model.getActiveController();
        // When the active controller wraps an NtapVFiler, the model's parent controller is
        // refreshed and the vFiler is refreshed separately. Otherwise only the active controller
        // is refreshed and vFiler stays null. A null active controller leaves both null, so
        // nothing is refreshed.
        final ProvisioningController vFiler =
                model.getActiveController() != null && model.getActiveController().getModel() instanceof NtapVFiler
                   ? model.getActiveController() : null;
        // Nothing runs unless the model asks for a refresh. StorageControllerDetailsStepPresenter
        // sets that flag after loading controllers.
        if (model.isNeedRefresh() && controller != null) {
            // ok to refresh
            final AsyncTask refreshControllerTask = new AsyncTask();
            refreshControllerTask.setDescription(messages.refreshNetAppController());
            // Added and marked PENDING before super.onReveal, so the base class sees pending work
            // and opens the progress popup.
            addAsyncTask(refreshControllerTask);
            RefreshControllerAction rcAction = new RefreshControllerAction(controller.getId(), serverInfo);
            refreshControllerTask.setStatus(AsyncTask.Status.PENDING);
            dispatcher.execute(rcAction,
                    new WarningCallback<RefreshControllerActionResult>(getEventBus()) {
                        @Override
                        public void onSuccess(RefreshControllerActionResult result) {
                            refreshControllerTask.setStatus(AsyncTask.Status.SUCCEEDED);
                            AsyncTaskCompletedEvent.fire(UpdateControllerStepEntryPresenter.this.getEventBus(),
                                    refreshControllerTask);
                            logger.fine("Successfully refreshed the controller"); //$NON-NLS-1$
                            // A data vServer result goes into the virtual controller slot. Any
                            // other result replaces the main controller.
                            if (result.getController().isDataVServer()) {
                                model.setVController(result.getController());
                            } else {
                                model.setController(result.getController());
                            }
                            // Either successful refresh clears the flag, so the next reveal skips
                            // refreshing unless the flag is set again.
                            model.setNeedRefresh(false);
                        }

                        @Override
                        public void doOnFailure(Throwable caught) {
                            refreshControllerTask.setStatus(AsyncTask.Status.FAILED);
                            // The exception text becomes the task message shown in the base error
                            // popup. The refresh flag stays set unless the other request succeeds,
                            // so the next reveal tries again.
                            refreshControllerTask.setMessage(caught.getMessage());
                            AsyncTaskCompletedEvent.fire(UpdateControllerStepEntryPresenter.this.getEventBus(),
                                    refreshControllerTask);
                            logger.log(Level.SEVERE,
                                       className + " RefreshControllerAction.execute", //$NON-NLS-1$
                                       caught);
                        }
                    });
            // The vFiler refresh is dispatched only together with a controller refresh, as a
            // second task in the same round.
            if (vFiler != null) {
                final AsyncTask refreshVFilerTask = new AsyncTask();
                refreshVFilerTask.setDescription("Refreshing NetApp vFiler");
                addAsyncTask(refreshVFilerTask);
                RefreshControllerAction rvAction = new RefreshControllerAction(vFiler.getId(), serverInfo);
                refreshVFilerTask.setStatus(AsyncTask.Status.PENDING);
                dispatcher.execute(rvAction,
                        new WarningCallback<RefreshControllerActionResult>(getEventBus()) {
                            @Override
                            public void onSuccess(RefreshControllerActionResult result) {
                                refreshVFilerTask.setStatus(AsyncTask.Status.SUCCEEDED);
                                AsyncTaskCompletedEvent.fire(UpdateControllerStepEntryPresenter.this.getEventBus(),
                                        refreshVFilerTask);
                                logger.fine("Successfully refreshed the vFiler"); //$NON-NLS-1$
                                // The vFiler result always goes into the virtual controller slot.
                                model.setVController(result.getController());
                                model.setNeedRefresh(false);
                            }

                            @Override
                            public void doOnFailure(Throwable caught) {
                                refreshVFilerTask.setStatus(AsyncTask.Status.FAILED);
                                refreshVFilerTask.setMessage(caught.getMessage());
                                AsyncTaskCompletedEvent.fire(UpdateControllerStepEntryPresenter.this.getEventBus(),
                                        refreshVFilerTask);
                                logger.log(Level.SEVERE,
                                           className + " RefreshControllerAction.execute", //$NON-NLS-1$
                                           caught);
                            }
                        });
            }
        }
        // Runs after the tasks are registered. Calling it earlier would let the base reveal find
        // no pending work and skip the progress popup.
        super.onReveal();
    }
}
