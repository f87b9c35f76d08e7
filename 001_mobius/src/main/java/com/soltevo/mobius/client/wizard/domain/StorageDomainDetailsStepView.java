/*
 * UiBinder-backed view for the storage domain details step. The template binds most fields, while
 * the two drop-down lists are created in code and marked provided. The constructor builds the UI
 * and then registers each checked input with the validator under a property key. The getters hand
 * the widgets to the presenter through the MyView interfaces.
 */
package com.soltevo.mobius.client.wizard.domain;

import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.soltevo.mobius.client.utils.NamedAggregateWrapper;
import com.soltevo.mobius.client.validation.ValidatableViewImpl;
import com.soltevo.mobius.client.validation.ViewValidator;
import com.soltevo.mobius.client.widget.HasSingleSelectList;
import com.soltevo.mobius.client.widget.HasValueWithUnits;
import com.soltevo.mobius.client.widget.LongBoxWithUnits;
import com.soltevo.mobius.client.widget.SingleSelectListBox;
import com.soltevo.mobius.shared.volume.StorageDomainType;

public class StorageDomainDetailsStepView extends ValidatableViewImpl implements
		StorageDomainDetailsStepPresenter.MyView {

	public interface Binder extends UiBinder<Widget, StorageDomainDetailsStepView> {}
	Widget widget;
	
	@UiField LongBoxWithUnits domainSize;
	@UiField(provided=true) SingleSelectListBox<StorageDomainType> domainFunctionList;
	@UiField TextBox domainName;
	/**
	 * With provided=true, UiBinder uses the instance created here instead of constructing one from
	 * the template.
	 */
	@UiField(provided=true) SingleSelectListBox<NamedAggregateWrapper> aggregateList = new SingleSelectListBox<NamedAggregateWrapper>();
	@UiField CheckBox thinProvision;
	@UiField CheckBox autoGrow;
	@UiField LongBoxWithUnits growIncrement;
	@UiField LongBoxWithUnits maxDomainSize;
	
	@Inject
	public StorageDomainDetailsStepView(Binder binder,
			ViewValidator viewValidator) {
		super(viewValidator);
		// Build the drop down menus here
		domainFunctionList = new SingleSelectListBox<StorageDomainType>();
		
		widget = binder.createAndBindUi(this);
		// Registration follows binding so that the @UiField widgets are already set. The keys
		// mostly mirror model property names; the maxDomainSize widget is registered as
		// "maxGrowSize", matching the model's getMaxGrowSize.
		addValidatedValueHolder(domainName, "domainName");
		addValidatedValueHolder(aggregateList, "aggregate");
		// The inner LongBox is registered rather than the unit wrapper, so validation sees the
		// numeric entry itself.
		addValidatedValueHolder(domainSize.getLongBox(), "domainSize");
		addValidatedValueHolder(growIncrement.getLongBox(), "growIncrement");
		addValidatedValueHolder(maxDomainSize.getLongBox(), "maxGrowSize");
		addValidatedValueHolder(autoGrow, "autoGrow");
		addValidatedValueHolder(thinProvision, "thinProvision");
	}
	
	@Override
	public Widget asWidget() {
		// Returns the root widget produced by createAndBindUi in the constructor.
		return widget;
	}

	@Override
	public HasValueWithUnits getDomainSize() {
		return domainSize;
	}

	@Override
	public HasSingleSelectList<StorageDomainType> getDomainFunctions() {
		return domainFunctionList;
	}

	@Override
	public HasValue<String> getDomainName() {
		return domainName;
	}

	@Override
	public HasSingleSelectList<NamedAggregateWrapper> getAggregates() {
		return aggregateList;
	}

	@Override
	public HasValue<Boolean> getThinProvision() {
		return thinProvision;
	}

	@Override
	public HasValue<Boolean> getAutoGrow() {
		return autoGrow;
	}

	@Override
	public HasValueWithUnits getGrowIncrement() {
		return growIncrement;
	}

	@Override
	public HasValueWithUnits getMaxDomainSize() {
		return maxDomainSize;
	}

}
