/*
 * Turns the message dialog view into a question dialog by adding No and Yes footer buttons and
 * handing them to the presenter as click sources. The caller of the presenter attaches what each
 * button does; this view only reports Yes as its first focusable widget.
 */
package com.soltevo.mobius.client.dialog;

import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.ui.Focusable;
import com.google.inject.Inject;
import com.soltevo.mobius.client.CommonMobiusResources;
import com.soltevo.mobius.client.i18n.MobiusConstants;
import com.soltevo.mobius.client.i18n.MobiusMessages;
import com.soltevo.mobius.client.validation.ViewValidator;

/**
 * Message dialog with Yes and No buttons.
 */
public class YesNoDialogView extends MessageDialogView implements YesNoDialogPresenter.MyView {
    /**
     * Package-private and set only once, in the constructor.
     */
    SimpleDialogButton yesButton;
    SimpleDialogButton noButton;

    @Inject
    public YesNoDialogView(EventBus eventBus, CommonMobiusResources resources,
            MobiusConstants constants, MobiusMessages messages, ViewValidator viewValidator) {
        super(eventBus, resources, constants, messages, viewValidator);

        // Added in the order OkCancelDialogView adds Cancel and OK.
        noButton = addFooterButtonInternal(constants.no());
        yesButton = addFooterButtonInternal(constants.yes());
    }

    @Override
    public HasClickHandlers getYesButton() {
        return yesButton;
    }

    @Override
    public HasClickHandlers getNoButton() {
        return noButton;
    }

    @Override
    public Focusable getFirstFocusable() {
        // Yes, not No, is reported as the first focusable widget, even though No is added first.
        return yesButton;
    }
}
