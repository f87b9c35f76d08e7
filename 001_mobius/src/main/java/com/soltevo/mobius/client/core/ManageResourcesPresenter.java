/*
 * Runs a modal dialog for choosing which interfaces and aggregates of a ProvisioningController are
 * usable, and whether they are locked. setController must be called first: it records the
 * controller id and fills the two multi-select lists and the lock checkbox. When the dialog is
 * revealed for a locked controller, a credentials dialog opens on top of it, and cancelling that
 * dialog closes both. OK dispatches nothing itself; it fires a ControllerResourcesModifiedEvent
 * with the chosen sets, so that handlers on the event bus can apply them.
 */
package com.soltevo.mobius.client.core;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.HasValue;
import com.google.inject.Inject;
import com.gwtplatform.dispatch.shared.DispatchAsync;
import com.soltevo.mobius.client.dialog.ConfirmCredentialsPresenter;
import com.soltevo.mobius.client.dialog.OkCancelDialogPresenter;
import com.soltevo.mobius.client.event.ControllerResourcesModifiedEvent;
import com.soltevo.mobius.client.i18n.MobiusConstants;
import com.soltevo.mobius.client.i18n.MobiusMessages;
import com.soltevo.mobius.client.widget.HasMultiSelectList;
import com.soltevo.mobius.shared.action.ConfirmCredentialsAction;
import com.soltevo.mobius.shared.action.ConfirmCredentialsActionResult;
import com.soltevo.mobius.shared.data.ProvisioningController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Displays a modal dialog in which the user can view and modify the managed
 * resources of a ProvisioningController.
 */
public class ManageResourcesPresenter extends OkCancelDialogPresenter<ManageResourcesPresenter.MyView, Object> {
	
	/**
	 * Interface for the view implementation.
	 */
	public interface MyView extends OkCancelDialogPresenter.MyView {
		void reset();
		
		HasValue<Boolean> getLockCheckBox();
		HasMultiSelectList<String> getInterfacesListBox();
		HasMultiSelectList<String> getAggregatesListBox();
	}

	/**
	 * A single injected credentials dialog is reused on every reveal, which is why
	 * checkCredentials replaces its button handlers instead of adding new ones each time.
	 */
	@Inject private ConfirmCredentialsPresenter confirmCredentialsPresenter;

	/**
	 * These hold the handlers currently on the credentials dialog's buttons, so that the next
	 * checkCredentials can remove them.
	 */
	private HandlerRegistration credentialsOkRegistration;
	private HandlerRegistration credentialsCancelRegistration;

	private final DispatchAsync dispatcher;
	
	private String controllerId;
	private final MobiusConstants constants;
	private final MobiusMessages messages;
	
	private final Logger logger = Logger.getLogger(ManageResourcesPresenter.class.getName());

	@Inject
	public ManageResourcesPresenter(final EventBus eventBus, final MyView view, final DispatchAsync dispatcher, final MobiusConstants constants,
			final MobiusMessages messages) {
		super(eventBus, view);
		this.constants = constants;
		this.messages = messages;
		this.dispatcher = dispatcher;
	}

	@Override public MyView getView() { return (MyView) super.getView(); }

	@Override
	public void onBind() {
		super.onBind();

		// registerHandler ties each registration to this presenter's binding, so GWTP removes the
		// registration when the presenter is unbound.
		registerHandler(getView().getOkButton().addClickHandler(new ClickHandler() {
			    public void onClick(ClickEvent event) {
			    	getView().startProgress(constants.modifyingControllerResources());
			    	
			    	// The list values are copied into sets through a raw Collection cast, which
			    	// also drops any duplicate names.
			    	Set<String> usableInterfaces = new HashSet<String>((Collection) getView().getInterfacesListBox().getValue());
			    	Set<String> usableAggregates = new HashSet<String>((Collection) getView().getAggregatesListBox().getValue());
			    	boolean locked = getView().getLockCheckBox().getValue();
			    	// The set passed between the interfaces and the aggregates is always empty
			    	// here.
			    	ControllerResourcesModifiedEvent.fire(getEventBus(), controllerId, usableInterfaces, Collections.<String>emptySet(), usableAggregates, locked);			    
				}
			}));

		registerHandler(getView().getCancelButton().addClickHandler(new ClickHandler() {
		      public void onClick(ClickEvent event) {
		    	getView().hide();  
		      }
		    }));
	}

