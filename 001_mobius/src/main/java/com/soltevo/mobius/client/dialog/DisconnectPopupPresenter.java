/*
 * Popup presenter that closes itself when the server connection is lost. It subscribes to
 * ServerDisconnectedEvent when bound. On that event it stops any progress display and hides the
 * view. gatherData returns null, so live validation stays off unless a subclass overrides it.
 */
package com.soltevo.mobius.client.dialog;

import com.google.gwt.event.shared.EventBus;
import com.google.inject.Inject;
import com.soltevo.mobius.client.event.ServerDisconnectedEvent;

public class DisconnectPopupPresenter<V extends DisconnectPopupPresenter.MyView, M> extends AbstractPopupPresenter<DisconnectPopupPresenter.MyView, M> implements ServerDisconnectedEvent.ServerDisconnectedHandler {
    @Inject
    protected OkMessageDialogPresenter dialogPresenter;

    public static interface MyView extends AbstractPopupPresenter.MyView {
    }

    @Inject
    public DisconnectPopupPresenter(EventBus eventBus, MyView view) {
        super(eventBus, view);
    }

    @Override
    public void onBind() {
        super.onBind();
        // addRegisteredHandler ties the subscription to the presenter's binding, so it is removed
        // when the presenter is unbound.
        addRegisteredHandler(ServerDisconnectedEvent.getType(), this);
    }

    /**
     * Stop progress and hide myself
     */
    @Override
    public void onServerDisconnected(ServerDisconnectedEvent event) {
        // Progress is stopped before hiding, so the original content and footer are back in place
        // if the popup is shown again.
        getView().stopProgress();
        getView().hide();
    }

    @Override
    protected M gatherData() {
        return null;
    }
}
