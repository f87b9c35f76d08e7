/*
 * Presenter for a plain message popup. It adds setters for the message and size to the base view
 * contract. gatherData returns null, so no validation runs.
 */
package com.soltevo.mobius.client.dialog;

import com.google.gwt.event.shared.EventBus;
import com.google.inject.Inject;

public class MessageDialogPresenter<V extends MessageDialogPresenter.MyView> extends AbstractPopupPresenter<MessageDialogPresenter.MyView, Object> {

    public static interface MyView extends AbstractPopupPresenter.MyView {
        void setMessage(String message);
        void setHeight(String height);
        void setWidth(String width);
    }

    @Inject
    public MessageDialogPresenter(EventBus eventBus, MyView view) {
        super(eventBus, view);
    }

    @Override
    protected Object gatherData() {
        return null;
    }
}
