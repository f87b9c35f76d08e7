package com.soltevo.mobius.client.wizard;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.logical.shared.HasSelectionHandlers;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.event.shared.GwtEvent;
import com.gwtplatform.dispatch.shared.DispatchAsync;
import com.gwtplatform.mvp.client.annotations.ContentSlot;
import com.gwtplatform.mvp.client.proxy.Proxy;
import com.gwtplatform.mvp.client.proxy.RevealContentHandler;
import com.soltevo.mobius.client.core.OkCancelPresenter;
import com.soltevo.mobius.client.event.ValidatableValueChangedEvent;
import com.soltevo.mobius.client.i18n.MobiusMessages;
import com.soltevo.mobius.client.utils.NativeJSUtil;
import com.soltevo.mobius.client.validation.Validatable;
import com.soltevo.mobius.client.widget.HasEnabledClickHandlers;
import com.soltevo.mobius.shared.validation.ClientGroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.groups.Default;

/**
 * A wizard: its steps edit one model of type M, shown one at a time beside the list of step
 * titles. Next, Back and a click on an earlier step or on the next one move between them; a step
 * with errors cannot be left forwards. OK on the last step hands a copy of the model to onOk.
 */
public abstract class WorkflowWizardPresenter<M, P extends Proxy<?>>
        extends OkCancelPresenter<M, WorkflowWizardPresenter.MyView, P>
        implements SelectionHandler<Integer> {

    public interface MyView extends OkCancelPresenter.MyView {
        HasEnabledClickHandlers getNextButton();

        HasEnabledClickHandlers getPreviousButton();

        /**
         * Fires the index of the step the user clicks in the list.
         */
        HasSelectionHandlers<Integer> getStepList();

        void setStepTitles(List<String> titles);

        void setCurrentStep(int index);

        void setStepViolation(int index, Validatable.ViolationType type);

        void setDockWidth(String width);

        void setDockHeight(String height);
    }

    /**
     * Slot showing the current step.
     */
    @ContentSlot
    public static final GwtEvent.Type<RevealContentHandler<?>> TYPE_SetStepContent =
            new GwtEvent.Type<RevealContentHandler<?>>();

    private final List<StepEntryPresenter<?, M>> steps = new ArrayList<StepEntryPresenter<?, M>>();

    private final M wizardModel;

    private int currentStep = -1;

    public WorkflowWizardPresenter(EventBus eventBus, MyView view, P proxy, M wizardModel,
            MobiusMessages messages, DispatchAsync dispatcher, NativeJSUtil nativeUtil) {
        super(eventBus, view, proxy, messages, dispatcher, nativeUtil);
        this.wizardModel = wizardModel;
    }

    /**
     * Steps are shown in the order they are added; each edits the wizard's model.
     */
    protected void addStep(StepEntryPresenter<?, M> step) {
        step.setModel(wizardModel);
        steps.add(step);
    }

    /**
     * Called with a copy of the model when the user clicks OK on a valid last step.
     */
    protected abstract void onOk(M wizardModel);

    protected abstract M copyModel(M original);

    @Override
    protected void onBind() {
        super.onBind();
        List<String> titles = new ArrayList<String>();
        for (StepEntryPresenter<?, M> step : steps) {
            titles.add(step.getStepTitle());
        }
        getView().setStepTitles(titles);
        registerHandler(getView().getOkButton().addClickHandler(this));
        registerHandler(getView().getCancelButton().addClickHandler(this));
        registerHandler(getView().getNextButton().addClickHandler(this));
        registerHandler(getView().getPreviousButton().addClickHandler(this));
        registerHandler(getView().getStepList().addSelectionHandler(this));
    }

    @Override
    public void onReveal() {
        super.onReveal();
        if (currentStep < 0) {
            showStep(0);
        }
    }

    @Override
    public MyView getView() {
        return super.getView();
    }

    protected void setDockWidth(String width) {
        getView().setDockWidth(width);
    }

    protected void setDockHeight(String height) {
        getView().setDockHeight(height);
    }

    private void showStep(int index) {
        currentStep = index;
        StepEntryPresenter<?, M> step = steps.get(index);
        setInSlot(TYPE_SetStepContent, step);
        getView().setCurrentStep(index);
        getView().setHelpTitle(step.getHelpTitle());
        getView().setHelpText(step.getHelpMessage());
        getView().getPreviousButton().setCustomEnabled(index > 0);
        validateCurrentStep();
    }

    /**
     * Copies the current step's input into the model and shows its violations, those of the
     * model's constraints and the step's own. Returns the worst of them.
     */
    private Validatable.ViolationType validateCurrentStep() {
        StepEntryPresenter<?, M> step = steps.get(currentStep);
        step.updateModel();
        Set<ConstraintViolation<M>> violations = new HashSet<ConstraintViolation<M>>(
                getValidator().validate(wizardModel, Default.class, ClientGroup.class));
        violations.addAll(step.validate());
        Validatable.ViolationType type = step.getView().handleViolations(violations);
        getView().setStepViolation(currentStep, type);
        boolean valid = type != Validatable.ViolationType.ERROR && type != Validatable.ViolationType.VALIDATING;
        boolean last = currentStep == steps.size() - 1;
        getView().getNextButton().setCustomEnabled(!last);
        getView().getOkButton().setCustomEnabled(valid && last);
        return type;
    }

    @Override
    public void onValidatableValueChanged(ValidatableValueChangedEvent event) {
        if (currentStep >= 0) {
            validateCurrentStep();
        }
    }

    /**
     * Moving back is always allowed, moving forward only from a valid step and one step at a time.
     */
    @Override
    public void onSelection(SelectionEvent<Integer> event) {
        int index = event.getSelectedItem();
        if (index < currentStep) {
            steps.get(currentStep).updateModel();
            showStep(index);
        } else if (index == currentStep + 1) {
            next();
        }
    }

    /**
     * A step with errors is not left: its fields stay marked and a message says so.
     */
    private void next() {
        Validatable.ViolationType type = validateCurrentStep();
        if (type == Validatable.ViolationType.ERROR) {
            showMessage(messages.violationsFoundTitle(), messages.violationsFound() + " " + messages.correctErrors(),
                    "350px", "150px");
        } else if (type != Validatable.ViolationType.VALIDATING && currentStep < steps.size() - 1) {
            showStep(currentStep + 1);
        }
    }

    @Override
    public void onClick(ClickEvent event) {
        Object source = event.getSource();
        if (source.equals(getView().getNextButton())) {
            next();
        } else if (source.equals(getView().getPreviousButton())) {
            if (currentStep > 0) {
                steps.get(currentStep).updateModel();
                showStep(currentStep - 1);
            }
        } else if (source.equals(getView().getOkButton())) {
            Validatable.ViolationType type = validateCurrentStep();
            if (type != Validatable.ViolationType.ERROR && type != Validatable.ViolationType.VALIDATING) {
                onOk(copyModel(wizardModel));
            }
        } else if (source.equals(getView().getCancelButton())) {
            closeWindow();
        } else {
            super.onClick(event);
        }
    }
}
