/*
 * Builds the wizard frame from its UiBinder template and hands its buttons, step list, help labels
 * and dock sizing to the presenter through MyView. setStepTitles creates one clickable label per
 * title. A click on a label fires a SelectionEvent carrying that label's index through the private
 * StepList, which is the object getStepList returns, so presenter handlers must be added there.
 * setCurrentStep and setStepViolation only restyle the labels made by the latest setStepTitles
 * call, so titles must be set before either is used. Step content arrives through setInSlot under
 * the presenter's TYPE_SetStepContent slot.
 */
package com.soltevo.mobius.client.wizard;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.HasSelectionHandlers;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.soltevo.mobius.client.CommonMobiusResources;
import com.soltevo.mobius.client.dialog.SimpleDialogButton;
import com.soltevo.mobius.client.validation.Validatable;
import com.soltevo.mobius.client.validation.ValidatableViewImpl;
import com.soltevo.mobius.client.validation.ViewValidator;
import com.soltevo.mobius.client.widget.HasEnabledClickHandlers;

import java.util.ArrayList;
import java.util.List;

/**
 * Wizard page: the step titles on the left, the current step with its help in the middle, and
 * Previous, Next, OK and Cancel below.
 */
public class WorkflowWizardView extends ValidatableViewImpl implements WorkflowWizardPresenter.MyView {

    public interface Binder extends UiBinder<Widget, WorkflowWizardView> {
    }

    /**
     * Outer widget sized by setDockWidth and setDockHeight with CSS size strings.
     */
    @UiField
    Widget dock;
    /**
     * Panel showing the step labels; setStepTitles clears and refills it.
     */
    @UiField
    FlowPanel stepList;
    @UiField
    Label helpTitle;
    @UiField
    Label helpText;
    /**
     * Shows one step's widget at a time, because setWidget replaces whatever it held before.
     */
    @UiField
    SimplePanel stepContent;
    @UiField
    SimpleDialogButton previousButton;
    @UiField
    SimpleDialogButton nextButton;
    @UiField
    SimpleDialogButton okButton;
    @UiField
    SimpleDialogButton cancelButton;

    private final Widget widget;
    private final CommonMobiusResources.WizardCss css;
    /**
     * The same labels as stepList in the same order, so a label's position here is its step index
     * for setCurrentStep and setStepViolation.
     */
    private final List<Label> stepLabels = new ArrayList<Label>();
    /**
     * Created once, so handlers added through getStepList stay registered when setStepTitles
     * throws away the old labels and builds new ones.
     */
    private final StepList stepSelection = new StepList();

    @Inject
    public WorkflowWizardView(Binder binder, ViewValidator viewValidator, CommonMobiusResources resources) {
        super(viewValidator);
        css = resources.wizardCss();
        // Injects the wizard and validation style rules into the page so the class names set on
        // labels and fields take effect.
        css.ensureInjected();
        resources.validationCss().ensureInjected();
        // Binding fills the @UiField fields, so none of them may be used before this call.
        widget = binder.createAndBindUi(this);
    }

    @Override
    public Widget asWidget() {
        return widget;
    }

    @Override
    public void setInSlot(Object slot, Widget content) {
        // Compares by identity with the presenter's slot object; content for any other slot is
        // ignored.
        if (slot == WorkflowWizardPresenter.TYPE_SetStepContent) {
            stepContent.setWidget(content);
        }
    }

    @Override
    public HasEnabledClickHandlers getOkButton() {
        return okButton;
    }

    @Override
    public HasEnabledClickHandlers getCancelButton() {
        return cancelButton;
    }

    @Override
    public HasEnabledClickHandlers getNextButton() {
        return nextButton;
    }

    @Override
    public HasEnabledClickHandlers getPreviousButton() {
        return previousButton;
    }

    @Override
    public HasSelectionHandlers<Integer> getStepList() {
        return stepSelection;
    }

    @Override
    public void setHelpTitle(String title) {
        helpTitle.setText(title);
    }

    @Override
    public void setHelpText(String text) {
        helpText.setText(text);
    }

    @Override
    public void setStepTitles(List<String> titles) {
        // Both lists are cleared together so they stay aligned index for index.
        stepList.clear();
        stepLabels.clear();
        for (int i = 0; i < titles.size(); i++) {
            // A final copy per pass, so each handler keeps its own step number instead of sharing
            // the loop variable.
            final int index = i;
            Label label = new Label(titles.get(i));
            label.setStyleName(css.wizardStep());
            label.addClickHandler(new ClickHandler() {
                @Override
                public void onClick(ClickEvent event) {
                    // Fires through stepSelection's HandlerManager, so every handler added via
                    // getStepList receives this label's index.
                    SelectionEvent.fire(stepSelection, index);
                }
            });
            stepLabels.add(label);
            stepList.add(label);
        }
    }

    @Override
    public void setCurrentStep(int index) {
        for (int i = 0; i < stepLabels.size(); i++) {
            Label label = stepLabels.get(i);
            // Each class is added or removed on every label, so no stale state is left. For
            // current step 2 of labels 0 to 4: label 2 is selected, the rest deselected, and only
            // label 4 is unclickable (4 > 2 + 1), so the next step, 3, stays clickable.
            label.setStyleName(css.selected(), i == index);
            label.setStyleName(css.deselected(), i != index);
            label.setStyleName(css.unclickable(), i > index + 1);
        }
    }

    @Override
    public void setStepViolation(int index, Validatable.ViolationType type) {
        // The index must lie within the latest title list, or get throws. At most one of the three
        // classes remains; a type matching none of them, such as null, removes all three.
        Label label = stepLabels.get(index);
        label.setStyleName(css.error(), type == Validatable.ViolationType.ERROR);
        label.setStyleName(css.warning(), type == Validatable.ViolationType.WARNING);
        label.setStyleName(css.validating(), type == Validatable.ViolationType.VALIDATING);
    }

    @Override
    public void setDockWidth(String width) {
        dock.setWidth(width);
    }

    @Override
    public void setDockHeight(String height) {
        dock.setHeight(height);
    }

    /**
     * Source of the step list's selection events.
     */
    private static class StepList implements HasSelectionHandlers<Integer> {
        /**
         * The StepList itself is the event source, so handlers see it as the sender.
         */
        private final com.google.gwt.event.shared.HandlerManager handlers =
                new com.google.gwt.event.shared.HandlerManager(this);

        @Override
        public HandlerRegistration addSelectionHandler(SelectionHandler<Integer> handler) {
            return handlers.addHandler(SelectionEvent.getType(), handler);
        }

        @Override
        public void fireEvent(GwtEvent<?> event) {
            handlers.fireEvent(event);
        }
    }
}
