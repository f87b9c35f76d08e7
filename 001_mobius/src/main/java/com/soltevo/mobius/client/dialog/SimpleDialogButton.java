/*
 * A plain GWT button that meets HasEnabledClickHandlers by passing setCustomEnabled straight to
 * setEnabled.
 */
package com.soltevo.mobius.client.dialog;

import com.google.gwt.user.client.ui.Button;
import com.soltevo.mobius.client.widget.HasEnabledClickHandlers;

/**
 * Footer button of a SimpleDialogPanel.
 */
public class SimpleDialogButton extends Button implements HasEnabledClickHandlers {

    @Override
    public void setCustomEnabled(boolean enabled) {
        setEnabled(enabled);
    }
}
