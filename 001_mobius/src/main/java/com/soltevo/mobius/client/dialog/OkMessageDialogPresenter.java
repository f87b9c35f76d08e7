/*
 * Presenter for a message popup with a single OK button that closes the popup. The click handler
 * is attached once, when the presenter is bound.
 */
package com.soltevo.mobius.client.dialog;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.shared.EventBus;
import com.google.inject.Inject;

/**
* Simple message dialog used to alert users about some info.
*/
public class OkMessageDialogPresenter extends MessageDialogPresenter<OkMessageDialogPresenter.MyView> {
    public static interface MyView extends MessageDialogPresenter.MyView {
        HasClickHandlers getOkButton();
    }

    @Inject
    public OkMessageDialogPresenter(EventBus eventBus, MyView view) {
        super(eventBus, view);
    }

    @Override
    public void onBind() {
        // Clicking OK only hides the view. No result is passed back to a caller.
        getView().getOkButton().addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                getView().hide();
            }});
    }

    @Override
    public MyView getView() {
        return (OkMessageDialogPresenter.MyView) super.getView();
    }
}
