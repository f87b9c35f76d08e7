package com.soltevo.mobius.client.core;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.ui.HasText;
import com.google.inject.Inject;
import com.gwtplatform.dispatch.shared.DispatchAsync;
import com.gwtplatform.mvp.client.annotations.NameToken;
import com.gwtplatform.mvp.client.annotations.ProxyStandard;
import com.gwtplatform.mvp.client.proxy.ProxyPlace;
import com.soltevo.mobius.client.ByteConverter;
import com.soltevo.mobius.client.event.UnitChangedEvent;
import com.soltevo.mobius.client.event.ValidatableValueChangedEvent;
import com.soltevo.mobius.client.i18n.MobiusConstants;
import com.soltevo.mobius.client.i18n.MobiusMessages;
import com.soltevo.mobius.client.utils.NativeJSUtil;
import com.soltevo.mobius.client.widget.HasValueWithUnits;
import com.soltevo.mobius.shared.RHEVServerInfo;
import com.soltevo.mobius.shared.ResizeModel;
import com.soltevo.mobius.shared.action.LoadResizeStorageDomainAction;
import com.soltevo.mobius.shared.action.LoadResizeStorageDomainActionResult;
import com.soltevo.mobius.shared.action.ResizeStorageDomainAction;
import com.soltevo.mobius.shared.action.ResizeStorageDomainActionResult;
import com.soltevo.mobius.shared.data.NtapVolumeDto;
import com.soltevo.mobius.shared.data.StorageDomainDto;
import com.soltevo.mobius.shared.util.Utils;
import com.soltevo.mobius.shared.validation.ClientGroup;

import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.validation.ConstraintViolation;
import javax.validation.groups.Default;

/**
 * Presenter for dialog which allows the user to resize a datastore.
 * 
 */
