/*
 * Unchecked exception whose message names the controller ID missing from the managed controllers
 * list.
 */
package com.soltevo.offtap.exception;

public class ControllerNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 8466550515061262586L;

    public ControllerNotFoundException(String controllerId) {
        super("The controller with ID " + controllerId + " could not be found in the list of managed controllers.");
    }
}
