/*
 * View for the user preferences dialog. It exposes its checkboxes, text boxes and integer box to
 * the presenter as HasValue accessors, plus a Reset button added to the footer. The four text and
 * integer fields are registered under the names of the matching UserPreferences properties, and
 * reset() clears violations and writes fixed defaults into every field.
 */
package com.soltevo.mobius.client.core;

import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.IntegerBox;
import com.google.gwt.user.client.ui.TextBox;
import com.google.inject.Inject;
import com.soltevo.mobius.client.CommonMobiusResources;
import com.soltevo.mobius.client.dialog.OkCancelDialogView;
import com.soltevo.mobius.client.dialog.SimpleDialogButton;
import com.soltevo.mobius.client.dialog.SimpleDialogPanel;
import com.soltevo.mobius.client.i18n.MobiusConstants;
import com.soltevo.mobius.client.i18n.MobiusMessages;
import com.soltevo.mobius.client.validation.ViewValidator;

/**
 * View class for the user preferences dialog.
 */
public class UserPreferencesView extends OkCancelDialogView implements UserPreferencesPresenter.MyView {

    public interface Binder extends UiBinder<SimpleDialogPanel, UserPreferencesView> {
    }

    SimpleDialogButton resetButton;

    // Wired-in fields from the UiBinder template
    @UiField CheckBox defaultVolumeDedupeField;
    @UiField CheckBox mountUsingHostnameField;
    @UiField TextBox  nfsRestrictedExportNetworksField;
    @UiField TextBox  nfsMountNetworksField;
    @UiField TextBox  nfsRestrictedMountNetworksField;
    @UiField CheckBox noATimeUpdateField;
    @UiField CheckBox noSnapField;
    @UiField CheckBox onlyOfflineField;
    @UiField IntegerBox volumeSnapReserveField;

    /**
     * Constructor for the User Preferences View.
     *
     * @param eventBus The event bus for the application.
     * @param uiBinder The UIBinder class for the associated ui.xml file.
     * @param constants The software constants.
     */
    @Inject
    public UserPreferencesView(EventBus eventBus, CommonMobiusResources resources, Binder uiBinder, MobiusConstants constants, MobiusMessages messages,
                               ViewValidator viewValidator) {
        super(eventBus, resources, constants, messages, viewValidator);
        // Must be set before initWidget, because the overridden initWidget reads constants.reset()
        // for the button label.
        this.constants = constants;
        initWidget(uiBinder.createAndBindUi(this));
        setTitle(constants.upUserPreferencePanelTitle());
        // Each name matches the UserPreferences getter for the same value, for example
        // nfsMountNetworks for getNfsMountNetworks. Only these four fields are registered; the
        // checkboxes are not.
        addValidatedValueHolder(nfsMountNetworksField, "nfsMountNetworks");
        addValidatedValueHolder(nfsRestrictedMountNetworksField, "nfsRestrictedMountNetworks");
        addValidatedValueHolder(nfsRestrictedExportNetworksField, "nfsRestrictedExportNetworks");
        addValidatedValueHolder(volumeSnapReserveField, "volumeSnapReserve");
    }

    /**
     * Adds the Reset footer button after the superclass has set up the panel; the constructor
     * calls this once.
     */
    @Override
    public void initWidget(SimpleDialogPanel widget) {
        super.initWidget(widget);
        resetButton = addFooterButtonInternal(constants.reset());
    }

    @Override
    public HasClickHandlers getResetButton()  {
        return resetButton;
    }

    @Override
    public HasValue<Boolean> getDefaultVolumeDedupe() {
        return defaultVolumeDedupeField;
    }

    @Override
    public HasValue<Boolean> getMountUsingHostname() {
        return mountUsingHostnameField;
    }

    @Override
    public HasValue<String> getNFSRestrictedExportNetworks() {
        return nfsRestrictedExportNetworksField;
    }

    @Override
    public HasValue<String> getNFSMountNetworks() {
        return nfsMountNetworksField;
    }

    @Override
    public HasValue<String> getNFSRestrictedMountNetworks() {
        return nfsRestrictedMountNetworksField;
    }

    @Override
    public HasValue<Boolean> getNoATimeUpdate() {
        return noATimeUpdateField;
    }

    @Override
    public HasValue<Boolean> getNoSnap() {
        return noSnapField;
    }

    @Override
    public HasValue<Boolean> getOnlyOffline() {
        return onlyOfflineField;
    }

    @Override
    public HasValue<Integer> getVolumeSnapReserve() {
        return volumeSnapReserveField;
    }

    @Override
    public void reset() {
         // Clears violation markers left by an earlier OK that failed validation.
         resetViolations();
         // setValue without the fireEvents flag raises no ValueChangeEvent, so listeners on these
         // fields are not told of the reset.
         defaultVolumeDedupeField.setValue(true);
         mountUsingHostnameField.setValue(false);
         nfsRestrictedExportNetworksField.setValue("");
         nfsMountNetworksField.setValue("");
         nfsRestrictedMountNetworksField.setValue("");
         noATimeUpdateField.setValue(true);
         noSnapField.setValue(true);
         onlyOfflineField.setValue(false);
         volumeSnapReserveField.setValue(0);
    }

}
