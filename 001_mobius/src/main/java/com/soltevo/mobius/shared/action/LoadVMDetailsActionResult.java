package com.soltevo.mobius.shared.action;

import com.gwtplatform.dispatch.shared.Result;
import com.soltevo.mobius.shared.data.VMDto;

/**
 * Returns the details of a virtual machine or template.
 */
public class LoadVMDetailsActionResult implements Result {
	private VMDto vm;

	/**
	 * For serialization only.
	 */
	@SuppressWarnings("unused")
	private LoadVMDetailsActionResult() {
	}

	public LoadVMDetailsActionResult(VMDto vm) {
		this.vm = vm;
	}

	/**
	 * @return the vm
	 */
	public VMDto getVM() {
		return vm;
	}
}