	@Override
	public void onReveal() {
		super.onReveal();
		
		// The credentials check runs only after setController has supplied an id and only when the
		// checkbox, set from the controller, shows the resources as locked.
		if (controllerId != null && getView().getLockCheckBox().getValue())
			checkCredentials();		
	}	

	public void setController(ProvisioningController controller) {
		controllerId = controller.getId();
		
		// Each list box offers only the names that are not yet usable, and holds the usable names
		// as its value. For example, interfaces a, b and c with b usable give the selectable list
		// a and c, and the value b. Aggregate names come from the controller's model, not from
		// getAllInterfaces.
		ArrayList<String> availableInterfaces = new ArrayList<String>(controller.getAllInterfaces().keySet());		
		availableInterfaces.removeAll(controller.getUsables().getUsableInterfaceNames());
		getView().getInterfacesListBox().setSelectableList(availableInterfaces);
		ArrayList<String> usableInterfaces = new ArrayList<String>(controller.getUsables().getUsableInterfaceNames());
		getView().getInterfacesListBox().setValue(usableInterfaces);

		ArrayList<String> availableAggregates = new ArrayList<String>(controller.getModel().getAggregates().keySet());
		availableAggregates.removeAll(controller.getUsables().getUsableAggregateNames());
		getView().getAggregatesListBox().setSelectableList(availableAggregates);
		ArrayList<String> usableAggregates = new ArrayList<String>(controller.getUsables().getUsableAggregateNames());
		getView().getAggregatesListBox().setValue(usableAggregates);
		
		getView().getLockCheckBox().setValue(controller.getUsables().isLocked());
	}
	
	// Asks for the controller credentials before the locked resources can be modified.
	private void checkCredentials() {
		// reset clears any input left from the last time the shared dialog was shown.
		confirmCredentialsPresenter.getView().reset();
		// Without removing the old handlers, each reveal would add another set, and a single OK
		// click would dispatch the credentials action several times.
		if (credentialsOkRegistration != null)
			credentialsOkRegistration.removeHandler();
		if (credentialsCancelRegistration != null)
			credentialsCancelRegistration.removeHandler();
		credentialsOkRegistration = confirmCredentialsPresenter.getView().getOkButton().addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				confirmCredentialsPresenter.getView().startProgress(constants.confirmingCredentials());
				String username = confirmCredentialsPresenter.getView().getUsername().getValue();
				String password = confirmCredentialsPresenter.getView().getPassword().getValue();
				
				ConfirmCredentialsAction ccAction = new ConfirmCredentialsAction(controllerId, username, password);
				dispatcher.execute(ccAction, new WarningCallback<ConfirmCredentialsActionResult>(getEventBus()) {							
					@Override
					public void doOnFailure(Throwable caught) {						
						logger.log(Level.SEVERE, ManageResourcesPresenter.class.getName() + " ConfirmCredentialsAction.execute", caught);
						confirmCredentialsPresenter.getView().stopProgress();
						// A failure with no message falls back to a localized text, so the dialog
						// never shows an empty error.
						String message = caught.getMessage();
						if (message == null)
							message = messages.cannotValidateCredentials();
						
						confirmCredentialsPresenter.getView().setErrorMessage(message);						
					}

					@Override
					public void onSuccess(ConfirmCredentialsActionResult result) {
						confirmCredentialsPresenter.getView().stopProgress();
						// Success only closes the credentials dialog and leaves the resources
						// dialog open for editing.
						confirmCredentialsPresenter.getView().hide();
					}
				});
			}
		});
		
		credentialsCancelRegistration = confirmCredentialsPresenter.getView().getCancelButton().addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				// Cancelling also closes the resources dialog, so locked resources cannot be
				// edited without confirmed credentials.
				confirmCredentialsPresenter.getView().hide();
				getView().hide();
			}
		});

		addToPopupSlot(confirmCredentialsPresenter);
	}	

	/**
	 * Returns null because the chosen values travel in the event that the OK handler fires.
	 */
	@Override 
	protected Object gatherData() { return null; }

}
