/*
 * Message popup view: it renders a message as sanitised HTML and decides which button gets initial
 * focus. By default, the first focusable button added through the public addFooterButton becomes
 * the focus target. setFirstFocusable can override that choice.
 */
package com.soltevo.mobius.client.dialog;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.safehtml.shared.SimpleHtmlSanitizer;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Focusable;
import com.google.gwt.user.client.ui.HTML;
import com.soltevo.mobius.client.CommonMobiusResources;
import com.soltevo.mobius.client.i18n.MobiusConstants;
import com.soltevo.mobius.client.i18n.MobiusMessages;
import com.soltevo.mobius.client.validation.ViewValidator;

/**
* Simple message dialog used to alert users about some info.
*/
public class MessageDialogView extends AbstractPopupView implements MessageDialogPresenter.MyView {

    public interface Binder extends UiBinder<SimpleDialogPanel, MessageDialogView> {
        Binder uiBinder = GWT.create(Binder.class);
    }

    @UiField
    HTML messageLabel;
    /**
     * Stays null until a focusable button is added through addFooterButton or set explicitly.
     * While it is null, setFirstFocus does nothing.
     */
    Focusable firstFocusable;

    public MessageDialogView(EventBus eventBus, CommonMobiusResources resources,
            MobiusConstants constants, MobiusMessages messages, ViewValidator viewValidator) {
        super(eventBus, resources, constants, messages, viewValidator);

        initWidget(Binder.uiBinder.createAndBindUi(this));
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
        // The message is sanitised first and newlines are turned into line breaks afterwards, so
        // the inserted tags are not escaped. For example, "Saved\nDone" becomes "Saved<br />Done".
        messageLabel.setHTML(SimpleHtmlSanitizer.sanitizeHtml(message).asString().replace("\n", "<br />"));
    }

    @Override
    public Focusable getFirstFocusable() {
        return firstFocusable;
    }

    @Override
    public HasClickHandlers addFooterButton(String label) {
        HasClickHandlers button = super.addFooterButton(label);
        // Only the first focusable button is kept. Buttons added through addFooterButtonInternal
        // skip this override and are never recorded.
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
}
