/*
 * Base presenter for the modal popups in this package: it links a popup view to live bean
 * validation. When the popup is revealed, it focuses the view's first control and starts listening
 * for ValidatableValueChangedEvent; when the popup is hidden, it stops listening. On each such
 * event it asks the subclass for a data object through gatherData, validates it, and passes any
 * violations back to the view. Subclasses supply gatherData and add their own view methods.
 */
package com.soltevo.mobius.client.dialog;

import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Focusable;
import com.google.inject.Inject;
import com.gwtplatform.mvp.client.PopupView;
import com.gwtplatform.mvp.client.PresenterWidget;
import com.soltevo.mobius.client.core.Progressable;
import com.soltevo.mobius.client.event.ValidatableValueChangedEvent;
import com.soltevo.mobius.client.i18n.MobiusConstants;
import com.soltevo.mobius.client.utils.NativeJSUtil;
import com.soltevo.mobius.client.validation.Validatable;
import com.soltevo.mobius.shared.validation.ClientGroup;

import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validator;
import javax.validation.groups.Default;

public abstract class AbstractPopupPresenter<V extends AbstractPopupPresenter.MyView, M> extends PresenterWidget<V>
implements ValidatableValueChangedEvent.ValidatableValueChangedHandler {

    /**
     * Contract every popup view must meet: popup display, progress display and violation display,
     * plus footer buttons, title, dialog type and initial focus.
     */
    public static interface MyView extends PopupView, Progressable, Validatable {
        public HasClickHandlers addFooterButton(String text);

        public void removeButtons();

        public void setDialogType(DialogType type);

        public void setTitle(String title);

        public void setFirstFocus();

        public Focusable getFirstFocusable();

        public boolean isShowing();
    }

    /**
     * Injected into the field, so it is only available after injection and not inside the
     * constructor.
     */
    @Inject
    private Validator validator;
    @Inject
    protected NativeJSUtil jsUtil;
    @Inject
    protected MobiusConstants constants;
    /**
     * Set in onReveal and used in onHide, so onHide expects a matching onReveal to have run first.
     */
    private HandlerRegistration registration;

    public AbstractPopupPresenter(EventBus eventBus, V view) {
        super(eventBus, view);
    }

    @Override
    public void onReveal() {
        super.onReveal();
        getView().setFirstFocus();
        // handler lives only while the popup is shown; removed again in onHide
        registration = addHandler(ValidatableValueChangedEvent.getType(), this);
    }

    @Override
    public void onHide() {
        super.onHide();
        registration.removeHandler();
    }

    @Override
    public void onValidatableValueChanged(ValidatableValueChangedEvent event) {
        // validate while user types
        M validatableData = gatherData();
        if (validatableData != null) {
            // Both the Default group and ClientGroup are checked, so constraints tagged only with
            // ClientGroup also apply while the user types.
            Set<ConstraintViolation<M>> violations = validator.validate(validatableData, Default.class, ClientGroup.class);
            getView().handleViolations(violations);
        }
    }

    protected Validator getValidator() {
        return this.validator;
    }

    protected EventBus getEventBusT() {
        return getEventBus();
    }

    /**
     * Called on every validatable value change while the popup is shown. Return the bean to
     * validate, or null to skip validation.
     */
    protected abstract M gatherData();
}
