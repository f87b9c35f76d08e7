/*
 * Wraps a widget together with the validation key it answers to. setValidationMessage first
 * removes all three marker styles, then adds the one for the given type. Marks therefore never
 * pile up, and NONE or null leaves the widget unmarked.
 */
package com.soltevo.mobius.client.widget;

import com.google.gwt.user.client.ui.Widget;
import com.soltevo.mobius.client.CommonMobiusResources;
import com.soltevo.mobius.client.validation.Validatable;

/**
 * Marks a wrapped widget with the style of its worst violation and shows the message as its
 * tooltip.
 */
public class ValidatedValueBox implements HasValidatedValue {

    private final Widget widget;
    private final String validationKey;
    private final CommonMobiusResources.ValidationCss css;

    public ValidatedValueBox(Widget widget, String validationKey, CommonMobiusResources resources) {
        this.widget = widget;
        this.validationKey = validationKey;
        this.css = resources.validationCss();
        // Injects the stylesheet before any of its class names is used; otherwise the names would
        // have no rules behind them.
        css.ensureInjected();
    }

    @Override
    public String getValidationKey() {
        return validationKey;
    }

    @Override
    public void setValidationMessage(String message, Validatable.ViolationType type) {
        widget.removeStyleName(css.errorBox());
        widget.removeStyleName(css.warningBox());
        widget.removeStyleName(css.validatingBox());
        if (type == Validatable.ViolationType.ERROR) {
            widget.addStyleName(css.errorBox());
        } else if (type == Validatable.ViolationType.WARNING) {
            widget.addStyleName(css.warningBox());
        } else if (type == Validatable.ViolationType.VALIDATING) {
            widget.addStyleName(css.validatingBox());
        }
        // A null message clears the tooltip, just as an empty one does.
        widget.setTitle(message == null ? "" : message);
    }
}
