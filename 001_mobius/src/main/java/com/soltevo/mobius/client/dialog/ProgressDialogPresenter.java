/*
 * Presenter for a progress popup with a button that closes the browser window. The work is meant
 * to carry on in the background. gatherData returns null, so no validation runs.
 */
package com.soltevo.mobius.client.dialog;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.ui.HasVisibility;
import com.google.inject.Inject;
import com.soltevo.mobius.client.utils.NativeJSUtil;

public class ProgressDialogPresenter extends AbstractPopupPresenter<ProgressDialogPresenter.MyView, Object> implements ClickHandler {
    public static interface MyView extends AbstractPopupPresenter.MyView {
        void setMessage(String message);
        void setHeight(String height);
        void setWidth(String width);

        HasClickHandlers getBackgroundButton();
        HasVisibility getBackgroundButtonVisibility();
    }

    private NativeJSUtil nativeUtil;

    @Inject
    public ProgressDialogPresenter(EventBus eventBus, MyView view, NativeJSUtil nativeUtil) {
        super(eventBus, view);
        this.nativeUtil = nativeUtil;
    }

    @Override
    public void onBind() {
        super.onBind();

        // registerHandler removes this click handler again when the presenter is unbound.
        registerHandler(getView().getBackgroundButton().addClickHandler(this));
    }

    @Override
    protected Object gatherData() {
        return null;
    }

    @Override
    public void onClick(ClickEvent event) {
        // The source is checked because this presenter is a general ClickHandler. Only clicks from
        // the background button close the window.
        if (event.getSource().equals(getView().getBackgroundButton())) {
            nativeUtil.closeWindow();
        }
    }
}
