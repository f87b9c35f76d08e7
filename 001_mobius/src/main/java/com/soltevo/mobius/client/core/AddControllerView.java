/*
 * Builds the add-controller dialog from a UiBinder template rooted at a SimpleDialogPanel and
 * hands its five input widgets to the presenter through the MyView getters. Each text widget is
 * returned both as a value holder and as a key-press source, so the presenter can read it and
 * listen for Enter on the same widget. Host name, user name and port are registered with the
 * validator under property names. reset puts the dialog back to its defaults without firing
 * value-change events.
 */
package com.soltevo.mobius.client.core;

import com.google.gwt.event.dom.client.HasKeyPressHandlers;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Focusable;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.IntegerBox;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.TextBox;
import com.google.inject.Inject;
import com.soltevo.mobius.client.CommonMobiusResources;
import com.soltevo.mobius.client.dialog.OkCancelDialogView;
import com.soltevo.mobius.client.dialog.SimpleDialogPanel;
import com.soltevo.mobius.client.i18n.MobiusConstants;
import com.soltevo.mobius.client.i18n.MobiusMessages;
import com.soltevo.mobius.client.validation.ViewValidator;

/**
 * The dialog for adding a new storage controller
 */
public class AddControllerView extends OkCancelDialogView implements AddControllerPresenter.MyView {

    public interface Binder extends UiBinder<SimpleDialogPanel, AddControllerView> {
    }

    @UiField
    TextBox hostNameField;

    @UiField
    IntegerBox portField;

    @UiField
    TextBox userNameField;

    @UiField
    PasswordTextBox passwordField;

    @UiField
    CheckBox useSSLField;

    @Inject
    public AddControllerView(EventBus eventBus, CommonMobiusResources resources,
                             Binder uiBinder, MobiusConstants constants,
                             MobiusMessages messages, ViewValidator viewValidator) {
        super(eventBus, resources, constants, messages, viewValidator);
        // Must run before the addValidatedValueHolder calls and any getter, because this call
        // assigns the @UiField widgets.
        initWidget(uiBinder.createAndBindUi(this));
        setTitle(constants.addStorageController());
        // Map input fields to the validated property names
        addValidatedValueHolder(hostNameField, "connectIpAddress");
        // The password and SSL fields are not registered, so no property name maps to them here.
        addValidatedValueHolder(userNameField, "connectUserName");
        addValidatedValueHolder(portField, "connectPort");
    }

    @Override
    public HasValue<String> getTargetHostname() {
        return hostNameField;
    }

    @Override
    public Focusable getFirstFocusable() {
        return hostNameField;
    }

    @Override
    public HasValue<Integer> getTargetPort() {
        return portField;
    }

    @Override
    public HasValue<String> getUserName() {
        return userNameField;
    }

    @Override
    public HasValue<String> getPassword() {
        return passwordField;
    }

    @Override
    public HasValue<Boolean> getUseSSL() {
        return useSSLField;
    }

    @Override
    public HasKeyPressHandlers getTargetHostnameKeyHandler() {
        return hostNameField;
    }

    @Override
    public HasKeyPressHandlers getUserNameKeyHandler() {
        return userNameField;
    }

    @Override
    public HasKeyPressHandlers getPasswordKeyHandler() {
        return passwordField;
    }

    @Override
    public HasKeyPressHandlers getTargetPortKeyHandler() {
        return portField;
    }

    @Override
    public void reset() {
        resetViolations();
        hostNameField.setValue("", false);
        // Port 80 pairs with the unchecked SSL box, matching the presenter's 80/443 swap. The
        // false argument keeps these assignments from firing ValueChangeEvents.
        portField.setValue(80, false);
        userNameField.setValue("root", false);
        passwordField.setValue("", false);
        // The one-argument CheckBox.setValue fires no ValueChangeEvent, so the presenter's port
        // swap does not run and the port stays 80.
        useSSLField.setValue(false);
    }
}
