/*
 * Carries the identifier and name of an old and a new controller in four mutable fields, filled
 * through setters; nothing is required, so any field left unset stays null. toString joins each id
 * and name with a colon, so old c1/a and new c2/b render as "MCCSwitchEvent: from c1:a to c2:b".
 */
package com.soltevo.offtap;

public class MCCSwitchEvent {

	private String newControllerId;
	private String newControllerName;
	private String oldControllerId;
	private String oldControllerName;

	public String getNewControllerId() {
		return newControllerId;
	}

	public void setNewControllerId(String newControllerId) {
		this.newControllerId = newControllerId;
	}

	public String getNewControllerName() {
		return newControllerName;
	}

	public void setNewControllerName(String newControllerName) {
		this.newControllerName = newControllerName;
	}

	public String getOldControllerId() {
		return oldControllerId;
	}

	public void setOldControllerId(String oldControllerId) {
		this.oldControllerId = oldControllerId;
	}

	public String getOldControllerName() {
		return oldControllerName;
	}

	public void setOldControllerName(String oldControllerName) {
		this.oldControllerName = oldControllerName;
	}

	@Override
	public String toString() {
		// An unset field appears as the text "null", for example "from null:null to c2:b".
		return "MCCSwitchEvent: from " + oldControllerId + ":" + oldControllerName + " to "
				+ newControllerId + ":" + newControllerName;
	}

}
