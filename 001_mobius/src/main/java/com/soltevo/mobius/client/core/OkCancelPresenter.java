package com.soltevo.mobius.client.core;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.inject.Inject;
import com.gwtplatform.dispatch.shared.DispatchAsync;
import com.gwtplatform.mvp.client.Presenter;
import com.gwtplatform.mvp.client.View;
import com.gwtplatform.mvp.client.proxy.Proxy;
import com.gwtplatform.mvp.client.proxy.RevealRootLayoutContentEvent;
import com.soltevo.mobius.client.dialog.DialogType;
import com.soltevo.mobius.client.dialog.OkMessageDialogPresenter;
import com.soltevo.mobius.client.dialog.ProgressDialogPresenter;
import com.soltevo.mobius.client.event.DisconnectSeverity;
import com.soltevo.mobius.client.event.ServerDisconnectedEvent;
import com.soltevo.mobius.client.event.ValidatableValueChangedEvent;
import com.soltevo.mobius.client.i18n.MobiusConstants;
import com.soltevo.mobius.client.i18n.MobiusMessages;
import com.soltevo.mobius.client.utils.NativeJSUtil;
import com.soltevo.mobius.client.validation.Validatable;
import com.soltevo.mobius.client.widget.HasEnabledClickHandlers;
import com.soltevo.mobius.shared.util.Utils;
import com.soltevo.mobius.shared.validation.ClientGroup;

import java.util.Set;
import java.util.logging.Logger;

import javax.validation.ConstraintViolation;
import javax.validation.Validator;
import javax.validation.groups.Default;

/**
 * Modal dialog boxes will typically contain OK and cancel buttons. This base class
 * presenter delegate that behaviour to subclasses. It also provides common progress
 * and error designed to handle asynchronous requests.
 *
 * @param <M> model, the model class that is returned by a gather data call
 * @param <V> view, subclass of OkCancelPresenter.MyView
 * @param <P> proxy, the gwtp proxy used for this presenter
 */
