/*
 * Resize dialog view. UiBinder builds the OkCancelPanel and fills the annotated fields. The labels
 * show volume and datastore details that the presenter sets after loading. The newDatastoreSize
 * box is the only input and is registered for validation. handleViolations extends the base check
 * by also switching the OK button on or off from its result.
 */
package com.soltevo.mobius.client.core;

import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.Label;
import com.google.inject.Inject;
import com.soltevo.mobius.client.CommonMobiusResources;
import com.soltevo.mobius.client.i18n.MobiusConstants;
import com.soltevo.mobius.client.validation.ViewValidator;
import com.soltevo.mobius.client.widget.HasValueWithUnits;
import com.soltevo.mobius.client.widget.LabelWithUnits;
import com.soltevo.mobius.client.widget.LongBoxWithUnits;

import java.util.Set;

import javax.validation.ConstraintViolation;

public class ResizeStorageDomainView 
	extends OkCancelView 
	implements ResizeStorageDomainPresenter.MyView {

	public interface Binder extends UiBinder<OkCancelPanel, ResizeStorageDomainView> {
	}
		
	@UiField Label volumeName;
	@UiField LabelWithUnits totalSize;
	@UiField LabelWithUnits usedSize;
	@UiField Label snapshotReserve;
	@UiField Label thinProvision;
	@UiField Label datastoreName;
	@UiField LabelWithUnits minDatastoreSize;
	@UiField LabelWithUnits maxDatastoreSize;
	@UiField LabelWithUnits currentDatastoreSize;
	@UiField LongBoxWithUnits newDatastoreSize;
	
	
	@Inject
	public ResizeStorageDomainView(Binder uiBinder,
		ViewValidator viewValidator,
		CommonMobiusResources resources,
		MobiusConstants constants) {
		
		super(viewValidator, resources);

		// The panel must be created and bound first. The help setters use the stored panel, and
		// addValidatedValueHolder uses newDatastoreSize, which binding fills.
		initWidget(uiBinder.createAndBindUi(this));
		
		setHelpTitle(constants.rsdTitle());
		setHelpText(constants.rsdHelpText());
		
		// The key "size" names the model property that the presenter's gatherData sets from this
		// box's raw value.
		addValidatedValueHolder(newDatastoreSize.getLongBox(), "size");
	}

	@Override
	public HasText getVolumeName() {
		return volumeName;
	}
	
	@Override
	public HasValueWithUnits getTotalSize() {
		return totalSize;
	}

	@Override
	public HasValueWithUnits getUsedSize() {
		return usedSize;
	}

	@Override
	public HasText getSnapshotReserve() {
		return snapshotReserve;
	}

	@Override
	public HasText isThinProvisionedFormat() {
		return thinProvision;
	}
	
	@Override
	public HasText getDatastoreName() {
		return datastoreName;
	}

	@Override
	public HasValueWithUnits getMinDatastoreSize() {
		return minDatastoreSize;
	}

	@Override
	public HasValueWithUnits getMaxDatastoreSize() {
		return maxDatastoreSize;
	}

	@Override
	public HasValueWithUnits getCurrentDatastoreSize() {
		return currentDatastoreSize;
	}

	@Override
	public HasValueWithUnits getNewDatastoreSize() {
		return newDatastoreSize;
	}

	@Override
	public <M> ViolationType handleViolations(Set<ConstraintViolation<M>> violations) {
		// Enable OK only when there is no error and validation is not
		// still in progress.
		ViolationType violationType = super.handleViolations(violations);
		// Any other result, such as a warning or no violations, enables OK. The base result is
		// returned unchanged so callers still see it.
		if (violationType != ViolationType.ERROR &&
			violationType != ViolationType.VALIDATING) {
			getOkButton().setCustomEnabled(true);
		}
		else {
			getOkButton().setCustomEnabled(false);
		}
		return violationType;
	}
}
