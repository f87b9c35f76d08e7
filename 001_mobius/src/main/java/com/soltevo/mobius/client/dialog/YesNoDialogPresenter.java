package com.soltevo.mobius.client.dialog;

import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.shared.EventBus;
import com.google.inject.Inject;

/**
 * Message dialog asking a question; the caller adds the handlers of the Yes and No buttons.
 */
public class YesNoDialogPresenter extends MessageDialogPresenter<YesNoDialogPresenter.MyView> {
    public static interface MyView extends MessageDialogPresenter.MyView {
        HasClickHandlers getYesButton();

        HasClickHandlers getNoButton();
    }

    @Inject
    public YesNoDialogPresenter(EventBus eventBus, MyView view) {
        super(eventBus, view);
    }

    @Override
    public MyView getView() {
        return (YesNoDialogPresenter.MyView) super.getView();
    }
}
