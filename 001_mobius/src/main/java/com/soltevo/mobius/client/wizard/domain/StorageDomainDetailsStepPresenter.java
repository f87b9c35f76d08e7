/*
 * Wizard step where the user sets the storage domain's name, function, aggregate, size and growth
 * settings. On bind, the three size fields are attached to a UnitManager that starts in GB, so a
 * unit change reaches them together along with this presenter and the aggregate list. The
 * auto-grow checkbox is also wired to enable or disable the growth fields. On reveal, the view is
 * filled from the model: the active controller's aggregates, the domain functions allowed for the
 * chosen data center, and the stored values. updateModel reads every field back, keeps the engine
 * host only for ISO domains, and fixes the storage domain count at one.
 */
package com.soltevo.mobius.client.wizard.domain;

import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.ui.HasValue;
import com.google.inject.Inject;
import com.gwtplatform.dispatch.shared.DispatchAsync;
import com.gwtplatform.mvp.client.View;
import com.soltevo.mobius.client.ByteConverter;
import com.soltevo.mobius.client.core.UnitManager;
import com.soltevo.mobius.client.event.UnitChangedEvent;
import com.soltevo.mobius.client.event.ValidatableValueChangedEvent;
import com.soltevo.mobius.client.i18n.MobiusConstants;
import com.soltevo.mobius.client.i18n.MobiusMessages;
import com.soltevo.mobius.client.utils.NamedAggregateWrapper;
import com.soltevo.mobius.client.utils.NativeJSUtil;
import com.soltevo.mobius.client.validation.Validatable;
import com.soltevo.mobius.client.widget.HasSingleSelectList;
import com.soltevo.mobius.client.widget.HasValueWithUnits;
import com.soltevo.mobius.client.wizard.UpdateControllerStepEntryPresenter;
import com.soltevo.mobius.shared.DomainProvisioningModel;
import com.soltevo.mobius.shared.RHEVServerInfo;
import com.soltevo.mobius.shared.data.ProvisioningController;
import com.soltevo.mobius.shared.data.StorageDomainDto;
import com.soltevo.mobius.shared.util.Utils;
import com.soltevo.mobius.shared.volume.StorageDomainType;
import com.soltevo.offtap.data.NtapAggregate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class StorageDomainDetailsStepPresenter extends UpdateControllerStepEntryPresenter<StorageDomainDetailsStepPresenter.MyView,
		DomainProvisioningModel> 
		implements UnitChangedEvent.UnitChangedHandler, ValueChangeHandler<Boolean> {

	private final MobiusConstants constants;
	/**
	 * Parsed once from the page origin at construction; it is written into the model only when the
	 * chosen domain type is ISO.
	 */
	private final String rhevEngineHost;
	/**
	 * Field initializers run after super(...) returns, so getEventBus() already sees the bus
	 * passed to the constructor.
	 */
	private final UnitManager unitManager = new UnitManager(ByteConverter.Unit.GB, getEventBus());
	
	public interface MyView extends Validatable, View {
		HasValueWithUnits getDomainSize();

		HasSingleSelectList<StorageDomainType> getDomainFunctions();

		HasValue<String> getDomainName();

		HasSingleSelectList<NamedAggregateWrapper> getAggregates();

		HasValue<Boolean> getThinProvision();

		HasValue<Boolean> getAutoGrow();

		HasValueWithUnits getGrowIncrement();

		HasValueWithUnits getMaxDomainSize();
	}

	@Inject
	public StorageDomainDetailsStepPresenter(DispatchAsync dispatcher,
			EventBus eventBus,
			MyView view,
			DomainProvisioningModel model,
			MobiusMessages messages,
			MobiusConstants constants,
			NativeJSUtil nativeJSutil,
			RHEVServerInfo serverInfo) {
		super(eventBus, view, messages, dispatcher, serverInfo);
		setModel(model);
		this.rhevEngineHost = Utils.parseHost(nativeJSutil.getOrigin());
		this.constants = constants;
		
		setStepTitle(constants.dpwStorageDomainDetails());
		setHelpTitle(constants.dpwStorageDomainDetailsHelpTitle());
		setHelpMessage(constants.dpwStorageDomainDetailsHelpMessage());
	}
	
	@Override
	public void onBind() {
		super.onBind();
		unitManager.addHasUnits(getView().getDomainSize());
		unitManager.addHasUnits(getView().getGrowIncrement());
		unitManager.addHasUnits(getView().getMaxDomainSize());
		unitManager.addUnitChangedHandler(this);
		unitManager.addUnitChangedHandler(getView().getAggregates());
		unitManager.setUnit(unitManager.getUnit());
		// registerHandler ties the checkbox listener to the presenter's binding, so GWTP removes
		// it on unbind.
		registerHandler(getView().getAutoGrow().addValueChangeHandler(this));
	}
	
	@Override
	public void onReveal() {
		super.onReveal();
		ProvisioningController controller = model.getActiveController();
		// With no active controller, or one without aggregates, the model's aggregate is cleared
		// and the list is emptied instead.
		if (controller != null && !controller.getAggregates().isEmpty()) {
			Collection<NtapAggregate> aggrList = controller.getAggregates().values();
			NtapAggregate aggregate = model.getAggregate();
			// Falls back to the first aggregate when the model holds none, so the list always
			// opens with a selection.
			if (aggregate == null) {
				aggregate = aggrList.iterator().next();
			}
			List<NamedAggregateWrapper> aggregateList = NamedAggregateWrapper.wrapAggregates(aggrList, unitManager, constants);

			getView().getAggregates().setSelectableList(aggregateList);
			getView().getAggregates().setValue(new NamedAggregateWrapper(aggregate));
		} else {
			model.setAggregate(null);
			getView().getAggregates().setSelectableList(Collections.<NamedAggregateWrapper> emptyList());
		}
		
		// Data is always offered; ISO and export are added only when the chosen data center's name
		// is in dataCentersWithDomain and it has no domain of that type yet. For example, a listed
		// data center that already has an ISO domain but no export domain yields [data, export].
		List<StorageDomainType> domainFunctionList = new ArrayList<StorageDomainType>();
		domainFunctionList.add(StorageDomainType.data);
		if (model.getDataCenter() != null) {
			boolean isoExists = false;
			if (model.getIsoStorageDomains() != null) {
				for (StorageDomainDto domain : model.getIsoStorageDomains()) {
					// The ISO and export lists are matched by data-center id, while the check
					// below matches by data-center name.
					if (model.getDataCenter().getId().equals(domain.getDataCenterId())) {
						isoExists = true;
					}
				}
			}
			
			boolean exportExists = false;
			
			if (model.getExportStorageDomains() != null) {
				for (StorageDomainDto domain : model.getExportStorageDomains()) {
					if (model.getDataCenter().getId().equals(domain.getDataCenterId())) {
						exportExists = true;
					}
				}
			}

			if (model.getDataCentersWithDomain().contains(model.getDataCenter().getName())) {
				if (!isoExists) {
					domainFunctionList.add(StorageDomainType.iso);
				}
				if (!exportExists) {
					domainFunctionList.add(StorageDomainType.export);
				}
			}
		}
		
		getView().getDomainFunctions().setSelectableList(domainFunctionList);
		getView().getDomainFunctions().setValue(model.getDomainType());
		
		getView().getDomainName().setValue(model.getDomainName());
		getView().getDomainSize().setRawValue(model.getDomainSize());
		getView().getGrowIncrement().setRawValue(model.getGrowIncrement());
		getView().getAutoGrow().setValue(model.isAutoGrow());
		getView().getThinProvision().setValue(model.isThinProvision());
		getView().getMaxDomainSize().setRawValue(model.getMaxGrowSize());
		
		// CheckBox.setValue(Boolean) does not fire a value change event, so onValueChange does not
		// run here, and the disabled state for a model without auto-grow has to be applied
		// directly.
		if (!model.isAutoGrow()) {
			getView().getGrowIncrement().setEnabled(false);
			getView().getMaxDomainSize().setEnabled(false);
		}
	}
	
	@Override
	public void updateModel() {
		NamedAggregateWrapper aggregateWrapper = getView().getAggregates().getValue();
		// A missing selection stores a null aggregate instead of keeping the previous one.
		model.setAggregate(aggregateWrapper == null ? null : aggregateWrapper.getAggregate());
		model.setDomainName(getView().getDomainName().getValue());
		model.setDomainType(getView().getDomainFunctions().getValue());
		// Clearing the host for other types removes a value left behind if the user first picked
		// ISO and then switched away.
		if (model.getDomainType() == StorageDomainType.iso) {
			model.setRhevEngineHost(rhevEngineHost);
		} else {
			model.setRhevEngineHost(null);
		}
		model.setDomainSize(getView().getDomainSize().getRawValue());
		model.setGrowIncrement(getView().getGrowIncrement().getRawValue());
		model.setAutoGrow(getView().getAutoGrow().getValue());
		model.setThinProvision(getView().getThinProvision().getValue());
		model.setMaxGrowSize(getView().getMaxDomainSize().getRawValue());
		// The unit is stored next to the raw sizes taken from the three unit-aware fields.
		model.setUnit(unitManager.getUnit());
		// This step always provisions exactly one domain.
		model.setStorageDomainCount(1);
	}
	
	@Override
	public void onUnitChanged(UnitChangedEvent event) {
		// A unit change alters how the size fields read, so a validation event is fired to have
		// the step re-checked.
		ValidatableValueChangedEvent.fire(getEventBus());
	}

	@Override
	public void onValueChange(ValueChangeEvent<Boolean> event) {
		// Switched the autogrow value
		getView().getGrowIncrement().setEnabled(event.getValue());
		getView().getMaxDomainSize().setEnabled(event.getValue());
	}
}