public abstract class OkCancelPresenter<M, V extends OkCancelPresenter.MyView, P extends Proxy<?>>
	extends Presenter<V, P> 
	implements Progressable, ClickHandler, ValidatableValueChangedEvent.ValidatableValueChangedHandler, ServerDisconnectedEvent.ServerDisconnectedHandler {
	
	/**
	 * Simple class name used as the prefix of this class's log messages.
	 */
	private static String className = Utils.getSimpleName(OkCancelPresenter.class.getName());
	private static Logger logger = Logger.getLogger(OkCancelPresenter.class.getName());
	
	/**
	 * View interface for subclasses implementing an OkCancelView.
	 */
	public static interface MyView extends View, Validatable {
        
        /**
         * Get the 'HasClickHandlers' instance for the OK button.
         * 
         * @return 
         */
        HasEnabledClickHandlers getOkButton();
        
        /**
         * Get the 'HasClickHandlers' instance for the cancel button.
         * @return 
         */
        HasEnabledClickHandlers getCancelButton();
        
        /**
         * Set a simple brief title for the overall dialog, shown in left panel.
         * @param title
         */
        void setHelpTitle(String title);
        
        /**
         * Set help text to show for the dialog, this should be a longer detailed description
         * describing purpose of the dialog.
         * @param helpText 
         */
        void setHelpText(String helpText);
		
	}
        
	protected MobiusConstants constants;
	protected MobiusMessages messages;
	protected DispatchAsync dispatcher;
	protected NativeJSUtil nativeUtil;
	
	/**
	 * Set in onReveal and removed in onHide, so it holds a registration only after the dialog has
	 * been revealed.
	 */
	private HandlerRegistration registration;
	
	/** Close handler added to the message dialog's OK button by showMessageAndClose. */
	private HandlerRegistration closeRegistration;
	
	/** Close handler added to the message dialog's OK button by onServerDisconnected. */
	private HandlerRegistration disconnectCloseRegistration;
	
	/** Used to check view for constraint violations */
	@Inject
	private Validator validator;
	
	@Inject
        private OkMessageDialogPresenter messagePresenter;
	
	@Inject
	private ProgressDialogPresenter progressDialog;
        
        /**
         * Constructor that DOES NOT take the {@link MobiusConstants} instance and needs
         * to be used by presenters that don't need to reference i18n constants.
         * 
         * @param eventBus
         * @param view
         * @param proxy
         * @param messages
         * @param dispatcher
         * @param nativeUtil
         */
        @Inject
        public OkCancelPresenter(EventBus eventBus, V view, P proxy, MobiusMessages messages,
                DispatchAsync dispatcher, NativeJSUtil nativeUtil) {
            
            // This constructor leaves constants null, so subclasses built through it must not read
            // constants.
            super(eventBus, view, proxy);
            this.messages = messages;        
            this.dispatcher = dispatcher;
            this.nativeUtil = nativeUtil;
            
        }
        
        /**
         * Constructor that takes the small i18n {@link MobiusConstants} which is needed
         * for the view to set dialog title and description.
         * 
         * @param eventBus
         * @param view
         * @param proxy
         * @param constants
         * @param messages
         * @param dispatcher
         * @param nativeUtil
         */
        @Inject
	public OkCancelPresenter(EventBus eventBus, V view, P proxy, 
			MobiusConstants constants, MobiusMessages messages, 
			DispatchAsync dispatcher, NativeJSUtil nativeUtil) {
            
            // Runs the shorter constructor first, then sets constants, the only field it does not
            // set.
            this(eventBus, view, proxy, messages, dispatcher, nativeUtil);
            this.constants = constants;
            
        }
	
	/**
	 * Overrides method in {@link Presenter Presenter} and registers a {@link ServerDisconnectedEvent} handler.
	 */
	@Override
	protected void onBind() {
		super.onBind();
		// GWTP removes handlers added with addRegisteredHandler on unbind, so disconnect popups
		// are shown for as long as the presenter is bound, even while it is hidden.
		addRegisteredHandler(ServerDisconnectedEvent.getType(), this);
	}

	/**
	 * Method used to make dialog box show, delegate to framework
	 * to do so.
	 */
	protected void revealInParent(){		
		// Shows this presenter as the root layout content.
		RevealRootLayoutContentEvent.fire(this, this);
	}
	
	@Override
	public void onReveal(){
		super.onReveal();
		// Value-changed validation runs only while the dialog is revealed. onHide removes this
		// registration, and each reveal adds a new one.
		registration = addHandler(ValidatableValueChangedEvent.getType(), this);
	}

	@Override
	public void onHide(){
		super.onHide();
		// Stops automatic validation once the dialog is hidden, so a new registration from the
		// next reveal is not added on top of this one.
		registration.removeHandler();
	}

	/**
	 * Automatically gather data and validate any time a validatable field changes.
	 */
	@Override
	public void onValidatableValueChanged(ValidatableValueChangedEvent event) {
                
                /* Get this object's model and ask view to validate the contained data, update
                 * the view according to any violations that were detected/resolved. */
		M validatableData = gatherData();
		// A null model skips validation entirely and leaves whatever violations the view last
		// showed.
		if (validatableData != null) {
			// The Default and ClientGroup groups are both checked. Constraints in any other group
			// are ignored here.
			Set<ConstraintViolation<M>> violations = validator.validate(validatableData, Default.class, ClientGroup.class);
			((MyView)getView()).handleViolations(violations);
		}
		
	}
	
	/**
	 * Default gather data implementation returns null, subclasses should
	 * override to provide their implementation of the gather data method. This
	 * will be used by base classes so they can determine if the OK button can
	 * be enabled or disabled. If gatherData returns null, the validation will
	 * be skipped completely.
	 * 
	 * @return
	 */
	protected M gatherData(){
		// Returning null turns off automatic validation for subclasses that do not override this.
		return null;
	}
	
	/**
	 * Returns the validator instance for use by implementing subclasses.
	 * 
	 * @return 
	 */
	protected Validator getValidator(){
		return validator;
	}
        
        /**
         * Shortcut method which uses defaults for width and height and sets the message
         * text and title to be displayed.
         * 
         * @param dialogTitle
         * @param message 
         */
        public void showMessage(String dialogTitle, String message) {
            // Defaults to 500px wide by 300px high. Clicking OK on this message does not close the
            // window.
            showMessage(dialogTitle, message, "500px", "300px");
        }
        
        /**
         * Set the title, width, height, and message text on the message dialog and display it.
         * 
         * @param dialogTitle the title to use on the popup
         * @param message
         * @param width the CSS-friendly value to use for the width including 'px' on the end
         * @param height the CSS-friendly value to use for the height, including 'px' on the end
         */
        public void showMessage(String dialogTitle, String message, String width, String height) {
            messagePresenter.getView().setTitle(dialogTitle);
            // The dialog type is always ERROR, whatever the message.
            messagePresenter.getView().setDialogType(DialogType.ERROR);
            messagePresenter.getView().setHeight(height);
            messagePresenter.getView().setWidth(width);
            messagePresenter.getView().setMessage(message);
            // No close handler is attached here, so OK on this message only dismisses the popup.
            addToPopupSlot(messagePresenter);
        }
        
        /**
         * Shortcut method which uses default width and height to display a message and 
         * close the window when the message's OK button is clicked.
         * 
         * @param dialogTitle
         * @param message 
         */
        public void showMessageAndClose(String dialogTitle, String message) {
            showMessageAndClose(dialogTitle, message, "500px", "300px");
        }
        
        /**
         * Called by subclasses which need to show an error message to the user.
         * This method will display a popup window with the specified message
         * in the main body of the window. This method adds another handler to 
         * the message dialog's OK button which closes the window. This lets 
         * this method own the processing that involves displaying the message. 
         * 
         * @param dialogTitle the title to use on the popup
         * @param message
         * @param width the CSS-friendly value to use for the width including 'px' on the end
         * @param height the CSS-friendly value to use for the height, including 'px' on the end
         */
        public void showMessageAndClose(String dialogTitle, String message, String width, String height) {
            
            messagePresenter.getView().setTitle(dialogTitle);
            messagePresenter.getView().setDialogType(DialogType.ERROR);
            messagePresenter.getView().setHeight(height);
            messagePresenter.getView().setWidth(width);
            messagePresenter.getView().setMessage(message);
            
            // Add handler to close window after OK is clicked on message.
            if (closeRegistration != null) {
                closeRegistration.removeHandler();
            }
            closeRegistration = messagePresenter.getView().getOkButton().addClickHandler(this);
            
            // The popup is shown after the handler is attached, so the first OK click reaches
            // onClick and closes this window.
            addToPopupSlot(messagePresenter);
            
        }
	
        /**
         * Start showing a progress window with the specified message.  Note that this
         * method automatically enables the background button so the user can leave
         * the screen while the long task runs.
         * 
         * @param progressMessage the message to display to the user
         */
        @Override
	public void startProgress(String progressMessage) {
            // Defaults to 400px by 200px, with the background button shown.
            startProgress(progressMessage, "400px", "200px");
	}
	
        /**
         * Starts the progress dialog with a message that is a given width and height.
         * The background button is displayed on this version of the start method.
         * 
         * @param progressMessage
         * @param width
         * @param height 
         */
        public void startProgress(String progressMessage, String width, String height) {
            // The background button is always shown from this overload.
            startProgress(progressMessage, width, height, true);
        }
        
        /**
         * Show the progress dialog with a specific message of a certain width and height.
         * Caller can also specify if they want the dialog to show a use-in-background button.
         * 
         * @param progressMessage
         * @param width
         * @param height
         * @param showBackgroundButton 
         */
        public void startProgress(String progressMessage, String width, String height, boolean showBackgroundButton) {
            
            progressDialog.getView().setWidth(width);
            progressDialog.getView().setHeight(height);
            progressDialog.getView().setMessage(progressMessage);
            // OK and Cancel are disabled while the progress popup is up, so a second request
            // cannot start. stopProgress turns both back on.
            progressDialog.getView().getBackgroundButtonVisibility().setVisible(showBackgroundButton);
            ((MyView)getView()).getOkButton().setEnabled(false);
            ((MyView)getView()).getCancelButton().setEnabled(false);
            addToPopupSlot(progressDialog);
            
        }

        @Override
	public void stopProgress() {
            // Both buttons are re-enabled whatever their state was before startProgress. A caller
            // that needs OK disabled must set it again afterwards.
            progressDialog.getView().hide();
            ((MyView)getView()).getOkButton().setEnabled(true);
            ((MyView)getView()).getCancelButton().setEnabled(true);
	}
	
	/**
	 * Closes this popup window through the native utility, passing in
	 * the origin and dialog name used to identify this window.
	 */
	public void closeWindow() {
            // The origin and dialog name identify this window to the native close call. They are
            // read fresh on each call.
            String origin = nativeUtil.getOrigin();
            String dialogName = nativeUtil.getDialogName();
            logger.finest(className + "closeWindow() - origin = " + origin + ", dialogName = " + dialogName);
            nativeUtil.closeWindow(origin, dialogName);
	}
	
	/**
	 * @return The current DispatchAsync instance
	 * 
	 */
	protected DispatchAsync getDispatcher() {
            return dispatcher;
	}

	/**
	 * Closes the window when the OK button of the message popup is clicked.
	 */
	@Override
	public void onClick(ClickEvent event) {
		
                // Only clicks from the message dialog's OK button close the window. Clicks from
                // any other source are ignored here.
                if (event.getSource().equals(messagePresenter.getView().getOkButton())) {

                    // When the OK button in the message popup is clicked, close the window.
                    logger.finest("OK button pressed on message, closing window.");
                    // Closes the window the same way closeWindow does, but without logging.
                    nativeUtil.closeWindow(nativeUtil.getOrigin(), nativeUtil.getDialogName());
                    
                }
		
	}

	/**
	 * The {@link ServerDisconnectedEvent} causes a popup window to show which warns 
	 * the user that the server connection was lost. Clicking OK in the popup
	 * closes this window.
	 */
	@Override
	public void onServerDisconnected(ServerDisconnectedEvent event) {
            
            // The shared message dialog is resized to 300px wide by 200px high for the disconnect
            // notice.
            messagePresenter.getView().setTitle(messages.serverDisconnectedTitle());
            messagePresenter.getView().setHeight("200px");
            messagePresenter.getView().setWidth("300px");

            DisconnectSeverity severity = event.getSeverity();
            // A severity other than ERROR or WARNING leaves the dialog type and message as the
            // shared dialog last had them.
            if (severity == DisconnectSeverity.ERROR) {
                messagePresenter.getView().setDialogType(DialogType.ERROR);
                messagePresenter.getView().setMessage(messages.serverDisconnectedError());
            } else if (severity == DisconnectSeverity.WARNING) {
                messagePresenter.getView().setDialogType(DialogType.WARNING);
                messagePresenter.getView().setMessage(messages.serverDisconnectedWarning());
            }

            addToPopupSlot(messagePresenter);

            // OK button pressed for the 'Server Disconnected' popup closes this window.
            if (disconnectCloseRegistration != null) {
                disconnectCloseRegistration.removeHandler();
            }
            disconnectCloseRegistration = messagePresenter.getView().getOkButton().addClickHandler(new ClickHandler() {

                @Override
                public void onClick(ClickEvent event) {
                    // Uses the no-argument close, unlike the other close paths, which pass the
                    // origin and dialog name.
                    nativeUtil.closeWindow();
                }
            }); 
        }
}
