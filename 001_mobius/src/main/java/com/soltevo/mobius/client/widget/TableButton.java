/*
 * Maps setCustomEnabled onto the Button's own setEnabled, so the button shows the plain disabled
 * state.
 */
package com.soltevo.mobius.client.widget;

import com.google.gwt.user.client.ui.Button;

/**
 * Button shown above a table.
 */
public class TableButton extends Button implements HasEnabledClickHandlers {

    @Override
    public void setCustomEnabled(boolean enabled) {
        setEnabled(enabled);
    }
}
