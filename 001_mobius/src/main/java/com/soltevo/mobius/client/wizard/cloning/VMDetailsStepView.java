/*
 * Lays out the clone details form from its template and hands each field to the presenter as a
 * HasValue or HasText. Each input is registered with the validator under the CloningModel key of
 * the value it edits, so violations for that key are shown on that field. The sample names area is
 * read-only and filled by the presenter.
 */
package com.soltevo.mobius.client.wizard.cloning;

import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.IntegerBox;
import com.google.gwt.user.client.ui.LongBox;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.soltevo.mobius.client.validation.ValidatableViewImpl;
import com.soltevo.mobius.client.validation.ViewValidator;
import com.soltevo.mobius.shared.CloningModel;

/**
 * Form of the clone details step.
 */
public class VMDetailsStepView extends ValidatableViewImpl implements VMDetailsStepPresenter.MyView {

    public interface Binder extends UiBinder<Widget, VMDetailsStepView> {
    }

    @UiField
    IntegerBox numberOfClones;
    @UiField
    TextBox cloneName;
    /**
     * First number in the clone names; the increment field sets the step between them.
     */
    @UiField
    IntegerBox startingCloneNumber;
    @UiField
    IntegerBox cloneIncrement;
    @UiField
    IntegerBox virtualProcessors;
    /**
     * Holds memory in MB; the presenter converts to and from the model's unit.
     */
    @UiField
    LongBox memorySize;
    @UiField
    CheckBox powerOn;
    /**
     * Not registered for validation, since it only shows derived names.
     */
    @UiField
    TextArea sampleCloneNames;

    private final Widget widget;

    @Inject
    public VMDetailsStepView(Binder binder, ViewValidator viewValidator) {
        super(viewValidator);
        // Binding fills the @UiField fields, so it must run before the calls below use them.
        widget = binder.createAndBindUi(this);
        // Users cannot type here; only setText from the presenter changes it.
        sampleCloneNames.setReadOnly(true);
        // Each key ties model violations to the field that edits that value.
        addValidatedValueHolder(numberOfClones, CloningModel.NUMBER_OF_CLONES_KEY);
        addValidatedValueHolder(cloneName, CloningModel.CLONE_NAME_KEY);
        addValidatedValueHolder(startingCloneNumber, CloningModel.STARTING_CLONE_NUMBER_KEY);
        addValidatedValueHolder(cloneIncrement, CloningModel.CLONE_INCREMENT_NUMBER_KEY);
        addValidatedValueHolder(virtualProcessors, CloningModel.VIRTUAL_PROCESSORS_KEY);
        addValidatedValueHolder(memorySize, CloningModel.MEMORY_SIZE_KEY);
        addValidatedValueHolder(powerOn, CloningModel.POWER_ON_KEY);
    }

    @Override
    public Widget asWidget() {
        return widget;
    }

    @Override
    public HasValue<Integer> getNumberOfClones() {
        return numberOfClones;
    }

    @Override
    public HasValue<String> getCloneName() {
        return cloneName;
    }

    @Override
    public HasValue<Integer> getStartingCloneNumber() {
        return startingCloneNumber;
    }

    @Override
    public HasValue<Integer> getCloneIncrement() {
        return cloneIncrement;
    }

    @Override
    public HasValue<Integer> getVirtualProcessors() {
        return virtualProcessors;
    }

    @Override
    public HasValue<Long> getMemorySize() {
        return memorySize;
    }

    @Override
    public HasValue<Boolean> getPowerOn() {
        return powerOn;
    }

    @Override
    public HasText getSampleCloneNames() {
        return sampleCloneNames;
    }
}
