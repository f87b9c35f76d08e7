/*
 * Message popup view with one OK button, added after the message panel is built. OK is the initial
 * focus target.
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
* Simple message dialog used to alert users about some info.
*/
public class OkMessageDialogView extends MessageDialogView implements OkMessageDialogPresenter.MyView {
    SimpleDialogButton okButton;

    @Inject
    public OkMessageDialogView(EventBus eventBus, CommonMobiusResources resources,
            MobiusConstants constants, MobiusMessages messages, ViewValidator viewValidator) {
        super(eventBus, resources, constants, messages, viewValidator);

        // The parent constructor has already called initWidget, so the panel exists here. The
        // internal method bypasses the parent's focus tracking, which is why getFirstFocusable is
        // overridden below.
        okButton = addFooterButtonInternal(constants.ok());
    }

    @Override
    public HasClickHandlers getOkButton() {
        return okButton;
    }

    @Override
    public Focusable getFirstFocusable() {
        return okButton;
    }
}
