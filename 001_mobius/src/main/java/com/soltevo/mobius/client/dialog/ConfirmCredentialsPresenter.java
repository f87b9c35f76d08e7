/*
 * Presenter for a dialog that asks for a username and password, with OK and Cancel buttons and an
 * error line. It adds no behaviour of its own beyond its parent's. Since gatherData returns null,
 * no live validation runs.
 */
package com.soltevo.mobius.client.dialog;

import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.ui.HasValue;
import com.google.inject.Inject;

public class ConfirmCredentialsPresenter extends OkCancelDialogPresenter<ConfirmCredentialsPresenter.MyView, Object> {
    public static interface MyView extends OkCancelDialogPresenter.MyView {
        public HasValue<String> getUsername();

        public HasValue<String> getPassword();

        public void setErrorMessage(String message);

        public void reset();
    }

    @Inject
    public ConfirmCredentialsPresenter(EventBus eventBus, MyView view) {
        super(eventBus, view);
    }

    @Override
    public void onBind() {
        super.onBind();
    }

    @Override
    public MyView getView() {
        return (MyView) super.getView();
    }

    @Override
    protected Object gatherData() {
        return null;
    }
}
