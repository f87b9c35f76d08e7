/*
 * Defines the "vmCloning" wizard place and assembles the cloning workflow from five injected step
 * presenters sharing one CloningModel. At construction it copies the VM context and template flag
 * from nativeUtil into the model, then adds the steps in order: controller details, destination,
 * VM details, storage domain selection, summary. onOk sends CloneVMAction with the server info and
 * model while a progress indicator is shown. Failure logs the exception, stops progress and shows
 * an error with its message; success stops progress and closes the window.
 */
package com.soltevo.mobius.client.wizard.cloning;

import com.google.gwt.event.shared.EventBus;
import com.google.inject.Inject;
import com.gwtplatform.dispatch.shared.DispatchAsync;
import com.gwtplatform.mvp.client.annotations.NameToken;
import com.gwtplatform.mvp.client.annotations.ProxyStandard;
import com.gwtplatform.mvp.client.proxy.ProxyPlace;
import com.soltevo.mobius.client.core.WarningCallback;
import com.soltevo.mobius.client.i18n.MobiusMessages;
import com.soltevo.mobius.client.utils.NativeJSUtil;
import com.soltevo.mobius.client.wizard.SummaryStepPresenter;
import com.soltevo.mobius.client.wizard.WorkflowWizardPresenter;
import com.soltevo.mobius.shared.CloningModel;
import com.soltevo.mobius.shared.RHEVServerInfo;
import com.soltevo.mobius.shared.action.CloneVMAction;
import com.soltevo.mobius.shared.action.CloneVMActionResult;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CloningWizardPresenter extends WorkflowWizardPresenter<CloningModel, CloningWizardPresenter.MyProxy> {

    /**
     * The name token makes this presenter reachable at the "vmCloning" place.
     */
    @ProxyStandard
    @NameToken("vmCloning")
    public interface MyProxy extends ProxyPlace<CloningWizardPresenter> {}

    private final CloningSCDetailsStepPresenter storageControllerDetailsStepPresenter;
    
    private final CloneDestinationStepPresenter cloneDestinationStepPresenter;
    
    private final VMDetailsStepPresenter vmDetailsStepPresenter;

    private final StorageDomainSelectionStepPresenter storageDomainSelectionPresenter;

    private final SummaryStepPresenter<CloningModel> summaryStepPresenter;

    private final RHEVServerInfo serverInfo;

    private static Logger logger = Logger.getLogger(CloningWizardPresenter.class.getName());

    @Inject
    public CloningWizardPresenter(final EventBus eventBus, final WorkflowWizardPresenter.MyView view, final MyProxy proxy, final DispatchAsync dispatcher,
    		final CloningModel wizardModel, final MobiusMessages messages,
    		final CloningSCDetailsStepPresenter storageControllerDetailsStepPresenter, 
            final CloneDestinationStepPresenter cloneDestinationStepPresenter, final VMDetailsStepPresenter vmDetailsStepPresenter,
            final StorageDomainSelectionStepPresenter storageDomainSelectionPresenter, final SummaryStepPresenter<CloningModel> summaryStepPresenter,
             final RHEVServerInfo serverInfo, final NativeJSUtil nativeUtil) {
        super(eventBus, view, proxy, wizardModel, messages, dispatcher, nativeUtil);

        this.storageControllerDetailsStepPresenter = storageControllerDetailsStepPresenter;
        this.cloneDestinationStepPresenter = cloneDestinationStepPresenter;
        this.vmDetailsStepPresenter = vmDetailsStepPresenter;
        this.storageDomainSelectionPresenter = storageDomainSelectionPresenter;
        this.summaryStepPresenter = summaryStepPresenter;
        this.serverInfo = serverInfo;

        // Written into the model at construction, before any step is bound.
        wizardModel.setVMContext(nativeUtil.getVMContext());
        wizardModel.setTemplateContext(nativeUtil.isTemplateContext());

        // The five steps are added in this fixed sequence, so controller details, which loads the
        // VM's details into the model, comes before the destination step.
        addStep(storageControllerDetailsStepPresenter);
        addStep(cloneDestinationStepPresenter);
        addStep(vmDetailsStepPresenter);
        addStep(storageDomainSelectionPresenter);
        addStep(summaryStepPresenter);


    }

    @Override
    public void onBind() {
        super.onBind();
        // ensure proper window size
        setDockWidth("750px");
        setDockHeight("450px");
    }

    @Override
    protected DispatchAsync getDispatcher() {
        return dispatcher;
    }

    /**
     * Accessors for the step presenters, which are held here for the wizard's lifetime.
     */
    protected CloningSCDetailsStepPresenter getControllerDetailsPresenter() {
        return storageControllerDetailsStepPresenter;
    }

    public CloneDestinationStepPresenter getCloneDestinationStepPresenter() {
        return cloneDestinationStepPresenter;
    }

    public VMDetailsStepPresenter getVmDetailsStepPresenter() {
        return vmDetailsStepPresenter;
    }

    public StorageDomainSelectionStepPresenter getStorageDomainSelectionPresenter() {
        return storageDomainSelectionPresenter;
    }

    public SummaryStepPresenter<CloningModel> getSummaryStepPresenter() {
        return summaryStepPresenter;
    }

    @Override
    protected void onOk(final CloningModel wizardModel) {


        final CloneVMAction action = new CloneVMAction(serverInfo, wizardModel);
        // Progress starts before the dispatch, and each callback path stops it.
        startProgress(messages.cloningProgress());

        dispatcher.execute(action, new WarningCallback<CloneVMActionResult>(getEventBus()) {

            @Override
            public void doOnFailure(final Throwable caught) {
                logger.log(Level.SEVERE,"caught exception: ",caught);
                
                stopProgress();
                // The exception's message is placed in the error text shown to the user.
                showMessage(messages.cloningErrorTitle(), messages.cloningErrorMessage(caught.getMessage()));
                              
            }

            @Override
            public void onSuccess(final CloneVMActionResult result) {
                logger.fine("Closing Cloning VM Wizard Window");
                stopProgress();
                // The window is closed only after the clone action succeeds.
                closeWindow();
            }
        });

    }

    @Override
    protected CloningModel copyModel(final CloningModel model) {
        
        // Builds a new CloningModel through its copy constructor from the given model.
        return new CloningModel(model);
    }



}
