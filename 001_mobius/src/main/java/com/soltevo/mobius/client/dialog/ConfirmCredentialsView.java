/*
 * View for the credential prompt: it holds a username box, a password box and an error label, all
 * bound from UiBinder markup. The Cancel and OK buttons and initial focus on OK come from
 * OkCancelDialogView. The title is set once at construction. setErrorMessage and reset keep the
 * error label's visibility in step with its text.
 */
package com.soltevo.mobius.client.dialog;

import com.google.gwt.event.shared.EventBus;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.TextBox;
import com.google.inject.Inject;
import com.soltevo.mobius.client.CommonMobiusResources;
import com.soltevo.mobius.client.i18n.MobiusConstants;
import com.soltevo.mobius.client.i18n.MobiusMessages;
import com.soltevo.mobius.client.validation.ViewValidator;

public class ConfirmCredentialsView extends OkCancelDialogView implements ConfirmCredentialsPresenter.MyView
{
    public interface Binder extends UiBinder<SimpleDialogPanel, ConfirmCredentialsView> {}

    @UiField
    TextBox usernameField;
    @UiField
    PasswordTextBox passwordField;
    @UiField
    Label errorMessageLabel;

    @Inject
    public ConfirmCredentialsView(EventBus eventBus, CommonMobiusResources resources, Binder uiBinder, MobiusConstants constants,
            MobiusMessages messages, ViewValidator viewValidator) {
        super(eventBus, resources, constants, messages, viewValidator);

        // initWidget must run before setTitle, because setTitle writes through asWidget(), which
        // stays null until the panel is set. Through OkCancelDialogView this call also adds the
        // Cancel and OK buttons.
        initWidget(uiBinder.createAndBindUi(this));
        setTitle(constants.confirmCredentials());

        // The label starts hidden, so no empty error row shows until a message is set.
        errorMessageLabel.setVisible(false);
    }

    @Override
    public HasValue<String> getUsername() {
        return usernameField;
    }

    @Override
    public HasValue<String> getPassword() {
        return passwordField;
    }

    @Override
    public void setErrorMessage(String message) {
        if (message == null) {
            message = "";
        }
        errorMessageLabel.setText(message);
        errorMessageLabel.setVisible(message.length() != 0);
    }

    @Override
    public void reset() {
        // Prefills the username with a fixed default value and clears the password and error. This
        // prepares the form to be shown again.
        usernameField.setValue("root");
        passwordField.setValue("");
        errorMessageLabel.setText("");
        errorMessageLabel.setVisible(false);
    }
}
