/*
 * Backs the add-controller dialog: it reads host name, port, user name, password and the SSL flag
 * from the view into a ConnectionInfoDto. It validates that DTO, and on success shows progress and
 * fires ConnectionInfoAddedEvent on the event bus. Submission starts from the OK button or from
 * Enter in any of the four text fields, and every path ends in sendDataToServer; Cancel only hides
 * the view. Toggling the SSL checkbox swaps the port between 80 and 443 when it holds one of those
 * values. Handlers are attached in onBind, so nothing responds until the presenter is bound.
 */
package com.soltevo.mobius.client.core;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasKeyPressHandlers;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyPressEvent;
import com.google.gwt.event.dom.client.KeyPressHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.ui.HasValue;
import com.google.inject.Inject;
import com.soltevo.mobius.client.dialog.OkCancelDialogPresenter;
import com.soltevo.mobius.client.event.ConnectionInfoAddedEvent;
import com.soltevo.mobius.client.i18n.MobiusMessages;
import com.soltevo.mobius.shared.ConnectionInfoDto;
import com.soltevo.mobius.shared.validation.ClientGroup;

import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.groups.Default;

/**
 * Presenter that opens a dialog for allowing a user to add a storage controller.
 */
public class AddControllerPresenter extends
        OkCancelDialogPresenter<AddControllerPresenter.MyView, ConnectionInfoDto>
        implements
        ClickHandler,
        ValueChangeHandler<Boolean>,
        KeyPressHandler {

    /**
     * Source of the localized progress text shown while connecting.
     */
    private final MobiusMessages messages;

    @Inject
    public AddControllerPresenter(EventBus eventBus, MyView view, MobiusMessages messages) {
        super(eventBus, view);
        this.messages = messages;
    }

    @Override
    public MyView getView() {
        return (MyView) super.getView();
    }

    @Override
    public void onBind() {
        super.onBind();
        // The presenter itself is the one handler for both buttons, the SSL checkbox and key
        // presses in four fields. onClick and onValueChange tell these sources apart by comparing
        // event.getSource() with the view's widgets.
        registerHandler(getView().getOkButton().addClickHandler(this));
        registerHandler(getView().getUseSSL().addValueChangeHandler(this));
        registerHandler(getView().getCancelButton().addClickHandler(this));
        registerHandler(getView().getTargetHostnameKeyHandler().addKeyPressHandler(this));
        registerHandler(getView().getPasswordKeyHandler().addKeyPressHandler(this));
        registerHandler(getView().getTargetPortKeyHandler().addKeyPressHandler(this));
        registerHandler(getView().getUserNameKeyHandler().addKeyPressHandler(this));
    }

    @Override
    public void onValueChange(ValueChangeEvent<Boolean> event) {
        // Only the SSL checkbox is acted on, and a null port is left alone. Example: checking SSL
        // with port 80 sets 443, and unchecking with 443 sets 80. A custom port such as 8080 stays
        // as it is in both directions.
        if (getView().getUseSSL().equals(event.getSource()) && getView().getTargetPort().getValue() != null) {
            if (event.getValue() && (getView().getTargetPort().getValue() == 80)) {
                getView().getTargetPort().setValue(443);
            } else if (!event.getValue() && getView().getTargetPort().getValue() == 443) {
                getView().getTargetPort().setValue(80);
            }
        }
    }

    @Override
    public void onClick(ClickEvent event) {
        if (getView().getCancelButton().equals(event.getSource())) {
            // Cancel just hides the dialog; no data is gathered or sent.
            getView().hide();
        } else if (getView().getOkButton().equals(event.getSource())) {
            sendDataToServer();
        }
    }

    @Override
    protected ConnectionInfoDto gatherData() {
        String hostName = getView().getTargetHostname().getValue();
        // A null port value becomes -1, so the DTO always gets an int and validation decides
        // whether that value is acceptable.
        int port = getView().getTargetPort().getValue() == null ? -1 : getView().getTargetPort().getValue();
        String userName = getView().getUserName().getValue();
        String password = getView().getPassword().getValue();
        boolean useSSL = getView().getUseSSL().getValue();

        // The host name fills both of the first two constructor arguments; the progress message
        // later reads getName() from this DTO.
        return new ConnectionInfoDto(hostName, hostName, port, userName, password, useSSL);
    }

    private void sendDataToServer() {
        ConnectionInfoDto connectionInfo = gatherData();
        // Constraints of both the Default group and ClientGroup are checked in one pass, and any
        // violation stops submission.
        Set<ConstraintViolation<ConnectionInfoDto>> violations = getValidator().validate(
                connectionInfo, Default.class, ClientGroup.class);
        if (violations.isEmpty()) {
            // The dialog is not hidden here; it stays open showing progress while the event
            // carries the DTO to listeners on the bus.
            getView().startProgress(messages.connectingToController(connectionInfo.getName()));
            ConnectionInfoAddedEvent.fire(getEventBus(), connectionInfo);
        } else {
            // The view receives the full violation set; no event is fired and the entered values
            // stay in place.
            getView().handleViolations(violations);
        }
    }

    protected EventBus getPresenterEventBus() {
        return super.getEventBus();
    }

    /**
     * A View interface for the AddController presenter
     */
    public interface MyView extends OkCancelDialogPresenter.MyView {
        HasValue<String> getTargetHostname();

        HasValue<Integer> getTargetPort();

        HasValue<String> getUserName();

        HasValue<String> getPassword();

        HasValue<Boolean> getUseSSL();

        HasKeyPressHandlers getTargetHostnameKeyHandler();

        HasKeyPressHandlers getUserNameKeyHandler();

        HasKeyPressHandlers getPasswordKeyHandler();

        HasKeyPressHandlers getTargetPortKeyHandler();

        void reset();
    }

    /**
     * Shared by the four text fields, only Enter acts, running the same gather, validate and fire
     * path as OK. Each Enter press is therefore a separate submission attempt.
     */
    public void onKeyPress(KeyPressEvent event) {
        int keyCode = event.getNativeEvent().getKeyCode();
        if (keyCode == KeyCodes.KEY_ENTER) {
            sendDataToServer();
        }
    }
}
