package com.soltevo.mobius.shared.action;

import com.gwtplatform.dispatch.shared.Result;
import com.soltevo.mobius.shared.data.DataCenterDto;

import java.util.ArrayList;
import java.util.List;

/**
 * Returns the data centers with their clusters and hosts.
 */
public class LoadDataCentersActionResult implements Result {
	private ArrayList<DataCenterDto> dataCenters;

	/**
	 * For serialization only.
	 */
	@SuppressWarnings("unused")
	private LoadDataCentersActionResult() {
	}

	public LoadDataCentersActionResult(ArrayList<DataCenterDto> dataCenters) {
		this.dataCenters = dataCenters;
	}

	/**
	 * @return the dataCenters
	 */
	public List<DataCenterDto> getDataCenters() {
		return dataCenters;
	}
}
