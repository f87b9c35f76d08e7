/*
 * Provides the widgets for the deduplication dialog: read-only labels that the presenter fills
 * from the loaded configuration, and three checkboxes whose values and enabled flags the presenter
 * reads and sets. The template builds an OkCancelPanel root, and the constructor adds the help
 * title and text before making it this widget. The setters that take plain strings write them
 * straight into labels. Space saved is formatted in GB, and the two checkbox captions are worded
 * according to the starting state.
 */
package com.soltevo.mobius.client.dedup;

import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.Label;
import com.google.inject.Inject;
import com.soltevo.mobius.client.ByteConverter;
import com.soltevo.mobius.client.CommonMobiusResources;
import com.soltevo.mobius.client.core.OkCancelPanel;
import com.soltevo.mobius.client.core.OkCancelView;
import com.soltevo.mobius.client.i18n.MobiusConstants;
import com.soltevo.mobius.client.validation.ViewValidator;

public class DeduplicationView extends OkCancelView implements DeduplicationPresenter.MyView {
	public interface Binder extends UiBinder<OkCancelPanel, DeduplicationView> {
	}
	
	@UiField
	Label storageDomainLabel;
	
	@UiField
	Label volumeLabel;
	
	@UiField
	Label deduplicationStateLabel;
	
	@UiField
	Label deduplicationStatusLabel;
	
	@UiField
	Label spaceSavedLabel;
	
	@UiField
	Label percentSavedLabel;
	
	@UiField
	Label lastDeduplicationStartLabel;
	
	@UiField
	Label lastDeduplicationEndLabel;
	
	/**
	 * Caption text is set by setStartingDedupState, not by the template.
	 */
	@UiField
	Label deduplicationStateCheckboxLabel;
	
	@UiField
	CheckBox deduplicationStateCheckbox;
	
	@UiField
	Label deduplicationToggleCheckboxLabel;
	
	@UiField
	CheckBox deduplicationToggleCheckbox;
	
	@UiField
	CheckBox scanCheckbox;
	
	/**
	 * Kept so the caption setters can pick localized wording after construction.
	 */
	private MobiusConstants constants;

	@Inject
	public DeduplicationView(Binder uiBinder, ViewValidator validator,
		MobiusConstants constants, CommonMobiusResources resources) {
		super(validator, resources);
		this.constants = constants;
		
		// createAndBindUi fills every @UiField, so it must run before any setter uses those fields
		// and before initWidget wraps the panel.
		OkCancelPanel panel = uiBinder.createAndBindUi(this);
		panel.setHelpTitle(constants.dsdHelpTitle());
		panel.setHelpText(constants.dsdHelp());
		initWidget(panel);
	}
	
	@Override
	public HasValue<Boolean> getDedupState() {
		return deduplicationStateCheckbox;
	}

	@Override
	public HasValue<Boolean> getToggleDedup() {
		return deduplicationToggleCheckbox;
	}

	/**
	 * This is the same checkbox that getToggleDedup returns, so the presenter reads the value and
	 * sets the enabled state on one widget.
	 */
	@Override
	public HasEnabled getToggleDedupEnabled() {
		return deduplicationToggleCheckbox;
	}

	@Override
	public HasValue<Boolean> getScan() {
		return scanCheckbox;
	}

	/**
	 * Also the same checkbox as getScan, which lets getDedupAction ignore a scan box that is
	 * checked but disabled.
	 */
	@Override
	public HasEnabled getScanEnabled() {
		return scanCheckbox;
	}

	@Override
	public void setStorageDomainName(String sdName) {
		storageDomainLabel.setText(sdName);
	}

	@Override
	public void setVolumeName(String volumeName) {
		volumeLabel.setText(volumeName);
	}

	@Override
	public void setDeduplicationState(String state) {
		deduplicationStateLabel.setText(state);
	}

	@Override
	public void setDeduplicationStatus(String status) {
		deduplicationStatusLabel.setText(status);
	}

	@Override
	public void setSpaceSaved(long saved) {
		// The byte count is converted with ByteConverter in GB and then followed by the GB unit
		// name, so the text reads as a number, a space and the unit.
		spaceSavedLabel.setText(ByteConverter.format(saved, ByteConverter.Unit.GB) 
			+ " " +ByteConverter.Unit.GB); //$NON-NLS-1$
	}

	@Override
	public void setPercentSaved(String percentSaved) {
		percentSavedLabel.setText(percentSaved);
	}

	@Override
	public void setLastDeduplicationStart(String start) {
		lastDeduplicationStartLabel.setText(start);
	}

	@Override
	public void setLastDeduplicationEnd(String end) {
		lastDeduplicationEndLabel.setText(end);
	}
	
	/**
	 * The caption names what checking the box would do: it shows disable wording when
	 * deduplication is enabled and enable wording when it is not.
	 */
	@Override
	public void setStartingDedupState(boolean enabled) {
		if (enabled) {
			deduplicationStateCheckboxLabel.setText(constants.dsdDisableDeduplication());
		} else {
			deduplicationStateCheckboxLabel.setText(constants.dsdEnableDeduplication());
		}
	}
	
	/**
	 * Similarly, a running deduplication gets stop wording and an idle one gets start wording.
	 */
	@Override
	public void setStartingToggle(boolean started) {
		if (started) {
			deduplicationToggleCheckboxLabel.setText(constants.dsdStopDeduplication());
		} else {
			deduplicationToggleCheckboxLabel.setText(constants.dsdStartDeduplication());
		}
	}

}
