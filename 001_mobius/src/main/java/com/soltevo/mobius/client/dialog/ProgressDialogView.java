/*
 * Progress popup view: it shows a message next to an image, over a glass overlay, with a single
 * footer button that the presenter uses to close the window. Initial focus is not set by default.
 * The background button is added through the internal method, so getFirstFocusable stays null
 * until addFooterButton or setFirstFocusable supplies a control.
 */
package com.soltevo.mobius.client.dialog;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Focusable;
import com.google.gwt.user.client.ui.HasVisibility;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.inject.Inject;
import com.soltevo.mobius.client.CommonMobiusResources;
import com.soltevo.mobius.client.i18n.MobiusConstants;
import com.soltevo.mobius.client.i18n.MobiusMessages;
import com.soltevo.mobius.client.validation.ViewValidator;

/**
* Progress dialog with a button to run the work in the background.
*/
public class ProgressDialogView extends AbstractPopupView implements ProgressDialogPresenter.MyView {

    public interface Binder extends UiBinder<SimpleDialogPanel, ProgressDialogView> {
        Binder uiBinder = GWT.create(Binder.class);
    }

    @UiField
    Image progressImage;
    @UiField
    Label progressLabel;
    SimpleDialogButton backgroundButton;
    Focusable firstFocusable;

    @Inject
    public ProgressDialogView(EventBus eventBus, CommonMobiusResources resources,
            MobiusConstants constants, MobiusMessages messages, ViewValidator viewValidator) {
        super(eventBus, resources, constants, messages, viewValidator);
        // The panel style must be injected before the UiBinder widgets are created and initWidget
        // is called, so the style rules exist when the panel is built.
        resources.simpleDialogPanelStyle().ensureInjected();
        initWidget(Binder.uiBinder.createAndBindUi(this));

        // The glass overlay covers the page behind the popup while progress is shown.
        asWidget().setGlassEnabled(true);
        progressImage.getElement().getStyle().setVerticalAlign(Style.VerticalAlign.MIDDLE);
        // Added after initWidget, because it needs the panel. Using the internal method leaves
        // firstFocusable unset.
        backgroundButton = addFooterButtonInternal(constants.runInBackground());
    }

    @Override
    public void setHeight(String height) {
        asWidget().setHeight(height);
    }

    @Override
    public void setWidth(String width) {
        asWidget().setWidth(width);
    }

    @Override
    public void setMessage(String message) {
        // Plain text, unlike MessageDialogView, so any markup in the message appears literally.
        progressLabel.setText(message);
    }

    @Override
    public Focusable getFirstFocusable() {
        return firstFocusable;
    }

    @Override
    public HasClickHandlers getBackgroundButton() {
        return backgroundButton;
    }

    @Override
    public HasClickHandlers addFooterButton(String label) {
        HasClickHandlers button = super.addFooterButton(label);
        if ((firstFocusable == null) && (button instanceof Focusable)) {
            firstFocusable = (Focusable) button;
        }
        return button;
    }

    /**
     * set if necessary
     */
    public void setFirstFocusable(Focusable focusable) {
        this.firstFocusable = focusable;
    }

    @Override
    public HasVisibility getBackgroundButtonVisibility() {
        // Returns the same button as getBackgroundButton, seen through its visibility interface,
        // so the presenter can show or hide it.
        return backgroundButton;
    }
}
