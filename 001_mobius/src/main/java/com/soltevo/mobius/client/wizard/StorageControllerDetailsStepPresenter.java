/*
 * Wizard step where the user picks a target storage controller and, when that controller has
 * virtual controllers, a vServer or vFiler under it. On bind it starts two server calls, one for
 * storage controllers and one for RHEV data centers. Each call is tracked as an AsyncTask so the
 * base presenter can show progress and failures. The first result fills the controller list and
 * selects its first entry; the data centers go into the model and are broadcast on the event bus.
 * Selection changes rebuild the virtual controller options, and updateController and
 * updateVController copy the view's choices into the model.
 */
package com.soltevo.mobius.client.wizard;

import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.logical.shared.HasValueChangeHandlers;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.ui.HasValue;
import com.google.inject.Inject;
import com.gwtplatform.dispatch.shared.DispatchAsync;
import com.gwtplatform.mvp.client.View;
import com.soltevo.mobius.client.core.ErrorCallback;
import com.soltevo.mobius.client.event.AsyncTaskCompletedEvent;
import com.soltevo.mobius.client.event.DataCentersLoadedEvent;
import com.soltevo.mobius.client.event.ValidatableValueChangedEvent;
import com.soltevo.mobius.client.i18n.MobiusConstants;
import com.soltevo.mobius.client.i18n.MobiusMessages;
import com.soltevo.mobius.client.utils.AsyncTask;
import com.soltevo.mobius.client.utils.NativeJSUtil;
import com.soltevo.mobius.client.validation.Validatable;
import com.soltevo.mobius.client.widget.HasSingleSelectList;
import com.soltevo.mobius.shared.ControllerModel;
import com.soltevo.mobius.shared.RHEVServerInfo;
import com.soltevo.mobius.shared.action.LoadControllersAction;
import com.soltevo.mobius.shared.action.LoadControllersActionResult;
import com.soltevo.mobius.shared.action.LoadDataCentersAction;
import com.soltevo.mobius.shared.action.LoadDataCentersActionResult;
import com.soltevo.mobius.shared.data.ProvisioningController;
import com.soltevo.mobius.shared.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class StorageControllerDetailsStepPresenter<M extends ControllerModel> extends
                                    UpdateControllerStepEntryPresenter<StorageControllerDetailsStepPresenter.MyView, M>
			                        implements ChangeHandler, ValueChangeHandler<Boolean> {

    /**
     * Separate single-select lists for controllers, vFilers and vServers, plus a boolean
     * vFiler-context input whose changes this presenter listens to.
     */
    public interface MyView extends Validatable, View {

        HasSingleSelectList<ProvisioningController> getTargetStorageControllerList();

        /**
         * onBind passes a one-entry placeholder map here while the controllers are loading.
         */
        void setTargetStorageControllers(Map<String, String> storageControllers);

        HasValue<Boolean> isVFilerContext();

        HasValueChangeHandlers<Boolean> getVFilerContextHandlers();

        HasSingleSelectList<ProvisioningController> getVFilerList();

        HasSingleSelectList<ProvisioningController> getVServerList();

        void showVFilers();

        void showVServers();

        void clearControllerOptions();
    }

    private final MobiusConstants constants;
    private final RHEVServerInfo serverInfo;
    private final NativeJSUtil nativeJSUtil;
    /**
     * Short class name, used as a prefix in log messages.
     */
    private static final String className = Utils.getSimpleName(StorageControllerDetailsStepPresenter.class);
    private static Logger logger = Logger.getLogger(StorageControllerDetailsStepPresenter.class.getName());

    @Inject
    public StorageControllerDetailsStepPresenter(EventBus eventBus, MyView view, M model, DispatchAsync dispatcher,
                                                    MobiusConstants constants, RHEVServerInfo serverInfo,
                                                    MobiusMessages messages, NativeJSUtil nativeJSUtil) {
        super(eventBus, view, messages, dispatcher, serverInfo);
        this.nativeJSUtil = nativeJSUtil;
        // The injected model is installed at construction, so onBind's callbacks and the inherited
        // reveal logic have a model to read and write.
        setModel(model);

        this.constants = constants;
        this.serverInfo = serverInfo;

        setStepTitle(constants.storageControllerDetails());
        setHelpTitle(constants.storageControllerDetailsHelpTitle());
        setHelpMessage(constants.storageControllerDetailsHelpMessage());
    }

    @Override
    public void onBind() {
        super.onBind();
        // Until the controllers arrive, the list shows a single entry whose key and value are both
        // the loading text.
        Map<String, String> loadingMap = new HashMap<String, String>();
        loadingMap.put(constants.dpwLoadingControllers(), constants.dpwLoadingControllers());
        getView().setTargetStorageControllers(loadingMap);
        // Change events from the controller list feed onChange, and vFiler-context toggles feed
        // onValueChange. registerHandler ties both registrations to this presenter's binding.
        registerHandler(getView().getTargetStorageControllerList().addChangeHandler(this));
        registerHandler(getView().getVFilerContextHandlers().addValueChangeHandler(this));

        // Add async loading of controllers
        final AsyncTask loadControllersTask = new AsyncTask();
        loadControllersTask.setDescription(messages.loadNetAppControllers());
        // onBind runs before the first reveal, so by then both tasks are registered and marked
        // PENDING, and the inherited onReveal can open the progress popup.
        addAsyncTask(loadControllersTask);

        // Add async loading of RHEV Data Centers
        final AsyncTask loadDataCentersTask = new AsyncTask();
        loadDataCentersTask.setDescription(messages.loadRHEVDataCenters());
        addAsyncTask(loadDataCentersTask);
        LoadControllersAction lcAction = new LoadControllersAction(serverInfo);
        // Marked PENDING just before dispatch, because the base class treats any task that is not
        // PENDING as finished.
        loadControllersTask.setStatus(AsyncTask.Status.PENDING);
        dispatcher.execute(lcAction,
                new ErrorCallback<LoadControllersActionResult>(getEventBus()) {
                    @Override
                    public void doOnFailure(Throwable caught) {
                        logger.log(Level.SEVERE,
                                   className + " LoadControllersAction.execute", caught); //$NON-NLS-1$
                        // The exception message becomes the task message, which the base presenter
                        // later shows in its error popup. The completion event lets it close the
                        // progress popup once nothing is pending.
                        loadControllersTask.setStatus(AsyncTask.Status.FAILED);
                        loadControllersTask.setMessage(caught.getMessage());
                        AsyncTaskCompletedEvent.fire(StorageControllerDetailsStepPresenter.this.getEventBus(),
                                loadControllersTask);
                    }

                    @Override
                    public void onSuccess(LoadControllersActionResult result) {
                        // Success sets no message, so this task adds nothing to the error popup.
                        loadControllersTask.setStatus(AsyncTask.Status.SUCCEEDED);
                        AsyncTaskCompletedEvent.fire(StorageControllerDetailsStepPresenter.this.getEventBus(),
                                loadControllersTask);
                        List<ProvisioningController> controllerList = result.getControllerList();
                        // Controllers with any flag set are dropped. Removing through the iterator
                        // is what allows removal during the loop. For example, three controllers
                        // where one has a flag leave two selectable.
                        Iterator<ProvisioningController> iter = controllerList.iterator();
                        while (iter.hasNext()) {
                            ProvisioningController c = iter.next();
                            if (c.getFlags().size() > 0) {
                                iter.remove();
                            }
                        }
                        getView().getTargetStorageControllerList().setSelectableList(controllerList);
                        if (!controllerList.isEmpty()) {
                            // The first remaining controller is selected, its virtual controller
                            // options are built, and a validation-change event is fired. An empty
                            // list leaves no selection and fires nothing.
                            getView().getTargetStorageControllerList().setValue(controllerList.get(0));
                            switchController(getView().getTargetStorageControllerList().getValue());
                            ValidatableValueChangedEvent.fire(StorageControllerDetailsStepPresenter.this.getEventBus());
                        }
                        // force a controller refresh on the next reveal
                        model.setNeedRefresh(true);
                    }
                });
        // The data-center request also carries the VM context and the template-context flag, both
        // read through the native helper.
        LoadDataCentersAction ldcAction =
                new LoadDataCentersAction(serverInfo, nativeJSUtil.getVMContext(), nativeJSUtil.isTemplateContext());
        loadDataCentersTask.setStatus(AsyncTask.Status.PENDING);
        dispatcher.execute(ldcAction,
                new ErrorCallback<LoadDataCentersActionResult>(getEventBus()) {
                    @Override
                    public void doOnFailure(Throwable caught) {
                        logger.log(Level.SEVERE,
                                   className + " LoadDataCentersAction.execute", caught); //$NON-NLS-1$
                        loadDataCentersTask.setStatus(AsyncTask.Status.FAILED);
                        loadDataCentersTask.setMessage(caught.getMessage());
                        AsyncTaskCompletedEvent.fire(StorageControllerDetailsStepPresenter.this.getEventBus(),
                                loadDataCentersTask);
                    }

                    @Override
                    public void onSuccess(LoadDataCentersActionResult result) {
                        loadDataCentersTask.setStatus(AsyncTask.Status.SUCCEEDED);
                        AsyncTaskCompletedEvent.fire(StorageControllerDetailsStepPresenter.this.getEventBus(),
                                loadDataCentersTask);
                        // The data centers are stored in the model before DataCentersLoadedEvent
                        // carries the same list to other listeners.
                        model.setDataCenters(result.getDataCenters());
                        logger.fine("Received RHEV Data Centers: " + result.getDataCenters()); //$NON-NLS-1$
                        DataCentersLoadedEvent.fire(StorageControllerDetailsStepPresenter.this.getEventBus(),
                                result.getDataCenters());
                    }
                });
    }

    /**
     * @return <code>true</code> if controller has been updated
     */
    protected boolean updateController() {
        boolean controllerUpdated = false;
        ProvisioningController controller = getView().getTargetStorageControllerList().getValue();
        // Counts as updated when the selection differs from the model's controller, including a
        // change to or from null; when both are null the result is false. The selection is written
        // to the model either way.
        if ((controller != null && !controller.equals(model.getController()))
            || (controller == null && model.getController() != null)) {
            controllerUpdated = true;
        }
        model.setController(controller);
        return controllerUpdated;
    }

    /**
     * @return <code>true</code> if VController has been updated
     */
    protected boolean updateVController() {
        boolean vControllerUpdated = false;
        ProvisioningController vController = null;
        // A virtual controller is picked only when the model's controller has any. Because this
        // reads model.getController(), run updateController first so the model reflects the
        // current selection.
        if (model.getController() != null && !model.getController().getVControllers().isEmpty()) {
            // Cluster-mode controllers take the vServer choice. Other controllers take the vFiler
            // choice only while vFiler context is on; otherwise the result is null.
            if (model.getController().isClusterMode()) {
                vController = getView().getVServerList().getValue();
            } else if (getView().isVFilerContext().getValue()) {
                vController = getView().getVFilerList().getValue();
            }
        }
        // Same change test as in updateController, applied to the virtual controller.
        if ((vController != null && !vController.equals(model.getVController()))
            || (vController == null && model.getVController() != null)) {
            vControllerUpdated = true;
        }
        model.setVController(vController);
        return vControllerUpdated;
    }

    @Override
    public void onChange(ChangeEvent event) {
        // Only changes coming from the target controller list rebuild the options.
        if (getView().getTargetStorageControllerList().equals(event.getSource())) {
            ProvisioningController controller = getView().getTargetStorageControllerList().getValue();
            switchController(controller);
        }
    }

    @Override
    public void onValueChange(ValueChangeEvent<Boolean> event) {
        // Toggling vFiler context changes what updateVController picks, so validation listeners
        // are notified.
        ValidatableValueChangedEvent.fire(getEventBus());
    }

    private void switchController(ProvisioningController controller) {
        // Old options are cleared first, so a null controller, or one without virtual controllers,
        // leaves none shown.
        getView().clearControllerOptions();
        if(controller != null && !controller.getVControllers().isEmpty()){
            // The map's values are copied into a new list. Cluster mode fills the vServer list;
            // any other controller fills the vFiler list.
            List<ProvisioningController> controllers =
                new ArrayList<ProvisioningController>(controller.getVControllers().values());
            if (controller.isClusterMode()) {
                getView().getVServerList().setSelectableList(controllers);
                getView().showVServers();
            } else {
                getView().getVFilerList().setSelectableList(controllers);
                getView().showVFilers();
            }
        }
    }

    /**
     * Returns the dispatcher field inherited from UpdateControllerStepEntryPresenter.
     */
    protected DispatchAsync getDispatcher() {
        return dispatcher;
    }

    /**
     * Returns the server info held by this class. The parent holds its own private reference to
     * the same object passed to the constructor.
     */
    protected RHEVServerInfo getServerInfo() {
        return serverInfo;
    }
}
