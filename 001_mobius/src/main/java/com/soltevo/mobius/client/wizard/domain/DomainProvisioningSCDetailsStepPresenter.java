/*
 * Storage-controller step of the domain provisioning wizard. On bind it sends two server requests,
 * one for the user preferences and one for the existing storage domains. It tracks each request as
 * an AsyncTask that moves from PENDING to SUCCEEDED or FAILED, and fires a completion event on
 * both outcomes before storing the results in the shared DomainProvisioningModel. When the step
 * commits, updateModel applies the controller and vController selections and marks the model for
 * refresh if either changed. It then re-picks the aggregate and finally caps the domain size at
 * that aggregate's free space, so the aggregate must be settled before the size check reads it.
 */
package com.soltevo.mobius.client.wizard.domain;

import com.google.gwt.event.shared.EventBus;
import com.google.inject.Inject;
import com.gwtplatform.dispatch.shared.DispatchAsync;
import com.soltevo.mobius.client.core.ErrorCallback;
import com.soltevo.mobius.client.event.AsyncTaskCompletedEvent;
import com.soltevo.mobius.client.i18n.MobiusConstants;
import com.soltevo.mobius.client.i18n.MobiusMessages;
import com.soltevo.mobius.client.utils.AsyncTask;
import com.soltevo.mobius.client.utils.AsyncTask.Status;
import com.soltevo.mobius.client.utils.NativeJSUtil;
import com.soltevo.mobius.client.wizard.StorageControllerDetailsStepPresenter;
import com.soltevo.mobius.shared.DomainProvisioningModel;
import com.soltevo.mobius.shared.RHEVServerInfo;
import com.soltevo.mobius.shared.action.LoadStorageDomainNames;
import com.soltevo.mobius.shared.action.LoadStorageDomainNamesResult;
import com.soltevo.mobius.shared.action.LoadUserPreferencesAction;
import com.soltevo.mobius.shared.action.LoadUserPreferencesActionResult;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DomainProvisioningSCDetailsStepPresenter extends
		StorageControllerDetailsStepPresenter<DomainProvisioningModel> {

	/**
	 * Kept here because both server actions sent from onBind are built from it; the superclass
	 * receives the same object.
	 */
	private final RHEVServerInfo serverInfo;
	
	private static Logger logger = Logger.getLogger(DomainProvisioningSCDetailsStepPresenter.class.getName());
	
	@Inject
	public DomainProvisioningSCDetailsStepPresenter(EventBus eventBus,
			StorageControllerDetailsStepPresenter.MyView view,
			DomainProvisioningModel model,
			DispatchAsync dispatcher,
			MobiusConstants constants,
			RHEVServerInfo serverInfo,
			MobiusMessages messages,
			NativeJSUtil nativeJSUtil) {
		super(eventBus, view, model, dispatcher, constants, serverInfo, messages, nativeJSUtil);
		this.serverInfo = serverInfo;
	}

	@Override
	public void onBind() {
		super.onBind();
		// Fetch the user preferences and the storage domain names

		// First fetch the preferences
		final AsyncTask loadUserPrefsTask = new AsyncTask();
		loadUserPrefsTask.setDescription(messages.loadUserPreferences());
		addAsyncTask(loadUserPrefsTask);
		loadUserPrefsTask.setStatus(Status.PENDING);
		// The request is sent without waiting for a reply, and the domain-names request below goes
		// out straight after, so the two callbacks may complete in either order.
		dispatcher.execute(new LoadUserPreferencesAction(serverInfo), new
				ErrorCallback<LoadUserPreferencesActionResult>(getEventBus()) {

			@Override
			public void doOnFailure(Throwable caught) {
				// The failure path still moves the task out of PENDING and fires the completion
				// event, carrying the exception message for display.
				loadUserPrefsTask.setStatus(Status.FAILED);
				loadUserPrefsTask.setMessage(caught.getMessage());
				AsyncTaskCompletedEvent.fire(getEventBus(), loadUserPrefsTask);
			}

			@Override
			public void onSuccess(LoadUserPreferencesActionResult result) {
				// The status is set and the event fired before the preferences are stored, the
				// same order the domain-names callback below uses.
				loadUserPrefsTask.setStatus(Status.SUCCEEDED);
				AsyncTaskCompletedEvent.fire(getEventBus(), loadUserPrefsTask);
				model.setPreferences(result.getPreferences());
			}
		});

		// Then fetch the domain names
		final AsyncTask loadDomainNamesTask = new AsyncTask();
		loadDomainNamesTask.setDescription(messages.loadDomainNames());
		addAsyncTask(loadDomainNamesTask);
		loadDomainNamesTask.setStatus(Status.PENDING);
		
		dispatcher.execute(new LoadStorageDomainNames(serverInfo), new ErrorCallback<LoadStorageDomainNamesResult>(getEventBus()) {

			@Override
			public void doOnFailure(Throwable caught) {
				logger.log(Level.SEVERE, "Error retrieving storage domain names" + caught.getMessage());
				loadDomainNamesTask.setStatus(Status.FAILED);
				loadDomainNamesTask.setMessage(caught.getMessage());
				AsyncTaskCompletedEvent.fire(getEventBus(), loadDomainNamesTask);
			}

			@Override
			public void onSuccess(LoadStorageDomainNamesResult result) {
				logger.fine("Received storage domain names: " + result.getStorageDomains());
				
				loadDomainNamesTask.setStatus(Status.SUCCEEDED);
				AsyncTaskCompletedEvent.fire(getEventBus(), loadDomainNamesTask);
				// Four result collections are copied into the model: all storage domains, the ISO
				// and export domains (later filtered by data-center id), and the data-center names
				// used to decide which domain functions are offered.
				model.setExistingStorageDomainNames(
					result.getStorageDomains());
				
				model.setIsoStorageDomains(result.getIsoStorageDomains());
				model.setExportStorageDomains(result.getExportStorageDomains());
				model.setDataCentersWithDomain(result.getDataCentersWithDomain());
			}
			
		});
	}

	@Override
	protected DispatchAsync getDispatcher() {
		return dispatcher;
	}

	@Override
	public void updateModel() {
		// Both updates are evaluated into locals before the test, so the vController update always
		// runs; writing them inline with || would skip it whenever the controller changed.
		boolean controllerUpdated = updateController();
		boolean vControllerUpdated = updateVController();
		
		if (controllerUpdated || vControllerUpdated) {
			// The flag is only ever raised here, never cleared, so an earlier refresh request
			// survives an unchanged pass.
			model.setNeedRefresh(true);
		}

		normalizeAggregate(controllerUpdated, vControllerUpdated);
		
		normalizeDomainSize();
	}

	private void normalizeAggregate(boolean controllerUpdated,
			boolean vControllerUpdated) {
		// Normalize the aggregate
		DomainProvisioningModel model = this.model;
		// The aggregate is reset only when a controller selection changed; otherwise the aggregate
		// already in the model is kept. If the vController changed and has aggregates, its first
		// one wins; otherwise the physical controller's first one is used. If neither has any, the
		// aggregate stays null. For example, a changed controller with an unchanged vController
		// takes the controller's first aggregate, in the map's iteration order.
		if (vControllerUpdated || controllerUpdated) {
			model.setAggregate(null);
			if (vControllerUpdated && model.getVController() != null && !model.getVController().getAggregates().isEmpty()) {
				model.setAggregate(model.getVController().getAggregates().values().iterator().next());
			} else if (model.getController() != null && !model.getController().getAggregates().isEmpty()) {
				model.setAggregate(model.getController().getAggregates().values().iterator().next());
			} 
		}
	}

	private void normalizeDomainSize() {
		DomainProvisioningModel model = this.model;
		// Shrinks the size and never raises it: a requested size of 500 against 300 available
		// becomes 300, while 200 stays 200. With no aggregate, nothing is checked.
		if (model.getAggregate() != null && model.getDomainSize() > model.getAggregate().getSizeAvailable()) {
			model.setDomainSize(model.getAggregate().getSizeAvailable());
		}
	}
}
