/*
 * Edits the clone settings: the count, base name, starting number, increment, processors, memory
 * and whether the clones start. onReveal copies the model into the view, and updateModel copies
 * the view back, converting memory between the model's unit and MB with ByteConverter. Both paths
 * end in showSampleNames, which lists at most five names built by Utils.buildCloneNames from the
 * model's current values.
 */
package com.soltevo.mobius.client.wizard.cloning;

import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.HasValue;
import com.google.inject.Inject;
import com.gwtplatform.mvp.client.View;
import com.soltevo.mobius.client.ByteConverter;
import com.soltevo.mobius.client.i18n.MobiusConstants;
import com.soltevo.mobius.client.i18n.MobiusMessages;
import com.soltevo.mobius.client.validation.Validatable;
import com.soltevo.mobius.client.wizard.StepEntryPresenter;
import com.soltevo.mobius.shared.CloningModel;
import com.soltevo.mobius.shared.util.Utils;

import java.util.List;

/**
 * Cloning step for the clones themselves: how many, their names, processors, memory and
 * whether they start.
 */
public class VMDetailsStepPresenter extends StepEntryPresenter<VMDetailsStepPresenter.MyView, CloningModel> {

    public interface MyView extends Validatable, View {
        HasValue<Integer> getNumberOfClones();

        HasValue<String> getCloneName();

        HasValue<Integer> getStartingCloneNumber();

        HasValue<Integer> getCloneIncrement();

        HasValue<Integer> getVirtualProcessors();

        /**
         * Memory in MB.
         */
        HasValue<Long> getMemorySize();

        HasValue<Boolean> getPowerOn();

        /**
         * Read-only text holding the sample names, one per line.
         */
        HasText getSampleCloneNames();
    }

    /**
     * How many of the clone names are shown as a sample.
     */
    private static final int SAMPLE_NAMES = 5;

    @Inject
    public VMDetailsStepPresenter(EventBus eventBus, MyView view, MobiusMessages messages, MobiusConstants constants) {
        super(eventBus, view, messages);
        setStepTitle(constants.cwVMDetails());
        setHelpTitle(constants.cwVMDetailsHelpTitle());
        setHelpMessage(constants.cwVMDetailsHelpMessage());
    }

    /**
     * Shows the model, which the controller step filled with the source VM's details.
     */
    @Override
    public void onReveal() {
        super.onReveal();
        getView().getNumberOfClones().setValue(model.getNumberOfClones());
        getView().getCloneName().setValue(model.getCloneName());
        getView().getStartingCloneNumber().setValue(model.getStartingCloneNumber());
        getView().getCloneIncrement().setValue(model.getCloneIncrementNumber());
        getView().getVirtualProcessors().setValue(model.getVirtualProcessors());
        // A null memory size stays null, so the box shows empty rather than 0.
        getView().getMemorySize().setValue(model.getMemorySize() == null ? null : ByteConverter.toMB(model.getMemorySize()));
        getView().getPowerOn().setValue(model.isPowerOn());
        showSampleNames();
    }

    /**
     * An empty or unreadable number becomes 0, which validation then reports.
     */
    @Override
    public void updateModel() {
        model.setNumberOfClones(intValue(getView().getNumberOfClones()));
        model.setCloneName(getView().getCloneName().getValue());
        model.setStartingCloneNumber(intValue(getView().getStartingCloneNumber()));
        model.setCloneIncrementNumber(intValue(getView().getCloneIncrement()));
        model.setVirtualProcessors(intValue(getView().getVirtualProcessors()));
        // Memory is kept as a Long, so an empty box leaves null in the model instead of 0, unlike
        // the integer fields.
        Long memory = getView().getMemorySize().getValue();
        model.setMemorySize(memory == null ? null : ByteConverter.fromMB(memory));
        // An unset checkbox value counts as false.
        model.setPowerOn(Boolean.TRUE.equals(getView().getPowerOn().getValue()));
        // The sample is rebuilt from the values just written to the model.
        showSampleNames();
    }

    private void showSampleNames() {
        // No name, or a count below one, shows no sample; this also covers the 0 that intValue
        // gives for an empty count.
        if (Utils.isEmpty(model.getCloneName()) || model.getNumberOfClones() < 1) {
            getView().getSampleCloneNames().setText("");
            return;
        }
        // At most SAMPLE_NAMES names are built: with 12 clones only 5 are built, and the rest are
        // marked by the three dots below.
        List<String> names = Utils.buildCloneNames(model.getCloneName(),
                Math.min(model.getNumberOfClones(), SAMPLE_NAMES), model.getStartingCloneNumber(),
                model.getCloneIncrementNumber());
        StringBuilder text = new StringBuilder();
        for (String name : names) {
            // Every name ends with a newline, so the dots start on a line of their own.
            text.append(name).append('\n');
        }
        if (model.getNumberOfClones() > SAMPLE_NAMES) {
            text.append("...");
        }
        getView().getSampleCloneNames().setText(text.toString());
    }

    /**
     * Turns an empty or unparsable box into 0 so the model setters receive an int.
     */
    private static int intValue(HasValue<Integer> box) {
        Integer value = box.getValue();
        return value == null ? 0 : value;
    }
}
