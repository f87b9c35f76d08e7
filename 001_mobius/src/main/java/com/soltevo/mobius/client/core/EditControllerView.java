/*
 * Gives the add-controller form the edit presenter's view type and a title for changing a
 * controller. Layout, fields and validation all come from AddControllerView.
 */
package com.soltevo.mobius.client.core;

import com.google.gwt.event.shared.EventBus;
import com.google.inject.Inject;
import com.soltevo.mobius.client.CommonMobiusResources;
import com.soltevo.mobius.client.i18n.MobiusConstants;
import com.soltevo.mobius.client.i18n.MobiusMessages;
import com.soltevo.mobius.client.validation.ViewValidator;

/**
 * The add controller form, titled for changing a controller.
 */
public class EditControllerView extends AddControllerView implements EditControllerPresenter.MyView {

    @Inject
    public EditControllerView(EventBus eventBus, CommonMobiusResources resources,
                              AddControllerView.Binder uiBinder, MobiusConstants constants,
                              MobiusMessages messages, ViewValidator viewValidator) {
        super(eventBus, resources, uiBinder, constants, messages, viewValidator);
        // Set after the superclass constructor runs, so it replaces any title that constructor
        // sets.
        setTitle(constants.modifyStorageController());
    }
}
