/*
 * Runs the storage controller details step of the cloning wizard and loads the source VM's details
 * when bound. It registers an async task, dispatches LoadVMDetailsAction with the VM context,
 * template flag and server info, and marks the task failed (with the error text) or succeeded,
 * firing AsyncTaskCompletedEvent either way. On success it copies the VM's architecture, size, OS,
 * memory, CPU count and name into the shared CloningModel, and if the VM is powered on it shows an
 * error dialog whose OK button closes the window. updateModel resets the storage domain choices
 * whenever a controller selection changes.
 */
package com.soltevo.mobius.client.wizard.cloning;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.EventBus;
import com.google.inject.Inject;
import com.gwtplatform.dispatch.shared.DispatchAsync;
import com.soltevo.mobius.client.core.ErrorCallback;
import com.soltevo.mobius.client.dialog.DialogType;
import com.soltevo.mobius.client.dialog.OkMessageDialogPresenter;
import com.soltevo.mobius.client.event.AsyncTaskCompletedEvent;
import com.soltevo.mobius.client.i18n.MobiusConstants;
import com.soltevo.mobius.client.i18n.MobiusMessages;
import com.soltevo.mobius.client.utils.AsyncTask;
import com.soltevo.mobius.client.utils.NativeJSUtil;
import com.soltevo.mobius.client.wizard.StorageControllerDetailsStepPresenter;
import com.soltevo.mobius.shared.CloningModel;
import com.soltevo.mobius.shared.RHEVServerInfo;
import com.soltevo.mobius.shared.action.LoadVMDetailsAction;
import com.soltevo.mobius.shared.action.LoadVMDetailsActionResult;

public class CloningSCDetailsStepPresenter extends StorageControllerDetailsStepPresenter<CloningModel> {
	
	/**
	 * Shared by onBind and both callbacks; its status goes from PENDING to SUCCEEDED or FAILED.
	 */
	final AsyncTask loadVMDetailsTask = new AsyncTask();
	
	// popup dialog containing view 
    private final OkMessageDialogPresenter messagePresenter;
    
    private final NativeJSUtil jsUtil;
    
    @Inject
    public CloningSCDetailsStepPresenter(final EventBus eventBus, final StorageControllerDetailsStepPresenter.MyView view, final CloningModel model, final DispatchAsync dispatcher, final MobiusConstants constants, 
    		final RHEVServerInfo serverInfo, final MobiusMessages messages, final OkMessageDialogPresenter messagePresenter, final NativeJSUtil jsUtil) {
        super(eventBus, view, model, dispatcher, constants, serverInfo, messages, jsUtil);
        this.messagePresenter = messagePresenter;
        this.jsUtil = jsUtil;
    }

    @Override
    public void onBind() {
        super.onBind();
        loadVMDetailsTask.setDescription(messages.loadVMDetails());
        addAsyncTask(loadVMDetailsTask);
        // Marked pending before the dispatch so the task reads as running until a callback
        // completes it.
        loadVMDetailsTask.setStatus(AsyncTask.Status.PENDING);
        dispatcher.execute(new LoadVMDetailsAction(jsUtil.getVMContext(), jsUtil.isTemplateContext(), getServerInfo()), new ErrorCallback<LoadVMDetailsActionResult>(getEventBus()) {

            @Override
            public void doOnFailure(final Throwable caught) {
            	loadVMDetailsTask.setStatus(AsyncTask.Status.FAILED);
            	loadVMDetailsTask.setMessage(caught.getMessage());
            	AsyncTaskCompletedEvent.fire(getEventBus(), loadVMDetailsTask);
            }

            @Override
            public void onSuccess(final LoadVMDetailsActionResult result) {
            	loadVMDetailsTask.setStatus(AsyncTask.Status.SUCCEEDED);
            	AsyncTaskCompletedEvent.fire(getEventBus(), loadVMDetailsTask);
            	// The dialog is shown, but the model is still filled with the VM's details below.
            	if (result.getVM().getPoweredOn()) {
            	    // VM is powered on.  Inform user to shut it down
            	    handleVMNotDown();
            	}
            	model.set64bit(result.getVM().is64Bit());
            	model.setVMSize(result.getVM().getSize());
            	model.setVMWindows(result.getVM().isWindows());
            	model.setMemorySize(result.getVM().getMemory());
            	model.setVirtualProcessors(result.getVM().getCpus());
            	model.setSourceVMName(result.getVM().getName());
            }
        });
    }

    @Override
    public void onReveal() {
        super.onReveal();     
    }
    
    /**
     * Sizes the shared message dialog, sets the vmNotDown text as an ERROR dialog, and shows it in
     * the popup slot.
     */
    private void handleVMNotDown(){
        messagePresenter.getView().setHeight("150px");
        messagePresenter.getView().setWidth("350px");
        messagePresenter.getView().setMessage(messages.vmNotDown());
        messagePresenter.getView().setDialogType(DialogType.ERROR);
        // set click handler on Ok button to close window
        messagePresenter.getView().getOkButton().addClickHandler(new ClickHandler() {                   

            @Override
            public void onClick(ClickEvent event) {
               // Closing the window is the only way out the dialog offers.
               jsUtil.closeWindow();
                
            }
        });
        addToPopupSlot(messagePresenter);
    }
    
    @Override
    public void updateModel() {
    	// don't reset model if unable to update it.
    	boolean controllerUpdated = updateController();
        boolean vControllerUpdated = updateVController();
        if (controllerUpdated || vControllerUpdated) {
	        // clear the previously chosen storage domains and request a refresh
            model.setNewStorageDomain(null, null);
	        model.setDestinationStorageDomain(null);
	        model.setNeedRefresh(true);
        }
    }

    @Override
    protected DispatchAsync getDispatcher() {
        return dispatcher;
    }

 }