public class ResizeStorageDomainPresenter extends OkCancelPresenter<ResizeModel, ResizeStorageDomainPresenter.MyView, ResizeStorageDomainPresenter.MyProxy>
    implements UnitChangedEvent.UnitChangedHandler {
    
    private static String className = Utils.getSimpleName(ResizeStorageDomainPresenter.class.getName());
    private static Logger logger = Logger.getLogger(ResizeStorageDomainPresenter.class.getName());
	
    /**
     * Interface defining all of the methods used by the presenter. This
     * contract allows the presenter to ignore the implementation details
     * (and UI labels) of the view portion of the MVP architecture.
     */
    public interface MyView extends OkCancelPresenter.MyView {
        
        /**
         * Gets the text holding the selected volume's name.
         * @return 
         */
        HasText getVolumeName();
        
        /**
         * Get the selected volume's total size.
         * @return 
         */
        HasValueWithUnits getTotalSize();
        
        /**
         * Get the used size of the selected volume.
         * @return 
         */
        HasValueWithUnits getUsedSize();
        
        /**
         * Get the volume's snapshot reserved setting.
         * @return 
         */
        HasText getSnapshotReserve();
        
        /**
         * Get the volume's thin provisioned setting.
         * @return 
         */
        HasText isThinProvisionedFormat();
        
        /**
         * Gets the selected datastore's name.
         * @return 
         */
        HasText getDatastoreName();
        
        /**
         * Get the value holder for the 'minimum datastore size'.
         * @return 
         */
        HasValueWithUnits getMinDatastoreSize();
        
        /**
         * Get the value holder for the 'maximum datastore size'.
         * @return 
         */
        HasValueWithUnits getMaxDatastoreSize();
        
        /**
         * Gets the value holder and unit for the selected datastore's current size.
         * @return 
         */
        HasValueWithUnits getCurrentDatastoreSize();
        
        /**
         * Gets the value holder and unit for the requested 'new' datastore size.
         * @return 
         */
        HasValueWithUnits getNewDatastoreSize();
        
    }

    /**
     * Proxy place for this presenter.
     */
    @NameToken("resizeDomain")
    @ProxyStandard
    public interface MyProxy extends ProxyPlace<ResizeStorageDomainPresenter> {
    }

    /** Server info passed to the load and resize actions */
    private final RHEVServerInfo server;
    
    /** Keeps the unit of all size widgets in step */
    private final UnitManager unitManager = new UnitManager(ByteConverter.Unit.GB, getEventBus());
	
    /**
     * Read once at construction and passed unchanged to both the load action and the resize
     * action.
     */
    private final String storageContext;
    
    /**
     * Created in onBind and null before it. gatherData and the load callback both write into this
     * instance.
     */
    private ResizeModel model;
	
    @Inject
    public ResizeStorageDomainPresenter(EventBus eventBus, MyView view,
            MyProxy proxy, MobiusConstants constants, MobiusMessages messages,
            DispatchAsync dispatcher, RHEVServerInfo server, NativeJSUtil nativeUtil) {

        super(eventBus, view, proxy, constants, messages, dispatcher, nativeUtil);

        this.server = server;
        storageContext = nativeUtil.getStorageContext();

    }

    /**
     * Creates the model, registers the size widgets with the unit manager
     * and wires up the button handlers.
     */
    @Override
    protected void onBind() {

        super.onBind();

        // One model per bind. Each load and each gatherData call overwrite its fields.
        model = new ResizeModel();

        // Add the size widgets so they follow unit changes.
        unitManager.addHasUnits(getView().getNewDatastoreSize());
        // All six size widgets are registered, so a unit change converts every displayed size
        // together.
        unitManager.addHasUnits(getView().getTotalSize());
        unitManager.addHasUnits(getView().getUsedSize());
        unitManager.addHasUnits(getView().getMinDatastoreSize());
        unitManager.addHasUnits(getView().getMaxDatastoreSize());
        unitManager.addHasUnits(getView().getCurrentDatastoreSize());

        // A unit change triggers revalidation through onUnitChanged.
        unitManager.addUnitChangedHandler(this);

        // Disable OK until the storage domain information is loaded.
        getView().getOkButton().setEnabled(false);

        // Register handlers for the button clicks.
        registerHandler(getView().getOkButton().addClickHandler(this));
        
        // Both buttons route to onClick. registerHandler removes these handlers on unbind.
        registerHandler(getView().getCancelButton().addClickHandler(this));

    }

    /**
     * Calls the LoadResizeStorageDomainAction to retrieve the data needed
     * to update the user interface.
     */
    @Override
    public void onReveal() {

        super.onReveal();

        // No background button here, because the dialog has nothing to offer until the data is
        // loaded.
        startProgress(messages.loadStorageDomainInformation(), "300px", "200px", false);

        LoadResizeStorageDomainAction action = new LoadResizeStorageDomainAction(server, storageContext);
        dispatcher.execute(action, new ErrorCallback<LoadResizeStorageDomainActionResult>(getEventBus()) {

            @Override
            public void doOnFailure(Throwable caught) {

                // stopProgress re-enables OK even on failure. The message shown next closes the
                // window when its OK is clicked.
                stopProgress();
                
                showMessageAndClose(messages.resizeDomainLoadErrorTitle(), 
                        messages.resizeDomainLoadErrorMessage(caught.getMessage()),
                        "300px", "250px"); 

            }

            @Override
            public void onSuccess(LoadResizeStorageDomainActionResult result) {

                stopProgress();
                
                StorageDomainDto dto = result.getStorageDomain();
                NtapVolumeDto volume = result.getVolume();
                // The bounds are stored on the model that gatherData returns for validation.
                model.setMaxSize(result.getMaxSize());
                model.setMinSize(result.getMinSize());

                // Volumes smaller than 1 GB are shown in MB.
                if (ByteConverter.toGB(volume.getSizeTotal()) < 1) {
                    // Used when the volume's total converted with toGB is below 1.
                    unitManager.setUnit(ByteConverter.Unit.MB);
                } else {
                    // Volumes of 1 GB or more are shown in GB, even if an earlier load switched to MB.
                    unitManager.setUnit(ByteConverter.Unit.GB);
                }

                // Copy over our data and also copy the current size into the new
                // datastore size.
                getView().getVolumeName().setText(truncateVolName(volume.getName()));
                
                getView().getTotalSize().setRawValue(volume.getSizeTotal());
                getView().getUsedSize().setRawValue(volume.getSizeUsed());
                
                // For example, 5 is shown as "5%".
                getView().getSnapshotReserve().setText(volume.getSnapshotPercentReserved() + "%");
                // Shown as the literal "true" or "false".
                getView().isThinProvisionedFormat().setText(Boolean.toString(volume.isThinProvisioned()));
                
                getView().getDatastoreName().setText(truncateVolName(dto.getName()));
                getView().getMinDatastoreSize().setRawValue(model.getMinSize());
                getView().getMaxDatastoreSize().setRawValue(model.getMaxSize());

                getView().getCurrentDatastoreSize().setRawValue(volume.getSizeTotal());
                // The new size starts at the current size, so clicking OK without edits requests
                // the current size.
                getView().getNewDatastoreSize().setRawValue(volume.getSizeTotal());

                // Reapply the current unit so all size widgets show the new values in it.
                unitManager.setUnit(unitManager.getUnit());

                // Enable the OK button after the load operation.
                getView().getOkButton().setEnabled(true);

            }

        });

    }

    /**
     * Get the view instance. The view interface must be extended to provide
     * access to all of it's fields and methods.
     */
    @Override
    public MyView getView() {
        return super.getView();
    }
	
    /**
     * The presenter contains a model object which is not part of the actual
     * view. It's fields are set by this method prior to being validated.
     */
    @Override
    public ResizeModel gatherData() {
        
        // Copies the raw value of the new-size box and the current unit into the model before it
        // is validated.
        model.setSize(getView().getNewDatastoreSize().getRawValue());
        model.setUnit(unitManager.getUnit());
        
        return model;
        
    }

    /**
     * Method handles Ok and Cancel button click events. If OK is clicked, the
     * data is validated and the resize is requested. If the Cancel button is
     * clicked, the window is simply closed.
     */
    @Override
    public void onClick(ClickEvent event) {

        // OK and Cancel are checked first. Any other source, such as the message dialog's OK, goes
        // to the parent.
        if (event.getSource().equals(getView().getOkButton())) {

            /* Gather data and validate the model contained by the gather data
             * method.  If a user clicks the OK button but then modifies
             * something before the progress window shows no harm done since
             * we validate here. */			
            ResizeModel resizeModel = gatherData();
            // Validated again at click time, because the value may have changed since the last
            // automatic validation.
            Set<ConstraintViolation<ResizeModel>> violations = getValidator().validate(resizeModel, Default.class, ClientGroup.class);

            if (violations.isEmpty()) {

                // This overload shows the background button, so the user may leave while the
                // resize runs.
                startProgress(messages.resizeDomainProgress(), "300px", "200px");

                // The same raw value that gatherData just put into the model.
                long size = getView().getNewDatastoreSize().getRawValue();
                ResizeStorageDomainAction action = new ResizeStorageDomainAction(server, storageContext, size);
                dispatcher.execute(action, new WarningCallback<ResizeStorageDomainActionResult>(getEventBus()) {

                    @Override
                    public void onSuccess(ResizeStorageDomainActionResult result) {
                        
                        // OK and Cancel are re-enabled just before the window closes.
                        stopProgress();
                        
                        // After the resize succeeds close the window.
                        closeWindow();
                        
                    }

                    @Override
                    public void doOnFailure(Throwable caught) {

                        stopProgress();

                        // The OK button on this message closes the window.
                        showMessageAndClose(messages.resizeDomainErrorTitle(), 
                                messages.resizeDomainErrorMessage(caught.getMessage()),
                                "300px", "300px");
                        
                        // Logged after the message is shown. The message itself carries only
                        // caught.getMessage().
                        logger.log(Level.SEVERE, className + " ResizeStorageDomainAction.execute", caught);

                    }

                });

            } else {
                
                // Violations detected so show them in the view.
                getView().handleViolations(violations);
                
            }

        } else if (event.getSource().equals(getView().getCancelButton())) {

            // Cancel closes the window without sending any request.
            closeWindow();
            
        } else {

            // If not from the local buttons see if parent wants to handle it.
            super.onClick(event);

        }

    }

    /**
     * When the unit changes, an event is fired to cause data gathering and
     * validation again.
     */
    @Override
    public void onUnitChanged(UnitChangedEvent event) {
        // OkCancelPresenter handles this event only while the dialog is revealed, so hidden
        // dialogs do not revalidate.
        ValidatableValueChangedEvent.fire(getEventBus());
    }
    
    /**
     * Shorten the name to only 20 characters, followed by "...", so that
     * long names don't break the panel formatting.
     * 
     * @param s
     * @return 
     */
    private String truncateVolName(String s) {
        
        // A 25-character name becomes its first 20 characters plus "...", 23 in total. Names of 20
        // characters or fewer are returned unchanged.
        if (s.length() > 20) {
            return s.substring(0, 20) + "...";
        }
        
        return s;
        
    }
}
