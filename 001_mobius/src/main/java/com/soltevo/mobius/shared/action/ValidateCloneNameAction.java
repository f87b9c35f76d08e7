package com.soltevo.mobius.shared.action;

import com.gwtplatform.dispatch.shared.UnsecuredActionImpl;
import com.soltevo.mobius.shared.RHEVServerInfo;
import com.soltevo.mobius.shared.util.Utils;

/**
 * Asks which of the clone names that would be built already belong to virtual machines.
 */
public class ValidateCloneNameAction extends UnsecuredActionImpl<ValidateCloneNameActionResult> {
	private String cloneName;
	private int numberOfClones;
	private int startingNumber;
	private int increment;
	private RHEVServerInfo serverInfo;

	/**
	 * For serialization only.
	 */
	@SuppressWarnings("unused")
	private ValidateCloneNameAction() {
	}

	public ValidateCloneNameAction(String cloneName, int numberOfClones, int startingNumber, int increment, RHEVServerInfo serverInfo) {
		this.cloneName = cloneName;
		this.numberOfClones = numberOfClones;
		this.startingNumber = startingNumber;
		this.increment = increment;
		this.serverInfo = serverInfo;
	}

	/**
	 * @return the cloneName
	 */
	public String getCloneName() {
		return cloneName;
	}

	/**
	 * @return the numberOfClones
	 */
	public int getNumberOfClones() {
		return numberOfClones;
	}

	/**
	 * @return the startingNumber
	 */
	public int getStartingNumber() {
		return startingNumber;
	}

	/**
	 * @return the increment
	 */
	public int getIncrement() {
		return increment;
	}

	/**
	 * @return the serverInfo
	 */
	public RHEVServerInfo getServerInfo() {
		return serverInfo;
	}

	@Override
	public String toString() {
		return Utils.getSimpleName(ValidateCloneNameAction.class) + ": cloneName = " + cloneName + ", numberOfClones = " + numberOfClones + ", startingNumber = " + startingNumber + ", increment = " + increment + ", serverInfo = " + serverInfo;
	}
}
