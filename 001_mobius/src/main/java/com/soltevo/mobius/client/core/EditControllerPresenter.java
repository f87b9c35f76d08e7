/*
 * Reuses the add-controller dialog to change an existing controller. setController copies the
 * chosen controller's connection fields into the view and remembers its id. OK or Enter gathers
 * the form data, validates it and fires ConnectionInfoModifiedEvent with that id. Other clicks go
 * to the inherited handling. The id is set only in setController, so that call must come before
 * the user submits; otherwise the event carries null or the id of an earlier controller.
 */
package com.soltevo.mobius.client.core;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyPressEvent;
import com.google.gwt.event.shared.EventBus;
import com.google.inject.Inject;
import com.soltevo.mobius.client.event.ConnectionInfoModifiedEvent;
import com.soltevo.mobius.client.i18n.MobiusMessages;
import com.soltevo.mobius.shared.ConnectionInfoDto;
import com.soltevo.mobius.shared.data.ProvisioningController;
import com.soltevo.mobius.shared.validation.ClientGroup;

import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.groups.Default;

/**
 * The add controller dialog filled with the connection of a chosen controller; OK asks to change
 * that controller.
 */
public class EditControllerPresenter extends AddControllerPresenter {

    public interface MyView extends AddControllerPresenter.MyView {
    }

    /**
     * Kept here as well as passed to the superclass, so this class can build its own progress
     * message.
     */
    private final MobiusMessages messages;

    /**
     * Id of the controller being changed; it is sent unchanged with the modified event and is
     * never read from the form.
     */
    private String controllerId;

    @Inject
    public EditControllerPresenter(EventBus eventBus, MyView view, MobiusMessages messages) {
        super(eventBus, view, messages);
        this.messages = messages;
    }

    /**
     * Call after the view's reset, before the dialog is shown.
     */
    public void setController(ProvisioningController controller) {
        controllerId = controller.getId();
        // Passing false fires no value-change events, so filling the form is not treated as a user
        // edit.
        getView().getTargetHostname().setValue(controller.getIpAddress(), false);
        getView().getTargetPort().setValue(controller.getPort(), false);
        getView().getUserName().setValue(controller.getUsername(), false);
        getView().getPassword().setValue(controller.getPassword(), false);
        getView().getUseSSL().setValue(controller.isSsl(), false);
    }

    @Override
    public void onClick(ClickEvent event) {
        // Only the OK button is handled here; Cancel and any other source fall through to the
        // inherited handler.
        if (getView().getOkButton().equals(event.getSource())) {
            sendDataToServer();
        } else {
            super.onClick(event);
        }
    }

    @Override
    public void onKeyPress(KeyPressEvent event) {
        // Enter submits from any field, the same as OK. Other keys are not passed on to the
        // superclass.
        if (event.getNativeEvent().getKeyCode() == KeyCodes.KEY_ENTER) {
            sendDataToServer();
        }
    }

    private void sendDataToServer() {
        ConnectionInfoDto connectionInfo = gatherData();
        // Both the default constraint group and the client-only group must pass before anything is
        // sent.
        Set<ConstraintViolation<ConnectionInfoDto>> violations = getValidator().validate(
                connectionInfo, Default.class, ClientGroup.class);
        if (violations.isEmpty()) {
            // Progress is shown and the event fired only when no constraint fails; otherwise the
            // form shows the violations and nothing is sent.
            getView().startProgress(messages.connectingToController(connectionInfo.getName()));
            ConnectionInfoModifiedEvent.fire(getEventBus(), connectionInfo, controllerId);
        } else {
            getView().handleViolations(violations);
        }
    }
}
