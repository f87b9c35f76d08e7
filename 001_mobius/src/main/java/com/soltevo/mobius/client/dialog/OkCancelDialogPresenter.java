/*
 * Abstract base presenter for dialogs with OK and Cancel buttons. The view contract adds access to
 * both buttons. From its parent, it also hides itself when the server disconnects.
 */
package com.soltevo.mobius.client.dialog;

import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.shared.EventBus;

public abstract class OkCancelDialogPresenter<V extends OkCancelDialogPresenter.MyView, M> extends DisconnectPopupPresenter<OkCancelDialogPresenter.MyView, M> {
    public static interface MyView extends DisconnectPopupPresenter.MyView {
        HasClickHandlers getOkButton();

        HasClickHandlers getCancelButton();
    }

    /**
     * Constructor.
     *
     * @param eventBus The {@link EventBus}.
     * @param view The view.
     */
    public OkCancelDialogPresenter(EventBus eventBus, final OkCancelDialogPresenter.MyView view) {
        super(eventBus, view);
    }
}
