/*
 * Binds the controller step's UiBinder template and exposes its widgets to the presenter through
 * MyView. The three lists are registered with the inherited validation support under their model
 * keys, with vFilerList and vServerList sharing V_CONTROLLER_KEY. The optional controls start
 * hidden and cleared. The presenter reveals them with showVFilers or showVServers and resets them
 * with clearControllerOptions.
 */
package com.soltevo.mobius.client.wizard;

import com.google.gwt.event.logical.shared.HasValueChangeHandlers;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.soltevo.mobius.client.validation.ValidatableViewImpl;
import com.soltevo.mobius.client.validation.ViewValidator;
import com.soltevo.mobius.client.widget.HasSingleSelectList;
import com.soltevo.mobius.client.widget.SingleSelectListBox;
import com.soltevo.mobius.shared.ControllerModel;
import com.soltevo.mobius.shared.data.ProvisioningController;

import java.util.Map;

/**
 * Controller step: the target controller, then its vServers or, in a vFiler context, its
 * vFilers.
 */
public class StorageControllerDetailsStepView extends ValidatableViewImpl
        implements StorageControllerDetailsStepPresenter.MyView {

    public interface Binder extends UiBinder<Widget, StorageControllerDetailsStepView> {
    }

    /**
     * provided = true makes UiBinder use this already built list, so it must exist before
     * createAndBindUi runs, as the initializer here ensures.
     */
    @UiField(provided = true)
    SingleSelectListBox<ProvisioningController> targetStorageControllerList =
            new SingleSelectListBox<ProvisioningController>();
    @UiField
    CheckBox vFilerContext;
    @UiField
    Label vFilerLabel;
    @UiField(provided = true)
    SingleSelectListBox<ProvisioningController> vFilerList = new SingleSelectListBox<ProvisioningController>();
    @UiField
    Label vServerLabel;
    @UiField(provided = true)
    SingleSelectListBox<ProvisioningController> vServerList = new SingleSelectListBox<ProvisioningController>();

    private final Widget widget;

    @Inject
    public StorageControllerDetailsStepView(Binder binder, ViewValidator viewValidator) {
        super(viewValidator);
        // The UiField members are filled here, so the calls below, which touch vFilerContext and
        // the labels, must come after it.
        widget = binder.createAndBindUi(this);
        addValidatedValueHolder(targetStorageControllerList, ControllerModel.CONTROLLER_KEY);
        addValidatedValueHolder(vFilerList, ControllerModel.V_CONTROLLER_KEY);
        addValidatedValueHolder(vServerList, ControllerModel.V_CONTROLLER_KEY);
        // The optional controls stay hidden until the presenter shows them.
        clearControllerOptions();
    }

    @Override
    public Widget asWidget() {
        return widget;
    }

    @Override
    public HasSingleSelectList<ProvisioningController> getTargetStorageControllerList() {
        return targetStorageControllerList;
    }

    /**
     * Shows the map's values as the list's entries, e.g. a loading text until the controllers
     * arrive.
     */
    @Override
    public void setTargetStorageControllers(Map<String, String> storageControllers) {
        // The list's own clear also empties its items. The entries added below are text only, so
        // getValue returns null until setSelectableList is used.
        targetStorageControllerList.clear();
        for (Map.Entry<String, String> entry : storageControllers.entrySet()) {
            // The map value becomes the shown text, and the key becomes the entry's ListBox value.
            targetStorageControllerList.addItem(entry.getValue(), entry.getKey());
        }
    }

    @Override
    public HasValue<Boolean> isVFilerContext() {
        return vFilerContext;
    }

    /**
     * The same CheckBox serves both as the value and as the source of change events.
     */
    @Override
    public HasValueChangeHandlers<Boolean> getVFilerContextHandlers() {
        return vFilerContext;
    }

    @Override
    public HasSingleSelectList<ProvisioningController> getVFilerList() {
        return vFilerList;
    }

    @Override
    public HasSingleSelectList<ProvisioningController> getVServerList() {
        return vServerList;
    }

    @Override
    public void showVFilers() {
        // The checkbox is shown only along with the vFiler list; showVServers leaves it hidden.
        vFilerContext.setVisible(true);
        vFilerLabel.setVisible(true);
        vFilerList.setVisible(true);
    }

    @Override
    public void showVServers() {
        vServerLabel.setVisible(true);
        vServerList.setVisible(true);
    }

    @Override
    public void clearControllerOptions() {
        // Reset without firing events before hiding, so no value change handler runs and a later
        // showVFilers starts unchecked.
        vFilerContext.setValue(false);
        vFilerContext.setVisible(false);
        vFilerLabel.setVisible(false);
        vFilerList.clear();
        vFilerList.setVisible(false);
        vServerLabel.setVisible(false);
        vServerList.clear();
        vServerList.setVisible(false);
    }
}
