/*
 * A single-method callback through which an implementer is handed an MCCSwitchEvent.
 */
package com.soltevo.offtap;

public interface MCCSwitchEventListener {

	public void notifySwitch(MCCSwitchEvent event);

}
