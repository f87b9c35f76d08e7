/*
 * Reuses the OK message dialog view unchanged, except that the header type is set to GUIDE.
 * SupportDialogPresenter drives it through the inherited view interface.
 */
package com.soltevo.mobius.client.core;

import com.google.gwt.event.shared.EventBus;
import com.google.inject.Inject;
import com.soltevo.mobius.client.CommonMobiusResources;
import com.soltevo.mobius.client.dialog.DialogType;
import com.soltevo.mobius.client.dialog.OkMessageDialogView;
import com.soltevo.mobius.client.i18n.MobiusConstants;
import com.soltevo.mobius.client.i18n.MobiusMessages;
import com.soltevo.mobius.client.validation.ViewValidator;

/**
 * Support message dialog, shown as a guide.
 */
public class SupportDialogView extends OkMessageDialogView implements SupportDialogPresenter.MyView {

    @Inject
    public SupportDialogView(EventBus eventBus, CommonMobiusResources resources,
            MobiusConstants constants, MobiusMessages messages, ViewValidator viewValidator) {
        super(eventBus, resources, constants, messages, viewValidator);
        // Set after the superclass constructor runs, so it overrides any type that constructor
        // chooses.
        setDialogType(DialogType.GUIDE);
    }
}
