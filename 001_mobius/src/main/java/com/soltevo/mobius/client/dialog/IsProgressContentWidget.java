package com.soltevo.mobius.client.dialog;

import com.google.gwt.user.client.ui.IsWidget;

/**
 * Widget shown in place of the dialog body during startProgress.
 */
public interface IsProgressContentWidget extends IsWidget {
    /**
     * Set progress message. Could be null when no message is needed
     */
    public void setProgressMessage(String message);
}
