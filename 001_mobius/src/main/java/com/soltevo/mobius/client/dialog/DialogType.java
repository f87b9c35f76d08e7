/*
 * Kinds of dialog that a view passes on to its SimpleDialogPanel through setDialogType.
 */
package com.soltevo.mobius.client.dialog;

public enum DialogType {
    INFO,
    WARNING,
    ERROR,
    GUIDE;
}
