package com.soltevo.mobius.client.widget;

import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.user.client.ui.HasEnabled;

/**
 * A button whose click handlers can be added and which can be enabled or disabled.
 * setCustomEnabled also shows the state with the button's own disabled style.
 */
public interface HasEnabledClickHandlers extends HasClickHandlers, HasEnabled {

    void setCustomEnabled(boolean enabled);
}
