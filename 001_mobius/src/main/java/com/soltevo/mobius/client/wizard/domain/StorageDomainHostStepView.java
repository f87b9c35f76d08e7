/*
 * Offers two single-select lists, the data center and the host that mounts the new storage domain,
 * to the presenter. Each list is registered with the validator under its DomainProvisioningModel
 * key, so violations for that key are shown on that list.
 */
package com.soltevo.mobius.client.wizard.domain;

import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.soltevo.mobius.client.validation.ValidatableViewImpl;
import com.soltevo.mobius.client.validation.ViewValidator;
import com.soltevo.mobius.client.widget.HasSingleSelectList;
import com.soltevo.mobius.client.widget.SingleSelectListBox;
import com.soltevo.mobius.shared.DomainProvisioningModel;
import com.soltevo.mobius.shared.data.DataCenterDto;
import com.soltevo.mobius.shared.data.HostDto;

/**
 * Host step: the data center and the host that mounts the new storage domain.
 */
public class StorageDomainHostStepView extends ValidatableViewImpl implements StorageDomainHostStepPresenter.MyView {

    public interface Binder extends UiBinder<Widget, StorageDomainHostStepView> {
    }

    /**
     * Created here rather than by the template, so binding uses these generic instances.
     */
    @UiField(provided = true)
    SingleSelectListBox<DataCenterDto> dataCenterList = new SingleSelectListBox<DataCenterDto>();
    @UiField(provided = true)
    SingleSelectListBox<HostDto> hostList = new SingleSelectListBox<HostDto>();

    private final Widget widget;

    @Inject
    public StorageDomainHostStepView(Binder binder, ViewValidator viewValidator) {
        super(viewValidator);
        // Binding must run before the lists are registered for validation.
        widget = binder.createAndBindUi(this);
        // Data center violations are shown on this list, host violations on the next.
        addValidatedValueHolder(dataCenterList, DomainProvisioningModel.DATA_CENTER_KEY);
        addValidatedValueHolder(hostList, DomainProvisioningModel.HOST_KEY);
    }

    @Override
    public Widget asWidget() {
        return widget;
    }

    @Override
    public HasSingleSelectList<DataCenterDto> getDataCenterList() {
        return dataCenterList;
    }

    @Override
    public HasSingleSelectList<HostDto> getHostList() {
        return hostList;
    }
}
