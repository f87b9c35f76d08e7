/*
 * Supplies the widgets for the clone destination step: a label for the data center and three
 * single-select list boxes for cluster, host and affinity, built from a UiBinder template. The
 * presenter reads and fills these widgets through the MyView accessors.
 */
package com.soltevo.mobius.client.wizard.cloning;

import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.soltevo.mobius.client.i18n.MobiusConstants;
import com.soltevo.mobius.client.validation.ValidatableViewImpl;
import com.soltevo.mobius.client.validation.ViewValidator;
import com.soltevo.mobius.client.widget.HasSingleSelectList;
import com.soltevo.mobius.client.widget.SingleSelectListBox;
import com.soltevo.mobius.shared.VMAffinity;
import com.soltevo.mobius.shared.data.ClusterDto;
import com.soltevo.mobius.shared.data.HostDto;

public class CloneDestinationStepView extends ValidatableViewImpl implements CloneDestinationStepPresenter.MyView {

    public interface Binder extends UiBinder<Widget, CloneDestinationStepView> {}

    Widget widget;

    @UiField Label dataCenterLabel;
    /**
     * provided = true makes UiBinder use these already-built instances, which lets the generic
     * element types be fixed here.
     */
    @UiField(provided = true) SingleSelectListBox<ClusterDto> clusterList = new SingleSelectListBox<>();
    @UiField(provided = true) SingleSelectListBox<HostDto> hostList = new SingleSelectListBox<>();
    @UiField(provided = true) SingleSelectListBox<VMAffinity> affinityList = new SingleSelectListBox<>();
 
    @Inject
    public CloneDestinationStepView(final Binder binder, final ViewValidator viewValidator, final MobiusConstants constants) {
        super(viewValidator);
        // Must run before the validated holders are added, because it assigns the UiField widgets
        // they refer to.
        widget = binder.createAndBindUi(this);

        // Violations with property "dataCenter" or "cluster" are attached to these widgets; the
        // host and affinity lists are not registered.
        addValidatedValueHolder(dataCenterLabel, "dataCenter");
        addValidatedValueHolder(clusterList, "cluster");       
    }

    @Override
    public Widget asWidget() {
        return widget;
    }

    @Override
    public void setDataCenterLabel(final String text) {
        dataCenterLabel.setText(text);
    }

    @Override
    public HasSingleSelectList<ClusterDto> getClusterList() {
        return clusterList;
    }

    @Override
    public HasSingleSelectList<HostDto> getHostList() {
        return hostList;
    }

    @Override
    public HasSingleSelectList<VMAffinity> getAffinityList() {
        return affinityList;
    }

}
