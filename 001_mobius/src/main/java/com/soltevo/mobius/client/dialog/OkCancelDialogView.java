/*
 * Base view for dialogs with OK and Cancel buttons. It creates both footer buttons whenever the
 * dialog panel is installed, and it makes OK the initial focus target. A subclass supplies the
 * panel by calling initWidget.
 */
package com.soltevo.mobius.client.dialog;

import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.ui.Focusable;
import com.soltevo.mobius.client.CommonMobiusResources;
import com.soltevo.mobius.client.i18n.MobiusConstants;
import com.soltevo.mobius.client.i18n.MobiusMessages;
import com.soltevo.mobius.client.validation.ViewValidator;

public abstract class OkCancelDialogView extends AbstractPopupView implements OkCancelDialogPresenter.MyView {
    /**
     * Both buttons are null until initWidget has run.
     */
    SimpleDialogButton okButton;
    SimpleDialogButton cancelButton;

    /**
     * Constructor.
     *
     * @param eventBus The {@link EventBus}.
     */
    public OkCancelDialogView(EventBus eventBus, CommonMobiusResources resources,
            MobiusConstants constants, MobiusMessages messages, ViewValidator viewValidator) {
        super(eventBus, resources, constants, messages, viewValidator);
    }

    @Override
    public HasClickHandlers getOkButton() {
        return okButton;
    }

    @Override
    public HasClickHandlers getCancelButton() {
        return cancelButton;
    }

    @Override
    public void initWidget(SimpleDialogPanel widget) {
        super.initWidget(widget);

        // Cancel is added before OK, which fixes their order in the footer. The internal method is
        // used so that no focus-tracking override is triggered.
        cancelButton = addFooterButtonInternal(constants.cancel());
        okButton = addFooterButtonInternal(constants.ok());
    }

    @Override
    public Focusable getFirstFocusable() {
        // On reveal, the base class sets deferred focus here, so Enter-key style use lands on OK.
        return okButton;
    }
}
