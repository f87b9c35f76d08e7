package com.soltevo.mobius.client.core;

import com.google.gwt.event.shared.EventBus;
import com.google.inject.Inject;
import com.soltevo.mobius.client.dialog.OkMessageDialogPresenter;

/**
 * Message dialog with an OK button that closes it, for support information.
 */
public class SupportDialogPresenter extends OkMessageDialogPresenter {

    public interface MyView extends OkMessageDialogPresenter.MyView {
    }

    @Inject
    public SupportDialogPresenter(EventBus eventBus, MyView view) {
        super(eventBus, view);
    }
}
