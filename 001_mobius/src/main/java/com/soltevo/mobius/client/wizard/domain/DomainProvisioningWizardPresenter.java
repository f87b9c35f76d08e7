/*
 * GWTP place presenter for the domain provisioning wizard. It registers four step presenters in a
 * fixed order: controller details, host, domain details and summary. Each step receives a
 * DomainProvisioningModel at injection. When the user confirms, onOk sends a
 * CreateStorageDomainAction built from the model and the server info while a progress indicator
 * shows. Failure stops the progress and shows an error message with the window left open. Success
 * refreshes the domain cache for the server URL and closes the window. copyModel supplies the base
 * wizard with copies of the model through its copy constructor.
 */
package com.soltevo.mobius.client.wizard.domain;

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
import com.soltevo.mobius.shared.DomainProvisioningModel;
import com.soltevo.mobius.shared.RHEVServerInfo;
import com.soltevo.mobius.shared.action.CreateStorageDomainAction;
import com.soltevo.mobius.shared.action.CreateStorageDomainActionResult;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DomainProvisioningWizardPresenter
		extends
		WorkflowWizardPresenter<DomainProvisioningModel, DomainProvisioningWizardPresenter.MyProxy> {
	
	/**
	 * GWTP generates the proxy implementation from these annotations, and the name token is the
	 * place under which the wizard is reached.
	 */
	@ProxyStandard
	@NameToken("provisionDomain")
	public interface MyProxy extends
			ProxyPlace<DomainProvisioningWizardPresenter> {
	}
	
	private final DomainProvisioningSCDetailsStepPresenter storageControllerDetailsStepPresenter;
	private final StorageDomainHostStepPresenter storageDomainHostStepPresenter;
	private final StorageDomainDetailsStepPresenter storageDomainDetailsStepPresenter;
	private final SummaryStepPresenter<DomainProvisioningModel> summaryStepPresenter;
	
	private final RHEVServerInfo serverInfo;
	
	private static Logger logger = Logger.getLogger(DomainProvisioningWizardPresenter.class.getName());

	@Inject
	public DomainProvisioningWizardPresenter(
			EventBus eventBus,
			MyView view,
			MyProxy proxy,
			DispatchAsync dispatcher,
			DomainProvisioningModel wizardModel,
			MobiusMessages messages,
			RHEVServerInfo serverInfo,
			NativeJSUtil nativeUtil,
			DomainProvisioningSCDetailsStepPresenter storageControllerDetailsStepPresenter,
			StorageDomainHostStepPresenter storageDomainHostStepPresenter,
			StorageDomainDetailsStepPresenter storageDomainDetailsStepPresenter,
			SummaryStepPresenter<DomainProvisioningModel> summaryStepPresenter) {
		super(eventBus, view, proxy, wizardModel, messages, dispatcher, nativeUtil);
		this.serverInfo = serverInfo;
		this.storageControllerDetailsStepPresenter = storageControllerDetailsStepPresenter;
		this.storageDomainHostStepPresenter = storageDomainHostStepPresenter;
		this.storageDomainDetailsStepPresenter = storageDomainDetailsStepPresenter;
		this.summaryStepPresenter = summaryStepPresenter;
		// The controller step comes first because its updateModel settles the controller and
		// aggregate, and the domain details step reads the active controller and its aggregates
		// when revealed.
		addStep(storageControllerDetailsStepPresenter);
		addStep(storageDomainHostStepPresenter);
		addStep(storageDomainDetailsStepPresenter);
		addStep(summaryStepPresenter);
	}

	/**
	 * Protected accessors let subclasses reach the individual steps.
	 */
	protected DomainProvisioningSCDetailsStepPresenter getControllerDetailsPresenter() {
		return storageControllerDetailsStepPresenter;
	}

	protected StorageDomainHostStepPresenter getDomainHostPresenter() {
		return storageDomainHostStepPresenter;
	}

	protected StorageDomainDetailsStepPresenter getDomainDetailsPresenter() {
		return storageDomainDetailsStepPresenter;
	}

	protected SummaryStepPresenter<DomainProvisioningModel> getSummaryStepPresenter() {
		return summaryStepPresenter;
	}

	@Override
	protected DispatchAsync getDispatcher() {
		return dispatcher;
	}
	
	@Override
	protected void onOk(DomainProvisioningModel wizardModel) {
		// The action is built from the model handed to onOk together with the server info, so the
		// server acts on exactly the values the steps wrote.
		final CreateStorageDomainAction action = new CreateStorageDomainAction(wizardModel, serverInfo);
		
		// The progress started here is stopped on both callback paths before any other UI change.
		startProgress(messages.provisionDomainProgress(wizardModel.getDomainName()));
		dispatcher.execute(action, new WarningCallback<CreateStorageDomainActionResult>(getEventBus()) {

			@Override
			public void doOnFailure(Throwable caught) {
				logger.log(Level.SEVERE, "caught exception: ", caught);
				// Only the success path closes the window; after a failure it stays open with the
				// error shown.
				stopProgress();
				
				showMessage(messages.provisionDomainErrorTitle(),
						messages.provisionDomainErrorMessage(caught.getMessage()));
			}

			@Override
			public void onSuccess(CreateStorageDomainActionResult result) {
				logger.finest("Refreshing storage domain cache and closing Domain Provisioning Wizard Window");
				// The domain cache is refreshed for this server's URL before the window closes.
				nativeUtil.refreshDomainCache(serverInfo.getUrl());
				stopProgress();
				closeWindow();
			}
			
		});
	}

	@Override
	protected DomainProvisioningModel copyModel(
			DomainProvisioningModel original) {
		// The copy constructor gives the base wizard an independent model instance derived from
		// the original.
		return new DomainProvisioningModel(original);
	}	
}
