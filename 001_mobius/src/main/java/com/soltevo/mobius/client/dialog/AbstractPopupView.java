/*
 * Base popup view: it wraps a SimpleDialogPanel and can swap the panel's body between its real
 * content and a progress widget. A subclass must call initWidget with its panel, usually from its
 * constructor, before any other method is used. initWidget also records the panel's original
 * content so that stopProgress can restore it. Footer buttons, title and dialog type are passed on
 * to the panel. Validation calls are handed to the injected ViewValidator, and the first-focus
 * target comes from the subclass's getFirstFocusable.
 */
package com.soltevo.mobius.client.dialog;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.gwtplatform.mvp.client.PopupViewImpl;
import com.soltevo.mobius.client.CommonMobiusResources;
import com.soltevo.mobius.client.i18n.MobiusConstants;
import com.soltevo.mobius.client.i18n.MobiusMessages;
import com.soltevo.mobius.client.validation.Validatable;
import com.soltevo.mobius.client.validation.ViewValidator;

import java.util.Set;

import javax.validation.ConstraintViolation;

public abstract class AbstractPopupView extends PopupViewImpl implements AbstractPopupPresenter.MyView {
    private final CommonMobiusResources resources;
    private SimpleDialogPanel widget;
    /**
     * The body captured in initWidget. startProgress temporarily replaces it and stopProgress puts
     * it back.
     */
    private Widget popupContent;
    private final IsProgressContentWidget progressContent;
    protected MobiusConstants constants;
    protected MobiusMessages messages;
    private final ViewValidator viewValidator;

    @Inject
    public AbstractPopupView(EventBus eventBus, CommonMobiusResources resources,
            MobiusConstants constants, MobiusMessages messages, ViewValidator viewValidator) {
        super(eventBus);
        this.constants = constants;
        this.messages = messages;
        this.resources = resources;
        this.viewValidator = viewValidator;
        resources.dialogBoxStyle().ensureInjected();
        // This overridable factory runs inside the superclass constructor, before any subclass
        // field initialisers or constructor body have run. An override must therefore not depend
        // on subclass state.
        progressContent = createProgressContentWidget();
    }

    protected void initWidget(SimpleDialogPanel widget) {
        // Until this runs, asWidget returns null, and every method that goes through the panel
        // would fail.
        this.widget = widget;
        this.popupContent = widget.getContent();
        widget.setModal(true);
        widget.addStyleName(resources.dialogBoxStyle().getName());
    }

    @Override
    public void setDialogType(DialogType type) {
        widget.setDialogType(type);
    }

    /**
     * expose this to PopupPresenter such that Presenter Class can add click handler
     */
    @Override
    public HasClickHandlers addFooterButton(String label) {
        return addFooterButtonInternal(label);
    }

    /**
     * hide this method within subclass such that it can be replaced
     */
    protected SimpleDialogButton addFooterButtonInternal(String label) {
        SimpleDialogButton button = new SimpleDialogButton();
        button.setText(label);
        asWidget().addFooterButton(button);
        return button;
    }

    /**
     * This may be overridden to present a custom or uibinder built progress widget
     */
    protected IsProgressContentWidget createProgressContentWidget() {
        return new ProgressPopupContent();
    }

    @Override
    public void startProgress(String progressMessage) {
        progressContent.setProgressMessage(progressMessage);
        asWidget().setContent(progressContent.asWidget());
        asWidget().setFooterPanelVisible(false);
    }

    @Override
    public void stopProgress() {
        // This restores the body captured in initWidget, not whatever content the panel held just
        // before startProgress.
        asWidget().setContent(popupContent);
        asWidget().setFooterPanelVisible(true);
    }

    @Override
    public void setTitle(String title) {
        asWidget().setHeader(new Label(title));
    }

    @Override
    public void removeButtons() {
        asWidget().removeFooterButtons();
    }

    @Override
    public SimpleDialogPanel asWidget() {
        return widget;
    }

    @Override
    public boolean isShowing() {
        return widget.isShowing();
    }

    protected void addValidatedValueHolder(Widget wrappedValueBox, String validationKey) {
        viewValidator.addValidatedValueHolder(wrappedValueBox, validationKey);
    }

    @Override
    public <M> Validatable.ViolationType handleViolations(Set<ConstraintViolation<M>> violations) {
        return viewValidator.handleViolations(violations);
    }

    @Override
    public void resetViolations() {
        viewValidator.resetViolations();
    }

    @Override
    public void setFirstFocus() {
        if (getFirstFocusable() != null) {
            Scheduler.get().scheduleDeferred(
                    new Scheduler.ScheduledCommand() {
                        @Override
                        public void execute() {
                            getFirstFocusable().setFocus(true);
                        };
                    });
        }
    }
}
