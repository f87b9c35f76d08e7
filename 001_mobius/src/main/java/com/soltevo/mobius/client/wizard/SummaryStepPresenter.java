/*
 * Final wizard step that shows the model's summary as SummaryItem rows in the view's data display.
 * On reveal it first runs the inherited controller refresh and progress handling, then rebuilds
 * the rows from the model.
 */
package com.soltevo.mobius.client.wizard;

import com.google.gwt.event.shared.EventBus;
import com.google.gwt.view.client.HasData;
import com.google.gwt.view.client.ListDataProvider;
import com.google.inject.Inject;
import com.gwtplatform.dispatch.shared.DispatchAsync;
import com.gwtplatform.mvp.client.View;
import com.soltevo.mobius.client.i18n.MobiusConstants;
import com.soltevo.mobius.client.i18n.MobiusMessages;
import com.soltevo.mobius.client.validation.Validatable;
import com.soltevo.mobius.shared.ControllerModel;
import com.soltevo.mobius.shared.RHEVServerInfo;

public class SummaryStepPresenter<M extends ControllerModel> extends
			UpdateControllerStepEntryPresenter<SummaryStepPresenter.MyView, M> {

	public static interface MyView extends Validatable, View {

		HasData<SummaryItem> getSummaryData();
	}

	/**
	 * Backing list for the view's display. Changes to its list reach the display attached in
	 * onBind.
	 */
	private final ListDataProvider<SummaryItem> summaryProvider;
	private final MobiusConstants constants;

	@Inject
	public SummaryStepPresenter(EventBus eventBus, MyView view, MobiusMessages messages,
					MobiusConstants constants,
					DispatchAsync dispatcher,
					ListDataProvider<SummaryItem> summaryProvider,
					RHEVServerInfo serverInfo) {
		super(eventBus, view, messages, dispatcher, serverInfo);

		this.constants = constants;
		setStepTitle(constants.wizSummary());
		setHelpTitle(constants.wizSummaryHelpTitle());
		setHelpMessage(constants.wizSummaryHelpMessage());

		this.summaryProvider = summaryProvider;
	}

	@Override
	public void onBind() {
        // Attaches the view's display so later list changes in onReveal show up in it.
        summaryProvider.addDataDisplay(getView().getSummaryData());
	}

	@Override
	public void onReveal() {
		// starts a refresh of the controller and vFiler if needed
		super.onReveal();
		// Clearing before adding keeps rows from piling up across repeated reveals. The rows
		// reflect the model as it stands when the page is revealed.
		summaryProvider.getList().clear();
		summaryProvider.getList().addAll(model.getSummary(constants));
	}


	@Override
	public void updateModel() {
		// nothing to do
	}
}
